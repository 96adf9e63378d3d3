/*
 * Follows frames to the test server: each test sets up a location, a wifi scan, a queued beacon
 * item or a BLE advertisement, lets the app or DataManager act, and then checks what centre
 * received or what the queue holds. Frame fields are checked one by one, including the two-digit
 * XOR checksums that xor() recomputes. The BLE tests feed a raw scan record, built by hex(), into
 * the scan callback that the app registered, or check that the LE scan ends when BtleManager is
 * destroyed.
 */
package com.obvolor.my_bodyguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Beacons.BleManager;
import com.obvolor.my_bodyguard.Service.Beacons.BtleManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frames built by MBGprsData and the tracking jobs that bring them to the server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends TestSupport.AppOnPhone {
    private static String xor(String text) {
        // XORs every char of the text and formats the result as two uppercase hex digits; for
        // example, "AB" gives 0x41 ^ 0x42 = 0x03, shown as "03".
        int checksum = 0;
        for (char c : text.toCharArray())
            checksum ^= c;
        return String.format("%02X", checksum);
    }

    private static Location location(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 12 and altitude 5 appear in the frame as "012" and "00005".
        location.setAccuracy(12);
        location.setAltitude(5);
        location.setTime(time);
        return location;
    }

    @Test
    public void redAlarmWithLocationReachesServerWithItsFields() {
        // A real WifiManager lets DataManager send.
        MBScanAccesspoints.MBWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        MBData.MBImeiNumber = IMEI;
        MBData.Relais_Extern_Contact = true;
        // 2026-12-17 10:11:12 UTC, 52.3676 N 4.9041 W
        MBLocationManager.mRxGPSLocation.mLocation = location(LocationManager.GPS_PROVIDER, 52.3676, -4.9041, 1797502272000L);

        DataManager.SetupButtonData(MBConstants.BTN_POLICE_SUPPORT, MBConstants.CAUSE_BUTTON_PRESSED_BY_USER);
        TestSupport.waitForFrame(centre, "alarm frame", "0" + IMEI + "000");

        String frame = centre.frameWith("0" + IMEI + "000");
        // The data part is the leading digit, the IMEI, cause 000 and two 1 fields, followed by
        // its own XOR checksum.
        String data = "0" + IMEI + "000" + "1" + "1";
        assertTrue(frame.startsWith(data + xor(data)));
        // The location part lies between the two checksum chars after the data part and the final
        // two checksum chars.
        String locationPart = frame.substring(data.length() + 2, frame.length() - 2);
        // The time is 10:11:12 as hhmmss; 52.3676 gives 52 degrees and 0.3676 × 60 = 22.06
        // minutes, shown as "522206N"; 4.9041 W gives 0.9041 × 60 = 54.25 minutes, shown as
        // "0045425W". Then come G for GPS, accuracy 012 and altitude 00005.
        assertEquals("101112" + "522206N" + "0045425W" + "G" + "00" + "012" + "00005", locationPart.substring(1));
        assertEquals(xor(locationPart), frame.substring(frame.length() - 2));
    }

    @Test
    public void movedPositionReachesServerAsLocationFrame() {
        // One-second location and update intervals keep the tracking job fast enough for the waits
        // below.
        TestSupport.prefs(app, "pref_locationInterval", "1000", "pref_updateInterval", "1000");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_cp", false).commit();
        MainActivity activity = TestSupport.startApp(app).get();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's location manager only delivers simulated fixes to providers that are
        // enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.3676, 4.9041, System.currentTimeMillis()));
        TestSupport.waitFor("first fix", 60000, () -> MBLocationManager.mRxGPSLocation.mLocation != null);
        // an event saves the first fix as the last sent position
        activity.findViewById(R.id.btnGreen).performClick();
        // Gives the event time to run and to store the first fix before the move begins.
        TestSupport.runFor(1500);

        // the GPS keeps reporting the new position 1 km further north until it is queued
        TestSupport.waitFor("moved position queued", 60000, () -> {
            // Moving 0.009 degrees north, about 1 km, gives 52.3766, whose 22.596 minutes appear
            // as "522260N".
            shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.3766, 4.9041, System.currentTimeMillis()));
            return QueuedFrames.indexOf("1" + IMEI + "012", "522260N") >= 0;
        });
        TestSupport.waitForFrame(centre, "moved position frame", "1" + IMEI + "012", "522260N");
    }

    @Test
    public void wifiScanReachesServerAsBeaconFrame() {
        TestSupport.prefs(app, "pref_wifiscan_interval", "500", "pref_updateInterval", "1000");
        // With CP, GPS and network all off, the only frame is expected to come from the wifi scan.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_cp", false)
                .putBoolean("pref_use_GPS", false).putBoolean("pref_use_NETWORK", false).commit();
        TestSupport.startApp(app);
        android.net.wifi.ScanResult accessPoint = new android.net.wifi.ScanResult();
        accessPoint.BSSID = "00:11:22:33:44:55";
        accessPoint.SSID = "Office";
        accessPoint.level = -50;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(accessPoint));
        // Announcing new scan results makes the app read the list set on the shadow WifiManager
        // above.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // The header holds the leading digit, the IMEI, cause 016, 2, and 01 for the single access
        // point.
        String header = "1" + IMEI + "016" + "2" + "01";
        String frame = header + xor(header) + ":" + "\001\034\020\000\021\042\063\104\125\000\000\316";
        TestSupport.waitForItem("beacon frame", () -> {
            for (String connection : centre.received())
                if (connection.contains(frame))
                    return true;
            return false;
        }, frame);
    }

    @Test
    public void failingSendTurnsBeaconItemIntoHistory() throws Exception {
        // With the server closed, every send fails, so the item runs through its retries.
        centre.close();
        MBScanAccesspoints.MBWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        MBScanAccesspoints.ApInfo accessPoint = new MBScanAccesspoints.ApInfo();
        accessPoint.MacAddress = "00:11:22:33:44:55";
        accessPoint.RssiValue = -50;
        accessPoint.stRssiValue = "-50";
        accessPoint.apDateTimeInMs = System.currentTimeMillis();
        MBScanAccesspoints.mApBeaconList.add(accessPoint);
        // Builds a beacon item from mApBeaconList, and the assertion below expects it at queue
        // position 0 with cause 016.
        DataManager.SetupBeaconData();
        assertSame("016", QueuedFrames.cause(0));

        DataManager.SM_Start();
        // Starting the state machine makes it send, fail and retry until the item turns into 066.
        TestSupport.waitFor("history item", TestSupport.ITEM_MS, () -> QueuedFrames.cause(0) == "066");
        // The history text keeps the 2 that follows the cause, as in a beacon header.
        assertTrue(QueuedFrames.texts().get(0).startsWith("10000000000000000662"));
    }

    @Test
    public void bleAdvertisementGivesBeaconListItsBatteryAndInhibit() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_Btle", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off and no always-available BLE scan, the first scan tick finds no
        // scanner.
        shadowOf(adapter).setEnabled(false);   // no scanner yet: the first scan tick fails
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        TestSupport.startApp(app);
        TestSupport.createStartedServices(app);
        TestSupport.runFor(300);
        shadowOf(adapter).setEnabled(true);
        // After enabling, one scan interval plus 300 ms lets a scan start, so a callback is
        // registered.
        TestSupport.runFor(AppSettings.settingBtleScanInterval + 300);
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // flags, 16-bit service UUIDs, then the company's record: FFB1 at chars 14-18,
        // battery 0x5A at chars 29-31 and inhibit 03 at chars 31-33 of its hex string
        byte[] record = hex("020106" + "0303AAFE" + "10FF0102030405FFB1" + "00112233445" + "5A" + "03" + "0");
        // Delivers the record as one match from the given device, with RSSI -60 and timestamp 0.
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:07:80:12:34:56"),
                ScanRecord.parseFromBytes(record), -60, 0));

        assertEquals(1, BleManager.mBtleBeaconList.size());
        // The battery byte 0x5A is 90, and the inhibit value makes the risc value high.
        assertEquals(90, BleManager.mBtleBeaconList.get(0).battValue);
        assertTrue(BleManager.mBtleBeaconList.get(0).inhibitValue);
        assertEquals(MBConstants.RISC_STATUS_HIGH, MBData.buttonRiscValue);
    }

    @Test
    public void continuousLeScanStopsWithItsService() {
        // So long an interval keeps any interval tick from firing during the test, leaving only
        // the scan that creating the service starts.
        AppSettings.settingBtleScanInterval = 99999;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ServiceController<BtleManager> service = Robolectric.buildService(BtleManager.class).create();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        service.destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private static byte[] hex(String hex) {
        // Turns each pair of hex digits into one byte; with an odd length, integer division drops
        // the last digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
