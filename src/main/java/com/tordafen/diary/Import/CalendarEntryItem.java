/*
 * Represents one imported calendar event as a selectable row inside its date header's section of a
 * FlexibleAdapter list. The row shows the title, a category icon and a duration text built from
 * the start and end times, plus a checkbox whose clicks flip the item's selected flag, which the
 * header's select-all also sets. The edit control inflates a dialog, collects its category and
 * mood views, dims all but the current choice, and on save copies the edited title and notes plus
 * the pending category and mood into the item before asking the adapter to rebind it. Items
 * compare equal by calendarId alone.
 */
package com.tordafen.diary.Import;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CalendarEntryItem extends AbstractSectionableItem<CalendarEntryItem.MyViewHolder, CalendarEntryHeaderItem> {
    private long startTime, endTime;
    private String title;
    private String category;
    private String mood;
    private String notes;
    private String calendarId;
    /**
     * Not set by the constructor, so it stays 0 until setId is called.
     */
    private int id;
    private boolean allDay;
    /**
     * Starts false; the checkbox listener flips it and the header's select-all sets it directly.
     */
    private boolean selected;
    /**
     * Created lazily from the context of the first clicked view and reused for later dialogs.
     */
    private LayoutInflater layoutInflater;
    /**
     * These two lists and the two layouts below are rebuilt each time an edit dialog opens, so
     * they point at the views of the latest dialog only; they are null before the first open.
     */
    private ArrayList<ViewGroup> categoryViewGroups;
    private ArrayList<ImageView> moodImageViews;
    private ViewGroup categoryLayout, moodLayout;
    /**
     * Pending choices made in the dialog; they reach category and mood only when save is pressed,
     * so cancel leaves the item unchanged.
     */
    private String selectedCategory, selectedMood;

    public CalendarEntryItem(CalendarEntryHeaderItem header, String calendarId, String title,
                             String category, String notes, String mood, long startTime, long endTime, boolean allDay) {
        super(header);
        this.calendarId = calendarId;
        this.title = title;
        this.category = category;
        this.notes = notes;
        this.mood = mood;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        this.selected = false;
    }

    /**
     * Flips the flag rather than reading the checkbox; the two stay in step because each bind sets
     * the checkbox from selected and a click toggles both.
     */
    private void toggleSelected(View view) {
        selected = !selected;
    }

    /**
     * Builds and shows the edit dialog with the same steps as the edit listener in bindViewHolder.
     */
    private void showEditDialog(MyViewHolder holder, View view) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(view.getContext());
        }

        View editView = layoutInflater.inflate(R.layout.diary_import_edit_event, null);
        findAllTextViews(editView.findViewById(R.id.diary_import_edit_root_view), holder.title.getContext());
        categoryLayout = editView.findViewById(R.id.diary_categories_layout);
        moodLayout = editView.findViewById(R.id.diary_import_edit_mood_layout);
        // The view lists must be built before the preselection calls below, which iterate them and
        // would hit a null list on a first open.
        setupCategoryClickListeners();
        setupMoodClickListeners();
        TextView titleView = editView.findViewById(R.id.diary_import_edit_title);
        titleView.setText(title);
        TextView notesView = editView.findViewById(R.id.diary_import_edit_notes);
        notesView.setText(notes);
        // Preselects the stored mood and category, which also seeds the pending values so an
        // untouched save keeps them.
        onMoodImageClicked(mood);
        onCategoryIconClicked(category);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(holder.title.getContext());
        alertDialogBuilder.setView(editView);
        final AlertDialog alertDialog = alertDialogBuilder.show();
        TextView cancelView = editView.findViewById(R.id.diary_import_edit_cancel);
        cancelView.setTypeface(Utils.getContentFont(holder.title.getContext()));
        cancelView.setOnClickListener(v -> dismissDialog(alertDialog, v));
        TextView saveView = editView.findViewById(R.id.diary_import_edit_save);
        saveView.setTypeface(Utils.getContentFont(holder.title.getContext()));
        // Save copies the fields first, then updateItem makes the adapter rebind this row with the
        // new title and icon, then the dialog closes.
        saveView.setOnClickListener(v -> {
            saveModifiedEvent(titleView.getText().toString(), notesView.getText().toString());
            holder.adapter.updateItem(CalendarEntryItem.this);
            alertDialog.dismiss();
        });
    }

    /**
     * Closes the dialog without touching the item, discarding any pending category or mood choice.
     */
    public static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Carries out the save listener's three steps in the same order for the given item.
     */
    private void saveAndDismiss(TextView titleView, TextView notesView, MyViewHolder holder, CalendarEntryItem calendarEntryItem, AlertDialog alertDialog, View view) {
        saveModifiedEvent(titleView.getText().toString(), notesView.getText().toString());
        holder.adapter.updateItem(calendarEntryItem);
        alertDialog.dismiss();
    }

    // Applies the regular content font to every TextView below the given group.
    private void findAllTextViews(ViewGroup parent, Context context) {
        int count = parent.getChildCount();
        for (int i =0; i< count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                findAllTextViews((ViewGroup) child, context);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTypeface(Utils.getContentRegularFont(context));
            }
        }
    }

    /**
     * Forwards the clicked view's tag, which must be non-null, as the chosen category.
     */
    private void onCategoryTagClicked(ViewGroup viewGroup, View view) {
        onCategoryIconClicked(viewGroup.getTag().toString());
    }

    private void onMoodTagClicked(ImageView imageView, View view) {
        onMoodImageClicked(imageView.getTag().toString());
    }

    /**
     * Records the tag as pending and gives full opacity to icons whose tag matches it ignoring
     * case, dimming the rest to 0.2; categoryViewGroups must already be built. For example tag
     * "work" against icons tagged "Work" and "Sport" leaves Work at 1.0 and Sport at 0.2, while a
     * null tag matches nothing, so every icon is dimmed.
     */
    private void onCategoryIconClicked(String tag) {
        selectedCategory = tag;
        for (ViewGroup categoryIcon : categoryViewGroups) {
            String viewTag = categoryIcon.getTag().toString();
            if (viewTag.equalsIgnoreCase(tag)) {
                categoryIcon.setAlpha(1.0f);
            } else {
                categoryIcon.setAlpha(0.2f);
            }
        }
    }

    /**
     * Same rule for mood images: the matching tag goes to 1.0, the others to 0.2, and the tag
     * becomes the pending mood.
     */
    private void onMoodImageClicked(String tag) {
        selectedMood = tag;
        for (ImageView moodImage : moodImageViews) {
            String viewTag = moodImage.getTag().toString();
            if (viewTag.equalsIgnoreCase(tag)) {
                moodImage.setAlpha(1.0f);
            } else {
                moodImage.setAlpha(0.2f);
            }
        }
    }

    /**
     * Only the dialog's fields are copied; the times, all-day flag and calendarId stay as they
     * were.
     */
    private void saveModifiedEvent(String modifiedTitle, String modifiedNotes) {
        this.title = modifiedTitle;
        this.notes = modifiedNotes;
        this.category = selectedCategory;
        this.mood = selectedMood;
    }

    /**
     * Expects two levels: every child of the category layout is a row group whose children are
     * icon groups with tags, or the casts fail. Two rows of three icons give a list of six, each
     * with a listener reporting its own tag.
     */
    private void setupCategoryClickListeners() {
        categoryViewGroups = new ArrayList<>();
        for (int i=0; i<categoryLayout.getChildCount(); i++) {
            ViewGroup subLayout = (ViewGroup) categoryLayout.getChildAt(i);
            for (int j=0; j<subLayout.getChildCount(); j++) {
                ViewGroup categoryIcon = (ViewGroup) subLayout.getChildAt(j);
                categoryViewGroups.add(categoryIcon);
                categoryIcon.setOnClickListener( view -> onCategoryIconClicked(categoryIcon.getTag().toString()));
            }
        }
    }

    /**
     * Every direct child of the mood layout must be an ImageView carrying a tag.
     */
    private void setupMoodClickListeners() {
        moodImageViews = new ArrayList<>();
        for (int i=0; i<moodLayout.getChildCount(); i++) {
            ImageView moodImage = (ImageView) moodLayout.getChildAt(i);
            moodImageViews.add(moodImage);
            moodImage.setOnClickListener( view -> onMoodImageClicked(moodImage.getTag().toString()));
        }
    }

    /**
     * Identity rests on calendarId only, so two items for the same event match even with different
     * edits; calendarId must be non-null here and in hashCode, and setCalendarId changes both
     * results.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarEntryItem) {
            CalendarEntryItem item = (CalendarEntryItem) o;
            return calendarId.equals(item.calendarId);
        }
        return false;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getCategory() {
        return category;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public String getMood() {
        return mood;
    }

    public String getNotes() {
        return notes;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return calendarId.hashCode();
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MyViewHolder holder, int position, List payloads) {
        // All views and listeners are set again on every bind, since the adapter may reuse the
        // holder for another item.
        holder.title.setTypeface(Utils.getContentRegularFont(holder.title.getContext()));
        holder.title.setText(title);
        holder.title.setEnabled(isEnabled());
        // The category string is mapped to a drawable by Utils, so after a save the icon follows
        // the new category.
        int imageResource = Utils.getDiaryCategoryResource(category);
        holder.categoryImage.setImageResource(imageResource);
        holder.time.setTypeface(Utils.getContentRegularFont(holder.title.getContext()));
        holder.time.setText(TimeUtils.getActivityDurationText(startTime, endTime, allDay));
        // Checkbox state comes from selected, which is how select-all changes show up after
        // updateItem.
        holder.selectCheckBox.setChecked(selected);
        holder.selectCheckBox.setOnClickListener(this::toggleSelected);
        holder.edit.setTypeface(Utils.getContentRegularFont(holder.title.getContext()));
        // Opens the edit dialog; these steps match showEditDialog.
        holder.edit.setOnClickListener( view -> {
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(view.getContext());
            }

            View editView = layoutInflater.inflate(R.layout.diary_import_edit_event, null);
            findAllTextViews(editView.findViewById(R.id.diary_import_edit_root_view), holder.title.getContext());
            categoryLayout = editView.findViewById(R.id.diary_categories_layout);
            moodLayout = editView.findViewById(R.id.diary_import_edit_mood_layout);
            setupCategoryClickListeners();
            setupMoodClickListeners();
            TextView titleView = editView.findViewById(R.id.diary_import_edit_title);
            titleView.setText(title);
            TextView notesView = editView.findViewById(R.id.diary_import_edit_notes);
            notesView.setText(notes);
            // Preselection runs after the lists are built; if the user saves without tapping an
            // icon, the original mood and category are kept because these calls seeded the pending
            // values.
            onMoodImageClicked(mood);
            onCategoryIconClicked(category);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(holder.title.getContext());
            alertDialogBuilder.setView(editView);
            final AlertDialog alertDialog = alertDialogBuilder.show();
            TextView cancelView = editView.findViewById(R.id.diary_import_edit_cancel);
            cancelView.setTypeface(Utils.getContentFont(holder.title.getContext()));
            cancelView.setOnClickListener(v -> dismissDialog(alertDialog, v));
            TextView saveView = editView.findViewById(R.id.diary_import_edit_save);
            saveView.setTypeface(Utils.getContentFont(holder.title.getContext()));
            saveView.setOnClickListener(v -> {
                saveModifiedEvent(titleView.getText().toString(), notesView.getText().toString());
                // Rebinds this row so the edited title and category icon appear.
                holder.adapter.updateItem(CalendarEntryItem.this);
                alertDialog.dismiss();
            });
        });
    }

    @Override
    public MyViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Created without the sticky flag, unlike the header's holder.
        return new MyViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.diary_import_item_layout;
    }


    /**
     * Keeps the adapter so the dialog's save handler can ask it to rebind the row.
     */
    public class MyViewHolder extends FlexibleViewHolder {
        private FlexibleAdapter<IFlexible> adapter;
        private ImageView categoryImage;
        private TextView title;
        private TextView time;
        private CheckBox selectCheckBox;
        private TextView edit;

        public MyViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);
            this.adapter = adapter;
            categoryImage = view.findViewById(R.id.diary_import_item_category_icon);
            title = view.findViewById(R.id.diary_import_item_title);
            time = view.findViewById(R.id.diary_import_item_time);
            selectCheckBox = view.findViewById(R.id.diary_import_item_check_box);
            edit = view.findViewById(R.id.diary_import_item_edit);
        }
    }
}
