/*
 * Robolectric tests launch the app with a StandInRing parsed from text and check the ring's
 * minutes as they are downloaded when Analytics, Diary, the day log or the month log opens. They
 * look at the datalog rows saved, what the ring holds afterwards (flash in use, clock) and what
 * the log screens show. session and rows build matching halves: the ring text and the rows
 * expected back, so savedRows can be compared with rows(...) joined in order. ringAnswersBlocks
 * wraps the ring's device and connection in proxies to alter DATA reads, and atHourOfDay moves the
 * default zone, which is restored after each test. One test calls Recording.decode directly on a
 * byte buffer.
 */
package com.tordafen;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.exceptions.BleGattOperationType;
import com.tordafen.analytics.AnalyticsActivity;
import com.tordafen.diary.DiaryActivity;
import com.tordafen.host.AppHost;
import com.tordafen.model.Day;
import com.tordafen.model.Recording;
import com.tordafen.model.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.UnaryOperator;

import rx.Observable;
import standin.ring.StandInBleClient;
import standin.ring.StandInRing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ring's recorded minutes: downloaded into the log from Diary, Analytics and the day and month
 * logs, and shown in the day and night log and the month calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** A ring whose imprint (aa) is 100, so a minute's level is twice its mm; its clock set 694 days ago. */
    private static final String RING = "address C4:4F:33:12:AB:CD\nreadings 1200 30 100 32768 32768 49152\n"
            + "flash 4096\nclock -1000000\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's main preferences, which hold the downloading flag and the flash erase switch.
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences(app.getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
    /**
     * Kept for restoreTimeZone, since atHourOfDay changes the JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by dashboardWithRingHolding or directly by a test; ringRead and the proxies in
     * ringAnswersBlocks use it.
     */
    private StandInRing ring;

    /**
     * A session starting the given minutes from now, with a minute of each given mm: scrn the
     * minute's number modulo 2, scl 40 plus its number, 5 steps.
     */
    private static String session(long start, int... mms) {
        // For example, session(-30, 20, 30) gives "session -30", then "minute 0 20 40 5" and
        // "minute 1 30 41 5".
        StringBuilder text = new StringBuilder("session " + start + "\n");
        for (int i = 0; i < mms.length; i++) {
            text.append("minute ").append(i % 2).append(' ').append(mms[i]).append(' ').append(40 + i).append(" 5\n");
        }
        return text.toString();
    }

    /** The rows that session(start, mms) saves, as "scrn mm scl steps aa". */
    private static List<String> rows(int... mms) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mms.length; i++) {
            // rows(20, 30) gives "0 20 40 5 100" and "1 30 41 5 100"; the trailing 100 is the
            // ring's aa.
            rows.add((i % 2) + " " + mms[i] + " " + (40 + i) + " 5 100");
        }
        return rows;
    }

    private static List<String> concat(List<String> first, List<String> second) {
        // Copies the first list so that neither input changes, which lets it serve reduce to
        // repeat a list.
        List<String> both = new ArrayList<>(first);
        both.addAll(second);
        return both;
    }

    /** The ring holding the given sessions stored and in range, and the app launched on its dashboard. */
    private DashboardActivity dashboardWithRingHolding(String sessions) throws Exception {
        ring = StandInRing.parse(RING + sessions);
        // The app's BLE client is backed by this ring, and its address is stored so that the app
        // connects to it.
        AppHost.useBleClient(new StandInBleClient(app, ring));
        AppHost.storeRing(ring.getMacAddress());
        return (DashboardActivity) AppHost.launch();
    }

    private static Activity openFromDrawer(DashboardActivity dashboard, int item) throws Exception {
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return AppHost.follow(dashboard);
    }

    private static DayLogViewActivity openDayLog(DashboardActivity dashboard) throws Exception {
        dashboard.findViewById(R.id.imageViewLog).performClick();
        return (DayLogViewActivity) AppHost.follow(dashboard);
    }

    /** The activity that the given one started, created and resumed, with its controller. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // setup creates, starts and resumes the screen.
        ActivityController<T> started = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** The screen goes off and on again the given number of times. */
    private static <T extends Activity> ActivityController<T> offAndOn(ActivityController<T> screen, int times) {
        for (int i = 0; i < times; i++) {
            // Every pass ends in a resume, which starts another download.
            screen.pause().stop().start().resume();
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    /**
     * The day log, the month opened from its title and the diary opened from the drawer: each
     * downloads as it opens and again each of the given times its screen goes off and on.
     */
    private static void downloadsOnEachScreen(DashboardActivity dashboard, int times) {
        // Each of the three screens downloads once as it opens and once per pass: times 1 gives 6
        // downloads and times 3 gives 12.
        dashboard.findViewById(R.id.imageViewLog).performClick();
        DayLogViewActivity log = offAndOn(started(dashboard, DayLogViewActivity.class), times).get();
        log.findViewById(R.id.tvDay).performClick();
        offAndOn(started(log, MonthLogViewActivity.class), times);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_diary, 0);
        offAndOn(started(dashboard, DiaryActivity.class), times);
    }

    /** The month, opened from the day log's date title. */
    private static MonthLogViewActivity openMonth(DayLogViewActivity log) throws Exception {
        log.findViewById(R.id.tvDay).performClick();
        return (MonthLogViewActivity) AppHost.follow(log);
    }

    /** The saved datalog rows in the order saved, as "scrn mm scl steps aa". */
    private List<String> savedRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = new DatabaseHandler(app).getReadableDatabase()
                .rawQuery("select scrn, mm, scl, steps, aa from datalog order by rowid", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3) + " " + cursor.getInt(4));
            }
        }
        return rows;
    }

    private long firstRowTime() {
        // The earliest saved minute's time, compared with seconds since the epoch.
        try (Cursor cursor = new DatabaseHandler(app).getReadableDatabase().rawQuery("select min(time) from datalog", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** What the ring answers now on its own connection. */
    private byte[] ringRead(UUID characteristic) {
        // Opens a separate connection and blocks until the first answer.
        return ring.establishConnection(false)
                .flatMap(connection -> connection.readCharacteristic(characteristic)).toBlocking().first();
    }

    private int ringFlashUsed() {
        byte[] state = ringRead(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
        // Two bytes read big-endian: {0x00, 0x30} gives 48 and {0x00, 0x10} gives 16.
        return ((state[0] & 0xFF) << 8) | (state[1] & 0xFF);
    }

    private long ringClock() {
        byte[] clock = ringRead(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME);
        // Four bytes read big-endian; the first is widened to long before the shift, so a set top
        // bit does not turn the result negative.
        return ((clock[0] & 0xFFL) << 24) | ((clock[1] & 0xFF) << 16) | ((clock[2] & 0xFF) << 8) | (clock[3] & 0xFF);
    }

    private boolean downloadFinishedWasSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.tordafen.action_download_finished".equals(intent.getAction()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float fromX, float toX) {
        // A down event and an up event at y 100 with no move in between; a larger fromX than toX
        // is a left swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void analyticsDownloadsTheRingsMinutesThenErasesTheRingAndSetsItsClock() throws Exception {
        // Two sessions, of 2 and 6 minutes, starting 30 and 10 minutes back.
        DashboardActivity dashboard = dashboardWithRingHolding(session(-30, 20, 30) + session(-10, 40, 41, 42, 43, 44, 45));

        Activity analytics = openFromDrawer(dashboard, R.id.nav_analytics);

        assertEquals(AnalyticsActivity.class, analytics.getClass());
        assertEquals(concat(rows(20, 30), rows(40, 41, 42, 43, 44, 45)), savedRows());
        // The first row is about 30 minutes old, within 2 minutes either way.
        assertEquals(System.currentTimeMillis() / 1000 - 30 * 60, firstRowTime(), 120.0);
        ProgressBar progress = analytics.findViewById(R.id.progressBarAnalytics);
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(downloadFinishedWasSent());
        // "N" marks that the download has ended.
        assertEquals("N", preferences.getString(app.getString(R.string.key_is_downloading), null));
        // Flash erase is on by default, so the ring is emptied after the download.
        assertEquals(0, ringFlashUsed());
        // The ring's clock is now within 5 s of the real time.
        assertEquals(System.currentTimeMillis() / 1000, ringClock(), 5.0);
    }

    @Test
    public void dayLogDownloadsAndShowsTheMeanLevelTimeAndStepsThenSwipesAndSwitchesHalvesAndGoesBack() throws Exception {
        int minuteOfHour = Calendar.getInstance().get(Calendar.MINUTE);
        // Starts at minute 5 of the current hour, so all six minutes fall within one hour whenever
        // the test runs.
        DashboardActivity dashboard = dashboardWithRingHolding(session(5 - minuteOfHour, 20, 25, 30, 35, 40, 45));

        DayLogViewActivity log = openDayLog(dashboard);

        assertEquals(rows(20, 25, 30, 35, 40, 45), savedRows());
        assertTrue(downloadFinishedWasSent());
        assertEquals(0, ringFlashUsed());
        // The mean mm is (20+25+30+35+40+45)/6 = 32.5; with aa 100 the level is twice that, 65.
        assertEquals("65", text(log, R.id.tvDayMMValue));
        assertEquals("00:06", text(log, R.id.tvDayTimeValue));
        // 6 minutes of 5 steps each.
        assertEquals("30", text(log, R.id.tvDayStepsValue));

        FlowerView flower = log.findViewById(R.id.flowerView);
        String title = text(log, R.id.tvDay);
        long shown = log.currentDate.getTime();
        boolean day = log.day;
        swipe(flower, 300, 100);
        // A left swipe moves the shown time 12 hours forward and flips day and night.
        assertEquals(shown + 12 * 3600 * 1000, log.currentDate.getTime());
        assertEquals(!day, log.day);
        swipe(flower, 100, 300);
        assertEquals(title, text(log, R.id.tvDay));
        assertEquals("65", text(log, R.id.tvDayMMValue));

        // The flower is drawn onto a bitmap before its centre is read.
        flower.draw(new Canvas(Bitmap.createBitmap(flower.getWidth(), flower.getHeight(), Bitmap.Config.ARGB_8888)));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, flower.centerX, flower.centerY, 0));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, flower.centerX, flower.centerY, 0));
        // A tap on the centre also flips the half, here to a different title, while the mean stays
        // 65.
        assertEquals(!day, log.day);
        assertNotEquals(title, text(log, R.id.tvDay));
        assertEquals("65", text(log, R.id.tvDayMMValue));

        log.findViewById(R.id.imageViewDayBack).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwipeAfterTappingTheSunOrMoonMovesTwelveHours() throws Exception {
        // 14:00 local, so a 12-hour move stays predictable within the day.
        atHourOfDay(14);
        DayLogViewActivity log = openDayLog(dashboardWithRingHolding(session(-30, 20, 30)));
        FlowerView flower = log.findViewById(R.id.flowerView);
        flower.draw(new Canvas(Bitmap.createBitmap(flower.getWidth(), flower.getHeight(), Bitmap.Config.ARGB_8888)));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, flower.centerX, flower.centerY, 0));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, flower.centerX, flower.centerY, 0));
        long tapped = log.currentDate.getTime();

        // This swipe starts 100 px below the centre, after the tap has already turned the half.
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 300, flower.centerY + 100, 0));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, flower.centerY + 100, 0));

        assertEquals(tapped + 12 * 3600 * 1000, log.currentDate.getTime());
    }

    @Test
    public void aTapOnTheLowerRightOfTheSunOrMoonTurnsToTheOtherHalfDay() throws Exception {
        DayLogViewActivity log = openDayLog(dashboardWithRingHolding(session(-30, 20, 30)));
        FlowerView flower = log.findViewById(R.id.flowerView);
        flower.draw(new Canvas(Bitmap.createBitmap(flower.getWidth(), flower.getHeight(), Bitmap.Config.ARGB_8888)));
        boolean day = log.day;
        // The 96 px icon is centred on the dial: half the width across, 0.35 of the height down.
        float x = flower.getWidth() / 2 + 40, y = (int) (flower.getHeight() * 0.7) / 2 + 40;

        flower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        flower.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));

        assertEquals(!day, log.day);
    }

    @Test
    public void aMonthDayTappedBeforeSixOpensThatDaysLog() throws Exception {
        // At 02:00, the session from an hour ago falls before six, which the month shows on the
        // previous day's cell.
        atHourOfDay(2);
        DayLogViewActivity log = openDayLog(dashboardWithRingHolding(session(-60, 20, 25, 30, 35, 40, 45)));
        MonthLogViewActivity month = openMonth(log);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 86400000L);
        GridView grid = month.findViewById(R.id.calendar_grid);
        int cell = cellOf(grid, yesterday);
        // Swiping right shows the month before.
        if (cell < 0) { // the 1st of a month that begins on a Sunday: yesterday is in the month before
            swipe(month.findViewById(R.id.calendar_view), 100, 300);
            cell = cellOf(grid, yesterday);
        }

        grid.performItemClick(null, cell, 0);

        // The log opened from yesterday's cell shows the same mean of 65.
        assertEquals("65", text(AppHost.follow(month), R.id.tvDayMMValue));
    }

    private static int cellOf(GridView grid, String day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Compares formatted dates, so the time of day in a cell does not matter.
            if (new SimpleDateFormat("yyyy-MM-dd").format(((CalendarView.DateAndColorCell) grid.getAdapter().getItem(i)).date).equals(day)) {
                return i;
            }
        }
        // −1 when that day has no cell in the grid shown.
        return -1;
    }

    /** The time zone in which this moment is the given hour of the day, as the user's clock shows it. */
    private static void atHourOfDay(int hour) {
        // Only whole hours are shifted; the minutes are left as they are.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // At 20:00 UTC with hour 2: floorMod(2 − 20 + 12, 24) − 12 = 6, giving GMT+6 (26 − 24 =
        // 2); offsets stay between −12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - utcHour + 12, 24) - 12)));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void monthFromTheDayLogsTitleDownloadsTooAndShowsEachDayOfTheMonthTheLastOneToo() throws Exception {
        // The latest month before this one of 31 days beginning on a Saturday: 37 cells of a week grid.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Noon on the 1st, with DAY_OF_MONTH then set to 31 for the month's last day.
        first.set(Calendar.HOUR_OF_DAY, 12);
        int monthsBack = 0;
        // Always steps back at least one month and counts the steps, which the swipes below
        // repeat.
        do {
            first.add(Calendar.MONTH, -1);
            monthsBack++;
        } while (first.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || first.getActualMaximum(Calendar.DAY_OF_MONTH) != 31);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, 31);
        long now = System.currentTimeMillis();
        // Erase is turned off, so the day log's download leaves the ring full (48 in use) for the
        // month to download again.
        preferences.edit().putBoolean(app.getString(R.string.key_is_flash_erase_enabled), false).commit();
        DashboardActivity dashboard = dashboardWithRingHolding(session((first.getTimeInMillis() - now) / 60000, 20, 30)
                + session((last.getTimeInMillis() - now) / 60000, 40, 40, 40, 40, 40, 40));
        DayLogViewActivity log = openDayLog(dashboard);
        assertEquals(48, ringFlashUsed());
        preferences.edit().putBoolean(app.getString(R.string.key_is_flash_erase_enabled), true).commit();

        MonthLogViewActivity month = openMonth(log);

        List<String> minutes = concat(rows(20, 30), rows(40, 40, 40, 40, 40, 40));
        // Both downloads saved all eight minutes, so the rows appear twice.
        assertEquals(concat(minutes, minutes), savedRows());
        assertEquals(0, ringFlashUsed());
        CalendarView calendar = month.findViewById(R.id.calendar_view);
        for (int i = 0; i < monthsBack; i++) {
            swipe(calendar, 100, 300);
        }
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(first.getTime()), text(month, R.id.tvMonth));
        GridView grid = calendar.findViewById(R.id.calendar_grid);
        List<Double> levels = new ArrayList<>();
        int lastCell = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CalendarView.DateAndColorCell cell = (CalendarView.DateAndColorCell) grid.getAdapter().getItem(i);
            // Date.getMonth and Calendar.MONTH both count from 0.
            if (cell.date.getMonth() == first.get(Calendar.MONTH)) {
                levels.add(cell.level);
                lastCell = i;
            }
        }
        double[] expected = new double[31];
        expected[0] = 50;
        // Day 1's mean mm of 25 gives level 50 and day 31's mean of 40 gives 80; every other day
        // is 0.
        expected[expected.length - 1] = 80;
        assertArrayEquals(expected, levels.stream().mapToDouble(Double::doubleValue).toArray(), 0.001);
        // Over the eight minutes the mean mm is 290/8 = 36.25, a level of 72.5, shown as "72".
        assertEquals("72", text(month, R.id.tvAggMMLevelValue));
        assertEquals("0", text(month, R.id.tvAggTimeValue));
        // 40 equals eight minutes of 5 steps, although each minute is saved twice.
        assertEquals("40", text(month, R.id.tvAggStepsValue));

        grid.performItemClick(null, lastCell, 0);
        Intent dayLog = shadowOf(month).getNextStartedActivity();
        assertEquals(DayLogViewActivity.class.getName(), dayLog.getComponent().getClassName());
        // The date extra starts with the 31st in yyyy-MM-dd form.
        assertTrue(dayLog.getStringExtra("date").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(last.getTime())));
    }

    @Test
    public void theMonthsDaySummaryCountsTheMinutesBelowThirtyAsRelaxed() throws Exception {
        atHourOfDay(12);
        DayLogViewActivity log = openDayLog(dashboardWithRingHolding(session(-30, 10, 20, 14, 15, 20, 25)));
        MonthLogViewActivity month = openMonth(log);

        // Takes the first day with any time, which here is today's.
        Day today = month.days.stream().filter(day -> day.getTime() > 0).findFirst().get();
        assertEquals(6, today.getTime());
        // The levels are twice the mm values: 20, 40, 28, 30, 40, 50; only 20 and 28 are below 30,
        // so 2, and 30 itself is not counted.
        assertEquals(2, today.getRelaxed());
    }

    @Test
    public void decodeSplitsSessionsAtMarkersReadsTheirHeadersAndDropsShortSegments() {
        byte[] buffer = {
                (byte) 0xFF, 0x00,                                          // before any marker: ignored
                (byte) 0xFC, 0x5A, 0x00, (byte) 0xFC, 0x00, 0x00, 0x00, 0x3C, // 0xFC inside a header splits nothing
                0, 10, 40, 1, 1, 12, 41, 2, 7, 7,                           // two entries and a partial one
                (byte) 0xFD, 0x5A, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,      // a session marked 0xFD
                0, 20, 40, 3,
                (byte) 0xFC, 0x5A, 0x00, 0x00, 0x00, 0x00, 0x00};           // a header cut short: dropped

        List<Session> sessions = Recording.decode(buffer).getSessions();

        // The bytes before any marker are skipped and the header cut short at the end yields
        // nothing, leaving two sessions.
        assertEquals(2, sessions.size());
        assertTrue(sessions.get(0).isValid());
        assertEquals((0x5A00FC00L + 60 * 60) * 1000, sessions.get(0).getStartTime().getTime());
        assertEquals(2, sessions.get(0).getEntries().size());
        assertEquals(12, sessions.get(0).getEntries().get(1).getMm());
        assertEquals(2, sessions.get(0).getEntries().get(1).getSteps());
        // The session marked 0xFD is still decoded, but reports itself as not valid.
        assertFalse(sessions.get(1).isValid());
        assertEquals((0x5A000000L + 256 * 60) * 1000, sessions.get(1).getStartTime().getTime());
        assertEquals(20, sessions.get(1).getEntries().get(0).getMm());
    }

    /** Puts the ring in range with each DATA block it answers passed through the change. */
    @SuppressWarnings("unchecked")
    private void ringAnswersBlocks(UnaryOperator<byte[]> change) {
        // Every device call goes through to ring; only establishConnection is changed, so that
        // each connection it emits is wrapped in its turn.
        InvocationHandler connections = (proxy, method, args) -> {
            Object result = method.invoke(ring, args);
            return !method.getName().equals("establishConnection") ? result
                    : ((Observable<RxBleConnection>) result).map(connection -> (RxBleConnection) Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[]{RxBleConnection.class}, (p, m, a) -> {
                                Object answer = m.invoke(connection, a);
                                // Only reads of the DATA characteristic pass through change; if
                                // change throws, the read's Observable ends in error.
                                return m.getName().equals("readCharacteristic") && BluetoothLeService.UUID_CHARACTERISTIC_DATA.equals(a[0])
                                        ? ((Observable<byte[]>) answer).map(change::apply) : answer;
                            }));
        };
        RxBleDevice device = (RxBleDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RxBleDevice.class}, connections);
        // Whatever address is asked for, the client answers with the wrapped device.
        AppHost.useBleClient(new StandInBleClient(app, ring) {
            @Override
            public RxBleDevice getBleDevice(String macAddress) {
                return device;
            }
        });
    }

    @Test
    public void aBlockReadFailingOrOfAWrongAddressOrLengthEndsTheDownloadUnsavedAndTheNextOneTakesAll() throws Exception {
        // Erase is off, so each download that succeeds takes the whole ring again.
        preferences.edit().putBoolean(app.getString(R.string.key_is_flash_erase_enabled), false).commit();
        ring = StandInRing.parse(RING + session(-30, 10, 11, 12, 13, 14, 15));
        int[] reads = {0};
        ringAnswersBlocks(block -> {
            // Only blocks whose byte at index 1 is 16 are altered; the others pass unchanged.
            if (block[1] != 16) {
                return block;
            }
            byte[] answer = block.clone();
            // Alterations cycle every four reads of such a block: a failed read, byte 1 set to 48,
            // a copy resized to 17 bytes, then the block unchanged.
            switch (reads[0]++ % 4) {
                case 0: throw new BleGattException(BluetoothGatt.GATT_FAILURE, BleGattOperationType.CHARACTERISTIC_READ);
                case 1: answer[1] = 48; return answer;
                case 2: return Arrays.copyOf(block, 17);
                default: return answer;
            }
        });
        AppHost.storeRing(ring.getMacAddress());

        // Three passes give 12 downloads; only every fourth read gets through, so 3 of them
        // complete and save.
        downloadsOnEachScreen((DashboardActivity) AppHost.launch(), 3);

        // Three copies of the six rows: the failed downloads saved nothing.
        assertEquals(Collections.nCopies(3, rows(10, 11, 12, 13, 14, 15)).stream().reduce(LogTest::concat).get(), savedRows());
        // Failed downloads still clear the downloading flag.
        assertEquals("N", preferences.getString(app.getString(R.string.key_is_downloading), null));
    }

    @Test
    public void aDownloadAgainOnTheSameScreenSavesTheRingsMinutesOnce() throws Exception {
        preferences.edit().putBoolean(app.getString(R.string.key_is_flash_erase_enabled), false).commit();

        downloadsOnEachScreen(dashboardWithRingHolding(session(-30, 20, 30)), 1);

        // One pass gives 6 downloads, each saving the two rows once.
        assertEquals(Collections.nCopies(6, rows(20, 30)).stream().reduce(LogTest::concat).get(), savedRows());
    }

    @Test
    public void aDownloadAlreadyRunningIsNotStartedAgainAndTheUserIsTold() throws Exception {
        DashboardActivity dashboard = dashboardWithRingHolding(session(-30, 20, 30));
        // Marks a download as already running before any screen opens.
        preferences.edit().putString(app.getString(R.string.key_is_downloading), "Y").commit();
        String told = app.getString(R.string.data_transfer_in_progress);

        Activity diary = openFromDrawer(dashboard, R.id.nav_diary);
        assertEquals(told, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        DayLogViewActivity log = openDayLog(dashboard);
        assertEquals(told, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        log.findViewById(R.id.tvDay).performClick();
        AppHost.follow(log);
        assertEquals(told, ShadowToast.getTextOfLatestToast());

        assertEquals(DiaryActivity.class, diary.getClass());
        // No download ran, so nothing was saved and the ring still has its 16 in use.
        assertEquals(0, savedRows().size());
        assertEquals(16, ringFlashUsed());
    }
}
