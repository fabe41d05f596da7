/*
 * A click listener that starts DashboardActivity with an explicit intent from the held
 * ScanActivity, whichever view was clicked; the scan activity itself is not finished.
 */
package app.ble;

import android.content.Intent;
import android.view.View;

import com.tordafen.DashboardActivity;
import com.tordafen.ScanActivity;

public final class OpenDashboardFromScanListener implements View.OnClickListener {
  public final ScanActivity activity;

  public OpenDashboardFromScanListener(ScanActivity activity) {
      this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.startActivity(new Intent(activity, DashboardActivity.class));
  }
}
