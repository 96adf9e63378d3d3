/*
 * Holds the app's runtime configuration as public static fields that any code can read, filled
 * from Android SharedPreferences. UpdateSettings copies a fixed set of preference keys into these
 * fields, falls back to built-in defaults for keys never stored, then sets settingsUpdated and
 * writes a device and settings summary to the log file. The four ...FromSMS methods take values
 * already held in SMSConfig and store them under the same keys that UpdateSettings reads. Three of
 * them also set the matching fields at once. UpdateAppSettingsFromSMS only stores its values, so
 * they reach the fields on the next UpdateSettings call. Reader and writers must agree on each key
 * name and on its stored type: numbers as strings, flags as booleans.
 */
package com.obvolor.my_bodyguard.Service;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Static-only holder with no instance state, so every value here is process-wide and shared by
 * every caller that reads AppSettings.
 */
public class AppSettings {
    /**
     * Used as a prefix in the file log lines and in the settings summary written by
     * UpdateSettings.
     */
    private static final String TAG = "AppSettings";
    // Default waarden
    public static String defaultLoginUrl = "http://www.alarmcentre.example/login";
    /**
     * Only seeds settingVideoUrl, and no method in this class reassigns that field. UpdateSettings
     * loads settingWebviewUrl from pref_new_videourl_value2 instead, so settingVideoUrl keeps this
     * value.
     */
    public static String defaultVideoUrl = "https://youtu.be/example";
    /**
     * Fallback for pref_new_videourl_value2 when UpdateSettings finds no stored value, and the
     * starting value of settingWebviewUrl.
     */
    public static String defaultWebviewUrl = "http://video.alarmcentre.example/instructie/app+?version=app";
    public static String defaultSubsctiption = "Meldkamer Example";
    /**
     * Kept as a String, not a number: the leading zeros would be lost as an int, and 13 digits
     * exceed int's maximum of 2147483647. It also seeds settingDtmfNumber and is that field's
     * fallback in UpdateSettings.
     */
    public static String defaultAlarmNumber = "0031000000001"; //Nummer waar alarm opgebeld wordt
    public static String defaultObvolorSmsNumber = "0031000000002";
    public static String defaultSmsNumber = "0031000000003";    //Nummer die sms stuurt bij alarm
    // Uitgelezen waarde
    public static int settingUpdateInterval = 30500;                //Standaard 30.5 seconden
    /**
     * Starting values until UpdateSettings runs. It then reloads both from pref_password and
     * pref_exit_password with these same strings as fallbacks, and the summary log prints only
     * asterisks for them.
     */
    public static String settingPassword = "12345";
    public static String settingExitPassword = "54321";
    /**
     * These copy the default* fields, which must stay declared above them because Java rejects a
     * simple-name forward reference in a static initializer.
     */
    public static String settingLoginUrl = defaultLoginUrl;
    public static String settingVideoUrl = defaultVideoUrl;
    public static String settingWebviewUrl = defaultWebviewUrl;
    public static String settingSubsctiption = defaultSubsctiption;
    /**
     * Loaded from pref_buttonPressTime, not from pref_minButtonPressTime, which feeds
     * settingMinButtonPressTime. Both are milliseconds: 3000 means the alarm press must last 3 s,
     * against 0.6 s for an ordinary press.
     */
    public static int settingMinAlarmButtonPressTime = 3000;
    public static int settingMinButtonPressTime = 600;        //msec
    public static int settingExtButton = 7;                // 7 = default instelling externe knoppen
    /**
     * Seconds, while the update, Wi-Fi and BTLE intervals nearby are in milliseconds; the unit has
     * to be checked per field before comparing values.
     */
    public static int settingAliveIntervalTime = 15; // 15 sec default
    public static boolean settingAutoSwitchActivatedButtonAfterCharging = false;
    public static boolean settingUserCanSwitchOnOffButton = true;  //default on in app
    public static boolean settingUserCanSwitchActivePauseButton = true;    //default on in app
    /**
     * Not loaded from preferences and not assigned by any method in this class, so it stays at 25.
     */
    public static int MAX_NUMBER_OF_ITEMS_IN_LIST = 25; // max aantal items in recycled list
    /**
     * Overwritten by UpdateSettings from pref_server_url and pref_server_port, and directly by
     * UpdateServerSettingsFromSMS, which also stores both keys.
     */
    public static String settingServerIP = "edge.alarmcentre.example";
    public static int settingServerPort = 9170;
    public static int settingLengthOfBeaconList = 20; //Max lengte van beacon list, wordt meegegeven aan server
    public static int settingLengthOfHistoryBeaconList = 5; //Max lengte van history beacon list , dit is de meeste recente beacon
    public static int settingWifiScanInterval = 20000;  //msec
    public static int settingLengthOfAPScanList = 20; //Max lengte van AP list, wordt meegegeven aan server
    public static int settingMinRSSILevel = -90;  // Alles wat beneden deze waarde komt wordt niet gebruikt.
    //BTLE beacons vervangen Wifi ?
    public static boolean settingUseBtleBeacons = false;  //default off
    public static int settingBtleScanInterval = 5000;   // msec. Dit is tijdsduur dat gescanned wordt voor beacons
    public static int settingBtleScanTimeout = 5000;   // msec
    public static int settingLengthOfBtleBeaconList = 20; //Max lengte van beacon list, wordt meegegeven aan server
    public static int settingMinBtleRSSILevel = -90;  // Alles wat beneden deze waarde komt wordt niet gebruikt.
    public static boolean settingUseFlicButton = true;
    public static boolean settingUserFlicActiveSwitch = true;    //default on in app
    //CP sensoren vervangen Wifi ?
    public static int settingCPInterval = 180000;  //msec
    /**
     * In days, unlike settingCPInterval, which is in milliseconds: 180000 ms is 3 minutes.
     */
    public static int settingCPAge = 7; //dagen
    public static int settingCPMaxListLength = 20; // aantal
    public static int settingCPLowPowerInterval = 60;
    public static boolean settingUseCP = true;  //default on
    /**
     * UpdateSettings replaces this with the int parsed from pref_use_nfc_tags, using the string
     * "0" as its fallback.
     */
    public static int settingNFCValue = MBConstants.NFC_VALUE_OFF;  //Nfc Tag settings
    public static boolean settingUseGPSLocation = true;
    public static boolean settingUseNetworkLocation = true;
    public static int settingLocationScanInterval = 180000;  //3 min default
    /**
     * The three distances below are in metres and are loaded from pref_minAccuracyDistance,
     * pref_currentLocationDistance and pref_newLocationDistance. No SMS method in this class
     * writes those keys.
     */
    public static int settingMinAccuracyDistance = 30;  //meter nauwkeurigheid distance to determine new location
    public static int settingCurrentLocationDistance = 30;  //meter max distance for current location
    public static int settingNewLocationDistance = 300;  //meter distance for new location
    public static int settingGpsTimeOut = 120000;  //2 min default
    //Tijden van Motion functies onderling relevant
    public static boolean settingUseMotionOverall = true; //Motion gebruikt? default on
    public static boolean settingUseMotionWithCharger = true; //Motion gebruiken tijdens laden ? default on
    /**
     * The only float setting. UpdateSettings reads it with Float.parseFloat from
     * pref_MotionFactor, so "0.2" becomes 0.2f.
     */
    public static float settingMotionFactor = 0.2f;  //Factor voor motion detect
    public static int settingMotionFilterTime = 10; //Motion filter tijd in sec.
    public static int settingNomotionAlertTime = 30; //No Motion alert tijd in sec.
    public static int settingNomotionTime = 120; //No motion detectie tijd in sec
    public static int settingMinMotionFilterTime = 2; //Min motion filter value
    public static int settingMinNomotionFilterTime = 4; //Min no motion filter value
    public static int settingMotionTime = 20; //Motion detectie tijd in seconden
    public static int settingPauzeTime = 3600; //Pauze tijd in seconde (60min default)
    /**
     * Not read by UpdateSettings and not assigned by any method in this class, so it holds 30 s
     * from this initializer.
     */
    public static int settingWaitAckUserTime = 30; //Wacht tijd na alarm voor user ack in sec
    public static boolean settingUseDTMF = false;
    public static boolean settingUseAlarmCalling = true;
    /**
     * Shares its default with the alarm number, so without a stored pref_dtmf_number the DTMF
     * number and defaultAlarmNumber are the same string.
     */
    public static String settingDtmfNumber = defaultAlarmNumber;
    public static int settingDtmfStableTime = 20000;  //20 sec default
    public static boolean settingUseSMS = true;
    public static String settingObvolorSmsNumber = defaultObvolorSmsNumber;
    public static String settingSmsNumber = defaultSmsNumber;
    public static boolean settingUseDebug = false;  //defaul is off
    public static int settingDebugScreenRefreshTime = 30000;  // 30 seconds default
    public static boolean settingLoggingOn = false;  //default off
    public static boolean settingDataWifiOn = true;
    public static boolean settingDataGprsOn = true;
    /**
     * Loaded from pref_save_file_size, which no SMS method in this class writes.
     */
    public static int settingSaveFileSize = 30; // 30 kbyte default


