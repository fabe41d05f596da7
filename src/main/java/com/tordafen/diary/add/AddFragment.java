package com.tordafen.diary.add;

import app.diary.add.listeners.AddDismissClickListener;
import app.diary.add.listeners.AllDayToggleListener;
import app.diary.add.listeners.CalendarDateChangeListener;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;
import com.tordafen.diary.DiaryActivity;
import com.tordafen.diary.log.DiaryLogFragment;
import com.tordafen.diary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for adding a diary entry or, when a non-zero diaryId argument is given, editing an
 * existing one.
 */
public class AddFragment extends Fragment {

    private static final String DIARY_ID = "diaryId";

    // Views being bound to the fragment
    @BindView(R.id.diary_add_all_day)
    public SwitchCompat allDaySwitch;
    @BindView(R.id.diary_categories_layout)
    public ViewGroup categoryLayout;
    @BindView(R.id.diary_add_mood_layout)
    public ViewGroup moodLayout;
    @BindView(R.id.diary_add_root_view)
    public ViewGroup rootLayout;
    @BindView(R.id.diary_add_notes)
    public EditText notesEditText;
    @BindView(R.id.diary_add_title)
    public EditText titleEditText;
    @BindView(R.id.diary_add_starts_text)
    public TextView startsText;
    @BindView(R.id.diary_add_ends_text)
    public TextView endsText;
    @BindView(R.id.diary_add_starts_date)
    public TextView startDateText;
    @BindView(R.id.diary_add_ends_date)
    public TextView endDateText;
    @BindView(R.id.diary_add_starts_time)
    public TextView startTimeText;
    @BindView(R.id.diary_add_ends_time)
    public TextView endTimeText;
    @BindView(R.id.diary_add_starts_layout)
    public ViewGroup startsLayout;
    @BindView(R.id.diary_add_ends_layout)
    public ViewGroup endsLayout;

    private ArrayList<ImageView> moodImageViews;
    private ArrayList<ViewGroup> categoryViewGroups;
    private Unbinder unbinder;
    private DatabaseHandler db;
    private String selectedCategory;
    private String selectedMood;

    // Diary entry being added
    public static final int NO_DIARY_ID = 0;
    private Integer diaryId;
    private DiaryEntry diaryEntry;

    // Time variables
    private Calendar startsDate;
    private Calendar endsDate;


