/*
 * On a dialog button click, starts an activity through an implicit Intent built from the stored
 * action string, then cancels the dialog; which button was pressed is ignored.
 */
package app.ble.practice;

import android.content.DialogInterface;
import android.content.Intent;

import com.tordafen.practice.PracticeActivity;

public final class IntentDialogListener implements DialogInterface.OnClickListener {

    public final PracticeActivity activity;
    public final String action;

    public IntentDialogListener(PracticeActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If no activity handles the action, startActivity throws ActivityNotFoundException before
        // the dialog is cancelled.
        activity.startActivity(new Intent(action));
        dialog.cancel();
    }
}
