/*
 * Drives the diary's calendar import screen under Robolectric against a calendar server that each
 * test fills with events. Each test gets to the screen through the login's Skip, the dashboard
 * drawer's Diary item and the diary's import button, picks a start day in ImportFragment and
 * fetches. It then checks the fragment's list rows or the entries written to the database. setUp
 * fixes the default zone and makes RxJava's io work run in line, so a click followed by idle()
 * leaves a fetch or an import finished; tearDown undoes both and closes the server.
 */
package com.tordafen.diary;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.tordafen.DashboardActivity;
import com.tordafen.DatabaseHandler;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.diary.Import.CalendarEntryItem;
import com.tordafen.diary.Import.ImportFragment;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.calendar.CalendarServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Read when the test object is built, before setUp changes the zone, so tearDown can restore
     * the machine's zone even after the all-day test switches it a second time.
     */
    private final TimeZone machineZone = TimeZone.getDefault();
    private CalendarServer calendar;

    @Before
    public void setUp() throws Exception {
        // The app's own zone (it writes its requests in Helsinki time); io work runs in line.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        // Trampoline runs io work on the calling thread, so fetch and save results are already
        // queued on the main looper when idle() runs it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // A fresh server for each test; the events added to it are what a fetch returns.
        calendar = AppHost.startCalendar();
    }

    @After
    public void tearDown() {
        calendar.close();
        // Clears the io handler and any error handler a test set, so neither leaks into the next
        // test.
        RxJavaPlugins.reset();
        TimeZone.setDefault(machineZone);
    }

    @Test
    public void importSavesSelectedEventsWithTheirEditsAndReturnsToTheLog() throws Exception {
        // The +03:00 offsets match the zone set in setUp, so the events fall on the list's days at
        // these wall-clock hours.
        calendar.addEvent(event("meeting", at("2024-05-07T10:00:00+03:00"), at("2024-05-07T11:00:00+03:00"), "Agenda"));
        calendar.addEvent(event("lunch", at("2024-05-08T12:00:00+03:00"), at("2024-05-08T13:00:00+03:00"), null));
        DiaryActivity diary = openImport();
        ImportFragment fragment = importFragment(diary);

        // DatePicker months are zero-based, so 4 is the fifth month; the end date shown is 21 days
        // after the picked day (6 + 21 = 27), and that range is what the fetch covers.
        pickStartDate(fragment, 2024, 4, 6);
        assertEquals("27.05.2024", fragment.endDateText.getText().toString());
        // No account is stored yet, so fetching first asks for GET_ACCOUNTS; granting it and
        // passing the answer to the activity's permission callback opens the account picker.
        fragment.fetchButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(diary).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        diary.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(diary).getNextStartedActivityForResult();
        // The picker's result carries the chosen name under KEY_ACCOUNT_NAME; after idle the app
        // has kept it in preferences and run the fetch.
        shadowOf(diary).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
        assertEquals("user@example.com", PreferencesManager.get("account_name"));

        // One date header comes before each day's events, so the rows are header, Meeting, header,
        // Lunch.
        assertEquals("Tuesday 07.05.2024, Meeting, Wednesday 08.05.2024, Lunch", rows(fragment));
        fragment.selectAllButton.performClick();
        idle();
        // Adapter position 3 is the Lunch row, since 0 and 2 are headers; its edit button opens
        // the dialog read next.
        fragment.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.diary_import_item_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.diary_import_edit_title)).setText("Lunch with Ann");
        // Category choices are found by their tag; an entry that is not edited keeps Undefined, as
        // the first saved entry shows.
        edit.findViewById(R.id.diary_categories_layout).findViewWithTag("Family").performClick();
        edit.findViewById(R.id.diary_import_edit_save).performClick();
        // Import saves the selected items in list order, so Meeting gets id 1 and Lunch id 2, and
        // then shows the diary log.
        fragment.importButton.performClick();
        idle();

        assertTrue(diary.getSupportFragmentManager().findFragmentByTag("DiaryLogFragment").isVisible());
        DatabaseHandler db = new DatabaseHandler(diary);
        // medium is the mood both entries get without an edit, and the event description becomes
        // the notes.
        assertEquals("meeting Undefined Meeting medium Agenda", saved(db.getDiaryEntry(1)));
        assertEquals("lunch Family Lunch with Ann medium ", saved(db.getDiaryEntry(2)));
    }

    @Test
    public void fetchListsTheRangesEventsNotYetImportedUnderOneHeaderPerDay() throws Exception {
        calendar.addEvent(event("early", at("2024-05-07T09:00:00+03:00"), at("2024-05-07T10:00:00+03:00"), null));
        calendar.addEvent(event("late", at("2024-05-07T18:00:00+03:00"), at("2024-05-07T19:00:00+03:00"), null));
        calendar.addEvent(event("imported", at("2024-05-08T09:00:00+03:00"), at("2024-05-08T10:00:00+03:00"), null));
        calendar.addEvent(event("next", at("2024-05-09T09:00:00+03:00"), at("2024-05-09T10:00:00+03:00"), null));
        calendar.addEvent(event("after", at("2024-05-28T09:00:00+03:00"), at("2024-05-28T10:00:00+03:00"), null));
        // An entry already holding calendar id imported causes that event to be left out of the
        // fetch.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).insertDiaryEntry(new DiaryEntry("imported", 0,
                "Undefined", "Imported", "medium", null, 0, 0, false));

        ImportFragment fragment = fetchWithAccount(2024, 4, 6);

        // Early and Late share one header; imported is skipped, and after falls past the range's
        // last day, so it is not listed.
        assertEquals("Tuesday 07.05.2024, Early, Late, Thursday 09.05.2024, Next", rows(fragment));
    }

    @Test
    public void fetchMakesAllDayEventsRunFromSixToSixAndCutsNotesTo500Characters() throws Exception {
        StringBuilder notes = new StringBuilder();
        // Sixty blocks of ten characters make 600, which is more than the 500 kept.
        for (int i = 0; i < 60; i++) {
            notes.append("0123456789");
        }
        // day() gives a date-only start and end, which makes the event all-day; its end is the
        // following day.
        calendar.addEvent(event("holiday", day("2024-05-10"), day("2024-05-11"), notes.toString()));

        ImportFragment fragment = fetchWithAccount(2024, 4, 6);

        // Item 0 is the day header and item 1 the holiday.
        CalendarEntryItem item = (CalendarEntryItem) ((FlexibleAdapter) fragment.recyclerView.getAdapter()).getItem(1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // An all-day event is given 06:00:01 of its day to 05:59:59 of the next day, in the
        // device's local time.
        assertEquals("2024-05-10 06:00:01", format.format(item.getStartTime()));
        assertEquals("2024-05-11 05:59:59", format.format(item.getEndTime()));
        assertTrue(item.isAllDay());
        assertEquals(notes.substring(0, 500), item.getNotes());

        // West of UTC the event keeps its day too.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The formatter now reads in the new zone, so matching strings mean the same local wall
        // times, not the same instants.
        format.setTimeZone(TimeZone.getDefault());
        // Fetching again rebuilds the items under the new default zone.
        fragment.fetchButton.performClick();
        idle();
        item = (CalendarEntryItem) ((FlexibleAdapter) fragment.recyclerView.getAdapter()).getItem(1);
        assertEquals("2024-05-10 06:00:01", format.format(item.getStartTime()));
        assertEquals("2024-05-11 05:59:59", format.format(item.getEndTime()));
    }

    @Test
    public void leavingWhileAFetchRunsDropsItsResult() throws Exception {
        calendar.addEvent(event("meeting", at("2024-05-07T10:00:00+03:00"), at("2024-05-07T11:00:00+03:00"), null));
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver go to this list instead of being thrown; an empty list
        // means the dropped result raised none.
        RxJavaPlugins.setErrorHandler(errors::add);
        ImportFragment fragment = importWithAccount(2024, 4, 6);
        DiaryActivity diary = (DiaryActivity) fragment.getActivity();

        fragment.fetchButton.performClick();
        // Back leaves the import screen before idle runs the queued fetch result.
        diary.onBackPressed();
        idle();

        assertEquals("[]", errors.toString());
        assertTrue(diary.getSupportFragmentManager().findFragmentByTag("DiaryLogFragment").isVisible());
    }

    private static String saved(DiaryEntry entry) {
        // Joined with spaces so one assertEquals checks calendar id, category, title, mood and
        // notes together.
        return entry.getCalendarId() + " " + entry.getCategory() + " " + entry.getTitle() + " " + entry.getMood() + " " + entry.getNotes();
    }

    private static Event event(String id, EventDateTime start, EventDateTime end, String notes) {
        // The title is the id with its first letter upper-cased (meeting gives Meeting), which is
        // what the list rows show.
        String title = id.substring(0, 1).toUpperCase() + id.substring(1);
        return new Event().setId(id).setSummary(title).setDescription(notes).setStart(start).setEnd(end);
    }

    private static EventDateTime at(String dateTime) {
        // A timed start or end; the offset in the string fixes the instant.
        return new EventDateTime().setDateTime(new DateTime(dateTime));
    }

    private static EventDateTime day(String date) {
        // A date-only value, which the calendar API uses for all-day events.
        return new EventDateTime().setDate(new DateTime(date));
    }

    /** From the start: Skip on the login, the drawer's Diary, then the FAB menu's import button. */
    private static DiaryActivity openImport() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.skip_button).performClick();
        Activity dashboard = AppHost.follow(login);
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        ((DashboardActivity) dashboard).onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_diary));
        DiaryActivity diary = (DiaryActivity) AppHost.follow(dashboard);
        diary.findViewById(R.id.diary_fab_import).performClick();
        // Idle runs the fragment transaction that shows ImportFragment, so it can then be found by
        // its tag.
        idle();
        return diary;
    }

    private static ImportFragment importFragment(DiaryActivity diary) {
        return (ImportFragment) diary.getSupportFragmentManager().findFragmentByTag("ImportFragment");
    }

    /** Fetches from the given start day with the accounts permission granted and an account kept. */
    private static ImportFragment fetchWithAccount(int year, int month, int day) throws Exception {
        ImportFragment fragment = importWithAccount(year, month, day);
        fragment.fetchButton.performClick();
        idle();
        return fragment;
    }

    /** The import screen with the given start day picked, the accounts permission granted and an account kept. */
    private static ImportFragment importWithAccount(int year, int month, int day) throws Exception {
        // Granting the permission and storing an account name up front skips the request and the
        // account picker that the first test goes through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PreferencesManager.put("account_name", "user@example.com");
        ImportFragment fragment = importFragment(openImport());
        pickStartDate(fragment, year, month, day);
        return fragment;
    }

    private static void pickStartDate(ImportFragment fragment, int year, int month, int day) {
        fragment.startDateLayout.performClick();
        // The start-date field opens a DatePickerDialog; its positive button applies the date set
        // by updateDate.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The rows shown: each header's day, each event's title. */
    private static String rows(ImportFragment fragment) {
        RecyclerView list = fragment.recyclerView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.diary_import_header_date);
            // Header rows have the date view; any other row falls back to its item title.
            rows.add((header != null ? header : (TextView) row.findViewById(R.id.diary_import_item_title)).getText().toString());
        }
        return String.join(", ", rows);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including results posted by the in-line io
        // work.
        ShadowLooper.idleMainLooper();
    }
}
