/*
 * A click listener that starts DashboardActivity with an explicit intent from the held
 * ValenceActivity, whichever view was clicked; the valence activity itself is not finished.
 */
package app.ble;

import android.content.Intent;
import android.view.View;

import com.tordafen.DashboardActivity;
import com.tordafen.ValenceActivity;

public final class OpenDashboardFromValenceListener implements View.OnClickListener {
  public final ValenceActivity activity;

  public OpenDashboardFromValenceListener(ValenceActivity activity) {
      this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.startActivity(new Intent(activity, DashboardActivity.class));
  }
}