    /**
     * Handles the allDay toggle.
     * Hides the time text views when the entry is all day.
     *
     * @param buttonView
     * @param isChecked
     */
    private void updateTimeVisibility(CompoundButton buttonView, boolean isChecked) {
        // INVISIBLE rather than GONE keeps the row layout from shifting when toggled.
        startTimeText.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
        endTimeText.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Adds a diary entry to the database
     *
     * @param title
     * @param allDay
     * @param notes
     */
    private void addDiaryEntry(String title, boolean allDay, String notes) {
        // Setup the diary entry
        DiaryEntry diaryEntry = new DiaryEntry("", AddFragment.NO_DIARY_ID, selectedCategory, title, selectedMood, notes, startsDate.getTimeInMillis(), endsDate.getTimeInMillis(), allDay);
        // Only an id above 0 counts as saved. Otherwise the form stays open for another try.
        long insertId = db.insertDiaryEntry(diaryEntry);
        if (insertId > 0) {
            Toast.makeText(getContext(), "New diary entry saved.", Toast.LENGTH_LONG).show();
            ((DiaryActivity) getActivity()).showFragment(new DiaryLogFragment());
            ((DiaryActivity) getActivity()).setDefaultActionbarText();

        } else {
            Toast.makeText(getContext(), "Unable to save diary entry, please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Click handler for a category icon.
     *
     * @param categoryGroup
     * @param view
     */
    private void onCategoryClicked(ViewGroup categoryGroup, View view) {
        // Every category group needs a non-null tag, or toString() throws.
        onCategoryIconClicked(categoryGroup.getTag().toString(), false);
    }

    /**
     * Click handler for a mood image.
     *
     * @param moodImageView
     * @param view
     */
    private void onMoodClicked(ImageView moodImageView, View view) {
        onMoodImageClicked(moodImageView.getTag().toString());
    }

    /**
     * Applies the picked date to the calendar, adding a day for all day ends dates
     *
     * @param calendar
     * @param isStart
     * @param datePicker
     * @param year
     * @param month
     * @param dayOfMonth
     */
    private void applyPickedDate(Calendar calendar, boolean isStart, CalendarView datePicker, int year, int month, int dayOfMonth) {
        // Set specific time to the calendar
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // CalendarView months are 0-based like Calendar.MONTH, so the value is passed unchanged.
        calendar.set(Calendar.DATE, dayOfMonth);

        // Special logic for allday if it's ends date.
        if (!isStart && allDaySwitch.isChecked()) {
            // Add a day for the abstract all day modification
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Helper method for finding all text views and changing their typeface
     *
     * @param viewGroup
     */
    private void findAllTextViews(ViewGroup viewGroup) {
        // Recurses into nested groups. EditText and Button are TextView subclasses, so they get
        // the font too.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                findAllTextViews((ViewGroup) childAt);
            } else if (childAt instanceof TextView) {
                TextView childAtTextView = (TextView) childAt;
                childAtTextView.setTypeface(Utils.getContentRegularFont(getContext()));
            }
        }
    }

    /**
     * Simple util method for dismissing a dialog
     *
     * @param dialogInterface
     * @param i
     */
    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Private helper method for applying pickedDateTime
     *
     * @param timePicker
     * @param calendar
     * @param isStart
     * @param dialogInterface
     * @param i
     */
    private void applyPickedDateTime(TimePicker timePicker, Calendar calendar, boolean isStart, DialogInterface dialogInterface, int i) {
        int hour;
        int minute;

        // Setup time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        // For all-day entries only the date changes and any picked time is ignored.
        if (!allDaySwitch.isChecked()) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
        }

        // Update UIs
        if (isStart) {
            // The starts picker passes startsDate as calendar, so these texts show the new value.
            startDateText.setText(TimeUtils.formatDiaryDate(startsDate.getTimeInMillis()));
            startTimeText.setText(TimeUtils.formatDiaryTime(startsDate.getTimeInMillis()));

            // Changing the start always resets the end to start plus one hour, discarding the
            // previous end. Example: start 14:30 gives end 15:30.
            endsDate.setTime(calendar.getTime());
            endsDate.add(Calendar.HOUR_OF_DAY, 1);

            endDateText.setText(TimeUtils.formatDiaryDate(endsDate.getTimeInMillis()));
            endTimeText.setText(TimeUtils.formatDiaryTime(endsDate.getTimeInMillis()));
        }
        if (!isStart) {
            // For the ends picker calendar is endsDate, so the new value is shown.
            endDateText.setText(TimeUtils.formatDiaryDate(endsDate.getTimeInMillis()));
            endTimeText.setText(TimeUtils.formatDiaryTime(endsDate.getTimeInMillis()));
        }

        dialogInterface.dismiss();
    }

    /**
     * Private helper for checking whether this is a practice event or not.
     **/
    private boolean isPracticeEvent() {
        // New entries (no diaryEntry) are never practice events.
        return diaryEntry != null && diaryEntry.getPracticeId() > 0;
    }

    /**
     * The id goes into the arguments so it survives fragment recreation.
     */
    public static AddFragment newInstance(int diaryId) {
        AddFragment fragment = new AddFragment();
        Bundle args = new Bundle();
        args.putInt(DIARY_ID, diaryId);
        fragment.setArguments(args);
        return fragment;
    }

    private void onCategoryIconClicked(String category, boolean forceSelect) {
        // Don't do anything for undefined
        if (category.equalsIgnoreCase("undefined")) {
            return;
        }
        // Do not change the category for practice entries unless forced
        if (!isPracticeEvent() || forceSelect) {
            selectedCategory = category;
            for (ViewGroup viewGroup : categoryViewGroups) {
                if (viewGroup.getTag().toString().equalsIgnoreCase(category)) {
                    viewGroup.setAlpha(1f);
                } else {
                    viewGroup.setAlpha(0.2f);
                }
            }
        }
    }

    /**
     * Private method called to edit entry being passed in and fill out fields.
     *
     * @param diaryEntry
     */
    private void onEditEntryChosen(DiaryEntry diaryEntry) {
        this.diaryEntry = diaryEntry;

        // Setup startsDate and endsDate variables
        startsDate.setTimeInMillis(diaryEntry.getStartDate());
        // Only the end gets a fresh Calendar. The start reuses the instance from onCreateView.
        endsDate = Calendar.getInstance();
        endsDate.setTimeInMillis(diaryEntry.getEndDate());

        // Setup other fields
        titleEditText.setText(diaryEntry.getTitle());
        // The all-day listener is already attached, so this fires it when the value changes.
        allDaySwitch.setChecked(diaryEntry.isAllDay());
        setStartEndText();
        // A stored all-day end is 05:59:59 after the last day; the form holds the last day at
        // 06:00:01, like the start. For example, a stored day 11 is shown as day 10.
        if (diaryEntry.isAllDay()) {
            endsDate.add(Calendar.DAY_OF_YEAR, -1);
            endsDate.add(Calendar.SECOND, 2);
            endDateText.setText(TimeUtils.formatDiaryDate(endsDate.getTimeInMillis()));
        }
        // Setup views if it's a practice entry
        if (isPracticeEvent()) {
            // Disable allday
            allDaySwitch.setEnabled(false);
            // Grey out starts and ends events
            startsText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
            startDateText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
            startTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
            endDateText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
            endTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
            endsText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorThickGrey));
        }

        onCategoryIconClicked(diaryEntry.getCategory(), true);
        notesEditText.setText(diaryEntry.getNotes());
        // Tags are matched case-insensitively. If nothing matches, all images dim but the value is
        // still kept as selectedMood.
        onMoodImageClicked(diaryEntry.getMood());
    }

    private void onMoodImageClicked(String moodValue) {
        selectedMood = moodValue;
        for (ImageView imageView : moodImageViews) {
            // Do this for all and set the selected image to be full alpha.
            if (imageView.getTag().toString().equalsIgnoreCase(moodValue)) {
                imageView.setAlpha(1f);
            } else {
                imageView.setAlpha(0.2f);
            }
        }
    }

    private void setCalendarTimes() {
        // Check for start date
        Bundle arguments = getArguments();
        Calendar tempCalendar = Calendar.getInstance();
        // A missing or 0 "startDate" argument means the entry starts now.
        if (arguments == null || arguments.getLong("startDate", 0) == 0) {
            // Initial times
            long time = System.currentTimeMillis();
            startsDate.setTimeInMillis(time);
            endsDate.setTimeInMillis(time);
        } else {
            long startDate = arguments.getLong("startDate", 0);
            // Use the passed in date with the current hour
            startsDate.setTimeInMillis(startDate);
            // Keeps the passed day but takes the current hour. Minutes and seconds are zeroed
            // afterwards in onCreateView.
            startsDate.set(Calendar.HOUR_OF_DAY, tempCalendar.get(Calendar.HOUR_OF_DAY));

            endsDate.setTimeInMillis(startDate);
            endsDate.set(Calendar.HOUR_OF_DAY, tempCalendar.get(Calendar.HOUR_OF_DAY));
        }
    }

    private void setStartEndText() {
        startDateText.setText(TimeUtils.formatDiaryDate(startsDate.getTimeInMillis()));
        startTimeText.setText(TimeUtils.formatDiaryTime(startsDate.getTimeInMillis()));
        endDateText.setText(TimeUtils.formatDiaryDate(endsDate.getTimeInMillis()));
        endTimeText.setText(TimeUtils.formatDiaryTime(endsDate.getTimeInMillis()));
    }

    private void setupCategoryClickListeners() {
        // Setup category icon clicks
        categoryViewGroups = new ArrayList<>();
        for (int i = 0; i < categoryLayout.getChildCount(); i++) {
            // Expects two levels: rows that are ViewGroups holding category ViewGroups. Any other
            // child type throws ClassCastException.
            ViewGroup childAt = (ViewGroup) categoryLayout.getChildAt(i);
            for (int j = 0; j < childAt.getChildCount(); j++) {
                ViewGroup finalCategoryChild = (ViewGroup) childAt.getChildAt(j);
                categoryViewGroups.add(finalCategoryChild);
                finalCategoryChild.setOnClickListener((View view) -> onCategoryIconClicked(finalCategoryChild.getTag().toString(), false));
            }
        }

    }

    private void setupMoodClickListeners() {
        // Setup mood clicks
        moodImageViews = new ArrayList<>();
        for (int i = 0; i < moodLayout.getChildCount(); i++) {
            // Every direct child of moodLayout must be an ImageView.
            ImageView moodChild = (ImageView) moodLayout.getChildAt(i);
            moodImageViews.add(moodChild);
            moodChild.setOnClickListener((View view) -> onMoodImageClicked(moodChild.getTag().toString()));
        }
    }

    private void showDateTimePicker(Calendar date, String dialogTitle, boolean isStart) {
        View alertView = getLayoutInflater().inflate(R.layout.diary_custom_time_select, null);
        ((TextView) alertView.findViewById(R.id.diary_custom_time_title)).setText(dialogTitle);

        // Date select
        CalendarView datePicker = alertView.findViewById(R.id.diary_custom_time_select_date);
        datePicker.setDate(date.getTimeInMillis());
        datePicker.setOnDateChangeListener(new CalendarDateChangeListener(this, date, isStart));

        // Time select
        TimePicker timePicker = alertView.findViewById(R.id.diary_custom_time_select_time);
        timePicker.setIs24HourView(Boolean.TRUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(date.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(date.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
        }
        // If it's allDay toggle then hide the time picker
        if (allDaySwitch.isChecked()) {
            // GONE removes the picker's space so only the calendar shows.
            timePicker.setVisibility(View.GONE);
        }


        // Setup the dialog to show
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setNegativeButton("CANCEL", AddDismissClickListener.instance);
        // Only SAVE applies the time. CANCEL just closes the dialog.
        builder.setPositiveButton("SAVE", (dialogInterface, i) -> applyPickedDateTime(timePicker, date, isStart, dialogInterface, i));
        builder.setView(alertView);
        builder.show();
    }

    /**
     * Update DiaryEntry
     */
    private void updateDiaryEntry(String title, boolean allDay, String notes) {
        // Add to diaryEntry
        diaryEntry.setTitle(title);
        diaryEntry.setAllDay(allDay);
        diaryEntry.setStartDate(startsDate.getTimeInMillis());
        diaryEntry.setEndDate(endsDate.getTimeInMillis());
        diaryEntry.setCategory(selectedCategory);
        diaryEntry.setNotes(notes);
        diaryEntry.setMood(selectedMood);

        // A result above 0 means a row was updated. Otherwise the form stays open.
        int id = db.updateDiaryEntry(diaryEntry);
        if (id > 0) {
            Toast.makeText(getContext(), "Diary entry updated.", Toast.LENGTH_LONG).show();
            ((DiaryActivity) getActivity()).showFragment(new DiaryLogFragment());
            ((DiaryActivity) getActivity()).setDefaultActionbarText();
        } else {
            Toast.makeText(getContext(), "Unable to update diary entry, please try again.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passed in arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt yields 0 when the key is absent, so diaryId is null only without arguments.
            diaryId = arguments.getInt(DIARY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary_add, container, false);
        // Must come before anything that touches the bound views. The unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // Set all fonts to the regular font
        findAllTextViews(rootLayout);

        // Init db
        db = new DatabaseHandler(getContext());

        // Setup button listeners
        setupCategoryClickListeners();
        // Both lists must exist before onEditEntryChosen selects a category and mood.
        setupMoodClickListeners();

        // Init date object placeholders
        startsDate = Calendar.getInstance();
        endsDate = Calendar.getInstance();
        // Use startDate time if available otherwise use system date.
        setCalendarTimes();
        // Make the seconds and minutes 0 before beginning
        startsDate.set(Calendar.MINUTE, 0);
        startsDate.set(Calendar.SECOND, 0);
        // Ends date is 1 hour later than starts so add an hour and make seconds 0.
        endsDate.add(Calendar.HOUR_OF_DAY, 1);
        endsDate.set(Calendar.MINUTE, 0);
        endsDate.set(Calendar.SECOND, 0);

        // switch change binding
        allDaySwitch.setOnCheckedChangeListener(new AllDayToggleListener(this));

        // A new entry gets the default times.
        if (diaryId == null || diaryId == NO_DIARY_ID) {
            setStartEndText();
        } else {
            ((DiaryActivity) getActivity()).setActionBarTexts("Edit diary entry", "Update");
            onEditEntryChosen(db.getDiaryEntry(diaryId));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick
    public void onEndsClicked() {
        // Practice entries keep fixed times, so no picker is shown.
        if (!isPracticeEvent()) {
            showDateTimePicker(endsDate, "Ends", false);
        }
    }

    @OnClick
    public void onStartsClicked() {
        if (!isPracticeEvent()) {
            showDateTimePicker(startsDate, "Starts", true);
        }
    }

    /**
     * Rudimentary form validation, then saves the entry
     */
    public void validateFormAndSave() {

        String title = titleEditText.getText().toString();
        boolean allDay = allDaySwitch.isChecked();
        String notes = notesEditText.getText().toString();

        // Validation steps
        // 1. Ensure there's a title
        if (title.equals("")) {
            Toast.makeText(getContext(), "Please add a title", Toast.LENGTH_SHORT).show();
            // Don't validate anything else
            return;
        }
        // 2. Ensure starts time is before ends time
        else if (startsDate.getTimeInMillis() > endsDate.getTimeInMillis()) {
            Toast.makeText(getContext(), "Change the start time to be before the end of the activity.", Toast.LENGTH_SHORT).show();
            return;
        }
        // 3. Ensure category is selected
        else if (selectedCategory == null) {
            Toast.makeText(getContext(), "Please select a category", Toast.LENGTH_SHORT).show();
            return;
        }
        // 4. Ensure mood is selected
        else if (selectedMood == null) {
            Toast.makeText(getContext(), "Please select a mood", Toast.LENGTH_SHORT).show();
            return;
        }
        // For an allDay activity run from 06:00:01 of its first day to 05:59:59 after its last day
        if (allDay) {
            startsDate.set(Calendar.HOUR_OF_DAY, 6);
            startsDate.set(Calendar.MINUTE, 0);
            startsDate.set(Calendar.SECOND, 1);
            endsDate.add(Calendar.DAY_OF_YEAR, 1);
            endsDate.set(Calendar.HOUR_OF_DAY, 5);
            endsDate.set(Calendar.MINUTE, 59);
            endsDate.set(Calendar.SECOND, 59);
        }
        // 5. Ensure time is at least 10min
        else if ((endsDate.getTimeInMillis() - startsDate.getTimeInMillis()) < 600000 && !isPracticeEvent()) {
            Toast.makeText(getContext(), "Please set the end time at least 10min after start time", Toast.LENGTH_SHORT).show();
            return;
        }

        // Everything checks out so now save based on whether it's new or update
        if (diaryEntry != null) {
            updateDiaryEntry(title, allDay, notes);
        } else {
            addDiaryEntry(title, allDay, notes);
        }
    }


}
