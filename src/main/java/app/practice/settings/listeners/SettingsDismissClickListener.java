/*
 * Dismisses whichever settings dialog reports the button press, through one shared instance with
 * no state.
 */
package app.practice.settings.listeners;

import android.content.DialogInterface;

public final class SettingsDismissClickListener implements DialogInterface.OnClickListener {
    public static final SettingsDismissClickListener instance = new SettingsDismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
