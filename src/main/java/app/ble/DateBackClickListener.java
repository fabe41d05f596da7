/*
 * Click handler that forwards every click to the activity's dateBack method, whichever view was
 * clicked.
 */
package app.ble;

import android.view.View;

import com.tordafen.ValenceActivity;

public final class DateBackClickListener implements View.OnClickListener {
    public final ValenceActivity activity;

    public DateBackClickListener(ValenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.dateBack();
    }
}
