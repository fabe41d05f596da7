/*
 * Click handler that forwards every click to the activity's dateFront method; the clicked view
 * itself is not inspected.
 */
package app.ble;

import android.view.View;

import com.tordafen.ValenceActivity;

public final class DateFrontClickListener implements View.OnClickListener {
    public final ValenceActivity activity;

    public DateFrontClickListener(ValenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.dateFront();
    }
}
