/*
 * Handles taps in the practice settings song list: the last row starts the fragment's permission
 * check, and any other row becomes the chosen song.
 */
package app.practice.settings.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.practice.settings.PracticeSettingsFragment;

public final class SongItemClickListener implements AdapterView.OnItemClickListener {

    public final PracticeSettingsFragment fragment;

    public SongItemClickListener(PracticeSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The last row is found from the list's child view count; with 5 children, position 4
        // triggers the check.
        if (position == fragment.listViewSongs.getChildCount() - 1) {
            fragment.checkPermission();
        } else {
            // Clears the custom sound, marks the tapped row checked, then saves its position under
            // a fixed preference key.
            fragment.setCustomSoundVisibility(null, false);
            view.findViewById(R.id.lv_practice_settings_checked).setVisibility(View.VISIBLE);
            PreferencesManager.put("practice_song_position", position);
        }
    }

}
