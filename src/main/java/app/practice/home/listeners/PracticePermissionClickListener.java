package app.practice.home.listeners;

import android.Manifest;
import android.content.DialogInterface;

import com.tordafen.practice.home.PracticeFragment;

public final class PracticePermissionClickListener implements DialogInterface.OnClickListener {

    public final PracticeFragment fragment;

    public PracticePermissionClickListener(PracticeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The request code comes back in the fragment's permission result callback to identify
        // this request.
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PracticeFragment.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }
}
