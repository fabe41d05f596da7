/*
 * Shows a failure in the import stream to the user as a long toast, using the fragment's context.
 */
package app.listeners.diary.imports;

import android.widget.Toast;

import app.text.TextHelper;

import com.tordafen.diary.Import.ImportFragment;

import io.reactivex.functions.Consumer;

public final class ImportErrorConsumer implements Consumer {
    public final ImportFragment fragment;

    public ImportErrorConsumer(ImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) {
        Throwable t = (Throwable) o;
        Toast toast;
        // The toast text is a fixed label followed by the throwable's message.
        toast = Toast.makeText(fragment.getContext(), TextHelper
                .startBuilder("filterAlreadyImported -  error=")
                .append(t.getMessage()).toString(), Toast.LENGTH_LONG);
        toast.show();
    }
}
