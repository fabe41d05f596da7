/*
 * Robolectric tests of the analytics screen and of the database and time queries behind it.
 * Helpers store ring readings and diary entries at times relative to the current month. They open
 * the screen as a user would, with Skip on sign-in and then the drawer, and read back what the
 * month pager, the averages, the two graph pages and the data dialogs show. They reach into the
 * graph views' item lists by reflection. Sharing is followed through the storage permission
 * request, a media store provider registered by the test and the share chooser intent. The last
 * tests call the database and TimeUtils directly to pin the numbers the screen shows.
 */
package com.tordafen.analytics;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordafen.DashboardActivity;
import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.host.AppHost;
import com.tordafen.model.Entry;
import com.tordafen.model.Recording;
import com.tordafen.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** A time on a day of the month that is monthsBack months before this one. */
    private static Calendar at(int monthsBack, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before the month moves back, so the month reached depends only on
        // monthsBack and not on today's day; callers pass days up to 28, which exist in every
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -monthsBack);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static DatabaseHandler db() {
        // A new handler on the Robolectric application each call; data written through one is read
        // back through another and by the screen, as every test here relies on.
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** Ring readings, one a minute from start, each of the given mm with aa 100 (level = 2 mm). */
    private static void readings(Calendar start, int minutes, int mm) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < minutes; i++) {
            entries.add(new Entry(0, mm, 0, 0));
        }
        Recording recording = new Recording();
        // One session per call; two calls with the same start store the same minutes twice, which
        // the averages test uses to check that each minute is counted once.
        recording.getSessions().add(new Session(true, start.getTime(), entries));
        db().saveRecording(recording);
    }

    private static void entry(String category, String mood, Calendar start, int minutes) {
        // The entry ends minutes × 60000 ms after start, and the long literal keeps that product
        // in long arithmetic. The category is passed as the title too, and mood is a word: high,
        // medium or low.
        long from = start.getTimeInMillis();
        db().insertDiaryEntry(new DiaryEntry(null, 0, category, category, mood, "",
                from, from + minutes * 60000L, false));
    }

    /**
     * Two months back: 10 minutes at level 40 on the 3rd. This month: 30 minutes at level 60 on the
     * 2nd and 60 minutes at level 30 on the 5th; work (high, then low) and sport (medium) entries.
     */
    private static void storeMonths() {
        readings(at(2, 3, 12, 0), 10, 20);
        readings(at(0, 2, 12, 0), 30, 30);
        readings(at(0, 5, 12, 0), 60, 15);
        // Work high lies on the level-60 readings of the 2nd and work low on the level-30 readings
        // of the 5th; sport sits in the last half hour of the 5th's readings, also at level 30.
        entry("work", "high", at(0, 2, 12, 0), 30);
        entry("work", "low", at(0, 5, 12, 0), 20);
        entry("sport", "medium", at(0, 5, 12, 30), 30);
    }

    /** From the app's start: Skip on the sign-in screen, then the drawer's Analytics item. */
    private static AnalyticsActivity openAnalytics() throws Exception {
        Activity login = AppHost.launch();
        ((Button) login.findViewById(R.id.skip_button)).performClick();
        DashboardActivity dashboard = (DashboardActivity) AppHost.follow(login);
        dashboard.onNavigationItemSelected(new RoboMenuItem(R.id.nav_analytics));
        return (AnalyticsActivity) AppHost.follow(dashboard);
    }

    private static GraphFragment graph(AnalyticsActivity analytics, int page) {
        // Page 0 is the activities graph and page 1 the time graph, as every test here uses them.
        return (GraphFragment) analytics.graphViewPager.getAdapter()
                .instantiateItem(analytics.graphViewPager, page);
    }

    private static void menu(AnalyticsActivity analytics, int id) {
        ((Toolbar) analytics.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling the main looper lets whatever the menu action posted, a redraw or a dialog, run
        // before the test looks.
        ShadowLooper.idleMainLooper();
    }

    private static void choose(AnalyticsActivity analytics, int month) {
        // Choosing a month page reloads the averages and graphs for that month; idling lets the
        // reload finish first.
        analytics.monthsViewPager.setCurrentItem(month);
        ShadowLooper.idleMainLooper();
    }

    /** The items a graph view draws, as "x,y" (and ",size,icon" for the activities graph). */
    private static List<String> drawn(View view) throws Exception {
        // itemList is private to both graph views, so it is read by reflection; renaming that
        // field breaks every graph assertion here.
        Field field = view.getClass().getDeclaredField("itemList");
        field.setAccessible(true);
        List<String> items = new ArrayList<>();
        for (Object item : (List<?>) field.get(view)) {
            // Activities items add a size and an icon, given by resource entry name (such as
            // ic_cat_work) so the string does not depend on generated ids; any other item is taken
            // as a time item.
            if (item instanceof ActivitiesView.Item) {
                ActivitiesView.Item a = (ActivitiesView.Item) item;
                items.add(a.x + "," + a.y + "," + a.size + ","
                        + view.getResources().getResourceEntryName(a.drawableResource));
            } else {
                items.add(((TimeView.Item) item).x + "," + ((TimeView.Item) item).y);
            }
        }
        return items;
    }

    private static String monthTitle(int monthsBack) {
        // The full English month name, a space and the year, as the month pages title themselves.
        Calendar month = at(monthsBack, 1, 12, 0);
        return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + month.get(Calendar.YEAR);
    }

    private static CharSequence monthShown(AnalyticsActivity analytics, int page) {
        // Reads the title view of the month page at that pager position.
        return ((MonthsFragment) analytics.monthsViewPager.getAdapter()
                .instantiateItem(analytics.monthsViewPager, page)).title.getText();
    }

    private static String text(AnalyticsActivity analytics, int id) {
        return ((TextView) analytics.findViewById(id)).getText().toString();
    }

    @Test
    public void monthPagerRunsFromTheFirstDataMonthOpensOnTheNewestAndRedrawsTheChosenMonth() throws Exception {
        storeMonths();
        AnalyticsActivity analytics = openAnalytics();

        // Pages run from two months back, where the oldest readings are, to this month, both ends
        // counted: 3 pages, opening on the newest at index 2.
        assertEquals(3, analytics.monthsViewPager.getAdapter().getCount());
        assertEquals(2, analytics.monthsViewPager.getCurrentItem());
        assertEquals(monthTitle(2), monthShown(analytics, 0));
        assertEquals(monthTitle(0), monthShown(analytics, 2));

        // Page 0 holds only the 10 minutes at level 40 on the 3rd: average 40, 10 minutes a day,
        // no diary entries so no activities, and the time graph's third item, day 3, at 40.
        choose(analytics, 0);
        assertEquals("40", text(analytics, R.id.analytics_average_mm));
        assertEquals("00:10", text(analytics, R.id.analytics_average_measured));
        assertEquals(View.VISIBLE, graph(analytics, 0).activitiesNoDataText.getVisibility());
        assertEquals("3,40", drawn(graph(analytics, 1).timeView).get(2));
    }

    @Test
    public void averagesShowTheMonthsMeanLevelAndMeasuredTimePerDay() throws Exception {
        storeMonths();
        AnalyticsActivity analytics = openAnalytics();

        // The mean is taken per day, not per reading: the 2nd averages 60 and the 5th 30, giving
        // 45, although the 90 readings average 40. Measured time is (30 + 60) / 2 = 45 minutes,
        // shown as 00:45.
        assertEquals("45", text(analytics, R.id.analytics_average_mm));
        assertEquals("00:45", text(analytics, R.id.analytics_average_measured));
    }

    @Test
    public void activitiesGraphPlacesEachCategoryByMoodAndLevelSizedByItsShare() throws Exception {
        storeMonths();
        GraphFragment activities = graph(openAnalytics(), 0);

        assertEquals(View.GONE, activities.activitiesNoDataText.getVisibility());
        List<String> items = drawn(activities.activitiesView);
        // Each category is drawn at x = mood and y = level. With high counted 100, medium 50 and
        // low 0 and each entry weighted by its minutes, work comes to (100 × 30 + 0 × 20) / 50 =
        // 60; its level 45 is the mean of its entries' 60 and 30. Size follows the share of
        // entries: work, 2 of 3, gives 2 + 8 × 0.67 = 7, and sport, 1 of 3, gives 4.
        assertEquals(2, items.size());
        assertTrue(items.toString(), items.contains("60,45,7,ic_cat_work"));
        assertTrue(items.toString(), items.contains("50,30,4,ic_cat_sport"));
    }

    @Test
    public void aCategoryWhoseEntriesLastUnderAMinuteIsDrawnToo() throws Exception {
        storeMonths();
        long from = at(0, 2, 12, 10).getTimeInMillis();
        // A 30-second art entry at 12:10 on the 2nd, inside the level-60 readings.
        db().insertDiaryEntry(new DiaryEntry(null, 0, "art", "art", "high", "", from, from + 30000L, false));
        GraphFragment activities = graph(openAnalytics(), 0);

        List<String> items = drawn(activities.activitiesView);
        assertEquals(3, items.size());
        // Art still gets an item at level 60, and its x is 0 although its mood is high.
        assertTrue(items.toString(), items.stream().anyMatch(item -> item.startsWith("0,60,") && item.endsWith(",ic_cat_art")));
    }

    @Test
    public void timeGraphStepsEachDaysLevelWithTheLastDayLabel() throws Exception {
        storeMonths();
        GraphFragment time = graph(openAnalytics(), 1);

        assertEquals(View.GONE, time.timeNoDataText.getVisibility());
        int days = at(0, 1, 12, 0).getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> items = drawn(time.timeView);
        // One item per day of this month, x the day and y that day's mean level, 0 on days without
        // readings: the 2nd is 60 and the 5th 30.
        assertEquals(days, items.size());
        assertEquals("[1,0, 2,60, 3,0, 4,0, 5,30]", items.subList(0, 5).toString());
        // The last-day label begins with the month's length, such as 30 or 31.
        assertTrue(time.lastDay.getText().toString().startsWith(days + ""));
    }

    @Test
    public void gridItemTogglesTheActivitiesGraphGrid() throws Exception {
        AnalyticsActivity analytics = openAnalytics();
        View activities = graph(analytics, 0).activitiesView;
        // With the grid off only the axes are drawn; turning it on adds 18 lines, and a second tap
        // takes them away again.
        int axes = linesDrawn(activities);

        menu(analytics, R.id.analytics_menu_grid);
        assertEquals(axes + 18, linesDrawn(activities));

        menu(analytics, R.id.analytics_menu_grid);
        assertEquals(axes, linesDrawn(activities));
    }

    @Test
    public void activitiesGraphDrawnAgainDrawsTheSameArrowTips() throws Exception {
        View activities = graph(openAnalytics(), 0).activitiesView;
        Canvas canvas = new Canvas();
        // Both passes record their paths on one canvas. The test compares path 0 with path 2,
        // taking them as the same arrow tip from the first and the second pass, so the tips must
        // not move on a redraw.
        activities.draw(canvas);
        activities.draw(canvas);

        assertEquals(shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints(), shadowOf(shadowOf(canvas).getDrawnPath(2)).getPoints());
    }

    private static int linesDrawn(View view) {
        // A new canvas on each call, so the count covers a single draw.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas).getLinePaintHistoryCount();
    }

    @Test
    public void dataDialogsListTheGraphsNumbersShareThemAsTextAndClose() throws Exception {
        storeMonths();
        AnalyticsActivity analytics = openAnalytics();

        menu(analytics, R.id.analytics_menu_activities);
        Dialog activities = ShadowDialog.getLatestDialog();
        assertEquals(monthTitle(0), ((TextView) activities.findViewById(R.id.analytics_dialog_activities_title)).getText());
        // Rows read category - mood - level, with the numbers in brackets, ordered by category
        // name.
        assertEquals("[sport - [50] - [30], work - [60] - [45]]",
                rows(activities, R.id.analytics_dialog_activities_layout).toString());
        // The shared text is the month title, a header line, then one line per row, each ending in
        // a newline.
        assertEquals(monthTitle(0) + "\nCategory - Avg. Mood - Avg. MM\nsport - [50] - [30]\nwork - [60] - [45]\n",
                shareAndClose(analytics, activities, R.id.analytics_dialog_activities_share, R.id.analytics_dialog_activities_close));

        menu(analytics, R.id.analytics_menu_time);
        Dialog time = ShadowDialog.getLatestDialog();
        List<String> days = rows(time, R.id.analytics_dialog_time_layout);
        // The time dialog has one row per day of this month, as day - mean level.
        assertEquals(at(0, 1, 12, 0).getActualMaximum(Calendar.DAY_OF_MONTH), days.size());
        assertEquals("[1 - 0, 2 - 60, 3 - 0, 4 - 0, 5 - 30]", days.subList(0, 5).toString());
        String text = shareAndClose(analytics, time, R.id.analytics_dialog_time_share, R.id.analytics_dialog_time_close);
        assertTrue(text, text.startsWith(monthTitle(0) + "\nDay - Avg. MM\n1 - 0\n2 - 60\n3 - 0\n4 - 0\n5 - 30\n"));
    }

    private static List<String> rows(Dialog dialog, int layout) {
        ViewGroup group = dialog.findViewById(layout);
        List<String> rows = new ArrayList<>();
        // Each child of the layout is taken as a TextView, giving one row per child.
        for (int i = 0; i < group.getChildCount(); i++) {
            rows.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Taps the dialog's Share, then its Close; returns the text shared. */
    private static String shareAndClose(Activity activity, Dialog dialog, int share, int close) {
        dialog.findViewById(share).performClick();
        // The next started activity must be the chooser, so a text share asks for no permission
        // first.
        Intent send = sharedIntent(activity);
        assertEquals("text/plain", send.getType());
        dialog.findViewById(close).performClick();
        // Close must also dismiss the dialog.
        assertFalse(dialog.isShowing());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The send intent inside the share chooser the activity started. */
    private static Intent sharedIntent(Activity activity) {
        // getNextStartedActivity removes the intent it returns from Robolectric's record, so each
        // call sees the following start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Answers the storage request that the share tap started, as the permission screen does. */
    private static void answerPermission(AnalyticsActivity analytics, int result) {
        Intent request = shadowOf(analytics).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{WRITE}, asked);
        // Granting in the shadow application first means the activity's own permission check
        // passes when it reacts to the result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        // The result carries the permission names and their results in the same extras the
        // system's permission screen returns.
        shadowOf(analytics).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * The media store as a targetSdk 28 app has it (legacy storage): it takes a picture's row with
     * its file path (_data), which Robolectric's own media store refuses as Android 10+ does for
     * newer apps.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Inserted rows are kept in order so a test can read what the app wrote; nothing is
         * removed.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id appended is the new row count, starting at 1, so each insert gets its own
            // uri.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only inserts are recorded; queries, type, delete and update answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void tapShare(AnalyticsActivity analytics) {
        // The share button sits on the activity itself; idling lets the permission request or
        // chooser it posts start.
        analytics.shareText.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static File saved(String name) {
        // Graph images land under DCIM/tordafen on Robolectric's external storage, named after the
        // graph that was shown.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/tordafen/" + name);
    }

    @Test
    public void shareAsksForStorageThenSavesTheShownGraphAsPngAndOpensTheChooser() throws Exception {
        storeMonths();
        // Registering the provider under the media store's authority makes the app's picture
        // insert reach it.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        AnalyticsActivity analytics = openAnalytics();

        tapShare(analytics);
        // The first tap only asks; the activities graph is saved and shared once the grant
        // arrives.
        answerPermission(analytics, PackageManager.PERMISSION_GRANTED);
        assertTrue(saved("ActivitiesGraph.png").length() > 0);
        assertEquals(saved("ActivitiesGraph.png").getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        // DATE_ADDED is in seconds; the 60 s tolerance covers the time between saving and this
        // check.
        assertEquals(System.currentTimeMillis() / 1000, media.rows.get(0).getAsLong(MediaStore.Images.ImageColumns.DATE_ADDED), 60);
        Intent send = sharedIntent(analytics);
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://com.tordafen.com.tordafen.practice.provider/tordafen_images/ActivitiesGraph.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Granted once, the time tab's graph is shared at the next tap without asking.
        analytics.graphViewPager.setCurrentItem(1);
        tapShare(analytics);
        assertTrue(saved("TimeGraph.png").length() > 0);
        // The image share also carries a caption naming the graph.
        assertEquals("My Tordafen Time graph", sharedIntent(analytics).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedStorageIsSaidAndExplainedBeforeTheNextRequest() throws Exception {
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        AnalyticsActivity analytics = openAnalytics();

        tapShare(analytics);
        // A refusal shows a toast and neither saves a file nor starts anything.
        answerPermission(analytics, PackageManager.PERMISSION_DENIED);
        assertEquals(analytics.getString(R.string.runtime_permission_toast_read_storage__start_practice_denied),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(analytics).getNextStartedActivity());
        assertFalse(saved("ActivitiesGraph.png").exists());

        // With the rationale marked as due, the next tap first shows an explanation dialog; its
        // positive button sends the request again.
        shadowOf(analytics.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        tapShare(analytics);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(analytics.getString(R.string.runtime_permission_dialog_message_write_storage),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answerPermission(analytics, PackageManager.PERMISSION_GRANTED);
        assertTrue(saved("ActivitiesGraph.png").exists());
    }

    @Test
    public void withNoDataTheRangeIsThisMonthAndTheAveragesAndGraphsSayNoData() throws Exception {
        AnalyticsActivity analytics = openAnalytics();

        // With nothing stored the month range is just this month; both averages show -- and both
        // graphs their no-data text.
        assertEquals(1, analytics.monthsViewPager.getAdapter().getCount());
        assertEquals("--", text(analytics, R.id.analytics_average_mm));
        assertEquals("--", text(analytics, R.id.analytics_average_measured));
        assertEquals(View.VISIBLE, graph(analytics, 0).activitiesNoDataText.getVisibility());
        assertEquals(View.VISIBLE, graph(analytics, 1).timeNoDataText.getVisibility());
    }

    @Test
    public void averagesCapTheLevelCountEachMinuteOnceAndAverageOverTheDaysWithData() {
        readings(at(1, 10, 12, 0), 10, 80);
        readings(at(1, 10, 12, 0), 10, 80);
        readings(at(1, 11, 12, 0), 20, 25);
        readings(at(0, 10, 12, 0), 50, 5);

        // Last month only, days 1 to 28. The two identical sessions on the 10th read mm 80, level
        // 160, taken as 100; the 11th is level 50, so (100 + 50) / 2 = 75. The 10th counts its 10
        // minutes once and the 11th has 20, so (10 + 20) / 2 = 15. This month's readings fall
        // outside the range.
        Pair<Integer, Integer> averages = db().getAnalyticsAverageData(
                at(1, 1, 0, 0).getTimeInMillis(), at(1, 28, 23, 59).getTimeInMillis());

        assertEquals(75, (int) averages.first);
        assertEquals(15, (int) averages.second);
    }

    @Test
    public void activitiesGroupByCategoryOverEntriesWithReadingsInTheMonthSizedByShare() {
        readings(at(0, 2, 12, 0), 30, 30);
        readings(at(1, 2, 12, 0), 30, 30);
        entry("work", "high", at(0, 2, 12, 0), 10);
        entry("work", "medium", at(0, 2, 12, 10), 30);
        entry("art", "low", at(0, 2, 12, 0), 20);
        entry("art", "high", at(0, 2, 12, 0), 20);
        entry("relax", "high", at(0, 20, 12, 0), 30);
        entry("sport", "high", at(1, 2, 12, 0), 30);

        // Only this month's entries that meet readings count: relax on the 20th has none and sport
        // is last month, leaving art and work with two entries each, a share of 0.5 apiece.
        List<ActivitiesData> data = db().getActivitiesGraphData(at(0, 1, 12, 0).getTimeInMillis());

        assertEquals(2, data.size());
        assertEquals("art", data.get(0).getCategory());
        assertEquals(50, data.get(0).getMood());
        assertEquals(0.5f, data.get(0).getSize(), 0.001f);
        assertEquals("work", data.get(1).getCategory());
        // Work weighs high over 10 minutes and medium over 30: (100 × 10 + 50 × 30) / 40 = 62.5,
        // kept as 62; art's equal low and high come to 50.
        assertEquals(62, data.get(1).getMood());
        assertEquals(60, data.get(1).getAverageMM());
        assertEquals(0.5f, data.get(1).getSize(), 0.001f);

        // Size is 2 + 8 × share, cut to a whole number: 0.2 gives 3.6, drawn as 3.
        assertEquals(2, Utils.getActivityGraphSize(0f));
        assertEquals(3, Utils.getActivityGraphSize(0.2f));
        assertEquals(6, Utils.getActivityGraphSize(0.5f));
        assertEquals(10, Utils.getActivityGraphSize(1f));
    }

    @Test
    public void monthRangeCountsBothEndMonthsAcrossYears() {
        // Both end months count: a month with itself is 1, across one month boundary 2, and 13
        // months back to now 14, across year ends too.
        assertEquals(1, TimeUtils.monthsBetween(at(0, 1, 0, 0).getTimeInMillis(), at(0, 28, 23, 0).getTimeInMillis()));
        assertEquals(2, TimeUtils.monthsBetween(at(1, 28, 23, 0).getTimeInMillis(), at(0, 1, 0, 0).getTimeInMillis()));
        assertEquals(14, TimeUtils.monthsBetween(at(13, 15, 12, 0).getTimeInMillis(), at(0, 3, 12, 0).getTimeInMillis()));
    }
}