    /**
     * UpdateSettings replaces these three with ints parsed from string preferences, using
     * fallbacks "2", "1" and "1". UpdateAppSettingsFromSMS stores them with String.valueOf so that
     * parse succeeds.
     */
    public static int settingUserRightsRiscButton = MBConstants.RISC_BUTTON_USER_RIGHTS_ALL; //De rechten voor de gebruikersknop (0..3)
    public static int settingRiscButtonValueDuringCharging = MBConstants.RISC_VALUE_DURING_CHARGING_STANDBY; //De gebruikersknop tijdens laden (0x0(0..1)
    public static int settingRiscButtonValueAfterCharging = MBConstants.RISC_VALUE_AFTER_CHARGING_LOW_RISC; //De gebruikersknop na laden (0x0(0..1)

    /**
     * Set to true only as the last field assignment of UpdateSettings, and no method in this class
     * sets it back to false. If a parse throws part-way, it keeps its previous value.
     */
    public static boolean settingsUpdated = false; //Dit wordt true als de settings geschreven zijn, dan pas mogen de uitgelezen waarden gebruikt worden


    /**
     * Get the setting for the app and if strings defined in AppSettings.java.
     * Default it will get the settings and if not found it will get de defaults
     */
    public static void UpdateSettings(SharedPreferences mSharedPref) {
        // Each getString returns the stored value, or the given fallback when the key is absent.
        // Numeric settings are stored as strings and converted with Integer.parseInt. No exception
        // is caught here: a stored value such as "abc" throws NumberFormatException to the caller.
        // Fields assigned before the failing line then hold new values, later ones keep their old
        // values, settingsUpdated is not set and no summary is logged.
        settingSubsctiption = mSharedPref.getString("pref_subscription_value", defaultSubsctiption);
        settingLoginUrl = mSharedPref.getString("pref_loginurl_value", defaultLoginUrl);
        // The webview field reads pref_new_videourl_value2; no SMS method in this class writes
        // this key or pref_loginurl_value.
        settingWebviewUrl = mSharedPref.getString("pref_new_videourl_value2", defaultWebviewUrl);
        // The fallback "30500" parses to 30500 ms, which is 30.5 s.
        settingUpdateInterval = Integer.parseInt(mSharedPref.getString("pref_updateInterval", "30500")); //30.5 sec
        // UpdateAppSettingsFromSMS writes pref_buttonPressTime but not pref_minButtonPressTime, so
        // only the alarm press time can change through SMS.
        settingMinAlarmButtonPressTime = Integer.parseInt(mSharedPref.getString("pref_buttonPressTime", "3000")); //3sec
        settingMinButtonPressTime = Integer.parseInt(mSharedPref.getString("pref_minButtonPressTime", "600")); //600msec
        settingExtButton = Integer.parseInt(mSharedPref.getString("pref_extButton", "7"));
        settingAliveIntervalTime = Integer.parseInt(mSharedPref.getString("pref_alive_interval", "15")); //15sec default
        // getBoolean throws ClassCastException if the key was stored as another type. Flags must
        // therefore be written with putBoolean, as the SMS methods do.
        settingAutoSwitchActivatedButtonAfterCharging = mSharedPref.getBoolean("pref_auto_switch_activated", false);

        // For example, with no stored value the fallback "2" gives 2; UpdateAppSettingsFromSMS
        // writes this key from SMSConfig.settingUserRightsRiscButton.
        settingUserRightsRiscButton = Integer.parseInt(mSharedPref.getString("pref_user_rights_risc_button_value", "2"));//0x2 default
        settingRiscButtonValueDuringCharging = Integer.parseInt(mSharedPref.getString("pref_user_rights_risc_button_duringcharging_value", "1"));//0x1 default
        settingRiscButtonValueAfterCharging = Integer.parseInt(mSharedPref.getString("pref_user_rights_risc_button_aftercharging_value", "1"));//0x1 default

        settingUserCanSwitchOnOffButton = mSharedPref.getBoolean("pref_switch_On_Off_button", true);
        settingUserCanSwitchActivePauseButton = mSharedPref.getBoolean("pref_switch_Active_Pause_button", true);
        // Reads back what UpdateServerSettingsFromSMS stores. The port string must parse as an
        // int, or the exception ends the load here.
        settingServerIP = mSharedPref.getString("pref_server_url", "edge.alarmcentre.example");
        settingServerPort = Integer.parseInt(mSharedPref.getString("pref_server_port", "9170"));
        settingLengthOfBeaconList = Integer.parseInt(mSharedPref.getString("pref_length_Beacon_List", "20"));
        settingLengthOfHistoryBeaconList = Integer.parseInt(mSharedPref.getString("pref_length_History_Beacon_List", "5"));
        settingWifiScanInterval = Integer.parseInt(mSharedPref.getString("pref_wifiscan_interval", "20000"));
        settingLengthOfAPScanList = Integer.parseInt(mSharedPref.getString("pref_length_AP_List", "20"));
        settingMinRSSILevel = Integer.parseInt(mSharedPref.getString("pref_min_RSSI_Level", "-90"));

        //BTLE beacons vervangen Wifi ?
        settingUseBtleBeacons = mSharedPref.getBoolean("pref_use_Btle", false);
        // Both fallbacks are 5000 ms, so by default the scan interval and the scan timeout are
        // equal.
        settingBtleScanInterval = Integer.parseInt(mSharedPref.getString("pref_btlescan_interval", "5000"));
        settingBtleScanTimeout = Integer.parseInt(mSharedPref.getString("pref_btlescan_timeout", "5000"));
        settingLengthOfBtleBeaconList = Integer.parseInt(mSharedPref.getString("pref_length_BtleBeacon_List", "20"));
        settingMinBtleRSSILevel = Integer.parseInt(mSharedPref.getString("pref_min_Btle_RSSI_Level", "-90"));
        settingUseFlicButton = mSharedPref.getBoolean("pref_use_flicbutton", true);
        settingUserFlicActiveSwitch = mSharedPref.getBoolean("pref_user_flic_for_switch_pause_active", true);

        //CP sensoren vervangen Wifi ?
        settingUseCP = mSharedPref.getBoolean("pref_use_cp", true);
        settingCPInterval = Integer.parseInt(mSharedPref.getString("pref_cp_interval", "180000"));
        settingCPAge = Integer.parseInt(mSharedPref.getString("pref_cp_age", "7"));
        settingCPLowPowerInterval = Integer.parseInt(mSharedPref.getString("pref_cp_low_power_interval", "60"));
        settingCPMaxListLength = Integer.parseInt(mSharedPref.getString("pref_cp_List_Length", "20"));

        settingNFCValue = Integer.parseInt(mSharedPref.getString("pref_use_nfc_tags", "0"));
        settingUseGPSLocation = mSharedPref.getBoolean("pref_use_GPS", true);
        settingUseNetworkLocation = mSharedPref.getBoolean("pref_use_NETWORK", true);
        // Fallback 180000 ms is 3 minutes.
        settingLocationScanInterval = Integer.parseInt(mSharedPref.getString("pref_locationInterval", "180000"));

        settingMinAccuracyDistance = Integer.parseInt(mSharedPref.getString("pref_minAccuracyDistance", "30"));
        settingCurrentLocationDistance = Integer.parseInt(mSharedPref.getString("pref_currentLocationDistance", "30"));
        settingNewLocationDistance = Integer.parseInt(mSharedPref.getString("pref_newLocationDistance", "300"));
        // Fallback 120000 ms is 2 minutes.
        settingGpsTimeOut = Integer.parseInt(mSharedPref.getString("pref_gpsTimeOut", "120000"));

        settingUseMotionOverall = mSharedPref.getBoolean("pref_use_motion", true);
        settingUseMotionWithCharger = mSharedPref.getBoolean("pref_use_motion_usb", true);
        // Float.parseFloat also accepts forms such as "2e-1", and throws NumberFormatException on
        // text that is not a number.
        settingMotionFactor = Float.parseFloat(mSharedPref.getString("pref_MotionFactor", "0.2"));
        settingMotionFilterTime = Integer.parseInt(mSharedPref.getString("pref_MotionFilterTime", "10"));
        settingNomotionAlertTime = Integer.parseInt(mSharedPref.getString("pref_NomotionAlertTime", "30"));
        settingNomotionTime = Integer.parseInt(mSharedPref.getString("pref_noMotionTime", "120"));
        settingMinMotionFilterTime = Integer.parseInt(mSharedPref.getString("pref_minMotionFilterTime", "2"));
        settingMinNomotionFilterTime = Integer.parseInt(mSharedPref.getString("pref_minNoMotionFilterTime", "4"));

        settingMotionTime = Integer.parseInt(mSharedPref.getString("pref_MotionTime", "20"));
        // In seconds: the fallback "3600" gives 60 minutes.
        settingPauzeTime = Integer.parseInt(mSharedPref.getString("pref_pauseTime", "3600"));

        settingUseDTMF = mSharedPref.getBoolean("pref_use_dtmf", false);
        settingUseAlarmCalling = mSharedPref.getBoolean("pref_use_alarm_calling", true);
        // Phone numbers are taken as stored, without parsing, so prefixes with leading zeros
        // survive.
        settingDtmfNumber = mSharedPref.getString("pref_dtmf_number", defaultAlarmNumber);
        settingDtmfStableTime = Integer.parseInt(mSharedPref.getString("pref_dtmfstableTime", "20000"));
        settingUseSMS = mSharedPref.getBoolean("pref_use_sms", true);
        settingSmsNumber = mSharedPref.getString("pref_sms_number", defaultSmsNumber);
        settingObvolorSmsNumber = mSharedPref.getString("pref_obvolor_sms_number", defaultObvolorSmsNumber);

        settingUseDebug = mSharedPref.getBoolean("pref_debug_on", false);
        settingDebugScreenRefreshTime = Integer.parseInt(mSharedPref.getString("pref_updateDebugRefreshTime", "30000"));

        settingLoggingOn = mSharedPref.getBoolean("pref_logging_on", false);

        settingDataWifiOn = mSharedPref.getBoolean("pref_data_wifi_on", true);
        settingDataGprsOn = mSharedPref.getBoolean("pref_data_gprs_on", true);
        settingSaveFileSize = Integer.parseInt(mSharedPref.getString("pref_save_file_size", "30"));
        // Read as plain strings; a stored value replaces the starting value set in the field
        // declarations.
        settingPassword = mSharedPref.getString("pref_password", "12345");
        settingExitPassword = mSharedPref.getString("pref_exit_password", "54321");

        // Set only after every setting above has been assigned, so a true value means the whole
        // set came from one complete load.
        settingsUpdated = true;
        // The summary starts with manufacturer, model, SDK level, Android release, app version and
        // IMEI, then lists each loaded value on its own CRLF-separated line. Both passwords are
        // printed as **** rather than their values.
        FileManager.saveLogging("\r\n-------------------------------------------------------------------"
                + " \r\n| Toestel :" + Build.MANUFACTURER + "-" + Build.MODEL +
                "\r\n| Android versie = " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE +
                "\r\n| SW(App) Version = " + MBData.MBversionName +
                "\r\n-------------------------------------------------------------------"+
                " \r\n" + TAG + " - UpdateSettings() :" +
                " \r\n -> Subscription = " + settingSubsctiption +
                "\r\n -> Login URL = " + settingLoginUrl +
                "\r\n -> Video URL = " + settingWebviewUrl +
                "\r\n -> Imei Number = " + MBData.MBImeiNumber +
                "\r\n -> Update Interval = " + settingUpdateInterval +
                "\r\n -> Key press time = " + settingMinButtonPressTime +
                "\r\n -> Alarm press time = " + settingMinAlarmButtonPressTime +
                "\r\n -> Ext button = " + settingExtButton +
                "\r\n -> Alive Interval = " + settingAliveIntervalTime +
                "\r\n -> Always activated after charging = " + settingAutoSwitchActivatedButtonAfterCharging +
                "\r\n -> Switch on/off button by user = " + settingUserCanSwitchOnOffButton +
                "\r\n -> Switch active/pause button by user = " + settingUserCanSwitchActivePauseButton +
                "\r\n -> Risc button user rights = " + settingUserRightsRiscButton +
                "\r\n -> Risc button value during charging = " + settingRiscButtonValueDuringCharging +
                "\r\n -> Risc button value after charging = " + settingRiscButtonValueAfterCharging +

                "\r\n -> Server URL = " + settingServerIP +
                "\r\n -> Server Port = " + settingServerPort +
                "\r\n -> Use BTLE = " + settingUseBtleBeacons +
                "\r\n -> BTLE Scan Interval = " + settingBtleScanInterval +
                "\r\n -> BTLE Scan TimeOut = " + settingBtleScanTimeout +
                "\r\n -> AP recent list Lentgh = " + settingLengthOfBtleBeaconList +
                "\r\n -> min RSSI level = " + settingMinBtleRSSILevel +
                "\r\n -> use flic button = " + settingUseFlicButton +
                "\r\n -> user flic btn switch active pause = " + settingUserFlicActiveSwitch +
                "\r\n -> Use CP = " + settingUseCP +
                "\r\n -> CP interval = " + settingCPInterval +
                "\r\n -> CP Age= " + settingCPAge +
                "\r\n -> CP low power interval = " + settingCPLowPowerInterval +
                "\r\n -> CP List length= " + settingCPMaxListLength +

                "\r\n -> NFC Setting = " + settingNFCValue +
                "\r\n -> Wifi Scan Interval = " + settingWifiScanInterval +
                "\r\n -> AP recent list Lentgh = " + settingLengthOfAPScanList +
                "\r\n -> min (wifi) RSSI level = " + settingMinRSSILevel +

                "\r\n -> Location Use GPS = " + settingUseGPSLocation +
                "\r\n -> Location Use Network = " + settingUseNetworkLocation +
                "\r\n -> Location Scan Interval = " + settingLocationScanInterval +
                "\r\n -> Location min Accuracy = " + settingMinAccuracyDistance +
                "\r\n -> Current Location Distance = " + settingCurrentLocationDistance +
                "\r\n -> New Location Distance = " + settingNewLocationDistance +
                "\r\n -> Gps timeout = " + settingGpsTimeOut +
                "\r\n -> Use motion overall= " + settingUseMotionOverall +
                "\r\n -> Use motion with Charger " + settingUseMotionWithCharger +

                "\r\n -> Motion factor= " + settingMotionFactor +
                "\r\n -> Motion Filter Time= " + settingMotionFilterTime +
                "\r\n -> No motion alert time = " + settingNomotionAlertTime +
                "\r\n -> No motion time= " + settingNomotionTime +
                "\r\n -> Min motion filter value= " + settingMinMotionFilterTime +
                "\r\n -> Min no motion filter value= " + settingMinNomotionFilterTime +

                "\r\n -> Motion time= " + settingMotionTime +
                "\r\n -> Pauze time = " + settingPauzeTime +  //Pauze tijd in seconde (60min default)
                "\r\n -> Use Alarm calling = " + settingUseAlarmCalling +
                "\r\n -> Use DTMF = " + settingUseDTMF +
                "\r\n -> DTMF Number = " + settingDtmfNumber +
                "\r\n -> DTMF stable time =" + settingDtmfStableTime +
                "\r\n -> Use SMS = " + settingUseSMS +
                "\r\n -> SMS Number = " + settingSmsNumber +
                "\r\n -> SMS(service) Number = " + settingObvolorSmsNumber +
                "\r\n -> Use Debug Screen = " + settingUseDebug +
                "\r\n -> Debug Screen Refresh time = " + settingDebugScreenRefreshTime +
                "\r\n -> Logging = " + settingLoggingOn +
                "\r\n -> DataWifi On = " + settingDataWifiOn +
                "\r\n -> DataGprs On = " + settingDataGprsOn +
                "\r\n -> Save file size = " + settingSaveFileSize +
                "\r\n -> password = ****" +
                "\r\n -> exitpassword = ****");
    }
    /**
     * Fill server settings from registration server(SMS message)
     */
    public static void UpdateServerSettingsFromSMS(SharedPreferences mSharedPref) {
        // This log line joins TAG and the method name with no separator.
        FileManager.saveLogging(TAG + "UpdateServerSettingsFromSMS");

        // The try covers both the field assignments and the preference writes. If commit or a
        // later step throws, the fields already hold the SMS values while storage may not, until
        // the next save or load.
        try {
            //Fill global variable
            settingServerIP = SMSConfig.settingServerIP;
            // The fields are set directly, so running code sees the new server without waiting for
            // a call to UpdateSettings.
            settingServerPort = SMSConfig.settingServerPort;
            //Fill in preferences
            SharedPreferences.Editor editor = mSharedPref.edit();
            // Both are stored as strings because UpdateSettings reads them with getString and
            // parses the port with Integer.parseInt. If SMSConfig.settingServerIP is null,
            // String.valueOf stores the text "null", which the next load then uses as the server
            // address.
            editor.putString("pref_server_url", String.valueOf(SMSConfig.settingServerIP));
            editor.putString("pref_server_port", String.valueOf(SMSConfig.settingServerPort));
            // commit writes synchronously and reports failure by returning false rather than
            // throwing. That result is not checked, so the catch below never sees a failed write.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "UpdateServerSettingsFromSMS, Exception = " + e.toString());
            FileManager.saveLogging(TAG + "UpdateServerSettingsFromSMS, Exception = " + e.toString());
        }
    }

