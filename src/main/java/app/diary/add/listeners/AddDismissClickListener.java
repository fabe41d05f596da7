/*
 * Dismisses whichever dialog reports the button press, so one shared instance with no state serves
 * every dialog.
 */
package app.diary.add.listeners;

import android.content.DialogInterface;

public final class AddDismissClickListener implements DialogInterface.OnClickListener {
    public static final AddDismissClickListener instance = new AddDismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
