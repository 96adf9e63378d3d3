/*
 * Runs an Android background service that finds Bluetooth LE devices with the older
 * BluetoothAdapter.startLeScan API and keeps the shared mBtleBeaconList. When
 * settingBtleScanInterval is 99999, onCreate starts one continuous scan; otherwise it schedules
 * updateBtleTask on a Timer. Each timer run calls startScanning while the risk value is above
 * standby, and startScanning starts a scan and posts its stop after the scan timeout. Each scan
 * callback broadcasts ACTION_DEVICE_DISCOVERED and also posts the same intent straight to
 * mBluetoothLeReceiver. The receiver parses the advertisement, acts on the inhibit flag and stores
 * the device through CheckOrAddBeacon, and onDestroy unregisters the receiver, cancels the timer
 * and stops the scan.
 */
package com.obvolor.my_bodyguard.Service.Beacons;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BtleManager extends Service {

    private final static String TAG = "BtleManager";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    /**
     * Of these actions, this class sends only ACTION_DEVICE_DISCOVERED and ACTION_STOP_SCAN;
     * DISCOVERED_DEVICE, RSSI and SCAN_RECORD are the extra keys of the discovered intent.
     */
    public final static String ACTION_DEVICE_DISCOVERED = "ACTION_DEVICE_DISCOVERED";
    public final static String ACTION_GATT_CONNECTION_STATE_ERROR = "ACTION_GATT_CONNECTION_STATE_ERROR";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_READ_REMOTE_RSSI = "ACTION_READ_REMOTE_RSSI";
    public final static String DISCOVERED_DEVICE = "discoveredDevice";
    public final static String RSSI = "rssi";
    public final static String SCAN_RECORD = "scanRecord";
    public final static String ACTION_STOP_SCAN = "ACTION_STOP_SCAN";

    /**
     * Built once by getGattUpdateIntentFilter and shared by all instances, since it is static.
     */
    private static IntentFilter bleIntentFilter;

    public static ArrayList<BeaconManager.btleInfo> mBtleBeaconList = new ArrayList<>();

    /**
     * Non-null only while periodic scanning is scheduled; onDestroy cancels it and sets it back to
     * null.
     */
    private Timer mBtleTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The stop is posted before the scan starts, so every started scan has a stop queued
     * scanPeriod ms later. With an interval of 30000 and a timeout of 10000, the device scans 10 s
     * out of every 30 s. Because mHandler was created in onCreate, the stop and the
     * ACTION_STOP_SCAN broadcast run on that thread even when the Timer thread calls this method.
     */
    public void startScanning(int scanPeriod) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                Intent discoveredIntent = new Intent(ACTION_STOP_SCAN);
                sendBroadcast(discoveredIntent);
            }
        }, scanPeriod);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public class LocalBinder extends Binder {
        public BtleManager getService() {
            return BtleManager.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate; both the delayed scan stop and the direct
        // receiver calls are posted here.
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
        // This value selects one scan that is never stopped by a timeout, only by onDestroy.
        if (AppSettings.settingBtleScanInterval == 99999) {
            //Start scanning without Timer
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            registerReceiver(mBluetoothLeReceiver, getGattUpdateIntentFilter());
        }
        else{

            if (mBtleTimer == null) {
                FileManager.saveLogging(TAG + " - OnCreate - Create new BtleTimer");
                mBtleTimer = new Timer();

                // Initial delay 0 starts the first scan at once; Timer.schedule with a period is
                // fixed-delay, so late runs push the later ones back.
                mBtleTimer.schedule(updateBtleTask, 0L, AppSettings.settingBtleScanInterval);
                // The receiver is registered only when the timer is created, so it is registered
                // once per service instance.
                registerReceiver(mBluetoothLeReceiver, getGattUpdateIntentFilter());
            }
            FileManager.saveLogging(TAG + " - OnCreate - BtleTimer is running");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisters mBluetoothLeReceiver when the service is destroyed.
        if (mBluetoothLeReceiver != null) {
            // Each onCreate branch registers the receiver, so unregistering it here balances that.
            unregisterReceiver(mBluetoothLeReceiver);
        }
        // cancel Timer because service is stopped
        if (mBtleTimer != null) {
            mBtleTimer.cancel();
            // purge drops the cancelled tasks from the timer queue before the reference is
            // released.
            mBtleTimer.purge();
            mBtleTimer = null;
        }
        // stop a continuous scan, or one the timer started
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The filter does not include ACTION_DEVICE_DISCOVERED, so discovered results reach
     * mBluetoothLeReceiver only through the direct call in mLeScanCallback, not through the
     * registration.
     */
    private static IntentFilter getGattUpdateIntentFilter() {
        if (bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
            bleIntentFilter.addAction(ACTION_STOP_SCAN);
            bleIntentFilter.addAction(ACTION_READ_REMOTE_RSSI);
            bleIntentFilter.addAction(ACTION_GATT_CONNECTION_STATE_ERROR);
        }
        return bleIntentFilter;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The broadcast lets other receivers see the result, and the post runs the parsing and
            // list update on mHandler's thread instead of the scan callback's thread.
            final Intent discoveredIntent = new Intent(ACTION_DEVICE_DISCOVERED);
            discoveredIntent.putExtra(DISCOVERED_DEVICE, device);
            discoveredIntent.putExtra(RSSI, rssi);
            discoveredIntent.putExtra(SCAN_RECORD, scanRecord);
            sendBroadcast(discoveredIntent);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeReceiver.onReceive(BtleManager.this, discoveredIntent);
                }
            });
        }
    };
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_DEVICE_DISCOVERED.equals(action)) {

                // At or below standby, discovered devices are dropped, though timer scans are also
                // suppressed then by updateBtleTask.
                if (MBData.buttonRiscValue >MBConstants.RISC_STATUS_STANDBY) {
                    // new bluetooth low energy device discovered
                    BluetoothDevice discoveredDevice = intent.getParcelableExtra(DISCOVERED_DEVICE);

                    BeaconManager.btleInfo mBtleInfo = new BeaconManager.btleInfo();
                    // A missing extra gives an RSSI of 0.
                    mBtleInfo.rssiValue = intent.getIntExtra(RSSI, 0);
                    mBtleInfo.stRSSIValue = String.valueOf(mBtleInfo.rssiValue);
                    mBtleInfo.MacAddress = discoveredDevice.getAddress();
                    mBtleInfo.Name = discoveredDevice.getName();


                    FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - Device discovered with address : " + mBtleInfo.MacAddress);

                    try {
                        byte[] scanRecordBytes = intent.getByteArrayExtra(SCAN_RECORD);

                        // Everything from here to the list update sits in the try, so a malformed
                        // scan record only logs and skips the device.
                        ArrayList<String> advertList = ScanRecordParser.getAdvertisements(scanRecordBytes);


                        // Devices with any other number of advertisement strings are still stored,
                        // with no inhibit flag and a full battery value.
                        if (advertList.size() == 3) { // Check for number of array cells is 3

                            //Company Code: substring 14-18
                            //Battery Level: substring 29-31 (hex)
                            //Inhibit flag: substring 31-33 (02 or 03 = inhibit active)


                            String stCompanyCode = advertList.get(2).substring(14, 18);
                            // The fixed positions need the third string to be at least 33
                            // characters; a shorter string throws and is caught below.
                            if (stCompanyCode.equals("FFB1")) {

                                FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - Obvolor beacon received ");
                                // Two hex characters in base 16, for example "1E" gives 30.
                                mBtleInfo.battValue = Integer.parseInt(advertList.get(2).substring(29, 31), 16);

                                String stInhibitVal = advertList.get(2).substring(31, 33);
                                if (stInhibitVal.equals("03") || stInhibitVal.equals("02")) {
                                    mBtleInfo.inhibitValue = true;


                                    // When motion use is off overall, or the phone is charging
                                    // with motion-with-charger off, the inhibit advert only clears
                                    // the shared flag.
                                    if ((MBDeviceState.getChargerState() == MBDeviceState.StateChargerState.STATE_CHARGING && AppSettings.settingUseMotionWithCharger == false) || (AppSettings.settingUseMotionOverall == false)) {
                                        FileManager.saveLogging(TAG + " - charging and setting moving when charging is off or setting use motion is off");
                                        BeaconManager.Inhibit_Beacon_Received = false;
                                    } else {
                                        // The movement-start event and the motion reset happen
                                        // only on the change from false to true; repeated inhibit
                                        // adverts leave the state alone.
                                        if (!BeaconManager.Inhibit_Beacon_Received) {
                                            BeaconManager.Inhibit_Beacon_Received = true;

                                            // change Main screen
                                            MBData.SetMainscreenToHighRisc(false);

                                            //send movStart if inhibit flag changes from false to true
                                            DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTART);
                                            FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - MOVSTART Send after inhibit beacon received");

                                            //Reset motion manager state
                                            MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_CHECK_NO_MOVEMENT;
                                            MotionManager.timerPauze = 0;
                                            MotionManager.ResetTimers();
                                        }
                                    }


                                } else {
                                    mBtleInfo.inhibitValue = false;
                                }
                                // inhibitValue is set on every path before this call, because
                                // CheckOrAddBeacon copies it onto an existing entry.
                                CheckOrAddBeacon(mBtleInfo);
                            } else {
                                FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - Company Code NOK : " + stCompanyCode);
                                mBtleInfo.inhibitValue = false;
                                // Devices with another company code are stored with a fixed full
                                // battery level and no inhibit flag.
                                mBtleInfo.battValue = MBConstants.BAT_LEVEL_FULL;
                                CheckOrAddBeacon(mBtleInfo);
                            }
                        } else {
                            FileManager.saveExtraLogging(TAG + "- mBluetoothLeReceiver - Advert data not according to X-Guard beacon, store anyway(Cisco router?) ");
                            mBtleInfo.inhibitValue = false;
                            mBtleInfo.battValue = MBConstants.BAT_LEVEL_FULL;
                            CheckOrAddBeacon(mBtleInfo);
                        }


                    } catch (Exception ex) {
                        Log.e(TAG, "exception unknown device : " + ex.toString());
                        FileManager.saveLogging(TAG + "- mBluetoothLeReceiver - exception unknown device: " + ex.toString());
                    }
                }
            }
            else
            {
                FileManager.saveExtraLogging(TAG + "ScanCallback() not active (Standby mode)");
            }
        }
    };

    /**
     * The task runs on the Timer's own thread. The catch keeps an exception from escaping run,
     * which would end the Timer thread and stop all later scans.
     */
    private TimerTask updateBtleTask = new TimerTask() {
        @Override
        public void run() {
            try {

                if (MBData.buttonRiscValue >MBConstants.RISC_STATUS_STANDBY) {


                    // In standby no scan is started in this cycle, and the timer simply tries
                    // again after the next interval.
                    startScanning(AppSettings.settingBtleScanTimeout);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception updateBtleTask : " + e.toString());

            }
        }
    };

    /**
     * Timestamps the result, then merges it into mBtleBeaconList by MAC address. With a minimum
     * RSSI of -90, an unknown device at -95 is dropped and one at -80 goes to index 0, trimming
     * the last entry if the list exceeds its maximum. A known device always gets the new inhibit
     * flag, but its RSSI and timestamp change only if the new RSSI is strictly higher: stored -80,
     * new -80 leaves it unchanged.
     */
    private void CheckOrAddBeacon(BeaconManager.btleInfo newBtleInfo) {
        // new bluetooth low energy device discovered

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long milliSeconds = cal.getTimeInMillis();
        newBtleInfo.DateTimeInMs = milliSeconds;

        if (mBtleBeaconList.size() == 0) {

            // add to list if rssi >= MinBtleRSSILevel
            if (newBtleInfo.rssiValue >= AppSettings.settingMinBtleRSSILevel) {
                FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver BEACON ADDED -> RSSI OK, RSSI = " + newBtleInfo.rssiValue);
                mBtleBeaconList.add(newBtleInfo);
            } else {
                FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - RSSI NOK, RSSI = " + newBtleInfo.rssiValue);
            }
        } else {

            // check if items already exist in beacon list
            FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - Check if items already exist in beacon list");
            int foundItem = 99;         // 99 marks not found
            for (int i = 0; i < mBtleBeaconList.size(); i++) {
                // The loop has no break, so with duplicate addresses the last matching index is
                // the one updated.
                if (newBtleInfo.MacAddress.equals(mBtleBeaconList.get(i).MacAddress)) {
                    foundItem = i;
                }
            }
            if (foundItem != 99) {
                // beacon already exists in list

                mBtleBeaconList.get(foundItem).inhibitValue = newBtleInfo.inhibitValue;
                FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - already exist in beacon list, check if rssi value is better");

                if (newBtleInfo.rssiValue > mBtleBeaconList.get(foundItem).rssiValue) {

                    FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - item changed, rssi better");

                    cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    milliSeconds = cal.getTimeInMillis();
                    mBtleBeaconList.get(foundItem).DateTimeInMs = milliSeconds;
                    mBtleBeaconList.get(foundItem).rssiValue = newBtleInfo.rssiValue;
                    mBtleBeaconList.get(foundItem).stRSSIValue = String.valueOf(newBtleInfo.rssiValue);
                } else {
                    FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - item not changed, rssi equal or worse");
                }
            } else {
                //beacon not in list, but check rssi value first
                if (newBtleInfo.rssiValue >= AppSettings.settingMinBtleRSSILevel) {
                    FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - ADDED -> New in list RSSI OK, RSSI = " + newBtleInfo.rssiValue);
                    // Insertion at the front keeps the newest additions first, so trimming removes
                    // from the end of the list.
                    mBtleBeaconList.add(0, newBtleInfo);

                    // check list length
                    if (mBtleBeaconList.size() > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {
                        FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - List > list length, removed last item");
                        mBtleBeaconList.remove(mBtleBeaconList.size() - 1);
                    }
                } else {
                    FileManager.saveExtraLogging("BtleManager- mBluetoothLeReceiver - New in list RSSI NOK, RSSI = " + newBtleInfo.rssiValue);
                }
            }
        }
    }
}
