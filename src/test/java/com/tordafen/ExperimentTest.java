/*
 * Robolectric tests cover the valence experiment, run against a CloudServer with one account:
 * joining through JoinExperimentActivity's pager, the reminder alarm and its notification,
 * ValenceActivity's per-segment sliders with their storage and upload, and leaving. Before each
 * test the default time zone is moved so that the wall clock reads 10:30, which fixes which
 * segments have ended and when the next reminder falls; it is restored afterwards. joinedAt writes
 * a join time straight into the cloud preferences so tests can skip the join screens, and reminder
 * picks the valence alarm out of those scheduled. Sign-in, drawer taps and waiting come from
 * CloudTest.
 */
package com.tordafen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tordafen.host.AppHost;
import com.tordafen.model.FeedbackEntry;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import standin.cloud.CloudServer;

import static com.tordafen.CloudTest.signIn;
import static com.tordafen.CloudTest.tap;
import static com.tordafen.CloudTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mood-feedback experiment from the drawer's Valence item, against the cloud replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {

    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "moodring";
    private static final int USER_ID = 7;
    /**
     * Times here are in seconds, as the app stores join and feedback times.
     */
    private static final long HOUR = 3600L;
    private static final long DAY = 24 * HOUR;

    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private CloudServer cloud;

    /** Runs in a zone where it is now 10:30: today's segment 06-09 has ended, 09-12 has not. */
    @Before
    public void startCloudAtHalfPastTen() throws Exception {
        // Minutes since the epoch modulo 1440 gives the UTC minute of the day, so this is the
        // offset that makes local time 10:30; at 08:00 UTC, 630 − 480 = 150, which is +02:30.
        int minutes = (int) Math.floorMod(10 * 60 + 30 - System.currentTimeMillis() / 60000L, 24 * 60L);
        // Keeps the offset within ±12 h; at 22:00 UTC the raw value is 750, which becomes −690 and
        // gives GMT−11:30 (22:00 − 11:30 = 10:30).
        minutes = minutes > 12 * 60 ? minutes - 24 * 60 : minutes;
        // Builds a custom id such as "GMT+02:30" or "GMT-11:30".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        cloud = CloudServer.start();
        cloud.addAccount(EMAIL, PASSWORD, USER_ID);
        AppHost.useCloud(cloud);
    }

    @After
    public void stopCloud() {
        cloud.stop();
        // Runs after the server stops, undoing the zone set here or in feedbackOfAWinterDay.
        TimeZone.setDefault(zone);
    }

    @Test
    public void joinPagesOnItsButtonsStoresTheJoinSchedulesRemindersAndTellsTheCloud() throws Exception {
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);
        Activity join = openValence(dashboard);
        // The first page's refusal closes the join screen.
        join.findViewById(R.id.btnNoThanks1).performClick();
        assertTrue(join.isFinishing());

        join = openValence(dashboard);
        ViewPager pager = join.findViewById(R.id.pager);
        click(join, R.id.btnLearnMore);
        click(join, R.id.btnNoThanks2);
        // The second page's refusal returns the pager to page 0 rather than closing the screen.
        assertEquals(0, pager.getCurrentItem());
        click(join, R.id.btnLearnMore);
        click(join, R.id.btnJoin);
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> cloud.user(USER_ID).has("joined_experiment"));
        int joined = cloudPreferences().getInt("joined_experiment", 0);
        // The server holds the same join time that was stored locally.
        assertEquals(joined, cloud.user(USER_ID).getInt("joined_experiment"));
        // The join time is in seconds and must be within a minute of now.
        assertTrue(Math.abs(now() - joined) < 60);
        // Joining also schedules the valence reminder every 3 h (10,800,000 ms).
        assertEquals(3 * HOUR * 1000, reminder().getIntervalMs());

        click(join, R.id.btnCheckOut);
        // The last page's button opens the valence screen.
        assertEquals(ValenceActivity.class, AppHost.follow(join).getClass());
    }

    @Test
    public void aJoinTheCloudCannotRecordIsUndoneAndSaidOnThePageWithJoin() throws Exception {
        Activity join = openValence(signIn(AppHost.launch(), EMAIL, PASSWORD));
        // The server is stopped before Join is pressed, so the join request fails.
        cloud.stop();
        click(join, R.id.btnLearnMore);
        click(join, R.id.btnJoin);

        ViewPager pager = join.findViewById(R.id.pager);
        // A failed join turns the pager back to page 1, the page that has Join on it.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(join.getString(R.string.experiment_join_failed), ShadowToast.getTextOfLatestToast());
        // The stored value is an explicit 0 rather than absent, since the lookup defaults to −1.
        assertEquals(0, cloudPreferences().getInt("joined_experiment", -1));
        assertNull(reminder());
    }

    @Test
    public void reminderAtTheNextThreeHourSlotPostsTheValenceNotificationThatOpensTheValenceScreen() throws Exception {
        joinedAt(now());
        signIn(AppHost.launch(), EMAIL, PASSWORD);
        ShadowAlarmManager.ScheduledAlarm alarm = reminder();
        // At 10:30 the next three-hour slot starts at 12:00 local, that is (startOfToday + 43,200
        // s) × 1000 ms.
        assertEquals((startOfToday() + 12 * HOUR) * 1000, alarm.getTriggerAtMs());
        assertEquals(3 * HOUR * 1000, alarm.getIntervalMs());

        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationReceiver.NOTIFICATION_ID);
        assertEquals("valence_feedback", reminder.getChannelId());
        assertFalse(reminder.extras.getString(Notification.EXTRA_TITLE).isEmpty());
        assertEquals("For the past 3 hours, how did you feel?", reminder.extras.getString(Notification.EXTRA_TEXT));

        // Sending the notification's intent starts a screen, which AppHost.start then runs.
        reminder.contentIntent.send();
        assertEquals(ValenceActivity.class, AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getClass());
    }

    @Test
    public void slidersStoreEachDaysSegmentsAndTheCheckIconSyncsThemAndReturns() throws Exception {
        joinedAt(now());
        ValenceActivity valence = (ValenceActivity) openValence(signIn(AppHost.launch(), EMAIL, PASSWORD));
        // Today's first segment goes to 5; tvBack then moves to the day before.
        drag(valence, 0, 5);
        valence.tvBack.performClick();
        ShadowLooper.idleMainLooper();
        // Yesterday's segment 7 goes to 0; tvFront then returns to today.
        drag(valence, 7, 0);
        valence.tvFront.performClick();
        ShadowLooper.idleMainLooper();
        // Back on today tvFront is hidden, and today's slider still reads 5.
        assertEquals(View.INVISIBLE, valence.tvFront.getVisibility());
        assertEquals(5, slider(valence, 0).getProgress());

        FeedbackEntry yesterday = new DatabaseHandler(app).getFeedbackLogEntries(startOfToday() - DAY, USER_ID).get(0);
        assertEquals(7, yesterday.segment);
        // Progress 0 is stored as value 1, so values are progress plus one (5 is sent as 6 below).
        assertEquals(1, yesterday.value);
        // An entry's time is when it was set, not the segment's own time.
        assertTrue(Math.abs(now() - yesterday.time) < 60);
        assertEquals(2, new DatabaseHandler(app).getUnsyncedFeedback(USER_ID).size());

        valence.ivSubmitValence.performClick();
        // Tapping the check icon must upload both entries and mark them synced.
        waitFor(() -> cloud.user(USER_ID).getJSONArray("feedback").length() == 2
                && new DatabaseHandler(app).getUnsyncedFeedback(USER_ID).isEmpty());
        JSONArray held = cloud.user(USER_ID).getJSONArray("feedback");
        // The server lists today's entry (progress 5 sent as 6) before yesterday's segment 7, the
        // order in which they were set.
        assertEquals(6, held.getJSONObject(0).getInt("value"));
        assertEquals(7, held.getJSONObject(1).getInt("segment"));
        assertEquals(DashboardActivity.class, AppHost.follow(valence).getClass());
    }

    @Test
    public void feedbackOfAWinterDayIsSentWithThatDaysOffsetFromUtc() throws Exception {
        // Overrides the 10:30 zone for this test only, so the day below is midnight in Berlin.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Activity dashboard = signIn(AppHost.launch(), EMAIL, PASSWORD);
        long day = new GregorianCalendar(2026, 0, 15).getTimeInMillis() / 1000;
        DatabaseHandler db = new DatabaseHandler(app);
        db.addFeedbackLogEnty(new FeedbackEntry(db.getNewFeedbackId(), day + 10 * HOUR, USER_ID, day, 3, 4, 0));

        tap(dashboard, R.id.nav_syncnow);
        waitFor(() -> cloud.user(USER_ID).getJSONArray("feedback").length() == 1);
        // On that winter day Berlin is UTC+1, so local midnight plus an hour is midnight UTC of
        // the same date; the server receives that instant in milliseconds.
        assertEquals((day + HOUR) * 1000, cloud.user(USER_ID).getJSONArray("feedback").getJSONObject(0).getLong("day"));
    }

    @Test
    public void stopParticipationLeavesTheExperimentAndValenceLeadsToJoinAgain() throws Exception {
        joinedAt(now());
        ValenceActivity valence = (ValenceActivity) openValence(signIn(AppHost.launch(), EMAIL, PASSWORD));
        assertNotNull(reminder());

        // The valence list's ninth child, index 8, holds the stop button.
        valence.llChild.getChildAt(8).findViewById(R.id.btnStopParticipation).performClick();
        // The server's value turns to 0; optInt defaults to −1 so that an absent key does not
        // pass.
        waitFor(() -> cloud.user(USER_ID).optInt("joined_experiment", -1) == 0);
        assertEquals(0, cloudPreferences().getInt("joined_experiment", -1));
        assertNull(reminder());
        assertTrue(valence.isFinishing());
        Activity dashboard = AppHost.follow(valence);
        assertEquals(DashboardActivity.class, dashboard.getClass());
        // After leaving, the drawer's Valence item leads to the join screen again.
        assertEquals(JoinExperimentActivity.class, openValence(dashboard).getClass());
    }

    @Test
    public void stopParticipationReachesTheCloudWhenItsTaskRunsAfterTheScreenIsGone() throws Exception {
        joinedAt(now());
        ActivityController<ValenceActivity> valence = valenceScreen(signIn(AppHost.launch(), EMAIL, PASSWORD));
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected here instead of run, so the stop task can be run by hand.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        valence.get().llChild.getChildAt(8).findViewById(R.id.btnStopParticipation).performClick();
        // The screen is torn down before its task runs.
        valence.pause().stop().destroy();
        // Runs the first collected task, the one queued by the stop tap.
        tasks.get(0).run();
        assertEquals(0, cloud.user(USER_ID).getInt("joined_experiment"));
        // Both the server and the preference reach 0 even though the screen is gone.
        assertEquals(0, cloudPreferences().getInt("joined_experiment", -1));
    }

    @Test
    public void aValenceScreenRecreatedAfterDaySwitchesHoldsOneSliderPerSegment() throws Exception {
        joinedAt(now());
        ActivityController<ValenceActivity> valence = valenceScreen(signIn(AppHost.launch(), EMAIL, PASSWORD));
        valence.get().tvBack.performClick();
        valence.get().tvFront.performClick();
        // Switching days reloads the segments before the screen is recreated.
        ShadowLooper.idleMainLooper();

        valence.recreate();
        ShadowLooper.idleMainLooper();
        for (int segment = 0; segment < 9; segment++) {
            // Each of the nine children holds exactly one view after recreation, and the fragment
            // manager holds nine fragments, so nothing was added twice.
            assertEquals(1, ((ViewGroup) valence.get().llChild.getChildAt(segment)).getChildCount());
        }
        assertEquals(9, valence.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void valenceOpensTheValenceScreenOnlyWithinFourteenDaysOfJoining() throws Exception {
        // Exactly one second less than 14 days before the start of today still counts as inside
        // the experiment.
        joinedAt(startOfToday() - 14 * DAY + 1);
        assertEquals(ValenceActivity.class, openValence(signIn(AppHost.launch(), EMAIL, PASSWORD)).getClass());
        assertNotNull(reminder());

        // At exactly 14 days the experiment has ended, so Valence opens the join screen and no
        // reminder is left.
        joinedAt(startOfToday() - 14 * DAY);
        // No sign-in is needed again; the launch finds the earlier sign-in still stored.
        assertEquals(JoinExperimentActivity.class, openValence(AppHost.launch()).getClass());
        assertNull(reminder());
    }

    @Test
    public void onlySegmentsEndedInTheLastNineHoursCanBeSet() throws Exception {
        joinedAt(now());
        ValenceActivity valence = (ValenceActivity) openValence(signIn(AppHost.launch(), EMAIL, PASSWORD));
        // At 10:30 only today's first segment can be set.
        assertEquals("10000000", enabled(valence));
        valence.tvBack.performClick();
        ShadowLooper.idleMainLooper();
        // On the day before, only its last three segments can be set.
        assertEquals("00000111", enabled(valence));
    }

    @Test
    public void settingASegmentAgainUpdatesItsEntryAsUnsynced() throws Exception {
        joinedAt(now());
        ValenceActivity valence = (ValenceActivity) openValence(signIn(AppHost.launch(), EMAIL, PASSWORD));
        drag(valence, 0, 2);
        // Setting the same segment twice before a sync changes the one entry.
        drag(valence, 0, 3);
        valence.ivSubmitValence.performClick();
        waitFor(() -> new DatabaseHandler(app).getUnsyncedFeedback(USER_ID).isEmpty());

        valence = (ValenceActivity) openValence(AppHost.follow(valence));
        // Reopening shows the stored value minus one, 3 here.
        assertEquals(3, slider(valence, 0).getProgress());
        drag(valence, 0, 6);
        List<FeedbackEntry> entries = new DatabaseHandler(app).getFeedbackLogEntries(startOfToday(), USER_ID);
        assertEquals(1, entries.size());
        // Progress 6 is stored as 7, in the same single entry, which is set back to unsynced after
        // the earlier sync.
        assertEquals(7, entries.get(0).value);
        assertEquals(0, entries.get(0).synced);
    }

    private static Activity openValence(Activity dashboard) throws ClassNotFoundException {
        tap(dashboard, R.id.nav_valence);
        // Returns whichever screen the item starts, ValenceActivity or JoinExperimentActivity.
        return AppHost.follow(dashboard);
    }

    /** The Valence screen the drawer's item starts, run by its own controller. */
    private static ActivityController<ValenceActivity> valenceScreen(Activity dashboard) {
        tap(dashboard, R.id.nav_valence);
        ActivityController<ValenceActivity> valence =
                Robolectric.buildActivity(ValenceActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return valence;
    }

    private static void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SeekBar slider(ValenceActivity valence, int segment) {
        // Each segment's child view holds its SeekBar.
        return valence.llChild.getChildAt(segment).findViewById(R.id.seekBar);
    }

    /** Moves the segment's slider to the position and lets go of it, as a user's drag does. */
    private static void drag(ValenceActivity valence, int segment, int progress) {
        SeekBar seekBar = slider(valence, segment);
        // Fails straight away if the segment cannot be set.
        assertTrue(seekBar.isEnabled());
        seekBar.setProgress(progress);
        // setProgress alone does not fire onStopTrackingTouch, and that listener call is what
        // stores the value, so it is invoked directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** 1 for each segment of the shown day whose slider can be moved, else 0. */
    private static String enabled(ValenceActivity valence) {
        StringBuilder enabled = new StringBuilder();
        // Only the first eight children are checked, since child 8 holds the stop button.
        for (int segment = 0; segment < 8; segment++) {
            enabled.append(slider(valence, segment).isEnabled() ? 1 : 0);
        }
        return enabled.toString();
    }

    private void joinedAt(long seconds) {
        // Seconds are stored as an int; commit writes at once, so the sign-in that follows sees
        // the value.
        cloudPreferences().edit().putInt("joined_experiment", (int) seconds).commit();
    }

    private SharedPreferences cloudPreferences() {
        return app.getSharedPreferences(app.getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The valence reminder's alarm (the sync's is set beside it on sign-in), or null. */
    private ShadowAlarmManager.ScheduledAlarm reminder() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The valence reminder is the alarm whose PendingIntent targets NotificationReceiver;
            // any other alarm, such as the sync's, is passed over.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static long now() {
        return new Date().getTime() / 1000;
    }

    private static long startOfToday() {
        // Start of today in the default zone, which the @Before set to read 10:30.
        return Utils.getStartOfDay(new Date()).getTime() / 1000;
    }
}
