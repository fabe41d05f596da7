/*
 * Runs the practice screen under Robolectric as a user would: it opens from the dashboard tile
 * with a stored ring whose readings the test sets. The test also plays Android's part for the two
 * services the activity starts and binds. After each step that can start, stop, bind or unbind
 * them, runServices creates, destroys and connects them, waits for the Bluetooth thread and idles
 * the main looper, so readings land before the assertions. The helpers share the service map, the
 * connections already answered and each MediaPlayer the app makes, which player() and playing()
 * search. seconds() moves the main looper's clock to run the timer and the sounds.
 */
package com.tordafen.practice;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.tordafen.DatabaseHandler;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.host.AppHost;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.practice.home.PracticeFragment;
import com.tordafen.practice.models.Practice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import standin.ring.StandInBleClient;
import standin.ring.StandInRing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The practice screen's jobs, opened from the dashboard's practice tile with a stored stand-in
 * ring, its two services run as Android runs them; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /** A ring whose readings give level 15 (mm 300 against aa 1000). */
    private static final String RING = "address C4:4F:33:12:AB:CD\nreadings 1200 300 1000 32768 32768 49152\n";
    /** The begin and end sounds last two seconds, the others (looped) longer than any practice. */
    private static final int SOUND_MILLIS = 2000;
    private static final int LONG_SOUND_MILLIS = 2 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service component, created on its first start and removed when
     * Android would destroy it; service() reads from here.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Connections already given a binder, so each bind is answered once; runServices drops the
     * ones unbound since, so a new bind is answered again.
     */
    private final List<ServiceConnection> connected = new ArrayList<>();
    /**
     * Filled by the create listener with every player the app makes, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private StandInRing ring;

    @Before
    public void putRingInRange() {
        // The link's write and subscription run on the thread of BluetoothDataService that
        // runServices waits for.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Animations off (the developer option): the dashboard's wave, still running behind the
        // practice, would otherwise move Robolectric's clock by its 10 s animation at each level.
        ValueAnimator.setDurationScale(0f);
        // level() writes mm as level × 20 against aa 1000, so these readings' mm of 300 gives 300
        // / 20 = 15.
        ring = StandInRing.parse(RING);
        // The app's BLE calls go to a client over this ring, so goOutOfRange and setReadings reach
        // the app.
        AppHost.useBleClient(new StandInBleClient(app, ring));
        // The stored address is the ring the practice screen links to when it opens.
        AppHost.storeRing(ring.getMacAddress());
        List<DataSource> brief = Arrays.asList(DataSource.toDataSource(app, raw(R.raw.begin)), DataSource.toDataSource(app, raw(R.raw.end)));
        // Sources equal to begin or end report 2000 ms and all others two hours; the shadow player
        // uses this duration to decide when playback completes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(brief.contains(source) ? SOUND_MILLIS : LONG_SOUND_MILLIS, 0));
        // Records each player the app creates so player() and playing() can find it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Declared unbindable so Robolectric does not answer these binds itself; runServices
        // answers them with the services' own binders.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothDataService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CountdownService.class));
    }

    @After
    public void resetSchedulers() {
        // Restores RxJava's default io scheduler for the next test.
        RxJavaHooks.reset();
    }

    // Android's part in the services the activity starts and binds (Robolectric neither creates
    // a started service nor binds one it does not know): a started service is created once, a
    // stopped and unbound one is destroyed, and each bind is answered, in the order made, through
    // the activity's own ServiceConnection with the binder of the service it started just before.

    private void runServices() throws Exception {
        // Stopped services are handled first, so a later start in the same pass creates a fresh
        // instance; a stop for a service not in the map would throw here.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            services.remove(stopped.getComponent()).destroy();
        }
        List<Intent> started = new ArrayList<>();
        // Every start is queued in order, even a repeated one, but only the first start of a
        // component builds and creates its service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started.add(intent)) {
            if (!services.containsKey(intent.getComponent())) {
                services.put(intent.getComponent(), Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create());
            }
        }
        // Connections unbound since the last pass are forgotten, so when the activity binds them
        // again after a return or a rotation they are answered anew.
        connected.retainAll(shadowOf(app).getBoundServiceConnections());
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (!connected.contains(connection)) {
                // Each new bind takes the oldest start of this pass; a bind with no start left in
                // the same pass would throw here.
                Intent intent = started.remove(0);
                // onBind runs on the created service with the start's intent, and the binder goes
                // to the activity's own connection.
                connection.onServiceConnected(intent.getComponent(), services.get(intent.getComponent()).get().onBind(intent));
                connected.add(connection);
            }
        }
        // The link thread is private, so it is read by reflection. Joining it waits for
        // BluetoothDataService's connection work, which runs on that thread because the io
        // scheduler is immediate. This needs BluetoothDataService to be in the map.
        Field link = BluetoothDataService.class.getDeclaredField("bluetoothThread");
        link.setAccessible(true);
        ((Thread) link.get(service(BluetoothDataService.class))).join();
        // Then the main-looper tasks the services posted, such as the connection text, run.
        ShadowLooper.idleMainLooper();
    }

    private Service service(Class<? extends Service> type) {
        // Throws if the service was never started through runServices.
        return services.get(new ComponentName(app, type)).get();
    }

    /** The dashboard's practice tile: the practice screen, its services running. */
    private ActivityController<PracticeActivity> openPractice() throws Exception {
        // The tile starts PracticeActivity; its intent is taken from the launched activity's
        // shadow and built through setup, which creates, starts, resumes and shows it.
        View tile = AppHost.launch().findViewById(R.id.practice_layout);
        tile.performClick();
        ActivityController<PracticeActivity> practice = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf((Activity) tile.getContext()).getNextStartedActivity()).setup();
        // The activity started and bound its services during setup; this answers them.
        runServices();
        return practice;
    }

    /** Leaves the app (Home): the activity is paused and stopped. */
    private void leave(ActivityController<PracticeActivity> practice) throws Exception {
        // Any unbinding done by pause or stop is seen by runServices, which drops those
        // connections.
        practice.pause().stop();
        runServices();
    }

    /** Comes back to the practice screen. */
    private void comeBack(ActivityController<PracticeActivity> practice) throws Exception {
        // Binds made again by restart and resume are answered by runServices.
        practice.restart().resume();
        runServices();
    }

    private static void click(PracticeActivity practice, int id) {
        practice.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(PracticeActivity practice, int id) {
        return ((TextView) practice.findViewById(id)).getText().toString();
    }

    private static boolean shown(PracticeActivity practice, int id) {
        return practice.findViewById(id).isShown();
    }

    /** The ring's next reading, at the level given (mm against aa 1000). */
    private void level(int level) {
        // mm = level × 20 against aa 1000, so level 40 writes 800; the idle delivers the reading
        // to the app.
        ring.setReadings(1200, level * 20, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
    }

    private static void seconds(long seconds) {
        // Moves the main looper's clock forward, running each delayed task due within it, such as
        // countdown ticks and sound completion.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Sets the duration with - or + and starts the practice. */
    private static void start(PracticeActivity practice, int minutes) {
        // Steps one minute per click toward the target; a target the buttons cannot reach would
        // loop forever.
        for (int shown; (shown = Integer.parseInt(text(practice, R.id.practice_text_view_selected_duration))) != minutes; ) {
            click(practice, shown < minutes ? R.id.tv_increase_duration : R.id.tv_decrease_duration);
        }
        click(practice, R.id.practice_button_start);
    }

    /** A whole practice of the given minutes, the ring reading the levels given at its start. */
    private void practise(PracticeActivity practice, int minutes, int... levels) {
        start(practice, minutes);
        // All readings arrive at the start, before any time passes; the practice then runs to its
        // end.
        for (int level : levels) {
            level(level);
        }
        seconds(minutes * 60);
    }

    private long rows(String table) {
        // Counts rows straight from the app's database.
        return DatabaseUtils.queryNumEntries(new DatabaseHandler(app).getReadableDatabase(), table);
    }

    private Practice newest() {
        return new DatabaseHandler(app).getNewestPractice();
    }

    @SuppressWarnings("unchecked")
    private static List<Entry> graph(PracticeActivity practice) throws Exception {
        Field entries = PracticeFragment.class.getDeclaredField("entries");
        entries.setAccessible(true);
        // The fragment's private entries list is the graph's data; the first fragment in the
        // manager is taken to be PracticeFragment.
        return (List<Entry>) entries.get(practice.getSupportFragmentManager().getFragments().get(0));
    }

    private static float[] levels(List<Entry> points) {
        float[] levels = new float[points.size()];
        for (int i = 0; i < levels.length; i++) {
            // Only the y values, the levels, are compared; x is ignored.
            levels[i] = points.get(i).getY();
        }
        return levels;
    }

    private MediaPlayer player(int raw) {
        for (MediaPlayer player : players) {
            // Returns the first player whose source is that raw resource URI, or null when none
            // was made.
            if (raw(raw).equals(shadowOf(player).getSourceUri())) {
                return player;
            }
        }
        return null;
    }

    private List<Uri> playing() {
        List<Uri> playing = new ArrayList<>();
        for (MediaPlayer player : players) {
            // STARTED means audible now; a completed or released player is not listed.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                playing.add(shadowOf(player).getSourceUri());
            }
        }
        return playing;
    }

    private Uri raw(int id) {
        // The android.resource form that the app's player sources have, so equals matches them.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    private String notificationText() {
        // Notification id 1; this gives null when none is posted or it was cancelled.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Allows what the last request asked; the answer comes back as Android gives it, ending the request. */
    private void allowStorage(PracticeActivity practice) {
        String[] asked = shadowOf(practice).getLastRequestedPermission().requestedPermissions;
        // Granting first makes the permission check agree with the answer the activity then gets.
        shadowOf(app).grantPermissions(asked);
        // Activity routes results sent under this name to onRequestPermissionsResult, so the
        // activity sees a real request's answer. The result array holds one grant, which fits the
        // one-permission requests made here.
        shadowOf(practice).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(practice).getLastRequestedPermission().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        ShadowLooper.idleMainLooper();
    }

    /** Picks the device's song Sea (the second of two) as the custom sound, storage allowed when asked. */
    private ListView pickSea(PracticeActivity practice) {
        // Registers DeviceMusic under the media authority, so the app's song query gets its two
        // rows.
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
        ListView sounds = practice.findViewById(R.id.list_view_songs);
        // Row 2 is the custom-sound row; clicking it asks for READ_EXTERNAL_STORAGE before songs
        // are listed.
        sounds.performItemClick(sounds.getChildAt(2), 2, 2);
        allowStorage(practice);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        return sounds;
    }

    // The jobs

    @Test
    public void openingLinksTheStoredRingAndEnablesStartUntilTheRingGoesAway() throws Exception {
        PracticeActivity practice = openPractice().get();

        assertEquals("Ring connected", text(practice, R.id.practice_start_connection_text_view));
        assertTrue(practice.findViewById(R.id.practice_button_start).isEnabled());

        // The ring drops out of range; idling lets the disconnect reach the screen.
        ring.goOutOfRange();
        ShadowLooper.idleMainLooper();

        assertEquals("Ring not connected", text(practice, R.id.practice_start_connection_text_view));
        assertFalse(practice.findViewById(R.id.practice_button_start).isEnabled());
    }

    @Test
    public void withNoRingStoredStartStaysDisabled() throws Exception {
        // Storing DUMMY_ADDRESS leaves no ring to link to.
        AppHost.storeRing(PracticeActivity.DUMMY_ADDRESS);
        PracticeActivity practice = openPractice().get();

        assertEquals("Ring not connected", text(practice, R.id.practice_start_connection_text_view));
        assertFalse(practice.findViewById(R.id.practice_button_start).isEnabled());
    }

    @Test
    public void durationStepsByAMinuteFrom1To60AndTimesThePractice() throws Exception {
        PracticeActivity practice = openPractice().get();

        // One decrease shows 1, and the sixty increases that follow only reach 60: the value is
        // held within 1 to 60.
        click(practice, R.id.tv_decrease_duration);
        assertEquals("1", text(practice, R.id.practice_text_view_selected_duration));
        for (int i = 0; i < 60; i++) {
            click(practice, R.id.tv_increase_duration);
        }
        assertEquals("60", text(practice, R.id.practice_text_view_selected_duration));
        click(practice, R.id.practice_button_start);

        assertEquals("60:00", text(practice, R.id.practice_text_view_duration));
        // The logged practice holds its length in minutes from the moment it starts.
        assertEquals(60, newest().getLength());
        // 3599 seconds leave one; the next second shows Completed, not 00:00.
        seconds(60 * 60 - 1);
        assertEquals("00:01", text(practice, R.id.practice_text_view_duration));
        seconds(1);
        assertEquals("Completed", text(practice, R.id.practice_text_view_duration));
    }

    @Test
    public void startLogsThePracticePlaysTheSoundsCountsDownAndGraphsAndSavesEachReading() throws Exception {
        PracticeActivity practice = openPractice().get();

        start(practice, 2);

        // Start writes one practiceLog row, and its id, 1 as the first row, is kept as
        // practice_id.
        assertEquals(1, rows("practiceLog"));
        assertEquals(1, PreferencesManager.get("practice_id", 0));
        assertTrue(shown(practice, R.id.practice_graph_chart));
        assertEquals("02:00", text(practice, R.id.practice_text_view_duration));
        assertEquals(Arrays.asList(raw(R.raw.begin)), playing());
        // The begin sound completes after its two seconds and the clock sound takes over, looping.
        seconds(2);
        assertEquals(Arrays.asList(raw(R.raw.clock)), playing());
        assertTrue(player(R.raw.clock).isLooping());
        level(40);
        seconds(10);
        level(25);

        // 2 + 10 seconds taken from 02:00 leave 01:48.
        assertEquals("01:48", text(practice, R.id.practice_text_view_duration));
        // One practices row per reading: two readings give two rows.
        assertEquals(2, rows("practices"));
        // Three points from two readings: the first reading is plotted twice, as the graph's
        // opening point and as itself.
        assertArrayEquals(new float[]{40, 40, 25}, levels(graph(practice)), 0f);
    }

    @Test
    public void startWithBluetoothOffAsksToTurnItOnAndStartsNothing() throws Exception {
        PracticeActivity practice = openPractice().get();
        // With the adapter off, start shows a dialog instead of logging a practice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        click(practice, R.id.practice_button_start);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the Bluetooth settings screen; nothing is logged and the start
        // button stays.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(practice).getNextStartedActivity().getAction());
        assertEquals(0, rows("practiceLog"));
        assertTrue(shown(practice, R.id.practice_button_start));
    }

    @Test
    public void cancelStopsTimerSoundsAndSavingAndRemovesThePracticeAndItsReadings() throws Exception {
        PracticeActivity practice = openPractice().get();
        start(practice, 1);
        seconds(3);
        level(40);

        click(practice, R.id.practice_button_cancel);
        // A reading and two more minutes after cancel show that nothing is saved or timed after
        // it.
        level(30);
        seconds(120);

        assertEquals(0, rows("practiceLog"));
        assertEquals(0, rows("practices"));
        assertEquals(0, PreferencesManager.get("practice_id", 0));
        assertTrue(playing().isEmpty());
        // The looping clock player is released (END), not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.clock)).getState());
        assertTrue(shown(practice, R.id.practice_button_start));
        assertFalse(practice.isCountdownRunning());
    }

    @Test
    public void atZeroTheScoreIsStoredTheEndSoundPlaysAndTheCompletedGraphShows() throws Exception {
        PracticeActivity practice = openPractice().get();
        start(practice, 1);
        level(40);
        level(20);
        level(30);

        seconds(60);

        // The score is the lowest of 40, 20 and 30.
        assertEquals(20f, newest().getScore(), 0f);
        assertEquals(Arrays.asList(raw(R.raw.end)), playing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.clock)).getState());
        assertEquals("Completed", text(practice, R.id.practice_text_view_duration));
        assertTrue(shown(practice, R.id.practice_graph_save_check_box));
        assertTrue(shown(practice, R.id.practice_graph_button_continue));
        assertFalse(shown(practice, R.id.practice_button_cancel));
        // Four points: 40 plotted twice, then each later reading.
        assertArrayEquals(new float[]{40, 40, 20, 30}, levels(graph(practice)), 0f);
    }

    @Test
    public void continueWithSaveTickedAsksForStorageThenSavesTheGraphAndShowsTheResults() throws Exception {
        PracticeActivity practice = openPractice().get();
        practise(practice, 1, 40, 20);

        // With save ticked, continue asks for WRITE_EXTERNAL_STORAGE, and the graph is written
        // once that is allowed.
        click(practice, R.id.practice_graph_save_check_box);
        click(practice, R.id.practice_graph_button_continue);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(practice).getLastRequestedPermission().requestedPermissions);
        allowStorage(practice);

        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/tordafen").listFiles();
        assertEquals(1, saved.length);
        // One non-empty PNG whose name is chart_ followed by digits, underscores and dashes.
        assertTrue(saved[0].getName().matches("chart_[\\d_-]+\\.png") && saved[0].length() > 0);
        assertTrue(shown(practice, R.id.practice_finished_layout));
        assertEquals("1", text(practice, R.id.practice_finished_duration));
        assertEquals("20", text(practice, R.id.practice_finished_score));
        // Score 20 shows Serene; because the practice ran for under five minutes, the average row
        // and the name field stay hidden.
        assertEquals("Serene", text(practice, R.id.practice_finished_level_value_text_view));
        assertFalse(shown(practice, R.id.practice_finished_results_middle));
        assertFalse(shown(practice, R.id.practice_finished_name_text_input_layout));
    }

    @Test
    public void shareSendsTheResultsAndTheSavedGraph() throws Exception {
        // Granted beforehand, so continue saves the graph without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PracticeActivity practice = openPractice().get();
        // One minute at level 5 gives score 5, which shows as Meditative.
        practise(practice, 1, 5);
        click(practice, R.id.practice_graph_save_check_box);
        click(practice, R.id.practice_graph_button_continue);

        click(practice, R.id.practice_finished_share);

        Intent chooser = shadowOf(practice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I finished a Tordafen practice.\nLevel: Meditative\nDuration: 1\nScore: 5",
                share.getStringExtra(Intent.EXTRA_TEXT));
        String picture = new File(Environment.getExternalStorageDirectory(), "DCIM/tordafen").list()[0];
        // The shared stream is a content URI from the app's file provider for the saved picture,
        // not a file path.
        assertEquals(Uri.parse("content://com.tordafen.com.tordafen.practice.provider/tordafen_images/" + picture),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void finishStoresTheNameMakesARelaxDiaryEntryDropsTheReadingsAndShowsTheLog() throws Exception {
        PracticeActivity practice = openPractice().get();
        practise(practice, 5, 40, 20);
        click(practice, R.id.practice_graph_button_continue);
        // Five minutes at 40 and 20 average 30.0, and from five minutes on the name field is
        // shown.
        assertEquals("30.0", text(practice, R.id.practice_finished_average));
        assertTrue(shown(practice, R.id.practice_finished_name_text_input_layout));

        ((TextView) practice.findViewById(R.id.practice_finished_name_edit_text)).setText("Evening calm");
        click(practice, R.id.practice_finished_finish);

        assertEquals("Evening calm", newest().getName());
        List<DiaryEntry> diary = new DatabaseHandler(app).getAll();
        assertEquals(1, diary.size());
        assertEquals("Relax", diary.get(0).getCategory());
        assertEquals("Evening calm", diary.get(0).getTitle());
        // The diary entry spans the practice's five minutes, in milliseconds.
        assertEquals(5 * 60000, diary.get(0).getEndDate() - diary.get(0).getStartDate());
        assertEquals(0, rows("practices"));
        // After finish the pager moves to its second page, where the log is.
        assertEquals(1, ((ViewPager) practice.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void leftRunningBothServicesStayInTheForegroundCountingDownAndTheScreenIsRestoredOnReturn() throws Exception {
        ActivityController<PracticeActivity> practice = openPractice();
        start(practice.get(), 1);
        seconds(5);

        // The screen is left 5 s in, and a reading arrives 10 s later while it is away.
        leave(practice);
        seconds(10);
        level(35);

        assertTrue(shadowOf(service(CountdownService.class)).getLastForegroundNotification() != null);
        assertTrue(shadowOf(service(BluetoothDataService.class)).getLastForegroundNotification() != null);
        // 60 − 5 − 10 = 45 seconds are left, and the countdown notification shows them.
        assertTrue(notificationText().contains("0:45"));
        seconds(45);
        // At zero the same notification id carries this text.
        assertEquals("Practice finished", notificationText());

        comeBack(practice);
        // Returning removes the notification, and the screen shows the finished state.
        assertNull(notificationText());
        assertEquals("Completed", text(practice.get(), R.id.practice_text_view_duration));
        // The graph is rebuilt from the saved readings; only 35 was read, and unlike a live start
        // the first point is not doubled.
        assertArrayEquals(new float[]{35}, levels(graph(practice.get())), 0f);
    }

    @Test
    public void theCompletedGraphShownOnASecondReturnHoldsEachReadingSavedWhileAway() throws Exception {
        ActivityController<PracticeActivity> practice = openPractice();
        start(practice.get(), 2);
        seconds(5);
        level(39);
        seconds(10);
        leave(practice);
        seconds(20);
        level(12);
        seconds(5);
        comeBack(practice);
        // At the first return, 40 s in, both readings come back from the database.
        assertArrayEquals(new float[]{39, 12}, levels(graph(practice.get())), 0f);

        leave(practice);
        seconds(20);
        level(30);
        // 20 + 60 more seconds reach the 120 s end while the screen is away.
        seconds(60);
        comeBack(practice);

        assertEquals("Completed", text(practice.get(), R.id.practice_text_view_duration));
        assertArrayEquals(new float[]{39, 12, 30}, levels(graph(practice.get())), 0f);
    }

    @Test
    public void logListsTheFinishedPracticesNewestFirstOrSaysThereAreNone() throws Exception {
        PracticeActivity practice = openPractice().get();
        assertEquals(View.VISIBLE, practice.findViewById(R.id.practice_log_text_view_no_entries).getVisibility());

        practise(practice, 1, 40);
        click(practice, R.id.practice_graph_button_continue);
        click(practice, R.id.practice_finished_finish);
        practise(practice, 2, 10);

        assertEquals(View.GONE, practice.findViewById(R.id.practice_log_text_view_no_entries).getVisibility());
        RecyclerView log = practice.findViewById(R.id.rv_practice_logs);
        // Measure and layout let the RecyclerView create view holders, so cell() can find them.
        log.measure(0, 0);
        log.layout(0, 0, 1000, 1000);
        assertEquals(2, log.getAdapter().getItemCount());
        // Newest first: the 2-minute practice, not yet finished with Continue, heads the list
        // above the finished one.
        assertEquals("2 min", cell(log, 0, R.id.practice_log_rv_length));
        assertEquals("10", cell(log, 0, R.id.practice_log_rv_score));
        assertEquals("1 min", cell(log, 1, R.id.practice_log_rv_length));
        assertEquals("40", cell(log, 1, R.id.practice_log_rv_score));
    }

    private static String cell(RecyclerView log, int row, int id) {
        return ((TextView) log.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenBuiltInSoundPlaysAfterTheBeginSoundUnlessBackgroundSoundIsOff() throws Exception {
        PracticeActivity practice = openPractice().get();
        ListView sounds = practice.findViewById(R.id.list_view_songs);

        // Row 1 is a built-in sound; picking it marks only that row.
        sounds.performItemClick(sounds.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, sounds.getChildAt(1).findViewById(R.id.lv_practice_settings_checked).getVisibility());
        assertEquals(View.INVISIBLE, sounds.getChildAt(0).findViewById(R.id.lv_practice_settings_checked).getVisibility());
        start(practice, 1);
        seconds(2);
        // Two seconds in, the begin sound has ended and row 1's waves sound plays.
        assertEquals(Arrays.asList(raw(R.raw.waves)), playing());
        click(practice, R.id.practice_button_cancel);

        // With background sound switched off, nothing plays once the begin sound ends.
        click(practice, R.id.practice_settings_switch_sound);
        start(practice, 1);
        seconds(2);
        assertTrue(playing().isEmpty());
    }

    @Test
    public void aCustomSoundIsPickedFromTheDevicesMusicOnceStorageIsAllowedAndPlays() throws Exception {
        PracticeActivity practice = openPractice().get();

        ListView sounds = pickSea(practice);
        // Picking the custom row asked for read access to storage.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(practice).getLastRequestedPermission().requestedPermissions);
        assertEquals("Rain", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));

        TextView custom = sounds.getChildAt(2).findViewById(R.id.lv_practice_settings_custom_sound);
        assertEquals("Sea", custom.getText().toString());
        assertTrue(custom.isShown());
        start(practice, 1);
        seconds(2);
        // The custom song plays from its media content URI, id 7.
        assertEquals(Arrays.asList(Uri.parse("content://media/external/audio/media/7")), playing());
    }

    @Test
    public void aStartWithTheCustomSoundAsksForStorageTakenBackSinceAndStartsOnceAllowed() throws Exception {
        PracticeActivity practice = openPractice().get();
        pickSea(practice);
        // Storage access is taken back after the pick, so start has to ask again.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        start(practice, 1);
        // Start waits for the answer; allowing it starts the countdown.
        assertFalse(practice.isCountdownRunning());
        allowStorage(practice);

        assertTrue(practice.isCountdownRunning());
        assertTrue(shown(practice, R.id.practice_button_cancel));
    }

    @Test
    public void aCustomSoundRemovedFromTheDeviceSinceLeavesThePracticeRunningWithoutIt() throws Exception {
        PracticeActivity practice = openPractice().get();
        pickSea(practice);
        // Setting this source on a player now throws IOException, as for a file no longer on the
        // device.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("content://media/external/audio/media/7")),
                new IOException("No such file"));

        start(practice, 1);
        seconds(2);

        assertTrue(practice.isCountdownRunning());
        assertTrue(playing().isEmpty());
    }

    @Test
    public void aRotationKeepsTheRunningPracticeOnScreenAndOnlyTheChosenSoundMarked() throws Exception {
        ActivityController<PracticeActivity> practice = openPractice();
        pickSea(practice.get());
        start(practice.get(), 2);
        seconds(5);

        RuntimeEnvironment.setQualifiers("+land");
        // The screen is made again, and shown before Android answers its binds.
        practice.configurationChange().visible();
        runServices();
        seconds(5);

        assertTrue(shown(practice.get(), R.id.practice_button_cancel));
        // Ten seconds of two minutes gone leave 01:50.
        assertEquals("01:50", text(practice.get(), R.id.practice_text_view_duration));
        ListView sounds = practice.get().findViewById(R.id.list_view_songs);
        assertEquals(View.INVISIBLE, sounds.getChildAt(0).findViewById(R.id.lv_practice_settings_checked).getVisibility());
        assertFalse(sounds.getChildAt(0).findViewById(R.id.lv_practice_settings_custom_sound).isShown());
        assertEquals(View.VISIBLE, sounds.getChildAt(2).findViewById(R.id.lv_practice_settings_checked).getVisibility());
        assertTrue(sounds.getChildAt(2).findViewById(R.id.lv_practice_settings_custom_sound).isShown());
    }

    @Test
    public void inAShortWindowEachRowOfTheScrolledSoundListPicksItsOwnSound() throws Exception {
        // The top half of a split screen: the list shows its first rows and scrolls to the last.
        RuntimeEnvironment.setQualifiers("w360dp-h270dp");
        PracticeActivity practice = openPractice().get();
        ListView sounds = practice.findViewById(R.id.list_view_songs);

        sounds.performItemClick(sounds.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, sounds.getChildAt(1).findViewById(R.id.lv_practice_settings_checked).getVisibility());
        // Scrolls to row 2; after that, child indexes are offset by the first visible position.
        sounds.setSelection(2);
        ShadowLooper.idleMainLooper();
        pickSea(practice);

        // Row 2's view sits at its position less the first visible position.
        View sea = sounds.getChildAt(2 - sounds.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, sea.findViewById(R.id.lv_practice_settings_checked).getVisibility());
        assertEquals("Sea", ((TextView) sea.findViewById(R.id.lv_practice_settings_custom_sound)).getText().toString());
        assertEquals(View.INVISIBLE, sounds.getChildAt(1 - sounds.getFirstVisiblePosition()).findViewById(R.id.lv_practice_settings_checked).getVisibility());
    }

    /** The device's music: two songs. */
    public static class DeviceMusic extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets both songs whatever its arguments, with id, title and artist
            // columns.
            MatrixCursor songs = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST});
            songs.addRow(new Object[]{7, "Sea", "Waves Band"});
            songs.addRow(new Object[]{3, "Rain", "Cloud Band"});
            return songs;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only queries are served; insert, delete, update and getType do nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // The rules

    @Test
    public void theScoreIsTheLowestLevelAndTheAverageIsKeptFromFiveMinutesOn() throws Exception {
        PracticeActivity practice = openPractice().get();

        // Four minutes: the score is the lowest, 20, and the average stays 0 because it is kept
        // only from five minutes on.
        practise(practice, 4, 40, 20, 30);
        assertEquals(20f, newest().getScore(), 0f);
        assertEquals(0f, newest().getAverage(), 0f);
        click(practice, R.id.practice_graph_button_continue);
        assertFalse(shown(practice, R.id.practice_finished_results_middle));
        click(practice, R.id.practice_finished_finish);

        // Five minutes at 50, 30 and 40: the lowest is 30 and the average is (50 + 30 + 40) / 3 =
        // 40.
        practise(practice, 5, 50, 30, 40);
        assertEquals(30f, newest().getScore(), 0f);
        assertEquals(40f, newest().getAverage(), 0f);
        click(practice, R.id.practice_graph_button_continue);
        assertEquals("40.0", text(practice, R.id.practice_finished_average));
    }

    @Test
    public void eachPracticesGraphStartsAtItsFirstReading() throws Exception {
        PracticeActivity practice = openPractice().get();
        practise(practice, 1, 40);
        click(practice, R.id.practice_graph_button_continue);
        click(practice, R.id.practice_finished_finish);

        start(practice, 1);
        level(30);

        // The second practice's graph holds only its own reading, doubled at the start; the
        // earlier 40 is not carried over.
        assertArrayEquals(new float[]{30, 30}, levels(graph(practice)), 0f);
    }

    @Test
    public void aPracticeLeftRunningIsRebuiltFromItsReadingsAndOneWhoseServicesDiedIsRemoved() throws Exception {
        ActivityController<PracticeActivity> practice = openPractice();
        start(practice.get(), 2);
        level(40);
        leave(practice);
        level(30);
        comeBack(practice);

        assertTrue(shown(practice.get(), R.id.practice_button_cancel));
        // Back from being away, the running practice is rebuilt: cancel is shown and both readings
        // are graphed.
        assertArrayEquals(new float[]{40, 30}, levels(graph(practice.get())), 0f);

        // The process dies: the activity and both services are gone, the database and settings stay.
        practice.pause().stop().destroy();
        // Destroying every controller and clearing both collections lets openPractice start the
        // services afresh.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        connected.clear();
        PracticeActivity reopened = openPractice().get();

        // On reopening, the practice whose services died is removed from both tables and from the
        // preference.
        assertTrue(shown(reopened, R.id.practice_button_start));
        assertEquals(0, rows("practiceLog"));
        assertEquals(0, rows("practices"));
        assertEquals(0, PreferencesManager.get("practice_id", 0));
    }
}
