/*
 * Binds a list of DiaryEntry objects to RecyclerView rows. Each row shows a category icon, a level
 * drawable, the title, the duration text and a measure that DatabaseHandler computes for the
 * entry's time window. Tapping a row opens an AlertDialog with the entry's full details. Its edit
 * button and its delete button dismiss that dialog and pass the entry id on to the registered
 * DiaryEntryClickListener, and delete first goes through a second confirmation dialog. The
 * inflater field is set in onCreateViewHolder and reused by row clicks, and alertDialog holds the
 * latest detail dialog so the button handlers can dismiss it.
 */
package com.tordafen.diary.log;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;
import com.tordafen.diary.model.DiaryEntry;

import java.util.List;

/**
 * DiaryEntriesAdapter creates custom list items for each diary entry.
 */

public class DiaryEntriesAdapter extends RecyclerView.Adapter<DiaryEntriesAdapter.ViewHolder> {

    /**
     * Backing list for the rows, stored as passed and not copied, so removeAt shrinks the caller's
     * own list object.
     */
    private List<DiaryEntry> diaryEntries;
    /**
     * Assigned in onCreateViewHolder and used by the row click handler to inflate the dialog
     * layout; a row can only be clicked after a holder has been created, so it is set by then.
     */
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds only the most recently shown detail dialog; the edit, close and delete handlers
     * dismiss whatever this refers to at click time.
     */
    private AlertDialog alertDialog;
    /**
     * May be null; dismissAndConfirmDelete only opens the confirmation dialog when it is set, so
     * onDeleteConfirmed is reached only if it was non-null at the delete click.
     */
    private DiaryEntryClickListener diaryEntryClickListener;

    /**
     * Diary Entry Action listener. Used to handle edit/delete user clicks.
     */

    public interface DiaryEntryClickListener {
        void onDiaryEditClicked(int entryID);

        /**
         * adapterPosition is the holder's position read when delete was pressed, suitable for
         * passing back to removeAt.
         */
        void onDiaryDeleteClicked(int entryID, int adapterPosition);
    }

    public DiaryEntriesAdapter(List<DiaryEntry> diaryEntries, Context context) {
        this.diaryEntries = diaryEntries;
        this.context = context;
    }

    public int getItemCount() {
        return diaryEntries.size();
    }

