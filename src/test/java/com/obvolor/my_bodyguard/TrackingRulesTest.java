/*
 * Checks, under Robolectric, the rules the tracking code keeps by setting its static state
 * directly and reading the queue that results. DataManager's send retries run against a loopback
 * port that refuses connections until a test binds it. BeaconManager compares scan lists for the
 * CP check, MBDeviceState reacts to charger and screen broadcasts, and GetLastLocationInfo chooses
 * between GPS and network fixes. setUp saves the static settings and the wifi manager that tests
 * change, and tearDown stops DataManager and restores them, so each test starts from the same
 * shared state. Most assertions go through causes(), which lists the cause code of each queued
 * frame.
 */
package com.obvolor.my_bodyguard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.Data.DataToSend;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBDeviceState;
import com.obvolor.my_bodyguard.Service.MBLocationManager;
import com.obvolor.my_bodyguard.Service.MBLocationManager.LocationInfo;
import com.obvolor.my_bodyguard.Service.MBService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static com.obvolor.my_bodyguard.Service.MBLocationManager.GetLastLocationInfo;
import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the tracking jobs rest on: send retries, the CP comparison, device events, the choice of fix. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    /**
     * Expected cause lists for checkCP: a CP that is sent queues 016 and then 013, in that order,
     * and an unchanged CP queues nothing.
     */
    private static final List<String> CP_SENT = Arrays.asList("016", "013"), NOTHING = Collections.emptyList();
    private Application app;
    private SharedPreferences prefs;
    /**
     * Hold the free loopback port and the AppSettings values found before the test, so tearDown
     * can put the static settings back.
     */
    private int port, cpAge, duringCharging, afterCharging;
    private boolean useSms;
    private WifiManager wifiBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks the OS for any free port, and backlog 1 is enough because the probe only
        // needs to learn a number.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();   // closed again: nothing listens there until a test opens it
        }
        prefs = TestSupport.freshStart(app, port);
        MBData.MBImeiNumber = IMEI;
        MBService.sharedPref = prefs;
        // MBWifiManager is static and outlives the test, so its earlier value is kept for
        // tearDown.
        wifiBefore = MBScanAccesspoints.MBWifiManager;
        MBScanAccesspoints.MBWifiManager = null;   // DataManager holds still unless a test lets it send
        cpAge = AppSettings.settingCPAge;
        useSms = AppSettings.settingUseSMS;
        duringCharging = AppSettings.settingRiscButtonValueDuringCharging;
        afterCharging = AppSettings.settingRiscButtonValueAfterCharging;
    }

    @After
    public void tearDown() {
        // Stops the state machine and its data tasks so that no timer from this test keeps sending
        // or queueing during the next one.
        DataManager.SM_Stop();
        DataManager.KillDataTasks();
        MBScanAccesspoints.MBWifiManager = wifiBefore;
        // Tests that send ACTION_SHUTDOWN or change the power state would otherwise leave
        // MBDeviceState in that state for later tests.
        MBDeviceState.setPowerState(MBDeviceState.StateDevicePower.STATE_AWAKE);
        AppSettings.settingCPAge = cpAge;
        AppSettings.settingUseSMS = useSms;
        AppSettings.settingRiscButtonValueDuringCharging = duringCharging;
        AppSettings.settingRiscButtonValueAfterCharging = afterCharging;
    }

    /** The cause of each queued item, in queue order. */
    private static List<String> causes() {
        List<String> causes = new ArrayList<>();
        // A frame text starts with one digit and the 15-character IMEI, so characters 16 to 18
        // hold the three-digit cause; for example, "1" + IMEI + "016203" gives "016".
        for (String text : QueuedFrames.texts())
            causes.add(text.substring(16, 19));
        return causes;
    }

    /**
     * Passing a real WifiManager lets DataManager go on to send, in contrast with the null that
     * setUp leaves.
     */
    private void letDataManagerSend() { MBScanAccesspoints.MBWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE); }

    @Test
    public void failedConnectsAreRetriedUntilTheServerComesUp() throws Exception {
        letDataManagerSend();
        DataManager.SetupEventDataL(1, "022");
        // Nothing listens on the port yet, so the first connect is refused and the state machine
        // is expected to move to STATE_RETRY_DATA.
        TestSupport.waitFor("a failed connect", 20000, () -> DataManager.getStateDataManager() == DataManager.StateDataManager.STATE_RETRY_DATA);
        AtomicReference<String> frame = new AtomicReference<>();
        try (ServerSocket server = new ServerSocket()) {
            // Reuse lets the server bind the port the probe just released, which is where
            // DataManager's retry connects.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            new Thread(() -> {
                while (frame.get() == null) {   // a connection dropped before sending gives null: take the next
                    try (Socket socket = server.accept()) {
                        // ISO-8859-1 maps each byte to one char, so the frame text compares
                        // unchanged, and readLine gives null when a connection closes without a
                        // line.
                        frame.set(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine());
                    } catch (IOException closed) {
                        // Closing the server at the end of the try block makes accept throw, which
                        // ends this thread.
                        return;
                    }
                }
            }).start();
            TestSupport.waitFor("frame over a new connection", TestSupport.ITEM_MS, () -> frame.get() != null);
        }
        assertTrue(frame.get(), frame.get().startsWith("1" + IMEI + "022"));
        // A successful send must also remove the item from TxDataQueue, not only deliver it.
        TestSupport.waitFor("sent item off the queue", 5000, () -> DataToSend.TxDataQueue.isEmpty());
    }

    @Test
    public void eventOutOfRetriesBecomesHistoryAndIsNotSentBySms() {
        AppSettings.settingUseSMS = true;
        letDataManagerSend();
        DataManager.SetupEventDataL(1, "022");
        // The wait ends on either result, SMS or a 072 history frame, so a wrong turn to SMS is
        // caught by the assert below and does not time out.
        TestSupport.waitFor("retries run out", TestSupport.ITEM_MS, () -> DataManager.SendDataBySms || QueuedFrames.contains("1" + IMEI + "072"));
        assertFalse("only alarms go by SMS", DataManager.SendDataBySms);
        assertEquals(Collections.singletonList("072"), causes());
        // Running out of retries must leave fDataSendFailed set and then stop the state machine,
        // which clears statemachineTimer.
        assertTrue(DataManager.fDataSendFailed);
        TestSupport.waitFor("state machine stopped", 5000, () -> DataManager.statemachineTimer == null);
    }

    @Test
    public void alarmOutOfRetriesGoesBySmsAndBecomesHistoryWithoutAck() {
        AppSettings.settingUseSMS = true;
        letDataManagerSend();
        // Putting the alarm state machine in STATE_ALARM_SEND_MSG makes the button data below go
        // out as an alarm, which may use SMS.
        DataManager.setStateSendAlarmMessage(DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG);
        DataManager.SetupButtonData(1, "000");
        TestSupport.waitFor("alarm by SMS", TestSupport.ITEM_MS, () -> DataManager.SendDataBySms);
        assertTrue(DataManager.smsStringToSend, DataManager.smsStringToSend.startsWith("1" + IMEI + "000"));

        // no ack comes: each wait for it ends as its timeout ends it
        TestSupport.waitFor("SMS retries run out", 60000, () -> {
            // Moving STATE_SMS_WAIT_ACK straight to STATE_SMS_RETRY on each poll uses up the SMS
            // retries without waiting out each ack timeout.
            if (DataManager.getStateDataManager() == DataManager.StateDataManager.STATE_SMS_WAIT_ACK)
                DataManager.setStateDataManager(DataManager.StateDataManager.STATE_SMS_RETRY);
            return DataManager.statemachineTimer == null;
        });
        // After the SMS retries the queue holds only the 050 history item, with no alarm frame
        // left.
        assertEquals(Collections.singletonList("050"), causes());
    }

    /** A fix the given metres north of 52 N 5 E. */
    private static Location fix(String provider, double metresNorth, float accuracy, long time) {
        Location location = new Location(provider);
        // One degree of latitude is taken as 111257 m, so 320 m north gives 52 + 320/111257, about
        // 52.00288.
        location.setLatitude(52.0 + metresNorth / 111257.0);
        location.setLongitude(5.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static void gpsFix(double metresNorth, float accuracy) {
        // A new LocationInfo each time drops any state the previous GPS fix left in it.
        MBLocationManager.mRxGPSLocation = new LocationInfo();
        MBLocationManager.mRxGPSLocation.mLocation = fix(GPS_PROVIDER, metresNorth, accuracy, System.currentTimeMillis());
    }

    /** A wifi scan finds access points 00:11:22:33:44:0n, the recent CP list takes them, then the check. */
    private static void checkCP(List<String> expectedCauses, boolean lowPower, int... aps) {
        // The scan list is rebuilt from scratch, and nr must be a single digit to keep each MAC
        // address valid.
        MBScanAccesspoints.mScanResultsApList.clear();
        for (int nr : aps) {
            MBScanAccesspoints.ApInfo ap = new MBScanAccesspoints.ApInfo();
            ap.MacAddress = "00:11:22:33:44:0" + nr;
            // Sets the int and string RSSI to the same -60 in one statement, and the timestamp of
            // now keeps each access point recent.
            ap.stRssiValue = String.valueOf(ap.RssiValue = -60);
            ap.apDateTimeInMs = System.currentTimeMillis();
            MBScanAccesspoints.mScanResultsApList.add(ap);
        }
        BeaconManager.RefreshCPList();
        // Clearing the queue here means causes() shows only what this CP check queues.
        DataToSend.TxDataQueue.clear();
        BeaconManager.CheckCPDataToSend();
        assertEquals(expectedCauses, causes());
        // MBData.CP_Low_power_mode_active is how the check reports whether the device stays in low
        // power or goes to high power for moving.
        assertEquals(lowPower, MBData.CP_Low_power_mode_active);
    }

    @Test
    public void centrePositionIsSentFirstThenOnlyWhenTheListChanges() {
        AppSettings.settingCPAge = 0;
        MBLocationManager.firstLocationSend = true;   // the first-fix 012 frame is not part of this
        gpsFix(0, 10);
        checkCP(CP_SENT, true, 1, 2, 3);   // no history yet
        // The frame text carries cause 016, then 2, then 03 for the number of access points.
        assertTrue(QueuedFrames.contains("1" + IMEI + "016203"));   // with the three access points
        // Access point 9 replaces 3, yet two of the three match and the fix is the same, so no CP
        // is sent.
        checkCP(NOTHING, true, 1, 2, 9);   // two of three the same, same place
        gpsFix(0, 100);
        // Accuracy 100 m together with a wholly new list counts as moving, which ends low power.
        checkCP(NOTHING, false, 7, 8, 9);  // inaccurate fix and another list: moving
        checkCP(CP_SENT, true, 7, 8, 9);   // the history went too, so the next list is sent as new
    }

    /** Fails while BeaconManager.CopyRecentToHistoryCP makes history and recent share one CPLocation (distance always 0). */
    @Test
    public void centrePositionMovedBeyondNewLocationDistanceGoesToHighPower() {
        AppSettings.settingCPAge = 0;
        MBLocationManager.firstLocationSend = true;
        gpsFix(0, 10);
        checkCP(CP_SENT, true, 1, 2, 3);

        // With accuracy 25 m, 320 m counts as only 295 m of movement, which stays within 300 m, so
        // the CP is sent again in low power.
        gpsFix(320, 25);   // beyond 30 m, but 320 - 25 is within the 300 m new location distance
        checkCP(CP_SENT, true, 1, 2, 3);

        gpsFix(1320, 10);  // 1 km further: a new location
        // At 1320 m with 10 m accuracy the movement is well beyond 300 m, so nothing is queued and
        // low power ends.
        checkCP(NOTHING, false, 1, 2, 3);
    }

    private void battery(int plugged, int status) {
        // The receiver is called directly with a battery-changed intent; level 50 stays fixed, so
        // only the plug and status extras change between calls.
        MBDeviceState.mDeviceBatteryInfoReceiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
    }

    private void power(String action) { MBDeviceState.mDevicePowerReceiver.onReceive(app, new Intent(action)); }

    /** Awake, no charger, battery idle: MBDeviceState keeps its state from earlier tests. */
    private void deviceOnBattery() {
        MBDeviceState.setPowerState(MBDeviceState.StateDevicePower.STATE_AWAKE);
        // The broadcast is repeated three times, and the assertion after it checks that the
        // charger state has reached STATE_NONE whatever earlier tests left.
        for (int i = 0; i < 3; i++)
            battery(0, BATTERY_STATUS_DISCHARGING);
        assertEquals(MBDeviceState.StateChargerState.STATE_NONE, MBDeviceState.getChargerState());
        DataToSend.TxDataQueue.clear();
    }

    @Test
    public void chargerSwitchesRiscValueWhilePluggedAndAfter() {
        deviceOnBattery();
        MBData.buttonRiscValue = 2;
        AppSettings.settingRiscButtonValueDuringCharging = 2;
        AppSettings.settingRiscButtonValueAfterCharging = 0;

        // Plugging in stores risc value 1 in memory and in pref_risc_value, and queues 038, 031
        // and 036 in that order.
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals(1, MBData.buttonRiscValue);
        assertEquals("1", prefs.getString("pref_risc_value", ""));
        assertEquals(Arrays.asList("038", "031", "036"), causes());
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals(3, causes().size());   // still plugged: no second charger event
        // ACTION_BATTERY_OKAY has no plug extra, and the charger state must stay CHARGING rather
        // than read as unplugged.
        MBDeviceState.mDeviceBatteryInfoReceiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals(MBDeviceState.StateChargerState.STATE_CHARGING, MBDeviceState.getChargerState());
        assertEquals(3, causes().size());   // battery okay carries no plug: no unplug

        // Unplugging applies settingRiscButtonValueAfterCharging, 0, and stores it in
        // pref_risc_value as well.
        battery(0, BATTERY_STATUS_DISCHARGING);
        assertEquals(0, MBData.buttonRiscValue);
        assertEquals("0", prefs.getString("pref_risc_value", ""));
        assertEquals(3, causes().size());   // standby after charging: no 039
    }

    @Test
    public void screenOnInHighRiscAndShutdownQueueEvents() {
        deviceOnBattery();
        power(Intent.ACTION_SCREEN_OFF);
        // Screen off then on while risc is low must queue nothing.
        power(Intent.ACTION_SCREEN_ON);
        assertEquals(NOTHING, causes());   // low risc: no wake-up event

        MBData.buttonRiscValue = 2;
        power(Intent.ACTION_SCREEN_OFF);
        power(Intent.ACTION_SCREEN_ON);
        // A second SCREEN_ON without a SCREEN_OFF between must not queue a second 014.
        power(Intent.ACTION_SCREEN_ON);
        assertEquals(Collections.singletonList("014"), causes());

        power(Intent.ACTION_SHUTDOWN);
        assertEquals(Arrays.asList("014", "004"), causes());
        // Shutdown queues 004 and sets WaitForExit, after which charger broadcasts are ignored.
        assertTrue(DataManager.WaitForExit);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals(2, causes().size());   // shutting down: the charger is no longer handled
    }

    @Test
    public void lastLocationIsGpsUnlessNetworkIsMuchNewer() {
        LocationInfo gps = MBLocationManager.mRxGPSLocation, nwk = MBLocationManager.mRxNWKLocation;
        // With neither fix set, the call returns null and, with true, queues nothing.
        assertNull(GetLastLocationInfo(true));
        // t0 is ten minutes ago, and twoIntervals is the margin by which a network fix must be
        // newer than the GPS fix before it is chosen.
        long t0 = System.currentTimeMillis() - 600000, twoIntervals = 2L * AppSettings.settingUpdateInterval;
        nwk.mLocation = fix(NETWORK_PROVIDER, 0, 10, t0);
        assertSame(nwk, GetLastLocationInfo(false));
        nwk.mLocation = null;
        gps.mLocation = fix(GPS_PROVIDER, 0, 10, t0);
        assertSame(gps, GetLastLocationInfo(false));

        nwk.mLocation = fix(NETWORK_PROVIDER, 0, 10, t0 + twoIntervals);
        // A network fix exactly two intervals newer is not enough, and an older one never wins, so
        // GPS stays chosen in both cases.
        assertSame(gps, GetLastLocationInfo(false));
        nwk.mLocation = fix(NETWORK_PROVIDER, 0, 10, t0 - twoIntervals - 1);
        assertSame(gps, GetLastLocationInfo(false));
        nwk.mLocation = fix(NETWORK_PROVIDER, 0, 10, t0 + twoIntervals + 1);
        // One millisecond beyond two intervals newer, the network fix is chosen; with false, no
        // frame is queued.
        assertSame(nwk, GetLastLocationInfo(false));
        assertEquals(NOTHING, causes());

        GetLastLocationInfo(true);
        GetLastLocationInfo(true);
        // Two calls with true queue one 012 frame, because only the first location is sent this
        // way.
        assertEquals(Collections.singletonList("012"), causes());   // the first location, once
        // Character 45 of the frame holds the provider letter, N for the network fix chosen above.
        assertEquals('N', QueuedFrames.texts().get(0).charAt(45));  // provider of the chosen fix
    }
}
