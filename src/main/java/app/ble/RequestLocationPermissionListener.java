package app.ble;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.tordafen.ScanActivity;

public final class RequestLocationPermissionListener implements DialogInterface.OnClickListener {
  public final ScanActivity activity;

  public RequestLocationPermissionListener(ScanActivity activity) {
      this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The request code comes back in onRequestPermissionsResult and must match there for this
    // location request.
    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, ScanActivity.PERMISSIONS_REQUEST_LOCATION_SCAN);
  }
}
