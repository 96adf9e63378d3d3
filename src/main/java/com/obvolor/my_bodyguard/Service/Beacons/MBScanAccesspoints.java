/*
 * Keeps two shared static lists of Wi-Fi access points seen by scans, each entry holding SSID,
 * BSSID, signal level in dBm and a time stamp. StartWifiManager must run first, because it stores
 * the WifiManager that both the receiver and UpdateApList read, and it may switch Wi-Fi on. Each
 * scan broadcast that reaches WifiReceiver merges its results into mScanResultsApList, and
 * UpdateApList later merges that list into mApBeaconList. Both merges keep one entry per MAC
 * address, add a new one only when its level beats the minimum RSSI setting, and update an entry
 * only when a newer reading is stronger.
 */
package com.obvolor.my_bodyguard.Service.Beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MBScanAccesspoints {

    private static final String TAG = "MBScanAccessPoints";
    /**
     * Set only by StartWifiManager; onReceive and the empty-results log in UpdateApList
     * dereference it, so calling them before it is set throws a NullPointerException.
     */
    public static WifiManager MBWifiManager;
    //  Wifi scan receiver
    public static WifiReceiver receiverWifi = new WifiReceiver();
    //  wifi Info lists
    public static ArrayList<ApInfo> mApBeaconList = new ArrayList<ApInfo>();
    /**
     * Best reading per MAC built from scan broadcasts and read by UpdateApList; nothing in this
     * class clears it, so it only grows or changes in place.
     */
    public static ArrayList<ApInfo> mScanResultsApList = new ArrayList<ApInfo>();

    /// <summary>
    /// Store the wifi manager and turn wifi on if wifi checks are enabled
    /// </summary>
    public static void StartWifiManager (WifiManager mWifiService) {

        // Any exception, such as a null mWifiService while the setting is on, is only logged, so
        // the caller gets no sign of failure.
        try {
            MBWifiManager = mWifiService;
            if (AppSettings.settingDataWifiOn) {

                if (!MBWifiManager.isWifiEnabled()) {

                    FileManager.saveExtraLogging("MBScanAccessPoints- StartWifiManager - Wifi is turned on");
                    MBWifiManager.setWifiEnabled(true);
                } else {

                    FileManager.saveLogging("MBScanAccessPoints- StartWifiManager - Wifi is already on");
                }
            } else {

                FileManager.saveLogging("MBScanAccessPoints- StartWifiManager, Data(Wifi) check turned off by user");
            }
        } catch (Exception e) {

            Log.e(TAG, "Exception StartWifiManager " + e.toString());
        }
    }

    /// <summary>
    /// Update the ap list with current scanned aps
    /// </summary>
    public static void UpdateApList () {
        //  add all scanned access points with correct rssi value to the beacon list
        //  only once
        FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, ScanresultList = " + mScanResultsApList.size());

        // With no scanned entries the method only logs the Wi-Fi state, which needs MBWifiManager
        // to be set.
        if (mScanResultsApList.size() > 0) {

            for(int i = 0; i < mScanResultsApList.size(); i++) {

                // The empty-list case only skips the MAC search and applies the same threshold as
                // the else branch; once one item is added, later items take the else branch.
                if (mApBeaconList.size() == 0) {

                    // compareSignalLevel is negative when the first level is weaker than the
                    // second, so the test passes only for a strictly stronger scan: with a minimum
                    // of -80, a level of -70 is added while -80 itself is rejected.
                    if (WifiManager.compareSignalLevel(AppSettings.settingMinRSSILevel, mScanResultsApList.get(i).RssiValue) < 0) {

                        FileManager.saveExtraLogging("MBScanAccessPointsUpdateApList - Item Added, RSSI OK, MAC = " + mScanResultsApList.get(i).MacAddress);
                        // A fresh ApInfo is filled field by field, so the beacon list never shares
                        // objects with the scan list and later updates to one leave the other
                        // unchanged.
                        ApInfo mAPInfo = new ApInfo();
                        mAPInfo.MacAddress = mScanResultsApList.get(i).MacAddress;
                        mAPInfo.SSID = mScanResultsApList.get(i).SSID;
                        mAPInfo.RssiValue = mScanResultsApList.get(i).RssiValue;
                        mAPInfo.stRssiValue = mScanResultsApList.get(i).stRssiValue;
                        // getTimeInMillis gives epoch milliseconds whatever the time zone, so the
                        // GMT zone does not change the stored value.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        mAPInfo.apDateTimeInMs = cal.getTimeInMillis();
                        // Inserting at index 0 keeps the newest entries at the front, so the trim
                        // in onReceive drops the oldest-added one.
                        mApBeaconList.add(0, mAPInfo);
                    } else {

                        FileManager.saveExtraLogging("MBScanAccessPointsUpdateApList - Item NOT Added, RSSI NOK, MAC = " + mScanResultsApList.get(i).MacAddress);
                    }
                } else {
                    //  list not empty, check if MAC address already exist
                    int foundItem = 99;
                    // 99 stays as the "not found" mark; if several entries share this MAC, the
                    // last matching index wins.
                    for (int j = 0; j < mApBeaconList.size(); j++) {

                        if (mScanResultsApList.get(i).MacAddress.equals(mApBeaconList.get(j).MacAddress)) {

                            foundItem = j;
                        }
                    }

                    if (foundItem != 99) {
                        FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, MAC " + mScanResultsApList.get(i).MacAddress + " already exist in list, check if rssi value is better");

                        //  item exist, is RSSI value better ?
                        if (WifiManager.compareSignalLevel(mApBeaconList.get(foundItem).RssiValue, mScanResultsApList.get(i).RssiValue) < 0) {
                            //  rssi val better, replace
                            FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, item changed, rssi better");
                            // Only a strictly stronger reading replaces the stored one, so the
                            // entry keeps the best level seen and when it was seen; the SSID is
                            // not updated.
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            mApBeaconList.get(foundItem).apDateTimeInMs = cal.getTimeInMillis();
                            mApBeaconList.get(foundItem).RssiValue = mScanResultsApList.get(i).RssiValue;
                            // stRssiValue is already text, so String.valueOf passes it through
                            // unchanged, turning null into the text "null".
                            mApBeaconList.get(foundItem).stRssiValue = String.valueOf(mScanResultsApList.get(i).stRssiValue);
                        } else {

                            //  RSSI value not better, no action
                            FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, item not changed, rssi worse");
                        }

                    } else {

                        //  item does not exist, add if rssi signal is ok
                        if (WifiManager.compareSignalLevel(AppSettings.settingMinRSSILevel, mScanResultsApList.get(i).RssiValue) < 0) {

                            FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, AP Added, RSSI OK, MAC = " + mScanResultsApList.get(i).MacAddress);
                            //  RSSI ok
                            ApInfo mAPInfo = new ApInfo();
                            // Same copy and insert-at-front rules as the empty-list branch above.
                            mAPInfo.SSID = mScanResultsApList.get(i).SSID;
                            mAPInfo.MacAddress = mScanResultsApList.get(i).MacAddress;
                            mAPInfo.RssiValue = mScanResultsApList.get(i).RssiValue;
                            mAPInfo.stRssiValue = mScanResultsApList.get(i).stRssiValue;

                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            mAPInfo.apDateTimeInMs = cal.getTimeInMillis();
                            mApBeaconList.add(0, mAPInfo);
                        } else {

                            FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList, AP not Added, RSSI NOK, MAC = " + mScanResultsApList.get(i).MacAddress);
                        }
                    }
                }
            }
        } else {

            FileManager.saveExtraLogging("MBScanAccessPoints ***** UpdateApList(), no results after scan : Wifistate = " + MBWifiManager.getWifiState());
        }

        FileManager.saveExtraLogging("MBScanAccessPoints - UpdateApList Finished");
    }



    //  scanned access point info
    public static class ApInfo {

        public String SSID;
        /**
         * BSSID of the access point; both merges use it as the unique key, compared with equals.
         */
        public String MacAddress;
        /**
         * Level in dBm as given by ScanResult.level; a higher, less negative value is stronger.
         */
        public int RssiValue;
        /**
         * Text form of RssiValue, rewritten on each update so both forms agree.
         */
        public String stRssiValue;
        /**
         * Epoch milliseconds when the entry was added or last strengthened; boxed, so it stays
         * null until set.
         */
        public Long apDateTimeInMs;
    }

    /// <summary>
    /// call when a wifi scan is performed
    /// </summary>
    public static class WifiReceiver extends BroadcastReceiver {

        WifiReceiver() {}

        /**
         * Runs for each scan broadcast. Results are merged only outside standby.
         * Otherwise they are dropped with only a log line.
         */
        @Override
        public void onReceive(Context c, Intent intent) {

            // Read before the standby test so both branches can clear the list; throws if
            // StartWifiManager has not stored a manager yet.
            List<ScanResult> results = MBWifiManager.getScanResults();

            //  only when not in standby
            if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {

                //  merge scan results into list
                if (results.size() > 0) {

                    FileManager.saveExtraLogging("MBScanAccessPoints - period scan, start add to beacon list, scanned result size = " + results.size() + ", Scan result AP list size = " + mScanResultsApList.size());

                    // An exception stops the merge midway; entries handled before it stay in the
                    // list and the trim below still runs.
                    try {

                        // Same merge rules as UpdateApList, but from ScanResult: BSSID becomes the
                        // MAC key and level the RSSI.
                        for (int i = 0; i < results.size(); i++) {

                            FileManager.saveExtraLogging("MBScanAccessPoints - result item : MAC = " + results.get(i).BSSID + " RSSI  = " + results.get(i).level);

                            //  check if list is empty
                            if (mScanResultsApList.size() == 0) {
                                //  empty
                                FileManager.saveExtraLogging("MBScanAccessPoints - List empty, add if RSSI is OK");
                                //  new item, check RSSI value
                                if (WifiManager.compareSignalLevel(AppSettings.settingMinRSSILevel, results.get(i).level) < 0) {

                                    //  RSSI is OK, add it to the list.
                                    FileManager.saveExtraLogging("MBScanAccessPoints - RSSI OK");
                                    ApInfo mAPInfo = new ApInfo();
                                    mAPInfo.MacAddress = results.get(i).BSSID;
                                    mAPInfo.SSID = results.get(i).SSID;
                                    mAPInfo.RssiValue = results.get(i).level;
                                    // Derived from the int just set, so the text and number forms
                                    // match from the start.
                                    mAPInfo.stRssiValue = String.valueOf(mAPInfo.RssiValue);

                                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                                    mAPInfo.apDateTimeInMs = cal.getTimeInMillis();
                                    mScanResultsApList.add(0, mAPInfo);
                                } else {
                                    FileManager.saveExtraLogging("MBScanAccessPoints - RSSI NOK");
                                }
                            } else {

                                //  list not empty, check if MAC address already exist
                                int foundItem = -1;
                                // -1 means no match; with duplicate MACs in the list the last
                                // matching index wins.
                                for (int j = 0; j < mScanResultsApList.size(); j++) {

                                    if (results.get(i).BSSID.equals(mScanResultsApList.get(j).MacAddress)) {

                                        foundItem = j;
                                    }
                                }
                                if (foundItem != -1) {

                                    FileManager.saveExtraLogging("MBScanAccessPoints -already exist in beacon list, check if rssi value is better");
                                    //  item does already exist, is RSSI value better ?
                                    if (WifiManager.compareSignalLevel(mScanResultsApList.get(foundItem).RssiValue, results.get(i).level) < 0) {
                                        //  rssi better, replace
                                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                        // A stronger reading replaces level, text and time; a
                                        // weaker or equal one is ignored without a log line.
                                        mScanResultsApList.get(foundItem).apDateTimeInMs = cal.getTimeInMillis();
                                        mScanResultsApList.get(foundItem).RssiValue = results.get(i).level;
                                        mScanResultsApList.get(foundItem).stRssiValue = String.valueOf(results.get(i).level);
                                    }
                                } else {

                                    FileManager.saveExtraLogging("MBScanAccessPoints - does not exist in beacon list, check if rssi value is OK");
                                    //  new item, check RSSI value
                                    if (WifiManager.compareSignalLevel(AppSettings.settingMinRSSILevel, results.get(i).level) < 0) {

                                        FileManager.saveExtraLogging("MBScanAccessPoints - AP Added, RSSI OK");

                                        //  RSSI is OK, add it to the list.
                                        ApInfo mAPInfo = new ApInfo();
                                        mAPInfo.SSID = results.get(i).SSID;
                                        mAPInfo.MacAddress = results.get(i).BSSID;
                                        mAPInfo.RssiValue = results.get(i).level;
                                        mAPInfo.stRssiValue = String.valueOf(mAPInfo.RssiValue);

                                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                        mAPInfo.apDateTimeInMs = cal.getTimeInMillis();

                                        // Newest entries go to the front of the list.
                                        mScanResultsApList.add(0, mAPInfo);
                                    } else {

                                        FileManager.saveExtraLogging("MBScanAccessPoints - AP not added, RSSI NOK");
                                    }
                                }
                            }
                        }
                        FileManager.saveExtraLogging("MBScanAccessPoints - period scan, Scan result AP list size after update = " + mScanResultsApList.size());
                    } catch (Exception e) {

                        FileManager.saveExtraLogging("MBScanAccessPoints - Exception adding to list exception = " + e.toString());
                    }


                    try {

                        // This trims mApBeaconList, not the list merged above, and removes at most
                        // one entry per broadcast: a list three over the limit needs three more
                        // non-standby broadcasts with results to come back to the limit.
                        if (mApBeaconList.size() > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {

                            FileManager.saveLogging("Wifireceiver - Beacon list >30, remove last");
                            mApBeaconList.remove(mApBeaconList.size() - 1);
                        }
                    } catch (Exception e) {
                        FileManager.saveExtraLogging("MBScanAccessPoints - removing from list exception = " + e.toString());
                    }
                }

                try {
                    // Clearing comes after the merge has copied every needed field into ApInfo
                    // objects, so no stored entry depends on this list.
                    results.clear();
                } catch (Exception e) {

                    FileManager.saveExtraLogging("Wifireceiver - results cleared exception = " + e.toString());
                }

            } else {

                // In standby the results are read and discarded, so readings from that period
                // never reach either list.
                FileManager.saveLogging("Wifireceiver skipped (standby)");
                results.clear();
            }
        }
    }
}
