package com.tordafen.practice.settings;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.practice.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings for the practice background sound. Choices persist in preferences under
 * practice_song_position, practice_song_name, practice_song_id and practice_bg_sound_enable.
 */
public class PracticeSettingsFragment extends Fragment {


    /**
     * Method to request a permission for storage.
     * Called from the positive button of the permission rationale dialog.
     */
    private void requestStoragePermission(

    final DialogInterface dialog,
    final int which
    )
    {
        // dialog and which are unused. They exist only so the signature matches
        // DialogInterface.OnClickListener and the method can be passed as a reference.
        final String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        requestPermissions(permissions, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }


    /**
     * This value must match the case handled in onRequestPermissionsResult, or the result is
     * ignored.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    public static final int defaultSongIndex = 0;
    private PracticeSettingsAdapter adapter;
    private Unbinder unbinder;

    @BindView(R.id.list_view_songs) public ListView listViewSongs;
    @BindView(R.id.practice_settings_switch_sound) public Switch backgroundSoundSwitch;
    @BindView(R.id.practice_settings_bg_sound) public TextView backgroundSoundText;
    @BindView(R.id.practice_settings_info) public TextView practiceInfoText;

    public PracticeSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * String.compareTo is case-sensitive, so upper-case titles sort before lower-case ones. A null
     * title throws NullPointerException.
     */
    public static int compareSongTitles(Song s1, Song s2) {
        return s1.getTitle().compareTo(s2.getTitle());
    }

    /**
     * React to click on a song row.
     */
    private void onSongItemClick(AdapterView<?> parent, View view, int position, long id) {
        /* If custom sound is selected start file dialog */
        if (position == adapter.getCount() - 1) {
            checkPermission();
        } else {
            // Passing null is allowed here because song is read only when visible is true. This
            // clears every check mark before the clicked row gets one.
            setCustomSoundVisibility(null, false);

            /* The checkmark for the clicked row is set to visible */
            view.findViewById(R.id.lv_practice_settings_checked).setVisibility(View.VISIBLE);

            /* Save position to preferences */
            PreferencesManager.put("practice_song_position", position);
        }
    }

    /**
     * React to changes in sound slider.
     */
    public static void onBackgroundSoundToggled(CompoundButton buttonView, boolean isChecked) {
        // The value is written on every toggle. onCreateView reads it back, defaulting to true.
        PreferencesManager.put("practice_bg_sound_enable", isChecked);
    }

    /**
     * React to dismiss button.
     */
    public static void dismissDialog(final DialogInterface dialog, final int which) { dialog.dismiss(); }

    /**
     * React to song selection
     */
    private void onSongSelected(List<Song> songs, DialogInterface dialog, int which) { setCustomSoundVisibility(songs.get(which), true); }

    /**
     * Method to check if permission has been granted to read external storage.
     */
    public void checkPermission() {
        /* Only check permissions on Android 6 or higher */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6, storage permission is granted at install, so the list loads
            // directly.
            getSongList();
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // With a rationale shown, the request is made from the dialog's OK button. Either path
            // ends in onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.runtime_permission_dialog_title_read_storage)
                        .setMessage(R.string.runtime_permission_dialog_message_read_storage)
                        .setPositiveButton(getResources().getString(R.string.ok), this::requestStoragePermission).show();
            } else {
                final String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            getSongList();
        }
    }

    /**
     * Get song list from external storage.
     */
    public void getSongList() {
        // The query uses a null projection and no selection, so every audio row is returned with
        // all columns. A null or empty cursor yields an empty list, and the dialog still opens.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = contentResolver.query(musicUri, null, null, null, null);
        List<Song> songList = new ArrayList<>();

        // moveToFirst returns false on an empty result, which skips the do/while.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                songList.add(new Song(thisId, thisTitle, thisArtist));
            }
            while (musicCursor.moveToNext());
        }
        // The cursor is closed before the dialog opens, so no cursor outlives this method.
        if (musicCursor != null) {
            musicCursor.close();
        }

        /* Sort the list in alphabetical order. */
        Collections.sort(songList, PracticeSettingsFragment::compareSongTitles);
        showSongsDialog(songList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice_settings, container, false);
        // Binding must come before any use of the bound fields. The unbinder is kept so
        // onDestroyView can clear them.
        unbinder = ButterKnife.bind(this, view);

        backgroundSoundText.setTypeface(Utils.getContentBoldFont(getContext()));

        // The rows come from song_names_list, and its last entry acts as the custom sound row.
        adapter = new PracticeSettingsAdapter(getContext(), getContext().getResources().getStringArray(R.array.song_names_list));
        listViewSongs.setAdapter(adapter);
        listViewSongs.setOnItemClickListener(this::onSongItemClick);
        // The saved state is set before the listener is attached, so restoring it does not write
        // preferences back. The default is true when nothing is stored.
        backgroundSoundSwitch.setChecked(PreferencesManager.getBoolean("practice_bg_sound_enable", true));
        backgroundSoundSwitch.setOnCheckedChangeListener(PracticeSettingsFragment::onBackgroundSoundToggled);
        practiceInfoText.setTypeface(Utils.getContentRegularFont(getContext()));

        return view;
    }

    /**
     * Called when the view previously created by #onCreateView has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after #onStop() and before #onDestroy().  It is called
     * <em>regardless</em> of whether #onCreateView returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the bound fields are null. A second unbind throws IllegalStateException.
        unbinder.unbind();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // Empty grantResults fails this check and falls through to the denial toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getSongList();
                } else {
                    Toast.makeText(getContext(), R.string.runtime_permission_toast_read_storage_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Shows or hides the custom sound name and resets the check marks.
     */
    public void setCustomSoundVisibility(Song song,  boolean visible) {
        int soundPosition;
        // The children are the rows on screen, from the first visible one. A scrolled list may have
        // no child for the custom row; the adapter then shows it from the preferences.
        View customRow = listViewSongs.getChildAt(adapter.getCount() - 1 - listViewSongs.getFirstVisiblePosition());
        TextView textView = customRow == null ? null : customRow.findViewById(R.id.lv_practice_settings_custom_sound);
        // Hides the check mark on every visible row. Only the visible branch below shows one
        // again.
        for (soundPosition = 0; soundPosition < listViewSongs.getChildCount(); soundPosition++) {
            listViewSongs.getChildAt(soundPosition).findViewById(R.id.lv_practice_settings_checked).setVisibility(View.INVISIBLE);
        }


        // song must be non-null here. Its title, the last row position and its MediaStore _ID are
        // all stored together.
        if (visible) {
            /* Save the name to preferences */
            PreferencesManager.put("practice_song_name", song.getTitle());
            PreferencesManager.put("practice_song_position", adapter.getCount() - 1);
            PreferencesManager.put("practice_song_id", song.getId());
            customRow.findViewById(R.id.lv_practice_settings_checked).setVisibility(View.VISIBLE);
            textView.setText(song.getTitle());
            textView.setVisibility(View.VISIBLE);
        } else if (textView != null)
            textView.setVisibility(View.GONE);
    }

    public void showSongsDialog(List<Song> songList) {
        // Titles are added in songList order, so a dialog index maps straight back to songList.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (Song song : songList) {
            arrayAdapter.add(song.getTitle());
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.practice_settings_dialog_title))
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), PracticeSettingsFragment::dismissDialog)
                .setAdapter(arrayAdapter, (dialog, which) -> onSongSelected(songList, dialog, which))
                .show();

    }
}
