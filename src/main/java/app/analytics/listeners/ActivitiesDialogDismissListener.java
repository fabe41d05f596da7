/*
 * Closes the analytics activities dialog it was built with each time the view it listens to is
 * clicked.
 */
package app.analytics.listeners;

import android.support.v7.app.AlertDialog;
import android.view.View;

public final class ActivitiesDialogDismissListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public ActivitiesDialogDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }

}
