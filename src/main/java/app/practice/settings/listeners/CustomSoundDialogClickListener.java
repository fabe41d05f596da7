package app.practice.settings.listeners;

import android.content.DialogInterface;

import com.tordafen.practice.models.Song;
import com.tordafen.practice.settings.PracticeSettingsFragment;

import java.util.List;

public final class CustomSoundDialogClickListener implements DialogInterface.OnClickListener {
    public final PracticeSettingsFragment fragment;
    public final List songs;

    public CustomSoundDialogClickListener(PracticeSettingsFragment fragment, List songs) {
        this.fragment = fragment;
        this.songs = songs;
    }

    /**
     * which is the index of the tapped dialog row, so songs must be in the same order as the dialog's items.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The custom sound is shown with the picked song.
        fragment.setCustomSoundVisibility((Song) songs.get(which), true);
    }
}
