package app.analytics.listeners;

import android.Manifest;
import android.content.DialogInterface;

import com.tordafen.analytics.AnalyticsActivity;

public final class AnalyticsPermissionClickListener implements DialogInterface.OnClickListener {

    public final AnalyticsActivity activity;

    public AnalyticsPermissionClickListener(AnalyticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Asks for write storage access. The request code identifies the request in the activity's
        // result callback.
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AnalyticsActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