    /**
     * Removes the entry from the backing list, then notifies the removal and a change starting at
     * the same position, so rows after it rebind and pick up their shifted positions.
     */
    public void removeAt(int position) {
        diaryEntries.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, diaryEntries.size());
    }

    public void setDiaryEntryClickListener(DiaryEntryClickListener listener) {
        diaryEntryClickListener = listener;
    }

    /**
     * Swaps in a new list and redraws every row, since no finer change information is available.
     */
    public void setList(List<DiaryEntry> diaryEntries) {
        this.diaryEntries = diaryEntries;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DiaryEntry diaryEntry = diaryEntries.get(position);

        int mmLevel;
        final String mmMeasured;
        // A new handler is opened on every bind, and the measure is read for the entry's
        // start-to-end window.
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        float rawMeasure = dbHandler.getMeasure(diaryEntry.getStartDate(), diaryEntry.getEndDate());

        // if diary entry has a practice, get adjusted measure based on practice MML
        if (diaryEntry.getPracticeId() > 0) {
            // Entries linked to a practice (id > 0) show the raw measure rounded via
            // ceilPracticeMeasured, and the level is the practice average rounded to the nearest
            // int, e.g. 3.5 becomes 4 and 3.4 becomes 3.
            float adjustedMeasure = (float) Utils.ceilPracticeMeasured(rawMeasure);
            mmMeasured = Utils.formatMeasureLevel(adjustedMeasure);
            mmLevel = Math.round(dbHandler.getPracticeAverage(diaryEntry.getPracticeId()));

        } else {
            mmMeasured = Utils.formatMeasureLevel(rawMeasure);
            // Without a practice, the raw measure is shown unchanged and the level comes from
            // activity within the entry's own time window.
            mmLevel = Utils.getActivityMMLevel(context, diaryEntry.getStartDate(), diaryEntry.getEndDate());

        }

        // The same level drawable is built again in the dialog, with 66 in place of 50.
        holder.stressImage.setImageDrawable(Utils.getTextDrawable(context, mmLevel, 50));
        holder.title.setTypeface(Utils.getContentRegularFont(context));
        holder.title.setText(diaryEntry.getTitle());

        holder.time.setTypeface(Utils.getContentRegularFont(context));
        holder.time.setText(TimeUtils.getActivityDurationText(diaryEntry.getStartDate(), diaryEntry
                .getEndDate(), diaryEntry.isAllDay()));

        holder.categoryImage.setImageResource(Utils.getDiaryCategoryResource(diaryEntry.getCategory()));

        holder.measured.setTypeface(Utils.getContentRegularFont(context));
        holder.measured.setText(mmMeasured);

        // set rootView click listener
        // Tapping a row opens a detail dialog built from the values computed above. mmLevel and
        // mmMeasured are captured, so the dialog shows what this bind computed.
        holder.rootView.setOnClickListener(v -> {
            // Inflated without a parent; the builder attaches it to the dialog further down.
            View customLayout = inflater.inflate(R.layout.diary_custom_dialog, null);

            // set custom fonts to dialog
            findAllTextViews(customLayout.findViewById(R.id.diary_custom_layout_root_view), context);

            // set all the elements from this activity to the custom dialog's views
            ((ImageView) customLayout.findViewById(R.id.diary_custom_dialog_category)).setImageResource(Utils
                    .getDiaryCategoryResource(diaryEntry.getCategory()));
            ((TextView) customLayout.findViewById(R.id.diary_custom_dialog_title)).setText(diaryEntry.getTitle());

            ((TextView) customLayout.findViewById(R.id.diary_custom_dialog_time)).setText(TimeUtils
                    .getActivityDurationText(diaryEntry.getStartDate(), diaryEntry.getEndDate(), diaryEntry
                            .isAllDay()));

            // The edit control is an ImageView, while delete and close are Buttons.
            ImageView customDialogEdit = customLayout.findViewById(R.id.diary_custom_dialog_edit);
            ((ImageView) customLayout.findViewById(R.id.diary_custom_dialog_stress)).setImageDrawable(Utils
                    .getTextDrawable(context, mmLevel, 66));

            ((TextView) customLayout.findViewById(R.id.diary_custom_dialog_accuracy)).setText(mmMeasured);

            ((ImageView) customLayout.findViewById(R.id.diary_custom_dialog_mood)).setImageResource(Utils
                    .getDiaryMoodResource(diaryEntry.getMood()));

            ((TextView) customLayout.findViewById(R.id.diary_custom_dialog_notes)).setText(diaryEntry.getNotes());

            // get diary dialog buttons
            Button deleteButton = customLayout.findViewById(R.id.diary_custom_dialog_delete);
            Button closeButton = customLayout.findViewById(R.id.diary_custom_dialog_close);

            // add custom layout to dialog, then create it
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(customLayout);
            // show() creates and displays the dialog in one step; it is stored before the button
            // listeners are attached, so it is set by the time any of them runs.
            alertDialog = builder.show();

            // set dialog buttons listeners depending on user clicks
            customDialogEdit.setOnClickListener(view -> dismissAndEdit(diaryEntry, view));

            closeButton.setOnClickListener(view -> dismissDialog(view));

            // The holder is passed instead of the bound position, so the adapter position is read
            // at tap time and reflects any removals made since the bind.
            deleteButton.setOnClickListener(view -> dismissAndConfirmDelete(diaryEntry, holder, view));
        });
    }

    /**
     * Create alert dialog to confirm deletion of selected diary entry.
     * The confirmed deletion is passed on to the DiaryEntryClickListener.
     */
    private void showConfirmDeletionDialog(final int entryID, final String entryTitle, final int adapterPosition) {
        // entryTitle is placed as-is inside the quoted message text.
        new AlertDialog.Builder(context)
                .setTitle("Delete diary entry")
                .setMessage("Are you sure you want to delete '" + entryTitle + "' ?")
                .setPositiveButton("DELETE", (dialogInterface, i) -> onDeleteConfirmed
                        (entryID, adapterPosition, dialogInterface, i))
                .setNegativeButton("CANCEL", DiaryEntriesAdapter::onCancelClicked)
                .show();
    }

    /**
     * The dialog and button index are ignored; AlertDialog closes itself after a button click.
     */
    private void onDeleteConfirmed(int entryID, int adapterPosition, DialogInterface dialogInterface, int i) {
        diaryEntryClickListener.onDiaryDeleteClicked(entryID, adapterPosition);
    }

    /**
     * Static so it can serve directly as a method reference for the negative button.
     */
    public static void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Reassigned on every holder creation, always from the same adapter context.
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rv_diary_activities, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Dismiss the dialog and pass the edit click on to the listener.
     */
    private void dismissAndEdit(DiaryEntry diaryEntry, View view) {
        // The detail dialog is closed before the listener is notified.
        alertDialog.dismiss();
        if (diaryEntryClickListener != null) {
            diaryEntryClickListener.onDiaryEditClicked(diaryEntry.getId());
        }
    }

    /**
     * Dismiss the dialog.
     */
    private void dismissDialog(View view) {
        alertDialog.dismiss();
    }

    /**
     * Dismiss the dialog and show the confirm delete dialog.
     */
    private void dismissAndConfirmDelete(DiaryEntry diaryEntry, ViewHolder holder, View view) {
        // The detail dialog closes in every case, but with no listener set no confirmation
        // follows, so nothing is deleted.
        alertDialog.dismiss();
        if (diaryEntryClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder is no longer
            // bound when delete is pressed.
            showConfirmDeletionDialog(diaryEntry.getId(), diaryEntry.getTitle(), holder.getAdapterPosition());
        }
    }

    /**
     * Iterate through the RootView and set the custom font to all TextViews
     */
    private void findAllTextViews(ViewGroup v, Context context) {
        // Walks the tree depth first, recursing into ViewGroups. Button extends TextView, so the
        // dialog's buttons get the font too.
        View view;
        for (int i = 0, len = v.getChildCount(); i < len; i++) {
            view = v.getChildAt(i);

            if (view instanceof ViewGroup) {
                findAllTextViews((ViewGroup) view, context);

            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Utils.getContentRegularFont(context));
            }
        }
    }

    /**
     * Inner class that caches the row's child views so that each bind avoids repeated findViewById
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView categoryImage;
        public ImageView stressImage;
        public TextView title;
        public TextView time;
        public TextView measured;
        public View rootView;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            categoryImage = view.findViewById(R.id.diary_rv_category_image);
            stressImage = view.findViewById(R.id.diary_rv_stress_image);
            title = view.findViewById(R.id.diary_rv_title);
            time = view.findViewById(R.id.diary_rv_time);
            measured = view.findViewById(R.id.diary_rv_measured);
        }
    }
}
