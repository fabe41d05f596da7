/*
 * Click handler that starts the dashboard activity from the join-experiment activity with an
 * explicit Intent; the clicked view is ignored and this code does not finish the current activity.
 */
package app.ble;

import android.content.Intent;
import android.view.View;

import com.tordafen.DashboardActivity;
import com.tordafen.JoinExperimentActivity;

public final class JoinExperimentDashboardListener implements View.OnClickListener {
    public final JoinExperimentActivity activity;

    public JoinExperimentDashboardListener(JoinExperimentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, DashboardActivity.class));
    }
}
