package app.ble;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.tordafen.DashboardActivity;

public final class RequestContactsPermissionListener implements DialogInterface.OnClickListener {
  public final DashboardActivity dashboardActivity;

  public RequestContactsPermissionListener(DashboardActivity activity) {
      this.dashboardActivity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The request code comes back in onRequestPermissionsResult, where it must match to recognise
    // this contacts request.
    ActivityCompat.requestPermissions(dashboardActivity, new String[]{"android.permission.READ_CONTACTS"}, DashboardActivity.PERMISSIONS_REQUEST_READ_CONTACTS);
  }
}
