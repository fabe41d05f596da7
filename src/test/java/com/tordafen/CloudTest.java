/*
 * Robolectric tests drive the app's sign-in screen, navigation drawer, sync settings and
 * NetworkManager against a CloudServer started for each test. They then check what that server
 * holds for the user, the cloud preferences, the local DatabaseHandler and the alarms the app
 * scheduled. startCloud runs before every test: it creates the account and hands the server to
 * AppHost before anything launches, and stopCloud shuts it down afterwards. Uploads finish on the
 * app's own threads, so assertions that follow a tap wait through waitFor instead of reading state
 * at once. held counts what the server stores under one list for USER_ID, and ExperimentTest
 * reuses signIn, tap and waitFor.
 */
package com.tordafen;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.tordafen.host.AppHost;
import com.tordafen.model.Entry;
import com.tordafen.model.FeedbackEntry;
import com.tordafen.model.Recording;
import com.tordafen.model.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, log out, Sync now and Sync settings against the cloud replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "moodring";
    /**
     * Uploads are filed and counted under this id, and addFeedback stamps its entries with it, so
     * the unsynced-feedback queries here and the server's lists refer to the same user.
     */
    private static final int USER_ID = 7;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each call to startCloud; failedUploadLeavesFeedbackAndReadingsToTheNextSync
     * calls it by hand, so after that the field holds a new, empty server that has only the
     * account.
     */
    private CloudServer cloud;

    /**
     * AppHost is given the server only after the account exists, so the app never meets a server
     * without it.
     */
    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        cloud.addAccount(EMAIL, PASSWORD, USER_ID);
        AppHost.useCloud(cloud);
    }

    /**
     * Stops whichever server cloud holds last, which is the restarted one in the test that
     * replaces it.
     */
    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void signInAtTheStartShowsTheAccountItemsInTheDrawer() throws Exception {
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);

        assertEquals(DashboardActivity.class, dashboard.getClass());
        Menu menu = drawer(dashboard);
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        // The four account items must all show once signed in, while the login item is hidden.
        for (int item : new int[]{R.id.nav_logout, R.id.nav_syncnow, R.id.nav_syncsettings, R.id.nav_valence}) {
            assertTrue(menu.findItem(item).isVisible());
        }
    }

    @Test
    public void signInSetsTheAutomaticSyncAtTheDefaultFrequency() throws Exception {
        signIn(AppHost.launch(), EMAIL, PASSWORD);

        // No experiment was joined here, so the next scheduled alarm is taken to be the sync's.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 180 minutes is 180 × 60 × 1000 = 10,800,000 ms, the same default that the settings
        // screen shows as "3 hours".
        assertEquals(180 * 60 * 1000L, alarm.getIntervalMs());
    }

    @Test
    public void logOutShowsLoginInTheDrawerAndSignInAtTheNextStart() throws Exception {
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);

        tap(dashboard, R.id.nav_logout);

        Menu menu = drawer(dashboard);
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_syncnow).isVisible());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(dashboard, R.id.nav_login);
        // The login item leads to LoginActivity, and a fresh launch lands there too, so logging
        // out also cleared the stored sign-in.
        assertEquals(LoginActivity.class, AppHost.follow(dashboard).getClass());
        assertEquals(LoginActivity.class, AppHost.launch().getClass());
    }

    @Test
    public void syncNowUploadsUnsyncedFeedbackAndNewReadingsOnce() throws Exception {
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);
        DatabaseHandler db = new DatabaseHandler(app);
        // Segment 3 with value 80, unsynced, under USER_ID.
        addFeedback(db, 3, 80);
        // Two readings ten minutes back, levels 40 then 55.
        addReadings(db, new Date(new Date().getTime() - 10 * 60 * 1000L), 40, 55);

        tap(dashboard, R.id.nav_syncnow);
        // The wait ends only when both uploads have landed and the local feedback is marked
        // synced.
        waitFor(() -> held("readings") == 2 && held("feedback") == 1 && db.getUnsyncedFeedback(USER_ID).isEmpty());
        JSONObject user = cloud.user(USER_ID);
        assertEquals(80, user.getJSONArray("feedback").getJSONObject(0).getInt("value"));
        // The server keeps readings in the order they were saved, so the second minute (55) is at
        // index 1.
        assertEquals(55, user.getJSONArray("readings").getJSONObject(1).getInt("mm"));

        // A second manager syncs again and blocks on each future for up to 10 s; unchanged counts
        // show that neither the readings nor the feedback already marked synced are sent twice.
        NetworkManager networkManager = new NetworkManager(app);
        networkManager.syncNow().get(10, TimeUnit.SECONDS);
        networkManager.syncFeedback().get(10, TimeUnit.SECONDS);
        assertEquals(2, held("readings"));
        assertEquals(1, held("feedback"));
    }

    @Test
    public void syncSettingsShowTheFrequencyAndRunTheSyncAtItsIntervalUntilNever() throws Exception {
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);
        tap(dashboard, R.id.nav_syncsettings);
        SyncSettingsActivity settings = (SyncSettingsActivity) AppHost.follow(dashboard);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference frequency = (ListPreference) fragment.findPreference("sync_frequency");
        // The default 180-minute frequency appears as "3 hours".
        assertEquals("3 hours", frequency.getSummary());

        choose(fragment, frequency, "15 minutes");
        assertEquals("15 minutes", frequency.getSummary());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // "15 minutes" gives 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        addFeedback(new DatabaseHandler(app), 1, 20);
        // Firing the rescheduled alarm by hand must run a sync that uploads the feedback just
        // added.
        alarms.fireAlarm(alarm);
        waitFor(() -> held("feedback") == 1);

        choose(fragment, frequency, "Never");
        // "Never" leaves no alarm at all.
        assertNull(alarms.peekNextScheduledAlarm());

        settings.imageViewSyncSettingsBack.performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The screen's own back image returns to the dashboard, and the action bar shows no up
        // arrow.
        assertFalse((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void refusedSignInIsSaidOnItsFieldAndSignsNobodyIn() throws Exception {
        Activity login = AppHost.launch();

        // A refused sign-in starts no new screen, so following it yields the login screen itself.
        assertEquals(login, signIn(login, EMAIL, "wrong"));
        assertEquals(login.getString(R.string.login_error_failed), ((EditText) login.findViewById(R.id.password)).getError());
        // Nothing is written as signed in to the cloud preferences.
        assertFalse(cloudPreferences().getBoolean("login_status", false));

        // An empty email fails before any request is sent, leaving the button enabled so signIn's
        // wait ends at once.
        signIn(login, "", PASSWORD);
        assertEquals(login.getString(R.string.login_error_field_required), ((EditText) login.findViewById(R.id.email)).getError());
        assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
    }

    /**
     * The feedback and the reading are added while the server is down, and the same manager then
     * syncs twice: once against the stopped server and once against a new one.
     */
    @Test
    public void failedUploadLeavesFeedbackAndReadingsToTheNextSync() throws Exception {
        signIn(AppHost.launch(), EMAIL, PASSWORD);
        DatabaseHandler db = new DatabaseHandler(app);
        addFeedback(db, 2, 60);
        addReadings(db, new Date(new Date().getTime() - 5 * 60 * 1000L), 30);
        cloud.stop();

        NetworkManager networkManager = new NetworkManager(app);
        // The futures still complete within their 10 s although the server is stopped.
        networkManager.syncNow().get(10, TimeUnit.SECONDS);
        networkManager.syncFeedback().get(10, TimeUnit.SECONDS);
        assertEquals(1, db.getUnsyncedFeedback(USER_ID).size());

        // The new server starts empty, so the counts below can only come from this retry.
        startCloud();
        networkManager.syncNow().get(10, TimeUnit.SECONDS);
        networkManager.syncFeedback().get(10, TimeUnit.SECONDS);
        // The reading reaches the retry as well, so the failed upload did not count it as sent.
        assertEquals(1, held("readings"));
        assertEquals(1, held("feedback"));
        assertTrue(db.getUnsyncedFeedback(USER_ID).isEmpty());
    }

    @Test
    public void nothingIsSentWhenNoUserIsSignedIn() throws Exception {
        // Signs in only so that logging out leaves a user id behind; nothing that follows runs as
        // signed in.
        tap(signIn(AppHost.launch(), EMAIL, PASSWORD), R.id.nav_logout);
        DatabaseHandler db = new DatabaseHandler(app);
        addFeedback(db, 4, 10);
        addReadings(db, new Date(new Date().getTime() - 5 * 60 * 1000L), 30);

        NetworkManager networkManager = new NetworkManager(app);
        networkManager.syncNow().get(10, TimeUnit.SECONDS);
        networkManager.syncFeedback().get(10, TimeUnit.SECONDS);
        assertEquals(0, held("readings"));
        assertEquals(0, held("feedback"));
        // The entry stays queued as unsynced, because no send was attempted.
        assertEquals(1, db.getUnsyncedFeedback(USER_ID).size());
    }

    /** Fills the sign-in form, taps Sign in and waits for the answer; gives the screen then shown. */
    static Activity signIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Re-enabling the button marks that the answer has arrived; it is polled because the
        // request runs off the main thread.
        waitFor(() -> login.findViewById(R.id.email_sign_in_button).isEnabled());
        // Returns the started screen, or the login screen itself when nothing was started (see
        // refusedSignIn).
        return AppHost.follow(login);
    }

    private static Menu drawer(Activity dashboard) {
        return ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Runs the item's handler as a tap would, then drains the main looper so that posted work,
     * such as starting a screen, happens before the caller goes on.
     */
    static void tap(Activity dashboard, int item) {
        drawer(dashboard).performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list setting, then the entry with that title in its dialog. */
    private static void choose(PreferenceFragment settings, ListPreference preference, String title) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Position 0 in the fragment's list is taken to be the frequency setting, which opens its
        // choice dialog.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The dialog lists the entries in getEntries order, so an entry's index there is its row
        // in the dialog.
        int index = Arrays.asList(preference.getEntries()).indexOf(title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences cloudPreferences() {
        // The cloud preferences file, named by a string resource, holds login_status and, in
        // ExperimentTest, joined_experiment.
        return app.getSharedPreferences(app.getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
    }

    private int held(String list) throws Exception {
        // Reads the server's stored list for USER_ID afresh on each call, so it can be polled
        // inside waitFor.
        return cloud.user(USER_ID).getJSONArray(list).length();
    }

    private static void addFeedback(DatabaseHandler db, int segment, int value) {
        // Start of today in the default zone, in seconds; the entry's time is one hour after it.
        long day = Utils.getStartOfDay(new Date()).getTime() / 1000;
        // The trailing 0 leaves the entry unsynced, which is what getUnsyncedFeedback and the sync
        // pick up.
        db.addFeedbackLogEnty(new FeedbackEntry(db.getNewFeedbackId(), day + 3600, USER_ID, day, segment, value, 0));
    }

    /** One ring reading a minute from start, with these mood levels. */
    private static void addReadings(DatabaseHandler db, Date start, int... levels) {
        Recording recording = new Recording();
        // All levels go into one session and one recording, saved together.
        Session session = new Session(true, start, new ArrayList<>());
        for (int mm : levels) {
            session.getEntries().add(new Entry(1, mm, 200, 10));
        }
        recording.getSessions().add(session);
        db.saveRecording(recording);
    }

    /** Idles the main looper until the condition holds, for at most 10 s: the app talks to the cloud on its own threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 polls of 10 ms each, about 10 s; the looper is idled on every poll so that
        // results posted back to the main thread get handled.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a timeout fails here with an assertion and never passes silently.
        assertTrue(condition.call());
    }
}
