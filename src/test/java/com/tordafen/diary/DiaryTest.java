/*
 * Robolectric tests of the diary: browsing a week of days, the details dialog, deleting, and the
 * add and edit form with its checks, all-day entries and practice entries. Each test writes
 * entries and ring readings straight to the database, with times relative to now. It then opens
 * the diary as a user would, through Skip on sign-in and the drawer's Diary item, and works the
 * screen with clicks, picker dialogs and touch events. Helpers find the diary log fragment by tag,
 * and among its child fragments the day page and week header on screen, reading dots and the
 * active mark by child position.
 */
package com.tordafen.diary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.tordafen.DashboardActivity;
import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;
import com.tordafen.diary.log.ContentFragment;
import com.tordafen.diary.log.DiaryLogFragment;
import com.tordafen.diary.log.HeaderFragment;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.host.AppHost;
import com.tordafen.model.Entry;
import com.tordafen.model.Recording;
import com.tordafen.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * JUnit makes a new test instance, and so a new handler, for each test.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void browseShowsTodayWithRingLevelAndEntriesAndChangesDay() throws Exception {
        int today = weekday();
        // other is a neighbouring day in the same week: the day before, or Tuesday when today is
        // Monday; other - today is then its day offset, -1 or +1.
        int other = today == 0 ? 1 : today - 1;
        saveRing(at(0, 10, 0), 60, 30); // level 200*30/100 = 60 for an hour
        save("Meeting", "Work", at(0, 10, 0), at(0, 11, 0), false, 0);
        save("Run", "Sport", at(0, 12, 0), at(0, 13, 0), false, 0);
        save("Dinner", "Dining", at(other - today, 19, 0), at(other - today, 20, 0), false, 0);

        DiaryActivity diary = openDiary();
        ContentFragment page = shownPage(diary);
        // The diary opens on today's page, showing the day of month, its two entries and the
        // colour of its ring level.
        assertEquals(String.valueOf(at(0, 10, 0).get(Calendar.DAY_OF_MONTH)), page.dayText.getText().toString());
        assertEquals(2, page.recyclerView.getAdapter().getItemCount());
        assertEquals(Utils.getStressColor(diary, 60), ((ShapeDrawable) page.stressImage.getDrawable()).getPaint().getColor());
        assertEquals("4 %", page.accuracyText.getText().toString()); // 60 readings in 1439 minutes
        Calendar week = at(0, 10, 0);
        assertEquals(monthBar(week), log(diary).currentMonthView.getText().toString());
        // Today is marked active, and the dots count entries per day: 2 today, 1 on the other day.
        assertTrue(isActive(diary, today));
        assertEquals(2, dots(diary, today));
        assertEquals(1, dots(diary, other));

        // Tapping a header day moves the content pager to the same index, so pages and header
        // share the Monday-first numbering.
        click(header(diary).headerLayout.getChildAt(other));
        assertEquals(other, log(diary).contentViewPager.getCurrentItem());
        assertEquals("Dinner", rowTitle(shownPage(diary), 0));
        assertTrue(isActive(diary, other));

        // Moving the content pager back to today makes the header follow.
        log(diary).contentViewPager.setCurrentItem(today);
        ShadowLooper.idleMainLooper();
        assertTrue(isActive(diary, today));

        // One header page back is the previous week; the page shown is the same weekday 7 days
        // earlier, with no entries, and the month bar follows that day, which may fall in the
        // previous month.
        log(diary).headerViewPager.setCurrentItem(log(diary).headerViewPager.getCurrentItem() - 1);
        ShadowLooper.idleMainLooper();
        week.add(Calendar.DAY_OF_YEAR, -7);
        assertEquals(String.valueOf(week.get(Calendar.DAY_OF_MONTH)), shownPage(diary).dayText.getText().toString());
        assertEquals(0, shownPage(diary).recyclerView.getAdapter().getItemCount());
        assertEquals(monthBar(week), log(diary).currentMonthView.getText().toString());
    }

    @Test
    public void tappingAnEntryShowsItsDetails() throws Exception {
        saveRing(at(0, 10, 0), 30, 45); // level 90 over half the hour
        save("Meeting", "Work", at(0, 10, 0), at(0, 11, 0), false, 0);

        Dialog details = openDetails(openDiary(), 0);
        assertEquals("Meeting", text(details, R.id.diary_custom_dialog_title));
        assertEquals("10:00 - 11:00", text(details, R.id.diary_custom_dialog_time));
        // Accuracy is readings over the entry's minutes: 30 of 60 gives 50 %.
        assertEquals("50 %", text(details, R.id.diary_custom_dialog_accuracy));
        assertEquals("notes of Meeting", text(details, R.id.diary_custom_dialog_notes));
        // Category and mood icons are checked by the resource each drawable was made from.
        assertEquals(R.drawable.ic_cat_work, drawableRes(details, R.id.diary_custom_dialog_category));
        assertEquals(R.drawable.ic_mood_high, drawableRes(details, R.id.diary_custom_dialog_mood));
        ShapeDrawable stress = (ShapeDrawable) ((ImageView) details.findViewById(R.id.diary_custom_dialog_stress)).getDrawable();
        assertEquals(Utils.getStressColor(details.getContext(), 90), stress.getPaint().getColor());
    }

    @Test
    public void deleteAfterConfirmRemovesTheEntryAndItsDot() throws Exception {
        int today = weekday();
        save("Meeting", "Work", at(0, 10, 0), at(0, 11, 0), false, 0);
        save("Run", "Sport", at(0, 12, 0), at(0, 13, 0), false, 0);
        DiaryActivity diary = openDiary();

        // Delete only opens a confirmation; nothing is removed until its positive button is
        // pressed, as the count of 2 shows.
        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, db.getAll().size());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Diary entry deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getAll().size());
        assertEquals("Run", db.getAll().get(0).getTitle());
        assertEquals(1, shownPage(diary).recyclerView.getAdapter().getItemCount());
        assertEquals("Run", rowTitle(shownPage(diary), 0));
        // The header's dot count drops with the deleted entry.
        assertEquals(1, dots(diary, today));
    }

    @Test
    public void addSavesTheFormOnTheShownDayAndShowsTheEntry() throws Exception {
        int today = weekday();
        DiaryActivity diary = openDiary();
        openAddForm(diary);
        assertEquals("Add", diary.addUpdateText.getText().toString());
        // The form starts on the day shown, today.
        assertEquals(TimeUtils.formatDiaryDate(at(0, 10, 0).getTimeInMillis()), text(diary, R.id.diary_add_starts_date));

        ((EditText) diary.findViewById(R.id.diary_add_title)).setText("Lunch");
        // Picking a 12:30 start moves the end to 13:30, an hour later.
        pickTime(diary, R.id.diary_add_starts_layout, 12, 30);
        assertEquals("13:30", text(diary, R.id.diary_add_ends_time));
        click(tagged(diary, "Dining"));
        click(tagged(diary, "low"));
        ((EditText) diary.findViewById(R.id.diary_add_notes)).setText("soup");
        click(diary.addUpdateText);

        assertEquals("New diary entry saved.", ShadowToast.getTextOfLatestToast());
        DiaryEntry saved = db.getAll().get(0);
        // 12:30 on the shown day, compared at whole seconds.
        assertEquals(at(0, 12, 30).getTimeInMillis(), seconds(saved.getStartDate()));
        assertEquals(at(0, 13, 30).getTimeInMillis(), seconds(saved.getEndDate()));
        assertEquals("Dining low soup", saved.getCategory() + " " + saved.getMood() + " " + saved.getNotes());
        // Saving returns to the log, which then lists the new entry.
        assertEquals("Diary Log", diary.getSupportActionBar().getTitle());
        assertEquals("Lunch", rowTitle(shownPage(diary), 0));
        assertEquals(1, dots(diary, today));
    }

    @Test
    public void editFillsTheFormFromTheEntryAndUpdateSavesIt() throws Exception {
        save("Meeting", "Work", at(0, 10, 0), at(0, 11, 0), false, 0);
        DiaryActivity diary = openDiary();

        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_edit));
        assertEquals("Update", diary.addUpdateText.getText().toString());
        assertEquals("Meeting", text(diary, R.id.diary_add_title));
        assertEquals("10:00", text(diary, R.id.diary_add_starts_time));
        assertEquals("11:00", text(diary, R.id.diary_add_ends_time));
        assertEquals("notes of Meeting", text(diary, R.id.diary_add_notes));
        // The entry's category and mood tags show as selected, at full opacity.
        assertEquals(1f, tagged(diary, "Work").getAlpha(), 0f);
        assertEquals(1f, tagged(diary, "high").getAlpha(), 0f);

        ((EditText) diary.findViewById(R.id.diary_add_title)).setText("Team meeting");
        // Only the end moves, from 11:00 to 11:30.
        pickTime(diary, R.id.diary_add_ends_layout, 11, 30);
        click(diary.addUpdateText);

        assertEquals("Diary entry updated.", ShadowToast.getTextOfLatestToast());
        DiaryEntry updated = db.getAll().get(0);
        assertEquals("Team meeting", updated.getTitle());
        assertEquals(at(0, 11, 30).getTimeInMillis(), seconds(updated.getEndDate()));
        assertEquals("Team meeting", rowTitle(shownPage(diary), 0));
    }

    @Test
    public void theFormRefusesWhatIsMissingOrWrong() throws Exception {
        DiaryActivity diary = openDiary();
        openAddForm(diary);
        pickTime(diary, R.id.diary_add_starts_layout, 10, 0);

        // Checks run in a fixed order, each blocking the save with its own toast: title, end not
        // before start (9:50 is before 10:00), category, mood, then at least 10 minutes (10:00 to
        // 10:05 is only 5).
        click(diary.addUpdateText);
        assertEquals("Please add a title", ShadowToast.getTextOfLatestToast());
        ((EditText) diary.findViewById(R.id.diary_add_title)).setText("Walk");
        pickTime(diary, R.id.diary_add_ends_layout, 9, 50);
        click(diary.addUpdateText);
        assertEquals("Change the start time to be before the end of the activity.", ShadowToast.getTextOfLatestToast());
        pickTime(diary, R.id.diary_add_ends_layout, 10, 5);
        click(diary.addUpdateText);
        assertEquals("Please select a category", ShadowToast.getTextOfLatestToast());
        click(tagged(diary, "Sport"));
        click(diary.addUpdateText);
        assertEquals("Please select a mood", ShadowToast.getTextOfLatestToast());
        click(tagged(diary, "medium"));
        click(diary.addUpdateText);
        assertEquals("Please set the end time at least 10min after start time", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAll().isEmpty());

        // With all day on, the same 10:00 to 10:05 form saves.
        click(diary.findViewById(R.id.diary_add_all_day));
        click(diary.addUpdateText);
        assertEquals("New diary entry saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getAll().size());
    }

    @Test
    public void anAllDayEntryRunsFromSixOfItsFirstDayToSixAfterItsLastDayOnce() throws Exception {
        Calendar day = at(0, 10, 0);
        save("Holiday", "Relax", day.getTimeInMillis(), 0, true, 0);
        DiaryActivity diary = openDiary();
        // first is 20 when today is before the 20th and 5 otherwise, so first to first + 2, at
        // most the 22nd, stays in this month and off today's page.
        int first = day.get(Calendar.DAY_OF_MONTH) < 20 ? 20 : 5;
        openAddForm(diary);
        ((EditText) diary.findViewById(R.id.diary_add_title)).setText("Trip");
        click(tagged(diary, "Travel"));
        click(tagged(diary, "high"));
        click(diary.findViewById(R.id.diary_add_all_day));
        pickDate(diary, R.id.diary_add_starts_layout, onDay(day, first));
        pickDate(diary, R.id.diary_add_ends_layout, onDay(day, first + 2));
        assertEquals(TimeUtils.formatDiaryDate(onDay(day, first + 2)), text(diary, R.id.diary_add_ends_date));
        click(diary.addUpdateText);
        // The trip is entry 2, stored from 06:00:01 of its first day to 05:59:59 after its last.
        assertStored(db.getDiaryEntry(2), onDay(day, first), onDay(day, first + 2));

        // Row 0 today is the holiday, entry 1. Its end date shows its own day, not the next
        // morning it is stored to, and updating it unchanged keeps it that way.
        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_edit));
        assertEquals(TimeUtils.formatDiaryDate(day.getTimeInMillis()), text(diary, R.id.diary_add_ends_date));
        click(diary.addUpdateText);
        assertStored(db.getDiaryEntry(1), day.getTimeInMillis(), day.getTimeInMillis());

        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_edit));
        // Picking only a new start date leaves the entry on that single day, whether first falls
        // before or after it.
        pickDate(diary, R.id.diary_add_starts_layout, onDay(day, first));
        click(diary.addUpdateText);
        assertStored(db.getDiaryEntry(1), onDay(day, first), onDay(day, first));
    }

    @Test
    public void anAllDayEntryEndingOnAMonthsLastDayIsShownEndingOnThatDay() throws Exception {
        Calendar today = at(0, 10, 0);
        Calendar after = at(0, 10, 0);
        after.set(Calendar.DAY_OF_MONTH, 1);
        after.add(Calendar.MONTH, 2);
        // Ends at 05:59:59 on the 1st of the month after next, so the entry's last day is the
        // final day of next month.
        db.insertDiaryEntry(new DiaryEntry("", 0, "Travel", "Trip", "high", "", stored(today.getTimeInMillis(), 6, 0, 1),
                stored(after.getTimeInMillis(), 5, 59, 59), true));
        after.add(Calendar.DAY_OF_MONTH, -1);
        int last = after.get(Calendar.DAY_OF_MONTH);
        int first = today.get(Calendar.DAY_OF_MONTH);

        Dialog details = openDetails(openDiary(), 0);
        // Of the last days 28 to 31, only 31 takes st and the rest th; the first day uses the
        // app's own suffix table.
        assertEquals(first + TimeUtils.suffixes[first] + " - " + last + (last == 31 ? "st" : "th") + " All Day",
                text(details, R.id.diary_custom_dialog_time));
        // A one-day entry on the year's last day ends in the next year, yet shows as that single
        // day.
        Calendar newYearsEve = at(0, 0, 0);
        newYearsEve.set(Calendar.MONTH, Calendar.DECEMBER);
        newYearsEve.set(Calendar.DAY_OF_MONTH, 31);
        assertEquals("31st, All Day", TimeUtils.getActivityDurationText(stored(newYearsEve.getTimeInMillis(), 6, 0, 1),
                stored(newYearsEve.getTimeInMillis() + 86400000L, 5, 59, 59), true));
    }

    @Test
    public void aPracticeEntryKeepsItsTimesAllDayAndCategory() throws Exception {
        save("Breathing", "Relax", at(0, 10, 0), at(0, 10, 5), false, 3);
        DiaryActivity diary = openDiary();

        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_edit));
        // Neither time row opens a picker for a practice entry, so the count of shown dialogs
        // stays the same, and all day is disabled.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(diary.findViewById(R.id.diary_add_starts_layout));
        click(diary.findViewById(R.id.diary_add_ends_layout));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(diary.findViewById(R.id.diary_add_all_day).isEnabled());
        // Tapping another category leaves it at 0.2 opacity, unselected, and the saved category
        // stays Relax.
        click(tagged(diary, "Work"));
        assertEquals(0.2f, tagged(diary, "Work").getAlpha(), 0f);
        ((EditText) diary.findViewById(R.id.diary_add_notes)).setText("calm");
        click(diary.addUpdateText);

        DiaryEntry updated = db.getAll().get(0);
        assertEquals("Relax calm", updated.getCategory() + " " + updated.getNotes());
        // Times are kept exactly, milliseconds included, so no rounding is needed here.
        assertEquals(at(0, 10, 0).getTimeInMillis(), updated.getStartDate());
        assertEquals(at(0, 10, 5).getTimeInMillis(), updated.getEndDate());
    }

    @Test
    public void theHeaderShowsOneDotAnEntryUpToFour() throws Exception {
        int today = weekday();
        // Five half-hour entries today, from 8:00 to 12:30.
        for (int hour = 8; hour < 13; hour++) {
            save("Entry " + hour, "Work", at(0, hour, 0), at(0, hour, 30), false, 0);
        }
        DiaryActivity diary = openDiary();
        // Dots stop at 4: five entries and four both show 4, and three show 3.
        assertEquals(4, dots(diary, today));

        deleteFirst(diary);
        assertEquals(4, dots(diary, today));
        deleteFirst(diary);
        assertEquals(3, dots(diary, today));
    }

    // The app as a user reaches the diary: sign-in skipped, then the drawer's Diary item.
    private DiaryActivity openDiary() throws Exception {
        Activity login = AppHost.launch();
        click(login.findViewById(R.id.skip_button));
        DashboardActivity dashboard = (DashboardActivity) AppHost.follow(login);
        dashboard.onNavigationItemSelected(new RoboMenuItem(R.id.nav_diary));
        return (DiaryActivity) AppHost.follow(dashboard);
    }

    private static void click(View view) {
        // Idling after the click lets posted work, such as dialogs or fragment changes, finish
        // before the next step.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    // Today's place in the header's week, Monday first.
    private static int weekday() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday to 0 and
        // Sunday, (1 + 5) % 7, to 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Today moved by dayOffset days, at hour:minute with seconds and milliseconds cleared.
     */
    private static Calendar at(int dayOffset, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Works on a clone, so the caller's calendar is unchanged; the time of day is kept.
     */
    private static long onDay(Calendar day, int dayOfMonth) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * The header's month label: the full English month name and the year.
     */
    private static String monthBar(Calendar day) {
        return day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + day.get(Calendar.YEAR);
    }

    private void save(String title, String category, Calendar start, Calendar end, boolean allDay, int practiceId) {
        save(title, category, start.getTimeInMillis(), end.getTimeInMillis(), allDay, practiceId);
    }

    // An all-day entry is given by its day, and stored as the app stores it.
    private void save(String title, String category, long start, long end, boolean allDay, int practiceId) {
        if (allDay) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(start);
            // Start at 06:00:01 of the day and end at 05:59:59 of the next, so the entry covers
            // one day.
            start = stored(day.getTimeInMillis(), 6, 0, 1);
            end = stored(day.getTimeInMillis() + 86400000L, 5, 59, 59);
        }
        // Mood is always high and notes are "notes of" plus the title, as the detail and edit
        // tests expect.
        db.insertDiaryEntry(new DiaryEntry("", practiceId, category, title, "high", "notes of " + title, start, end, allDay));
    }

    private static long stored(long day, int hour, int minute, int second) {
        // The same day as the given time, at the given clock time with zero milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // The form keeps the milliseconds of the moment it opened.
    private static long seconds(long millis) {
        // Drops the part below a second: 1234567 ms becomes 1234000.
        return millis / 1000 * 1000;
    }

    private static void assertStored(DiaryEntry entry, long firstDay, long lastDay) {
        // An all-day entry from firstDay to lastDay is stored from 06:00:01 of firstDay to
        // 05:59:59 of the day after lastDay.
        Calendar after = Calendar.getInstance();
        after.setTimeInMillis(lastDay);
        // Adding to DAY_OF_YEAR carries over month and year ends.
        after.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(entry.isAllDay());
        assertEquals(stored(firstDay, 6, 0, 1), seconds(entry.getStartDate()));
        assertEquals(stored(after.getTimeInMillis(), 5, 59, 59), seconds(entry.getEndDate()));
    }

    // The ring's readings, one a minute, as a download stores them.
    private void saveRing(Calendar start, int minutes, int mm) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < minutes; i++) {
            entries.add(new Entry(0, mm, 0, 0));
        }
        Recording recording = new Recording();
        // One session; with mm 30 this is level 60, as the browse test expects.
        recording.setSessions(Collections.singletonList(new Session(true, start.getTime(), entries)));
        db.saveRecording(recording);
    }

    private static DiaryLogFragment log(DiaryActivity diary) {
        // The diary log fragment is looked up by its class's simple name as tag.
        return (DiaryLogFragment) diary.getSupportFragmentManager().findFragmentByTag(DiaryLogFragment.class.getSimpleName());
    }

    private static ContentFragment shownPage(DiaryActivity diary) {
        // Several day pages can exist at once, so the page shown is the one whose start date
        // equals the log's current day.
        DiaryLogFragment log = log(diary);
        for (Fragment fragment : log.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ContentFragment && ((ContentFragment) fragment).getStartDate() == log.getCurrentDayTimestamp()) {
                return (ContentFragment) fragment;
            }
        }
        throw new AssertionError("no day page shown");
    }

    private static HeaderFragment header(DiaryActivity diary) {
        // Among the week pages, the one with the user-visible hint set is the week on screen.
        for (Fragment fragment : log(diary).getChildFragmentManager().getFragments()) {
            if (fragment instanceof HeaderFragment && fragment.getUserVisibleHint()) {
                return (HeaderFragment) fragment;
            }
        }
        throw new AssertionError("no week shown");
    }

    private static ViewGroup headerDay(DiaryActivity diary, int day) {
        return (ViewGroup) header(diary).headerLayout.getChildAt(day);
    }

    private static int dots(DiaryActivity diary, int day) {
        // Child 1 of a header day holds one view per dot.
        return ((ViewGroup) headerDay(diary, day).getChildAt(1)).getChildCount();
    }

    private static boolean isActive(DiaryActivity diary, int day) {
        // Child 3 of a header day shows when that day is the active one.
        return headerDay(diary, day).getChildAt(3).getVisibility() == View.VISIBLE;
    }

    private static String rowTitle(ContentFragment page, int row) {
        // getChildAt takes the row as laid out in the recycler, so row is an on-screen position.
        return ((TextView) page.recyclerView.getChildAt(row).findViewById(R.id.diary_rv_title)).getText().toString();
    }

    private static Dialog openDetails(DiaryActivity diary, int row) {
        // A row tap opens the details dialog, taken as the latest one shown.
        click(shownPage(diary).recyclerView.getChildAt(row));
        return ShadowDialog.getLatestDialog();
    }

    private static void deleteFirst(DiaryActivity diary) {
        // Delete, then confirm, on the first row of the shown day.
        click(openDetails(diary, 0).findViewById(R.id.diary_custom_dialog_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // The FAB menu's own button opens it; then its add button.
    private static void openAddForm(DiaryActivity diary) {
        FloatingActionMenu menu = diary.fabMenu;
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The menu's own toggle is the FloatingActionButton without an id; the add button has
            // one.
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                click(menu.getChildAt(i));
            }
        }
        assertTrue(menu.isOpened());
        click(diary.findViewById(R.id.diary_fab_add));
    }

    private static void pickTime(DiaryActivity diary, int layout, int hour, int minute) {
        // Opens the time picker for that row, sets hour and minute, and confirms.
        click(diary.findViewById(layout));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.diary_custom_time_select_time);
        time.setHour(hour);
        time.setMinute(minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // Taps the day on the picker's calendar, then SAVE.
    private static void pickDate(DiaryActivity diary, int layout, long date) {
        click(diary.findViewById(layout));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        CalendarView calendar = picker.findViewById(R.id.diary_custom_time_select_date);
        Rect bounds = new Rect();
        // getBoundsForDate fails when the day is outside the calendar's visible range. Otherwise
        // the centre of the day's cell gets a down and an up 50 ms apart, like a real tap.
        assertTrue(calendar.getBoundsForDate(date, bounds));
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static View tagged(DiaryActivity diary, String tag) {
        // Category and mood buttons are found by tag, such as "Work" or "high", anywhere in the
        // window; their alpha shows selection, 1 when chosen and 0.2 when not.
        return diary.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(DiaryActivity diary, int id) {
        return ((TextView) diary.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int drawableRes(Dialog dialog, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