    /**
     * Fill phone number settings from registration server(SMS message)
     */
    public static void UpdatePhoneSettingsFromSMS(SharedPreferences mSharedPref) {
        // Unlike the other SMS methods, this log line puts " - " between TAG and the method name.
        FileManager.saveLogging(TAG + " - UpdatePhoneSettingsFromSMS");

        try {
            //Fill global variables
            settingDtmfNumber = SMSConfig.settingDtmfNumber;
            // All three fields change before anything is stored, so code reading them sees the new
            // numbers even if a later commit fails.
            settingObvolorSmsNumber = SMSConfig.settingObvolorSmsNumber;
            settingSmsNumber = SMSConfig.settingSmsNumber;

            //Fill in preferences
            SharedPreferences.Editor editor = mSharedPref.edit();
            // Each commit writes the changes pending so far, which means three separate writes. If
            // an exception occurs after the first, the DTMF number is already stored while the SMS
            // numbers may not be.
            editor.putString("pref_dtmf_number", String.valueOf(SMSConfig.settingDtmfNumber));
            editor.commit();
            editor.putString("pref_obvolor_sms_number", String.valueOf(SMSConfig.settingObvolorSmsNumber));
            editor.commit();
            editor.putString("pref_sms_number", String.valueOf(SMSConfig.settingSmsNumber));
            editor.commit();
        } catch (Exception e) {
            // The Logcat message leaves out the method name; the file log line below includes it.
            Log.e(TAG, " - , Exception = " + e.toString());
            FileManager.saveLogging(TAG + " - UpdatePhoneSettingsFromSMS, Exception = " + e.toString());
        }
    }

