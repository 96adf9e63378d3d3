/*
 * Gathers beacon sightings from NFC tags, Bluetooth LE scans and Wi-Fi access-point scans into one
 * shared static list. It also tracks which access points keep reappearing, to decide when to raise
 * a center-position event and how to set the low-power flag in MBData. UpdateBeaconList rebuilds
 * mBeaconList from snapshots of the scanner lists: NFC first, then BTLE, then access points, each
 * capped by a setting. RefreshCPList folds each access-point scan into the recent CP list and ages
 * its entries. CheckCPDataToSend drops young entries and compares the recent list and location
 * with the history saved when the last event was sent, and RefreshCPList skips its work while a
 * flag held by either method is set.
 */
package com.obvolor.my_bodyguard.Service.Beacons;

import android.os.Build;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBLocationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.TimeZone;

public class BeaconManager {
    // Tag for Log
    private static final String TAG = BeaconManager.class.getSimpleName();

    public static boolean   Inhibit_Beacon_Received = false;

    /**
     * Entry type of the BleManager and BtleManager scan lists; UpdateBeaconList copies its fields
     * into a new BeaconData and sorts by stRSSIValue.
     */
    public static class btleInfo {
        public String       MacAddress;
        public long         DateTimeInMs;
        public String       Name;
        public int          rssiValue;
        public int          battValue;
        public boolean      inhibitValue;
        /**
         * Text form of the signal strength and the sort key in UpdateBeaconList; a null here makes
         * the sort throw, and the exception is caught and logged, so the copy is used in whatever
         * order the sort left it.
         */
        public String       stRSSIValue;
    }

    // Class used to store beacon info for BTLE beacons, access points (wifi) and NFC tags
    public static class BeaconData {
        public String       MacAddress;
        /**
         * Boxed, so it can be null; AddNFCTag fills it with the current epoch time in
         * milliseconds.
         */
        public Long         apDateTimeInMs;
        public int          RssiValue;
        public int          BattValue;
        public boolean      InhibitValue;
        /**
         * One of the MBConstants DEVICE_TYPE_ values; AddNFCTag sets it only for the ID_TAG and
         * BEACON NFC settings, otherwise the byte default 0 remains.
         */
        public byte         DeviceType;

    }

    // List of NFC, BTLE and WiFi beacon info
    public static ArrayList<BeaconData> mBeaconList = new ArrayList<>();

    // List of received NFC tags
    public static ArrayList<BeaconData> mNFCTagList = new ArrayList<>();


