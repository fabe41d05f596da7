package app.practice.settings.listeners;

import android.Manifest;
import android.content.DialogInterface;

import com.tordafen.practice.settings.PracticeSettingsFragment;

public final class SettingsPermissionClickListener implements DialogInterface.OnClickListener {

    public final PracticeSettingsFragment fragment;

    public SettingsPermissionClickListener(PracticeSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The request code comes back in the fragment's permission result callback to identify
        // this request.
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PracticeSettingsFragment.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

}