    /**
     * Fill subscription from registration server(SMS message)
     */
    public static void UpdateSubscriptionFromSMS(SharedPreferences mSharedPref) {
        // Like the server and phone methods, this sets the field first and then stores it.
        FileManager.saveLogging(TAG + "UpdateSubscriptionFromSMS");

        try {
            //Fill global variable
            settingSubsctiption = SMSConfig.settingSubscription;
            //Fill in preferences
            SharedPreferences.Editor editor = mSharedPref.edit();
            // Uses pref_subscription_value, the key UpdateSettings reads into settingSubsctiption
            // with defaultSubsctiption as its fallback.
            editor.putString("pref_subscription_value", String.valueOf(SMSConfig.settingSubscription));
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "UpdateSubscriptionFromSMS, Exception = " + e.toString());
            FileManager.saveLogging(TAG + "UpdateSubscriptionFromSMS, Exception = " + e.toString());
        }
    }

    /**
     * Fill app settings from registration server(SMS message)
     */
    public static void UpdateAppSettingsFromSMS(SharedPreferences mSharedPref) {
        // Only preferences are written here and no field changes. Call UpdateSettings afterwards
        // so the running code picks up these values and settingsUpdated reflects them.
        FileManager.saveLogging(TAG + "UpdateAppSettingsFromSMS");

        try {
            //Fill in preferences
            SharedPreferences.Editor editor = mSharedPref.edit();
            // Numbers are stored as strings so the Integer.parseInt calls in UpdateSettings
            // succeed: an interval of 30500 is stored as "30500" and read back as 30500.
            editor.putString("pref_updateInterval", String.valueOf(SMSConfig.settingUpdateInterval));
            // The alarm press time goes to pref_buttonPressTime; pref_minButtonPressTime keeps
            // whatever value it had.
            editor.putString("pref_buttonPressTime", String.valueOf(SMSConfig.settingMinAlarmButtonPressTime));
            editor.putString("pref_extButton", String.valueOf(SMSConfig.settingExtButton));
            editor.putString("pref_alive_interval", String.valueOf(SMSConfig.settingAliveIntervalTime));
            // Stored under the key that UpdateSettings reads into
            // settingAutoSwitchActivatedButtonAfterCharging.
            editor.putBoolean("pref_auto_switch_activated", SMSConfig.settingAutoSwitchActivatedButton);
            editor.putBoolean("pref_switch_On_Off_button", SMSConfig.settingUserCanSwitchOnOffButton);
            editor.putBoolean("pref_switch_Active_Pause_button", SMSConfig.settingUserCanSwitchActivePauseButton);

            editor.putString("pref_length_Beacon_List", String.valueOf(SMSConfig.settingLengthOfBeaconList));
            editor.putString("pref_length_History_Beacon_List", String.valueOf(SMSConfig.settingLengthOfHistoryBeaconList));

            editor.putBoolean("pref_use_Btle", SMSConfig.settingUseBtleBeacons);
            editor.putString("pref_btlescan_interval", String.valueOf(SMSConfig.settingBtleScanInterval));
            editor.putString("pref_btlescan_timeout", String.valueOf(SMSConfig.settingBtleScanTimeout));
            editor.putString("pref_length_BtleBeacon_List", String.valueOf(SMSConfig.settingLengthOfBtleBeaconList));
            editor.putString("pref_min_Btle_RSSI_Level", String.valueOf(SMSConfig.settingMinBtleRSSILevel));

            editor.putBoolean("pref_use_flicbutton", SMSConfig.settingUseFlicButton);
            editor.putBoolean("pref_user_flic_for_switch_pause_active", SMSConfig.settingUserFlicActiveSwitch);

            editor.putBoolean("pref_use_cp", SMSConfig.settingUseCP);
            editor.putString("pref_cp_interval", String.valueOf(SMSConfig.settingCPInterval));
            editor.putString("pref_cp_age", String.valueOf(SMSConfig.settingCPAge));
            editor.putString("pref_cp_low_power_interval", String.valueOf(SMSConfig.settingCPLowPowerInterval));
            editor.putString("pref_cp_List_Length", String.valueOf(SMSConfig.settingCPMaxListLength));

            editor.putString("pref_use_nfc_tags", String.valueOf(SMSConfig.settingNFCValue));
            editor.putString("pref_wifiscan_interval", String.valueOf(SMSConfig.settingWifiScanInterval));
            editor.putString("pref_length_AP_List", String.valueOf(SMSConfig.settingLengthOfAPScanList));
            editor.putString("pref_min_RSSI_Level", String.valueOf(SMSConfig.settingMinRSSILevel));

            editor.putBoolean("pref_use_GPS", SMSConfig.settingUseGPSLocation);
            editor.putBoolean("pref_use_NETWORK", SMSConfig.settingUseNetworkLocation);
            editor.putString("pref_locationInterval", String.valueOf(SMSConfig.settingLocationScanInterval));

            // No location distance key is written here, so pref_minAccuracyDistance,
            // pref_currentLocationDistance and pref_newLocationDistance keep their stored values
            // or fallbacks.
            editor.putString("pref_gpsTimeOut", String.valueOf(SMSConfig.settingGpsTimeOut));
            editor.putBoolean("pref_use_motion", SMSConfig.settingUseMotionOverall);
            editor.putBoolean("pref_use_motion_usb", SMSConfig.settingUseMotionWithCharger);

            // Only these four motion times are written. pref_MotionFactor, pref_MotionFilterTime,
            // pref_minMotionFilterTime and pref_minNoMotionFilterTime are left unchanged.
            editor.putString("pref_NomotionAlertTime", String.valueOf(SMSConfig.settingNomotionAlertTime));
            editor.putString("pref_noMotionTime", String.valueOf(SMSConfig.settingNomotionTime));
            editor.putString("pref_MotionTime", String.valueOf(SMSConfig.settingMotionTime));
            editor.putString("pref_pauseTime", String.valueOf(SMSConfig.settingPauzeTime));

            editor.putBoolean("pref_use_dtmf", SMSConfig.settingUseDTMF);
            editor.putBoolean("pref_use_alarm_calling", SMSConfig.settingUseAlarmCalling);
            editor.putString("pref_dtmfstableTime", String.valueOf(SMSConfig.settingDtmfStableTime ));
            editor.putBoolean("pref_use_sms", SMSConfig.settingUseSMS);
            editor.putString("pref_updateDebugRefreshTime", String.valueOf(SMSConfig.settingDebugScreenRefreshTime));
            editor.putBoolean("pref_logging_on", SMSConfig.settingLoggingOn);
            editor.putBoolean("pref_data_wifi_on", SMSConfig.settingDataWifiOn);
            editor.putBoolean("pref_data_gprs_on", SMSConfig.settingDataGprsOn);
            // Passed to putString without String.valueOf, which requires these SMSConfig fields to
            // be Strings already.
            editor.putString("pref_password", SMSConfig.settingPassword);
            editor.putString("pref_exit_password", SMSConfig.settingExitPassword);

            // Stored as strings to match the Integer.parseInt reads in UpdateSettings.
            editor.putString("pref_user_rights_risc_button_value", String.valueOf(SMSConfig.settingUserRightsRiscButton));
            editor.putString("pref_user_rights_risc_button_duringcharging_value", String.valueOf(SMSConfig.settingRiscButtonValueDuringCharging));
            editor.putString("pref_user_rights_risc_button_aftercharging_value", String.valueOf(SMSConfig.settingRiscButtonValueAfterCharging));

            // One commit applies every put above in a single write, unlike the per-key commits in
            // UpdatePhoneSettingsFromSMS.
            editor.commit();
        } catch (Exception e) {
            // If reading an SMSConfig value or a put throws before commit, nothing from this batch
            // is stored, because the edits exist only in the editor until commit runs.
            Log.e(TAG, "UpdateAppSettingsFromSMS, Exception = " + e.toString());
            FileManager.saveLogging(TAG + "UpdateAppSettingsFromSMS, Exception = " + e.toString());
        }
    }


}
