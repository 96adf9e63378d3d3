/*
 * Runs an Android background service that scans for Bluetooth LE advertisements in alternating on
 * and off windows and keeps a shared list of nearby devices. onCreate gets the adapter and calls
 * beginScanning, which posts scanRunnable to scanHandler; the runnable flips isScanning on each
 * run and reposts itself, so starting and stopping the scan alternate. While the risk value is
 * above standby, each scan result is parsed with ScanRecordParser. A device whose third
 * advertisement carries the expected company code and an inhibit flag can send a movement-start
 * event and reset MotionManager. Every parsed result goes through CheckOrAddBeacon into the static
 * mBtleBeaconList, and onDestroy removes the pending runnable and stops the scan.
 */
package com.obvolor.my_bodyguard.Service.Beacons;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBDeviceState;
import com.obvolor.my_bodyguard.Service.MotionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Marked for the LOLLIPOP API level because it relies on BluetoothLeScanner, ScanSettings and
 * ScanCallback, which that level introduced.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleManager extends Service {

    private final static String TAG = "BleManager - ";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * service; scanRunnable and its reposts all run there.
     */
    private Handler scanHandler = new Handler();
    private List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanSettings scanSettings;

    /**
     * Tells scanRunnable which step comes next: true means the scanner was started on the last run
     * and must be stopped now.
     */
    private boolean isScanning = false;

    /**
     * Newly seen devices are inserted at index 0, and the list is kept at or below
     * AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST; being public and static, it outlives this service
     * instance and other classes can read it.
     */
    public static ArrayList<BeaconManager.btleInfo> mBtleBeaconList = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so LocalBinder is never handed out by this
        // method.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Alternates between scanning for the scan timeout and pausing for the scan interval.
            try {
                // The scanner is fetched again on every run; getBluetoothLeScanner returns null
                // while Bluetooth is off, and the resulting exception falls to the catch below.
                BluetoothLeScanner BTLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                // Delay before the next run: the interval after a stop, the timeout after a start.
                // With a timeout of 5000 and an interval of 10000, the scan runs 5 s and then
                // pauses 10 s, a 15 s cycle.
                int mScanInterval = AppSettings.settingBtleScanInterval;
                if (isScanning) {
                    FileManager.saveExtraLogging(TAG + "stopScan()");
                    BTLEScanner.stopScan(scanCallback);
                } else {
                    mScanInterval = AppSettings.settingBtleScanTimeout;
                    FileManager.saveExtraLogging(TAG + "startScan()");
                    BTLEScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
                // Toggled only after the start or stop call succeeded; when an exception skips
                // this line, the next run repeats the same action.
                isScanning = !isScanning;
                scanHandler.postDelayed(this, mScanInterval);
            } catch (Exception ex) {
                FileManager.saveLogging(TAG + " - scanRunnable exception : " + ex.toString());
                // The runnable keeps rescheduling itself after a failure, so a temporary Bluetooth
                // outage does not end the cycle.
                scanHandler.postDelayed(this, AppSettings.settingBtleScanInterval);
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);


            // Results are dropped while the risk value is at or below standby, but the scan cycle
            // keeps running.
            if (MBData.buttonRiscValue >MBConstants.RISC_STATUS_STANDBY) {

                int RSSIValue = result.getRssi();
                BluetoothDevice discoveredDevice = result.getDevice();


                BeaconManager.btleInfo mBtleInfo = new BeaconManager.btleInfo();
                mBtleInfo.rssiValue = RSSIValue;
                mBtleInfo.stRSSIValue = String.valueOf(RSSIValue);
                mBtleInfo.MacAddress = discoveredDevice.getAddress();
                mBtleInfo.Name = discoveredDevice.getName();

                FileManager.saveLogging(TAG + "- onScanResult - Device discovered with address : " + mBtleInfo.MacAddress);

                // The address-prefix check only writes a log line and does not change how the
                // device is handled.
                if (mBtleInfo.MacAddress.contains("00:07:80")) {
                    FileManager.saveLogging(TAG + "- onScanResult - Bluegiga module : " + mBtleInfo.MacAddress);
                }

                try {

                    //convert to bytes
                    ScanRecord mScanrecord = result.getScanRecord();
                    // getScanRecord can return null; the NullPointerException then lands in the
                    // catch below, and the device is not stored.
                    byte[] scanRecord = mScanrecord.getBytes();

                    ArrayList<String> advertList = ScanRecordParser.getAdvertisements(scanRecord);

                    // Devices with any other number of advertisement strings are still stored,
                    // with no inhibit flag and a full battery value.
                    if (advertList.size() == 3) { // Check for number of array cells is 3

                        //Company Code: substring 14-18
                        //Battery Level: substring 29-31 (hex)
                        //Inhibit flag: substring 31-33 (02 or 03 = inhibit active)


                        String stCompanyCode = advertList.get(2).substring(14, 18);
                        // The substring calls assume the third string is at least 33 characters; a
                        // shorter one throws StringIndexOutOfBoundsException, caught below, so the
                        // device is skipped.
                        if (stCompanyCode.equals("FFB1")) {

                            FileManager.saveLogging(TAG + "- onScanResult - Obvolor beacon received ");
                            // Two hex characters parsed in base 16, for example "5A" gives 90.
                            mBtleInfo.battValue = Integer.parseInt(advertList.get(2).substring(29, 31), 16);
                            String stInhibitVal = advertList.get(2).substring(31, 33);
                            if (stInhibitVal.equals("03") || stInhibitVal.equals("02")) {
                                mBtleInfo.inhibitValue = true;

                                // With motion use off overall, or while charging with
                                // motion-with-charger off, the inhibit beacon only clears the
                                // shared flag and triggers nothing.
                                if ((MBDeviceState.getChargerState() == MBDeviceState.StateChargerState.STATE_CHARGING && AppSettings.settingUseMotionWithCharger == false) || (AppSettings.settingUseMotionOverall == false)) {
                                    FileManager.saveLogging(TAG + " - charging and setting moving when charging is off or setting use motion is off");
                                    BeaconManager.Inhibit_Beacon_Received = false;

                                } else {
                                    // The event fires only on the change from false to true; later
                                    // inhibit adverts find the flag already true and do nothing
                                    // until the branch above clears it.
                                    if (!BeaconManager.Inhibit_Beacon_Received) {
                                        BeaconManager.Inhibit_Beacon_Received = true;

                                        // change Main screen
                                        MBData.SetMainscreenToHighRisc(true);

                                        //send movStart if inhibit flag changes from false to true
                                        DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTART);
                                        FileManager.saveLogging(TAG + "- onScanResult - MOVSTART Send after inhibit beacon received");

                                        //Reset motion manager state
                                        MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_CHECK_NO_MOVEMENT;
                                        MotionManager.timerPauze = 0;
                                        MotionManager.ResetTimers();
                                    }
                                }


                            } else {
                                mBtleInfo.inhibitValue = false;
                            }

                            // The inhibit and battery fields are filled in before the device is
                            // merged into the list, because CheckOrAddBeacon copies inhibitValue
                            // onto an existing entry.
                            CheckOrAddBeacon(mBtleInfo);
                        } else {
                            FileManager.saveLogging(TAG + "- onScanResult - Company Code Not ObvoLor, store anyway : " + stCompanyCode);
                            mBtleInfo.inhibitValue = false;
                            // Devices with another company code get a fixed full battery level and
                            // are never treated as inhibit sources.
                            mBtleInfo.battValue = MBConstants.BAT_LEVEL_FULL;
                            CheckOrAddBeacon(mBtleInfo);
                        }
                    }
                        else
                        {
                            FileManager.saveExtraLogging(TAG + "- onScanResult - Advert data not according to X-Guard beacon, store anyway(Cisco router?) ");
                            mBtleInfo.inhibitValue = false;
                            mBtleInfo.battValue = MBConstants.BAT_LEVEL_FULL;
                            CheckOrAddBeacon(mBtleInfo);
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "exception unknown device : " + ex.toString());
                        FileManager.saveLogging(TAG + " - onScanResult - exception unknown device: " + ex.toString());
                    }
            }
            else {
                FileManager.saveExtraLogging(TAG + "ScanCallback() not active (Standby mode)");
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * getService is package-private and returns the running instance.
     */
    public class LocalBinder extends Binder {
        BleManager getService() {
            return BleManager.this;
        }
    }

    /**
     * An empty scanFilters list means no filtering, so every advertising device reaches
     * scanCallback. The runnable is posted immediately, so the first run starts a scan.
     */
    public void beginScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = scanSettingsBuilder.build();
        }
        scanHandler.post(scanRunnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                // Unable to initialize BluetoothManager
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            // Unable to obtain a BluetoothAdapter
        }
        beginScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removing the pending runnable first keeps it from starting a new scan after the stop
            // below.
            scanHandler.removeCallbacks(scanRunnable);

            BluetoothLeScanner BTLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            BTLEScanner.stopScan(scanCallback);
        } catch (Exception ex) {
            FileManager.saveLogging(TAG + " - onDestroy exception : " + ex.toString());


        }
    }

    /**
     * Stamps the result with the current time, then merges it into mBtleBeaconList by MAC address.
     * With a minimum RSSI of -80, a new device at -85 is rejected and one at -75 is added at the
     * front. An existing entry always takes the new inhibit flag, but its RSSI and timestamp
     * change only for a stronger signal: -70 stored, -60 received gives -60; -75 received leaves
     * -70. Name and battery of an existing entry are never updated.
     */
    private void CheckOrAddBeacon(BeaconManager.btleInfo newBtleInfo) {
        // new bluetooth low energy device discovered


        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // getTimeInMillis is epoch milliseconds, so the GMT zone does not change the value.
        long milliSeconds = cal.getTimeInMillis();
        newBtleInfo.DateTimeInMs = milliSeconds;

        if (mBtleBeaconList.size() == 0) {

            // add to list if rssi >= MinBtleRSSILevel
            if (newBtleInfo.rssiValue >= AppSettings.settingMinBtleRSSILevel) {
                FileManager.saveLogging(TAG + "- mBluetoothLeReceiver BEACON ADDED -> RSSI OK, RSSI = " + newBtleInfo.rssiValue);
                mBtleBeaconList.add(newBtleInfo);
            } else {
                FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - RSSI NOK, RSSI = " + newBtleInfo.rssiValue);
            }
        } else {

            // check if items already exist in beacon list
            FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - Check if items already exist in beacon list");
            int foundItem = 99;         // 99 marks not found
            for (int i = 0; i < mBtleBeaconList.size(); i++) {
                // No break, so if an address appears more than once, the last matching index is
                // used.
                if (newBtleInfo.MacAddress.equals(mBtleBeaconList.get(i).MacAddress)) {
                    foundItem = i;
                }
            }
            if (foundItem != 99) {
                // beacon already exists in list

                mBtleBeaconList.get(foundItem).inhibitValue = newBtleInfo.inhibitValue;
                FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - already exist in beacon list, check if rssi value is better");

                if (newBtleInfo.rssiValue > mBtleBeaconList.get(foundItem).rssiValue) {

                    FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - item changed, rssi better");

                    cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    milliSeconds = cal.getTimeInMillis();
                    mBtleBeaconList.get(foundItem).DateTimeInMs = milliSeconds;
                    mBtleBeaconList.get(foundItem).rssiValue = newBtleInfo.rssiValue;
                    mBtleBeaconList.get(foundItem).stRSSIValue = String.valueOf(newBtleInfo.rssiValue);
                } else {
                    FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - item not changed, rssi equal or worse");
                }
            } else {
                //beacon not in list, but check rssi value first
                if (newBtleInfo.rssiValue >= AppSettings.settingMinBtleRSSILevel) {
                    FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - ADDED -> New in list RSSI OK, RSSI = " + newBtleInfo.rssiValue);
                    // Example: with a maximum of 10 and a full list, the new entry makes 11 and
                    // the entry at the end is removed.
                    mBtleBeaconList.add(0, newBtleInfo);

                    // check list length
                    if (mBtleBeaconList.size() > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {
                        FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - List > list length, removed last item");
                        mBtleBeaconList.remove(mBtleBeaconList.size() - 1);
                    }
                } else {
                    FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - New in list RSSI NOK, RSSI = " + newBtleInfo.rssiValue);
                }
            }
        }
    }
}
