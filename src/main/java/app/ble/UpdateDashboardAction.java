/*
 * When the notification observable arrives, runs DashboardActivity.markNotificationSetUp through
 * runOnUiThread, which runs at once on the main thread and posts to it from any other thread.
 */
package app.ble;

import com.tordafen.DashboardActivity;

import rx.Observable;
import rx.functions.Action1;

public final class UpdateDashboardAction implements Action1<Observable<byte[]>> {
  public final DashboardActivity dashboardActivity;

  public UpdateDashboardAction(DashboardActivity activity) {
      this.dashboardActivity = activity;
  }

  @Override
  public final void call(Observable<byte[]> notification) {
    // Only the arrival matters here; the inner notification stream is not subscribed.
    dashboardActivity.runOnUiThread(() -> DashboardActivity.markNotificationSetUp(dashboardActivity));
  }
}
