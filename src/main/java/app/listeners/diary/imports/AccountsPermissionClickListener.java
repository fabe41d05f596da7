/*
 * Asks for the accounts permission for the import fragment when the dialog button is pressed; the
 * fragment's request code lets its result callback match the answer.
 */
package app.listeners.diary.imports;

import android.Manifest;
import android.content.DialogInterface;

import com.tordafen.diary.Import.ImportFragment;

public final class AccountsPermissionClickListener implements DialogInterface.OnClickListener {
    public final ImportFragment fragment;

    public AccountsPermissionClickListener(ImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Asks for account access.
        fragment.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, ImportFragment.REQUEST_PERMISSION_GET_ACCOUNTS);
    }
}
