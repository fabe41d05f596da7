package com.tordafen;

import android.Manifest;
import android.animation.AnimationHandler;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.tordafen.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import standin.ring.StandInBleClient;
import standin.ring.StandInRing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ring's jobs, run from the dashboard as a user would, against a stand-in ring. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {

    /**
     * Parsed by StandInRing.parse into the ring under test. It has a strong signal, six readings,
     * a clock and two sessions holding four minute lines in all. Every level, imprint and row
     * count asserted below comes from these values unless a test changes them.
     */
    private static final String RING = "address C4:4F:33:12:AB:CD\nname Ring A\nrssi -55\nbattery 87\nleds 1\n"
            + "readings 1200 300 1000 32768 32768 49152\nflash 1000\nclock -120 -90\n"
            + "session -60\nminute 0 100 40 0\nminute 0 110 41 8\nminute 0 120 42 0\nsession -30\nminute 1 90 40 0\n";
    /**
     * A second, weaker ring, so that a scan lists two rows. Row 1 is the ring under test, as
     * tapRow(…, 1) relies on.
     */
    private static final String FAR_RING = "address 11:22:33:44:55:66\nrssi -85\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes, so tests can set and check the stored address and
     * the flash-erase setting.
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences(app.getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
    private StandInRing ring;

    @Before
    public void putRingsInRange() {
        // Rebuilt before each test, so readings and connection state changed by one test never
        // reach the next.
        ring = StandInRing.parse(RING);
        AppHost.useBleClient(new StandInBleClient(app, ring, StandInRing.parse(FAR_RING)));
    }

    private DashboardActivity dashboardWithRingStored() throws Exception {
        // With an address stored, launching lands straight on the dashboard, which is why the cast
        // holds here and not in dashboardOfNewUser.
        AppHost.storeRing(ring.getMacAddress());
        return (DashboardActivity) AppHost.launch();
    }

    private DashboardActivity dashboardOfNewUser() throws Exception {
        // With no ring stored, launching opens the login screen, and Skip moves on to the
        // dashboard.
        Activity login = AppHost.launch();
        login.findViewById(R.id.skip_button).performClick();
        return (DashboardActivity) AppHost.follow(login);
    }

    /** The dashboard with the ring stored, in the test's hands to pause and stop. */
    private ActivityController<DashboardActivity> dashboardToLeave() {
        AppHost.storeRing(ring.getMacAddress());
        // Bluetooth is turned on explicitly, so the dashboard gets as far as connecting to the
        // ring.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built here instead of through AppHost, so the test keeps the controller and can drive
        // pause and stop itself.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** Drawer, Select ring: the scan screen, started as the dashboard starts it. */
    private ActivityController<ScanActivity> selectRing(DashboardActivity dashboard) {
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_selectring, 0);
        // Robolectric records the intent without starting the activity, so the scan screen is
        // built from the intent the dashboard sent.
        ActivityController<ScanActivity> scan =
                Robolectric.buildActivity(ScanActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        // Runs the tasks the screen posted on start, such as scan results, before the caller
        // checks anything.
        ShadowLooper.idleMainLooper();
        return scan;
    }

    private void allowLocation() {
        // A scan here needs the location permission and an enabled GPS provider, so both are set.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void tapRow(RecyclerView list, int position) {
        // A RecyclerView creates view holders only during layout, so without measure and layout,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Select ring (location allowed), then a tap on the ring's row: its details screen. */
    private ActivityController<RingDetailsActivity> ringDetails(DashboardActivity dashboard) {
        allowLocation();
        ScanActivity scan = selectRing(dashboard).get();
        // Row 1 is the near ring, so this opens its details and not the far ring's.
        tapRow(scan.findViewById(R.id.scan_results), 1);
        ActivityController<RingDetailsActivity> details =
                Robolectric.buildActivity(RingDetailsActivity.class, shadowOf(scan).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return details;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String badge(Activity dashboard) {
        // The level shown on the badge, as text.
        return ((BadgeView) dashboard.findViewById(R.id.badgeView)).getMmValue();
    }

    @Test
    public void dashboardShowsEachComboPacketAsLevelOnBadgeWaveAndScope() throws Exception {
        // At launch the badge reads 15 from RING's readings. The asserted levels here fit the
        // second reading times 50 over the third: 300·50/1000 = 15, and later 940·50/1000 = 47.
        DashboardActivity dashboard = dashboardWithRingStored();
        ScopeView scope = dashboard.findViewById(R.id.scopeView);
        assertEquals("15", badge(dashboard));

        ring.setReadings(1500, 940, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();

        assertEquals("47", badge(dashboard));
        assertEquals(0.47f, ((WaveView) dashboard.findViewById(R.id.waveView)).getWaterLevelRatio(), 0.001f);
        // The scope adds the first reading of each packet, so its newest sample is 1500.
        assertEquals(1500f, scope.signal.get(scope.signal.size() - 1), 0f);
    }

    @Test
    public void waveShowsEachNewLevelFromTheFirstPacket() throws Exception {
        ring.setReadings(1200, 800, 1000, 32768, 32768, 49152);
        WaveView wave = dashboardWithRingStored().findViewById(R.id.waveView);
        // The wave takes its level from the very first packet: 800 over 1000 gives 0.40.
        assertEquals(0.40f, wave.getWaterLevelRatio(), 0.001f);

        // 2000 gives a level that is clamped to full, and then 0 follows. The wave ending at 0
        // shows that every level is applied, not only the first.
        ring.setReadings(1200, 2000, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        ring.setReadings(1200, 0, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        assertEquals(0f, wave.getWaterLevelRatio(), 0.001f);
    }

    @Test
    public void aNewLevelLeavesOneWaveAnimationRunning() throws Exception {
        dashboardWithRingStored();
        ShadowChoreographer.setPaused(true); // no frame runs, so each wave animation started stays running
        ring.setReadings(1200, 800, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        // Counts the wave animations running after one new level.
        int running = AnimationHandler.getAnimationCount();

        ring.setReadings(1200, 0, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        // A second level must not raise the count, so the earlier animation cannot be left running
        // beside the new one.
        assertEquals(running, AnimationHandler.getAnimationCount());
    }

    @Test
    public void levelIsClampedTo0To100AndPacketsNotOf12BytesAreDropped() throws Exception {
        DashboardActivity dashboard = dashboardWithRingStored();
        // 2500·50/1000 = 125, which is shown as 100.
        ring.setReadings(1200, 2500, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        assertEquals("100", badge(dashboard));

        // With the third reading at 0, the level shows as 0.
        ring.setReadings(1200, 300, 0, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        assertEquals("0", badge(dashboard));

        // An 11-byte packet, one byte short of 12. It must be dropped, so the badge keeps its 0.
        ring.notifyCombo(new byte[]{0x04, (byte) 0xB0, 0x01, 0x2C, 0x03, (byte) 0xE8, 0, 0, 0, 0, 0});
        ShadowLooper.idleMainLooper();
        assertEquals("0", badge(dashboard));
    }

    @Test
    public void aFinishedDownloadReconnectsWithOneStreamAndLeavingTheDashboardLetsGoOfTheRing() {
        ActivityController<DashboardActivity> dashboard = dashboardToLeave();
        ScopeView scope = dashboard.get().findViewById(R.id.scopeView);

        // A finished download makes the dashboard connect to the ring again.
        app.sendBroadcast(new Intent("com.tordafen.action_download_finished"));
        ShadowLooper.idleMainLooper();
        ring.setReadings(1500, 300, 1000, 32768, 32768, 49152);
        ring.setReadings(1600, 300, 1000, 32768, 32768, 49152);
        ShadowLooper.idleMainLooper();
        // Had a second stream been set up, each packet would reach the scope twice. So 1500 must
        // appear exactly once.
        assertEquals(1, Collections.frequency(scope.signal, 1500f));

        dashboard.pause().stop();
        // Stopping the dashboard must disconnect the ring.
        assertEquals(RxBleConnectionState.DISCONNECTED, ring.getConnectionState());
    }

    @Test
    public void dashboardOnAPhoneWithoutBluetoothSaysSoAndCanBeLeft() {
        // The phone reports no Bluetooth. The pause and stop below also check that the dashboard
        // can be left in this state without an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AppHost.storeRing(ring.getMacAddress());

        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard.pause().stop();

        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectRingAsksForLocationThenListsEachRingWithItsSignalAndOpensTheTappedOne() throws Exception {
        ActivityController<ScanActivity> scan = selectRing(dashboardOfNewUser());
        RecyclerView list = scan.get().findViewById(R.id.scan_results);
        // Until location is allowed, the scan screen asks for that one permission and lists
        // nothing.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(scan.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, list.getAdapter().getItemCount());

        allowLocation();
        // Delivers the grant with request code 100. The pause and resume that follow start the
        // scan.
        scan.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        scan.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(2, list.getAdapter().getItemCount());
        tapRow(list, 1);
        RssiView signal = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.scan_result_rssi);
        // The near ring's row shows signal level 4.
        assertEquals(4, signal.getLevel());
        // Tapping row 1 opens the details screen for the ring under test.
        Activity details = AppHost.follow(scan.get());
        assertEquals(RingDetailsActivity.class, details.getClass());
        assertEquals(ring.getMacAddress(), text(details, R.id.tvIdentifierValue));
    }

    @Test
    public void selectRingRefusedLocationSaysWhyAndAsksNoMoreOnReturn() throws Exception {
        ActivityController<ScanActivity> scan = selectRing(dashboardOfNewUser());
        ShadowActivity.PermissionsRequest asked = shadowOf(scan.get()).getLastRequestedPermission();

        // With the grant refused, the screen must show a toast explaining why location is needed.
        scan.get().onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        scan.pause().resume();

        assertEquals(app.getString(R.string.runtime_permission_toast_location), ShadowToast.getTextOfLatestToast());
        // assertSame proves that the resume made no new permission request.
        assertSame(asked, shadowOf(scan.get()).getLastRequestedPermission());
    }

    @Test
    public void theConnectedRingStaysListedWhenSelectRingPausesAndResumes() throws Exception {
        // Location is allowed first, so the scan runs as soon as the screen opens.
        allowLocation();
        ActivityController<ScanActivity> scan = selectRing(dashboardWithRingStored());

        scan.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = scan.get().findViewById(R.id.scan_results);
        // The ring the dashboard is already connected to must still be listed after pause and
        // resume, next to the far ring.
        assertEquals(2, list.getAdapter().getItemCount());
        tapRow(list, 1);

        assertEquals(ring.getMacAddress(), text(AppHost.follow(scan.get()), R.id.tvIdentifierValue));
    }

    @Test
    public void scanWithBluetoothOffSaysToEnableIt() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        allowLocation();
        // Bluetooth is switched off only after the dashboard exists, so it is the scan that meets
        // the disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        selectRing(dashboard);

        assertEquals("Enable bluetooth and try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringDetailsShowWhatIsReadFromTheRing() throws Exception {
        RingDetailsActivity details = ringDetails(dashboardOfNewUser()).get();

        assertEquals("C4:4F:33:12:AB:CD", text(details, R.id.tvIdentifierValue));
        assertEquals("87%", text(details, R.id.tvBatteryLevelValue));
        assertEquals("3.2%", text(details, R.id.tvMemoryUsageValue));
        Date ringTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(details, R.id.tvReferenceTimeValue));
        // The 5000 ms tolerance absorbs the time between reading the ring's clock and this check.
        assertEquals(System.currentTimeMillis() - 90 * 60000, ringTime.getTime(), 5000.0);
        // The imprint shown is the third reading, 1000, as a float.
        assertEquals("1000.0", text(details, R.id.tvImprintingValue));
        // RING's leds value of 1 is shown as Yes.
        assertEquals("Yes", text(details, R.id.tvLedsEnabledValue));
    }

    @Test
    public void connectStoresTheRingAndOpensTheDashboardShowingItsLevel() throws Exception {
        ActivityController<RingDetailsActivity> details = ringDetails(dashboardOfNewUser());

        details.get().findViewById(R.id.buttonConnect).performClick();
        // Paused as it would be once the dashboard comes to the front, before the stored address
        // and the next screen are checked.
        details.pause();

        assertEquals(ring.getMacAddress(), preferences.getString(app.getString(R.string.key_device_address), null));
        Activity dashboard = AppHost.follow(details.get());
        assertEquals("15", badge(dashboard));
    }

    @Test
    public void forgetStoresNoRingAndDisconnects() throws Exception {
        RingDetailsActivity details = ringDetails(dashboardWithRingStored()).get();
        // The stored ring is connected by the dashboard, so the same button acts as forget.
        assertEquals(RxBleConnectionState.CONNECTED, ring.getConnectionState());

        details.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();

        // Forgetting stores DUMMY_ADDRESS, disconnects the ring and sets the button's label back
        // to Connect.
        assertEquals(DashboardActivity.DUMMY_ADDRESS, preferences.getString(app.getString(R.string.key_device_address), null));
        assertEquals(RxBleConnectionState.DISCONNECTED, ring.getConnectionState());
        assertEquals("Connect", text(details, R.id.buttonConnect));
    }

    @Test
    public void resetImprintShowsTheNewImprintReadBack() throws Exception {
        RingDetailsActivity details = ringDetails(dashboardWithRingStored()).get();

        details.findViewById(R.id.buttonResetImprint).performClick();
        ShadowLooper.idleMainLooper();

        // After the reset, the read-back imprint is 300, the same as the second reading.
        assertEquals("300.0", text(details, R.id.tvImprintingValue));
    }

    @Test
    public void afterPauseAndResumeTheButtonsStillReachTheRing() throws Exception {
        ActivityController<RingDetailsActivity> details = ringDetails(dashboardWithRingStored());

        // After pause and resume, the details and the buttons must still reach the ring.
        details.pause().resume();
        ShadowLooper.idleMainLooper();
        details.get().findViewById(R.id.buttonResetImprint).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("300.0", text(details.get(), R.id.tvImprintingValue));
        assertEquals("Yes", text(details.get(), R.id.tvLedsEnabledValue));
    }

    @Test
    public void afterTheScreenGoesOffAndOnTheDetailsAreReadAgainAndResetImprintWorks() throws Exception {
        ActivityController<RingDetailsActivity> details = ringDetails(dashboardWithRingStored());

        details.pause().stop();
        // The imprint is changed to 800 while the screen is stopped. Seeing 800.0 after the
        // restart proves the details were read again.
        ring.setReadings(1200, 300, 800, 32768, 32768, 49152);
        details.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("800.0", text(details.get(), R.id.tvImprintingValue));

        details.get().findViewById(R.id.buttonResetImprint).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("300.0", text(details.get(), R.id.tvImprintingValue));
    }

    @Test
    public void flashEraseSwitchShowsTheStoredSetting() throws Exception {
        // Stored before the details screen opens, so the switch must start in the off position.
        preferences.edit().putBoolean(app.getString(R.string.key_is_flash_erase_enabled), false).commit();

        RingDetailsActivity details = ringDetails(dashboardOfNewUser()).get();

        assertFalse(((SwitchCompat) details.findViewById(R.id.switchFlashEraseEnabledValue)).isChecked());
    }

    @Test
    public void flashEraseSwitchedOffIsStoredAndADownloadThenLeavesTheRingsMinutes() throws Exception {
        DashboardActivity dashboard = dashboardWithRingStored();
        // The setting defaults to true, so the click turns it off and stores false.
        ringDetails(dashboard).get().findViewById(R.id.switchFlashEraseEnabledValue).performClick();
        assertFalse(preferences.getBoolean(app.getString(R.string.key_is_flash_erase_enabled), true));

        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_diary, 0);
        // Opening the diary runs a download from the ring.
        AppHost.follow(dashboard);

        // One row for each of the four minute lines in RING, across both sessions.
        assertEquals(4, DatabaseUtils.queryNumEntries(new DatabaseHandler(app).getReadableDatabase(), "datalog"));
        byte[] flashState = ring.establishConnection(false)
                .flatMap(connection -> connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE))
                .toBlocking().first();
        assertArrayEquals(new byte[]{0, 32, 3, (byte) 0xE8}, flashState);
    }

    @Test
    public void exportCopiesTheDatabaseToADatedFileOnceStorageIsAllowed() throws Exception {
        // Creates the database file, so the export has something to copy.
        new DatabaseHandler(app).getWritableDatabase().close();
        RingDetailsActivity details = ringDetails(dashboardOfNewUser()).get();

        details.findViewById(R.id.buttonExportDB).performClick();
        // The export asks for permissions first. Both are granted, with one result for each of the
        // two permissions asked for.
        String[] asked = shadowOf(details).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        details.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Matches a name like tordafen-year-word-two digits-six digits.sqlite. Exactly one such
        // file must exist, and it must match the database byte for byte.
        File[] exported = details.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("tordafen-\\d{4}-\\w+-\\d{2}-\\d{6}\\.sqlite"));
        assertEquals(1, exported.length);
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("tordafen.db").toPath()), Files.readAllBytes(exported[0].toPath()));
        assertEquals("Database exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWithoutADatabaseSaysItFailed() throws Exception {
        // Storage is allowed in advance, so the click tries the export straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RingDetailsActivity details = ringDetails(dashboardOfNewUser()).get();
        // Deleted after the screens are set up, so the export finds no database to copy.
        app.deleteDatabase("tordafen.db");

        details.findViewById(R.id.buttonExportDB).performClick();

        assertEquals("Database export failed", ShadowToast.getTextOfLatestToast());
    }
}