    /**
     * Rebuilds mBeaconList from scratch, in the order NFC tags, BTLE beacons, access points. Every
     * entry is a new BeaconData filled field by field, so changing mBeaconList entries does not
     * touch the objects held in the scanner or NFC lists.
     */
    public static void UpdateBeaconList() {

        // Only one of the two BTLE copies is filled, chosen by SDK level; the other stays empty
        // for the whole call.
        ArrayList<btleInfo> mtmpBtleBeaconList = new ArrayList<>();
        ArrayList<btleInfo> mtmpPreLollipopBtleBeaconList = new ArrayList<>();
        ArrayList<MBScanAccesspoints.ApInfo> mtmpApBeaconList = new ArrayList<>();


        // Emptied first so each call reflects only the current snapshots and never carries entries
        // over from an earlier call.
        mBeaconList.clear();

        // Add NFC list to beacon list
        if(AppSettings.settingNFCValue > MBConstants.NFC_VALUE_OFF) {
            // A shallow clone: the BeaconData objects are shared with mNFCTagList, but their
            // fields are copied into new objects below.
            ArrayList<BeaconData> cloneList = (ArrayList<BeaconData>) mNFCTagList.clone();

            int length = cloneList.size();

            // The NFC count is capped by the BTLE list-length setting. Because AddNFCTag puts new
            // tags at index 0, the cap keeps the tags first seen most recently; for example 5 tags
            // and a cap of 3 keep the three newest.
            if (length > AppSettings.settingLengthOfBtleBeaconList) {
                length = AppSettings.settingLengthOfBtleBeaconList;
            }

            for (int i = 0; i < length; i++) {
                BeaconData mNFCTag = new BeaconData();

                mNFCTag.MacAddress = cloneList.get(i).MacAddress;
                mNFCTag.apDateTimeInMs = cloneList.get(i).apDateTimeInMs;
                mNFCTag.BattValue = cloneList.get(i).BattValue;
                mNFCTag.InhibitValue = cloneList.get(i).InhibitValue;
                mNFCTag.RssiValue = cloneList.get(i).RssiValue;
                mNFCTag.DeviceType = cloneList.get(i).DeviceType;

                // add to beacon list used to transfer data
                mBeaconList.add(mNFCTag);
            }
        }

        // first sort arraylist , most close value on top
        // Add Btle list to beacon list
        if(AppSettings.settingUseBtleBeacons) {
            // Lollipop and later read BleManager's list, older releases BtleManager's; the same
            // SDK test is repeated below so each step works on the matching copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // convert original list to new list
                mtmpBtleBeaconList = (ArrayList<btleInfo>) BleManager.mBtleBeaconList.clone();
            } else {
                // convert original list to new list
                mtmpPreLollipopBtleBeaconList = (ArrayList<btleInfo>) BtleManager.mBtleBeaconList.clone();
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // A list of one entry is left as it is. The ordering compares the text of
                    // stRSSIValue, not the numeric rssiValue.
                    if (mtmpBtleBeaconList.size() > 1) {
                        Collections.sort(mtmpBtleBeaconList, new Comparator<btleInfo>() {
                            @Override
                            public int compare(btleInfo lhs, btleInfo rhs) {
                                // For example "-45" sorts before "-70" because the second
                                // characters compare as '4' before '7'.
                                return lhs.stRSSIValue.compareTo(rhs.stRSSIValue);
                            }
                        });
                    }

                } else {
                    if (mtmpPreLollipopBtleBeaconList.size() > 1) {
                        Collections.sort(mtmpPreLollipopBtleBeaconList, new Comparator<btleInfo>() {
                            @Override
                            public int compare(btleInfo lhs, btleInfo rhs) {
                                return lhs.stRSSIValue.compareTo(rhs.stRSSIValue);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception sort Btle Beacons " + ex.toString());
            }

            int length = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                length = mtmpBtleBeaconList.size();
            } else {
                length = mtmpPreLollipopBtleBeaconList.size();
            }

            // Entries past the cap in sorted order are dropped; a cap of 0 or less adds no BTLE
            // entries at all.
            if (length > AppSettings.settingLengthOfBtleBeaconList) {
                length = AppSettings.settingLengthOfBtleBeaconList;
            }

            for (int i = 0; i < length; i++) {
                BeaconData mBeaconData = new BeaconData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBeaconData.MacAddress = mtmpBtleBeaconList.get(i).MacAddress;
                    mBeaconData.apDateTimeInMs = mtmpBtleBeaconList.get(i).DateTimeInMs;
                    mBeaconData.BattValue = mtmpBtleBeaconList.get(i).battValue;
                    mBeaconData.InhibitValue = mtmpBtleBeaconList.get(i).inhibitValue;
                    mBeaconData.RssiValue = mtmpBtleBeaconList.get(i).rssiValue;
                    // Every BTLE entry is typed as a Bluetooth beacon whichever manager supplied
                    // it.
                    mBeaconData.DeviceType = MBConstants.DEVICE_TYPE_BLUETOOTH_BEACON;
                } else {
                    mBeaconData.MacAddress = mtmpPreLollipopBtleBeaconList.get(i).MacAddress;
                    mBeaconData.apDateTimeInMs = mtmpPreLollipopBtleBeaconList.get(i).DateTimeInMs;
                    mBeaconData.BattValue = mtmpPreLollipopBtleBeaconList.get(i).battValue;
                    mBeaconData.InhibitValue = mtmpPreLollipopBtleBeaconList.get(i).inhibitValue;
                    mBeaconData.RssiValue = mtmpPreLollipopBtleBeaconList.get(i).rssiValue;
                    mBeaconData.DeviceType = MBConstants.DEVICE_TYPE_BLUETOOTH_BEACON;
                }

                // add to beacon list used to transfer data
                mBeaconList.add(mBeaconData);
            }
        }

        // Access points are always added; unlike NFC and BTLE, no setting switches them off here.
        // Sorting the clone leaves the order of mApBeaconList itself unchanged.
        ArrayList<MBScanAccesspoints.ApInfo> cloneList = (ArrayList<MBScanAccesspoints.ApInfo>) MBScanAccesspoints.mApBeaconList.clone();

        try {

            // first sort arraylist , most close value on top
            if(cloneList.size() > 2) {
                Collections.sort(cloneList, new Comparator<MBScanAccesspoints.ApInfo>() {
                    @Override
                    public int compare(MBScanAccesspoints.ApInfo lhs, MBScanAccesspoints.ApInfo rhs) {
                        return lhs.stRssiValue.compareTo(rhs.stRssiValue);
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception sort Access points " + ex.toString());
        }

        int length = cloneList.size();

        // Same capping as above, but with the access-point length setting.
        if(length > AppSettings.settingLengthOfAPScanList) {
            length = AppSettings.settingLengthOfAPScanList;
        }

        for(int i=0; i<length; i++ ) {
            BeaconData  mBeaconData = new BeaconData();

            mBeaconData.MacAddress = cloneList.get(i).MacAddress;
            mBeaconData.apDateTimeInMs = cloneList.get(i).apDateTimeInMs;
            // Access points carry no battery or inhibit data, so full battery and not inhibited
            // are filled in.
            mBeaconData.BattValue = MBConstants.BAT_LEVEL_FULL;
            mBeaconData.InhibitValue = false;
            mBeaconData.RssiValue = cloneList.get(i).RssiValue;
            mBeaconData.DeviceType = MBConstants.DEVICE_TYPE_ACCESS_POINT;

            // add to beacon list used to transfer data
            mBeaconList.add(mBeaconData);
        }
     }

    /**
     * Set while RefreshCPList runs; a call made during that time only logs and returns.
     */
    private static boolean updateLocked = false;
    /**
     * Set for the whole of CheckCPDataToSend; RefreshCPList checks it and skips merging while it
     * is set, so scans arriving then are not added to the recent list.
     */
    private static boolean CPDataSendingActive = false;

    // class used to store Access point info received in CP
    // it contains the Access point info + an age value counting how often it was seen in the scan results
    public static class CPBeaconData {
        public String       MacAddress;
        public Long         apDateTimeInMs;
        public int          RssiValue;
        public int          BattValue;
        public boolean      InhibitValue;
        public byte         DeviceType;
        /**
         * Raised by one for each RefreshCPList whose scan contains this MAC and lowered by one,
         * not below 0, for each that does not; CheckCPDataToSend keeps an entry only if age >
         * settingCPAge.
         */
        public int          age;
    }
    // arraylist containing all CP Beacon items
    public static class CPRecentData {
        /**
         * Kept newest-first, because RefreshCPList inserts new MACs at index 0.
         */
        public ArrayList<CPBeaconData>          mCPCBeaconList = new ArrayList<CPBeaconData>();
        /**
         * Location taken by CheckCPDataToSend when it evaluates the list.
         */
        public MBLocationManager.LocationInfo   CPLocation = new MBLocationManager.LocationInfo();
    }

    // arraylist containing all CP Beacon items
    static class CPHistoryData {
        /**
         * Replaced by CopyRecentToHistoryCP with a shallow clone of the recent list, so both lists
         * can hold the same CPBeaconData objects and age changes made through the recent list show
         * here too.
         */
        ArrayList<CPBeaconData> mCPCBeaconList = new ArrayList<>();
        MBLocationManager.LocationInfo CPLocation = new MBLocationManager.LocationInfo();
    }
    public static CPRecentData   mCPRecentData = new CPRecentData();
    public static CPHistoryData  mCPHistoryData = new CPHistoryData();

    // function to process Access point info received from the CP
    // the Access point info from the scan results is stored in the Recent accespoint list
    public static void RefreshCPList() {
        // Skipped, with only a log line, while CheckCPDataToSend is running or another
        // RefreshCPList holds updateLocked; the scan results of a skipped call are never merged.
        if (CPDataSendingActive == false) {
            if (updateLocked == false) {
                updateLocked = true;
                boolean itemInList = false;

                try {

                    FileManager.saveExtraLogging("BeaconManager - RefreshCPList()");

                    // copy the current scan results
                    ArrayList<MBScanAccesspoints.ApInfo> mRecentApList = new ArrayList<>();

                    // Shallow copy of the latest scan results; the ApInfo entries themselves are
                    // shared with the scanner list.
                    mRecentApList = (ArrayList<MBScanAccesspoints.ApInfo>) MBScanAccesspoints.mScanResultsApList.clone();

                    int recentListLength = mRecentApList.size();

                    // With no scan results nothing is added, but the age loop below still runs and
                    // lowers every entry's age by one, not below 0.
                    if (recentListLength != 0) {

                        int currentCPBeaconListSize = mCPRecentData.mCPCBeaconList.size();
                        FileManager.saveExtraLogging("BeaconManager - Update , recent list size = " + recentListLength + ", currentCPBeaconListSize = " + currentCPBeaconListSize);

                        for (int i = 0; i < recentListLength; i++) {
                            // check if first item need to be added to the list
                            if (mCPRecentData.mCPCBeaconList.size() == 0) {
                                // Reached only at i = 0 on an empty CP list, so recent entry 0 is
                                // the same entry as entry i; after this the list is never empty
                                // for the rest of the loop.
                                CPBeaconData mCPBeaconData = new CPBeaconData();

                                mCPBeaconData.age = 0;
                                mCPBeaconData.apDateTimeInMs = mRecentApList.get(0).apDateTimeInMs;
                                mCPBeaconData.MacAddress = mRecentApList.get(0).MacAddress;
                                mCPBeaconData.RssiValue = mRecentApList.get(0).RssiValue;
                                mCPBeaconData.BattValue = MBConstants.BAT_LEVEL_FULL;
                                mCPBeaconData.InhibitValue = false;
                                mCPBeaconData.DeviceType = MBConstants.DEVICE_TYPE_ACCESS_POINT;

                                mCPRecentData.mCPCBeaconList.add(0, mCPBeaconData);
                                FileManager.saveExtraLogging("BeaconManager - UpdateCPList, added first item to CP list with MAC " + mRecentApList.get(0).MacAddress);
                            } else {
                                // now check if new item is already in the list, if not then add it to the list
                                String compareMacAddress = mRecentApList.get(i).MacAddress;
                                // 99 marks "not found"; the inner loop keeps the last matching
                                // index rather than stopping at the first.
                                int foundItem = 99;
                                for (int j = 0; j < mCPRecentData.mCPCBeaconList.size(); j++) {
                                    String cpMacAddress = mCPRecentData.mCPCBeaconList.get(j).MacAddress;
                                    if (compareMacAddress.equals(cpMacAddress) == true) {
                                        foundItem = j;
                                    }
                                }

                                // Known MACs are left untouched here; their age is raised in the
                                // loop below. A MAC listed twice in one scan is added only once,
                                // because its second occurrence is found.
                                if (foundItem != 99) {
                                    FileManager.saveExtraLogging("BeaconManager - UpdateCPList, itam already in CP list with MAC " + mCPRecentData.mCPCBeaconList.get(foundItem).MacAddress);

                                } else {
                                    // item not yet in CP list, so add to list
                                    CPBeaconData mCPBeaconData = new CPBeaconData();

                                    mCPBeaconData.age = 0;
                                    mCPBeaconData.apDateTimeInMs = mRecentApList.get(i).apDateTimeInMs;
                                    mCPBeaconData.MacAddress = mRecentApList.get(i).MacAddress;
                                    mCPBeaconData.RssiValue = mRecentApList.get(i).RssiValue;
                                    mCPBeaconData.BattValue = MBConstants.BAT_LEVEL_FULL;
                                    mCPBeaconData.InhibitValue = false;
                                    mCPBeaconData.DeviceType = MBConstants.DEVICE_TYPE_ACCESS_POINT;

                                    // Inserting at the front keeps the list ordered from newest to
                                    // oldest first sighting.
                                    mCPRecentData.mCPCBeaconList.add(0, mCPBeaconData);
                                    FileManager.saveExtraLogging("BeaconManager - UpdateCPList, added item to cp list with MAC " + mRecentApList.get(i).MacAddress);
                                }
                            }
                        }
                    } else {
                        FileManager.saveExtraLogging("BeaconManager - UpdateCPList, recent beaconlist empty");
                    }

                    // now update age of items in CP list if they are in the recent received ap list,
                    // if not then reduce age if larger then 0, like that eventually in the CheckCPDataToSend function they will be removed
                    for (int j = 0; j < mCPRecentData.mCPCBeaconList.size(); j++) {
                        // Runs after the merge, so an entry added in this call is found in the
                        // scan and ends with age 1. Example: an access point seen in three
                        // refreshes in a row reaches age 3 and passes a settingCPAge of 2; if it
                        // then misses two refreshes it drops to 1 and would be pruned.
                        String compareMacAddress = mCPRecentData.mCPCBeaconList.get(j).MacAddress;

                        itemInList = false;

                        for (int i = 0; i < recentListLength; i++) {
                            String cpMacAddress = mRecentApList.get(i).MacAddress;

                            if (compareMacAddress.equals(cpMacAddress) == true) {
                                itemInList = true;
                            }
                        }

                        if (itemInList == false) {
                            // The floor at 0 means an entry never seen again stays at age 0 until
                            // CheckCPDataToSend removes it.
                            if (mCPRecentData.mCPCBeaconList.get(j).age > 0)
                                mCPRecentData.mCPCBeaconList.get(j).age--;

                            FileManager.saveExtraLogging("BeaconManager - UpdateCPList, item not in recent  received ap list Age decreased (" + mCPRecentData.mCPCBeaconList.get(j).age + ") for with MAC " + mCPRecentData.mCPCBeaconList.get(j).MacAddress);
                        } else {
                            mCPRecentData.mCPCBeaconList.get(j).age++;
                            FileManager.saveExtraLogging("BeaconManager - UpdateCPList, item in recent  received ap list Age increased(" + mCPRecentData.mCPCBeaconList.get(j).age + ") for with MAC " + mCPRecentData.mCPCBeaconList.get(j).MacAddress);
                        }
                    }
                }catch(Exception ex) {
                    Log.e(TAG, "Exception UpdateCPList "+ex.toString());
                }

                // Placed after the try/catch, so the lock is released even when a caught exception
                // cut the update short.
                updateLocked = false;
            } else {
                FileManager.saveExtraLogging("BeaconManager - UpdateCPList already busy");
            }
        } else {
            FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend busy");
        }
    }

    // function to handle the CP data
    // items that are not old enough are removed from the recent list, then the recent list and location
    // are compared with the history to decide whether to send a CP event and whether to stay in LOW power mode
    public static void CheckCPDataToSend() {
        float distance = 0;

        // Set before any work and cleared on every exit path below, so RefreshCPList leaves the
        // recent list alone until this method returns.
        CPDataSendingActive = true;

        // check if standby mode is active
        if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {

            try {
                FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend");

                // Pruning uses the iterator's own remove so entries can be dropped while walking
                // the list without a ConcurrentModificationException. An entry whose age equals
                // settingCPAge is removed too, since only a strictly larger age survives.
                ListIterator<CPBeaconData> item = mCPRecentData.mCPCBeaconList.listIterator();

                while (item.hasNext()) {
                    CPBeaconData mCPBeaconData = item.next();
                    if (mCPBeaconData.age > AppSettings.settingCPAge) {
                        FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, item (AGE) OK");
                    } else {
                        FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, remove item : " + mCPBeaconData.MacAddress);
                        item.remove();
                    }
                }

                // Surviving entries lead to one of three outcomes: send (history replaced, low
                // power on), drop the recent list only, or drop both lists with low power off.
                // With no survivors both lists are cleared and low power is switched off.
                if (mCPRecentData.mCPCBeaconList.size() > 0) {
                    if (mCPHistoryData.mCPCBeaconList.size() == 0) {
                        // no history value so just send CP data
                        FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list >0 and history CP data 0 so Send CP event, GOTO LOW_POWER");
                        // update recent location data
                        mCPRecentData.CPLocation.mLocation = MBLocationManager.GetLastLocationInfo(false).mLocation;
                        // With no history to compare against, the first surviving list is always
                        // sent and becomes the history.
                        SendCPData();
                    } else {
                        // update recent location data
                        mCPRecentData.CPLocation.mLocation = MBLocationManager.GetLastLocationInfo(false).mLocation;

                        float accuracy = mCPRecentData.CPLocation.mLocation.getAccuracy();

                        // A reported accuracy at or below settingMinAccuracyDistance counts as a
                        // usable fix; a larger value means the position is too uncertain, and only
                        // the access-point lists decide.
                        if (accuracy <= AppSettings.settingMinAccuracyDistance) {
                            FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, Accuracy OK");

                            // Distance from the location saved with the last sent event.
                            distance = mCPRecentData.CPLocation.mLocation.distanceTo(mCPHistoryData.CPLocation.mLocation);

                            FileManager.saveLogging("BeaconManager - CheckCPDataToSend() dist = " + distance);

                            // Still within settingCurrentLocationDistance: the event is sent only
                            // when CompareCPLists reports the lists differ; otherwise the recent
                            // list is dropped and the low-power flag keeps its value.
                            if (distance <= AppSettings.settingCurrentLocationDistance) {
                                FileManager.saveLogging("BeaconManager - CheckCPDataToSend() : dist <= " + AppSettings.settingCurrentLocationDistance);
                                // current location still same

                                if (CompareCPLists() == true) {
                                    FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list same, do not send CP and stay in low power");

                                    // CP lists are same, do not send CP
                                    // clear recent list
                                    ClearRecentCPList();
                                } else {
                                    FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list NOT same, send CP and stay in low power");
                                    SendCPData();
                                }
                            } else {
                                FileManager.saveLogging("BeaconManager - CheckCPDataToSend() : dist > " + AppSettings.settingCurrentLocationDistance);

                                // Subtracting the accuracy takes the smallest distance the device
                                // could have moved. Example: distance 120 and accuracy 30 give 90;
                                // with settingNewLocationDistance at 50 that counts as a new
                                // place, so nothing is sent, low power is turned off and only the
                                // recent list is cleared, keeping the history.
                                if ((distance - accuracy) > AppSettings.settingNewLocationDistance) {
                                    FileManager.saveLogging("BeaconManager - CheckCPDataToSend(), distance> NEW_DISTANCE, do not send CP and go to HIGH POWER");
                                    MBData.CP_Low_power_mode_active = false;
                                    ClearRecentCPList();
                                } else {
                                    FileManager.saveLogging("BeaconManager - CheckCPDataToSend(), distance< NEW_DISTANCE, send CP and go to LOW POWER");
                                    // Moved past settingCurrentLocationDistance but not clearly to
                                    // a new place: the list is sent and becomes the new history.
                                    SendCPData();
                                }
                            }
                        } else {
                            // With a poor fix no event is sent in either case below. Similar lists
                            // turn low power on; different lists turn it off and also drop the
                            // history, so the next surviving list is sent as new.
                            FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, Accuracy NOK : " + accuracy);

                            // compare cp lists and decide to stay in low power or clear data and go to high power
                            if (CompareCPLists() == true) {
                                FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list same, do not send CP and stay in LOW_POWER");

                                // CP lists are same, do not send CP, go to low power mode
                                MBData.CP_Low_power_mode_active = true;
                                // clear recent list
                                ClearRecentCPList();
                            } else {
                                FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list NOT same, do not send CP and go to HIGH_POWER");
                                // we are moving and need to go to high power mode
                                MBData.CP_Low_power_mode_active=false;
                                // clear all list
                                ClearHistoryCPList();
                                ClearRecentCPList();
                            }
                        }
                    }
                } else {
                    FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend, CP list = 0 no CP to send, GOTO HIGH_POWER");

                    // clear all list
                    ClearRecentCPList();
                    ClearHistoryCPList();
                    MBData.CP_Low_power_mode_active=false;
                }

                } catch (Exception ex) {

                // Cleared here and again after the catch; either way RefreshCPList can run again
                // after an exception.
                CPDataSendingActive = false;
                FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend,exception: " + ex.toString());
                Log.e(TAG, "Exception CheckCPDataToSend "+ex.toString());
            }

            CPDataSendingActive = false;
        } else {
            // In standby nothing is pruned, compared or sent, and CP_Low_power_mode_active keeps
            // its value.
            CPDataSendingActive = false;
            FileManager.saveExtraLogging("BeaconManager - CheckCPDataToSend skipped, standby mode");
        }

    }

    /**
     * The history is replaced before the event is set up, so the next CheckCPDataToSend compares
     * against the data just sent. The recent list is not cleared here and keeps ageing through
     * RefreshCPList.
     */
    private static void SendCPData() {
        // copy Recent data to history data object
        CopyRecentToHistoryCP();

        FileManager.saveExtraLogging("BeaconManager - SendCPData()");

        // setup event with CP data
        DataManager.SetupEventDataCP(1, MBConstants.CAUSE_CENTER_POSITION);

        // and set low power mode active
        MBData.CP_Low_power_mode_active = true;
    }

    /**
     * Empties the BTLE and access-point source lists, the merged list, the NFC list and both CP
     * lists. MBScanAccesspoints.mScanResultsApList, which RefreshCPList reads, is not cleared
     * here, and the low-power flag is left as it is.
     */
    public static void ClearAllBeaconLists() {
        FileManager.saveExtraLogging("BeaconManager - ClearAllBeaconLists");

        // Clear all Scan results ap lists
        MBScanAccesspoints.mApBeaconList.clear();

        BtleManager.mBtleBeaconList.clear();
        BleManager.mBtleBeaconList.clear();

        mBeaconList.clear();
        mNFCTagList.clear();

        ClearHistoryCPList();
        ClearRecentCPList();

    }

    /**
     * With an empty history, the next CheckCPDataToSend that has surviving entries sends them at
     * once.
     */
    private static void ClearHistoryCPList() {
        FileManager.saveExtraLogging("BeaconManager - ClearHistoryCPList");

        mCPHistoryData.mCPCBeaconList.clear();
    }

    private static void ClearRecentCPList() {
        FileManager.saveExtraLogging("BeaconManager - ClearRecentCPList");

        mCPRecentData.mCPCBeaconList.clear();
    }

    /**
     * Returns true when the recent and history lists are close: the number of matching MAC pairs,
     * doubled, must reach the size of the larger list. The two branches differ only in which list
     * the outer loop walks, which does not change the count; the branch just chooses the size to
     * compare against. A MAC that appears twice in one list is counted once per matching pair. An
     * exception leaves the result false.
     */
    private static boolean CompareCPLists() {
        int  foundTtems = 0;
        boolean retval = false;

        FileManager.saveExtraLogging("BeaconManager - CompareCPLists()");

        int recent_listSize = mCPRecentData.mCPCBeaconList.size();

        int history_listSize = mCPHistoryData.mCPCBeaconList.size();

        try {

            FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> recent size = " + recent_listSize + ", history size = " + history_listSize);

            if ( recent_listSize > history_listSize) {
                // recent list bigger, so check for new items in recent list
                FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> new item(s) in recent list");

                foundTtems = 0;
                ListIterator<CPBeaconData> itHistory = mCPHistoryData.mCPCBeaconList.listIterator();

                while (itHistory.hasNext()) {
                    CPBeaconData mHistoryCPBeaconData = itHistory.next();

                    ListIterator<CPBeaconData> itRecent = mCPRecentData.mCPCBeaconList.listIterator();
                    while (itRecent.hasNext()) {
                        CPBeaconData mRecentCPBeaconData = itRecent.next();

                        FileManager.saveExtraLogging("BeaconManager - recentMacAddress = " + mRecentCPBeaconData.MacAddress + ", historyMacAddress = " + mHistoryCPBeaconData.MacAddress);

                        if (mHistoryCPBeaconData.MacAddress.equals(mRecentCPBeaconData.MacAddress)) {
                            foundTtems++;
                        }
                    }
                }
                FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> foundTtems = " + foundTtems);

                // Example: recent 5, history 3 and 3 matches give 6 >= 5, so the lists count as
                // the same; with 2 matches, 4 < 5, so they differ.
                if ((foundTtems*2) < recent_listSize){
                    FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> list NOT same, difference between recent and history more than 50% of history items");
                } else {
                    FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> list almost same, difference between recent and history less than 50% of history items");
                    retval = true;
                }
            } else {
                FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> recent size  equal or smaller than history");

                foundTtems = 0;
                // history =or > then recent, so now check if old items in recent list were in history list
                ListIterator<CPBeaconData> itRecent = mCPRecentData.mCPCBeaconList.listIterator();
                while (itRecent.hasNext()) {
                    CPBeaconData mRecentCPBeaconData = itRecent.next();

                    ListIterator<CPBeaconData> itHistory = mCPHistoryData.mCPCBeaconList.listIterator();
                    while (itHistory.hasNext()) {
                        CPBeaconData mHistoryCPBeaconData = itHistory.next();

                        FileManager.saveExtraLogging("BeaconManager - recentMacAddress = " + mRecentCPBeaconData.MacAddress + ", historyMacAddress = " + mHistoryCPBeaconData.MacAddress);

                        if (mRecentCPBeaconData.MacAddress.equals(mHistoryCPBeaconData.MacAddress)) {
                            foundTtems++;
                        }
                    }
                }
                FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> foundTtems = " + foundTtems);

                // Example: recent 2, history 4 and 2 matches give 4 >= 4, so the lists count as
                // the same; with 1 match, 2 < 4, so they differ. Two empty lists give 0 >= 0 and
                // count as the same.
                if ((foundTtems * 2) < history_listSize) {
                    FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> list NOT same, difference between recent and history more than 50% of history items");
                } else {
                    FileManager.saveExtraLogging("BeaconManager - CompareCPLists() -> list almost same, difference between recent and history less than 50% of history items");
                    retval = true;
                }
            }
        } catch (Exception ex) {
            FileManager.saveExtraLogging("BeaconManager - CompareCPLists,exception: " + ex.toString());
            Log.e(TAG, "Exception CompareCPLists "+ex.toString());
        }

        //if retval is false list are changed, if true there are not so much diff between the lists
        return retval;
    }

    /**
     * The history gets its own ArrayList from the clone, so later clearing the recent list leaves
     * it intact. Its CPBeaconData entries and location object are the same objects the recent data
     * holds.
     */
    private static void CopyRecentToHistoryCP() {
        try {
            FileManager.saveExtraLogging("BeaconManager - CopyRecentToHistoryCP()");
            mCPHistoryData.CPLocation.mLocation = mCPRecentData.CPLocation.mLocation;
            mCPHistoryData.mCPCBeaconList = (ArrayList<CPBeaconData>) mCPRecentData.mCPCBeaconList.clone();
        } catch (Exception ex) {
            FileManager.saveExtraLogging("BeaconManager - CopyRecentToHistoryCP,exception: " + ex.toString());
            Log.e(TAG, "Exception CopyRecentToHistoryCP "+ex.toString());
        }
    }

    // add NFC tag info to mNFCTagList arraylist
    public static void AddNFCTag(String mac) {

        // Builds an entry for mac. A new MAC is inserted at the front of mNFCTagList and raises an
        // event; a MAC already listed only has its time refreshed.
        BeaconData  mTagInfo = new BeaconData();

        // getTimeInMillis returns epoch milliseconds, which do not depend on the GMT zone chosen.
        Calendar    cal= Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        mTagInfo.apDateTimeInMs = cal.getTimeInMillis();
        mTagInfo.BattValue = MBConstants.BAT_LEVEL_FULL;

        // Any other NFC setting leaves DeviceType at its default 0.
        if(AppSettings.settingNFCValue == MBConstants.NFC_VALUE_ID_TAG)
            mTagInfo.DeviceType = MBConstants.DEVICE_TYPE_ID_TAGS;
        else if(AppSettings.settingNFCValue == MBConstants.NFC_VALUE_BEACON)
            mTagInfo.DeviceType = MBConstants.DEVICE_TYPE_NFC_BEACON;

        mTagInfo.MacAddress = mac;
        mTagInfo.InhibitValue = false;
        mTagInfo.RssiValue = -1;

        boolean sendUpdate = false;

        // if list empty then just add
        if(mNFCTagList.size() == 0) {
            // On an empty list the tag is added here and then found by the search below at index
            // 0, so only its time is rewritten with the same value and it is not added twice; one
            // event is still raised.
            FileManager.saveLogging("BeaconManager- addNFCTag, new in list");
            mNFCTagList.add(mTagInfo);
            sendUpdate = true;
        }

        FileManager.saveLogging("BeaconManager- AddNFCTag - Check if items already exist in nfc tag list");
        // 99 marks "not found"; the loop keeps the last matching index.
        int foundItem = 99;
        // check if item already in list or not, if so then is already in list and do not add
        for(int j=0; j<mNFCTagList.size(); j++) {
            // A null mac throws NullPointerException here, after it may already have been added to
            // an empty list.
            if (mTagInfo.MacAddress.equals(mNFCTagList.get(j).MacAddress) == true) {
                foundItem = j;
            }
        }

        // A known tag keeps its position in the list and raises no event; only its time changes.
        if(foundItem != 99) {
            FileManager.saveLogging("BeaconManager- AddNFCTag - Item already in list");
            // update date
            mNFCTagList.get(foundItem).apDateTimeInMs = mTagInfo.apDateTimeInMs;
        } else {
            FileManager.saveLogging("BeaconManager- AddNFCTag - Item new in list, so insert");
            mNFCTagList.add(0, mTagInfo);
            sendUpdate = true;
        }

        // SetupEventDataL runs at most once per call: for the first tag in an empty list or for a
        // MAC not yet listed.
        if(sendUpdate) DataManager.SetupEventDataL(1, MBConstants.CAUSE_BUTTON_PRESSED_ID_TAG);

    }
}
