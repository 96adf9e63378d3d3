/*
 * Gathers the constants the service shares: Flic app credentials, risk levels and risk values
 * linked to charging, button and NFC identifiers, cause codes sent with events, indoor-location
 * block sizes and device types, battery thresholds, timeouts and time spans. Several fields are
 * static but not final, so they can be reassigned at run time. The time values derived from other
 * fields are computed once, when the class initialises, from the values present at that moment.
 */
package com.obvolor.my_bodyguard.Service;

public class MBConstants {
	
		/**
		 * Passed to FlicManager.setAppCredentials by MBData.setFlicCredentials, together with the
		 * secret below.
		 */
		public static String FLIC_KEY = "YOUR_FLIC_APP_ID";
		public static String FLIC_SECRET = "YOUR_FLIC_APP_SECRET";		
	
    	public static final int ALARM_EFFECT_BTN_DOWN = 0;
    	public static final int ALARM_EFFECT_BTN_RELEASED = 1;
    	public static final int ALARM_EFFECT_NFC_TAG_SCANNED = 2;

    	/**
    	 * MBData.buttonRiscValue holds one of these; the Flic double-click switch acts only at
    	 * RISC_STATUS_HIGH.
    	 */
    	public static final int RISC_STATUS_STANDBY = 0;				// Idle
    	public static final int RISC_STATUS_LOW = 1;
    	public static final int RISC_STATUS_HIGH = 2;
    	
    	public static final int RISC_VALUE_AFTER_CHARGING_STANDBY = 0;				// Idle
    	public static final int RISC_VALUE_AFTER_CHARGING_LOW_RISC = 1;
    	public static final int RISC_VALUE_AFTER_CHARGING_HIGH_RISC = 2;

    	public static final int RISC_VALUE_DURING_CHARGING_STANDBY = 1;				// Idle
    	public static final int RISC_VALUE_DURING_CHARGING_LOW_RISC = 2;
    	
    	public static final int RISC_BUTTON_USER_RIGHTS_NONE = 0;
    	public static final int RISC_BUTTON_USER_RIGHTS_ONLY_HIGH_LOW = 1;
    	public static final int RISC_BUTTON_USER_RIGHTS_ALL = 2;
    	
    	public static final int BTN_POLICE_SUPPORT=0;					// ID
        public static final int BTN_ASSISTANCE=1;
        public static final int BTN_TEST_RECOVERY=2;
        
        /**
         * String forms of the three button IDs above, with the same digits.
         */
        public static final String STRING_BTN_POLICE_SUPPORT="0";
        public static final String STRING_BTN_ASSISTANCE_SUPPORT="1";
        public static final String STRING_BTN_TEST_RECOVERY="2";
        
        
        public static int NR_OF_RETRYS = 5;
        public static int NFC_VALUE_OFF = 0;
    	public static int NFC_VALUE_ID_TAG = 1;
    	public static int NFC_VALUE_BEACON = 2;
    	public static int NFC_VALUE_WATERSENSOR = 3;
    	
        public static int VIBRATION_ALARM_TIME = 2000;
	    public static int VIBRATION_RELEASE_TIME = 300;
	    
        public static final int EXT_BTN_HOME = 1;								// External button presses
        public static final int EXT_BTN_CAMERA = 2;
        public static final int EXT_BTN_SEARCH = 3;
        public static final int EXT_BTN_BACK = 4;
        public static final int EXT_BTN_VOL_UP = 5;
        public static final int EXT_BTN_VOL_DWN = 6;
        public static final int EXT_BTN_HEADSET_HOOK =  7;
        
        /**
         * Three-digit strings passed as the cause argument of DataManager.SetupEventDataL. For
         * example, a long Flic release sends CAUSE_BUTTON_RELEASED_BY_USER, and switching motion
         * watching sends CAUSE_MOVSTART or CAUSE_MOVSTOP.
         */
        public static final String CAUSE_POWER_UP = "003";						// Event cause codes
        public static final String CAUSE_POWER_DOWN = "004";
        public static final String CAUSE_INACTIVITY = "005";
        public static final String CAUSE_NEW_SIM_CARD_MYAPP = "011";
        public static final String CAUSE_LOGISTIC = "012";
        public static final String CAUSE_CENTER_POSITION = "013";
        public static final String CAUSE_WAKEUP = "014";
        public static final String CAUSE_BUTTON_RELEASED_BY_USER = "017";
        public static final String CAUSE_BUTTON_PRESSED_BY_USER = "000";
        public static final String CAUSE_BUTTON_PRESSED_ID_TAG = "018";
        public static final String CAUSE_STILL_ALIVE = "022";
        
        public static final String CAUSE_MOVSTART = "030";			
        public static final String CAUSE_MOVSTOP = "031";			

        public static final String CAUSE_BAT_CHARGING = "036";
        public static final String CAUSE_BAT_FULL = "037";
        public static final String CAUSE_EXT_POWER = "038";
        public static final String CAUSE_BAT_POWER = "039";
        public static final String CAUSE_BAT_LOW = "040";
        
        public static final String CAUSE_INDOOR_LOCATION_HISTORY = "016";
        public static final String CAUSE_INDOOR_LOCATION_HISTORY_BACKUP = "066";
        
        // Indoor location
        public static final int BEACON_BLOK_SIZE = 32;
    	public static final int BEACON_BLOK_DATA_LENTGH = 28;
    	public static final int BEACON_LIST_SIZE=11;
    	public static final Byte DEVICE_TYPE_BEACON = 0x01;          // Simple Ibeacon
    	public static final Byte DEVICE_TYPE_ID_TAGS = 0x05;          // Own identification tags (NFC)
    	public static final Byte DEVICE_TYPE_ACCESS_POINT = 0x10;     // Wifi Access points
    	public static final Byte DEVICE_TYPE_BLUETOOTH_BEACON  = 0x11;     // Simple Ibeacon
        public static final Byte DEVICE_TYPE_NFC_BEACON  = 0x12;     // Own identification tags

        public static final Byte COMMAND_LOCATION_INFO = 0x01;
        public static final Byte NO_DATA = 0x00;
        
        // Battery settings
        public static final int BAT_LEVEL_CRITICAL = 15;
        public static final int BAT_LEVEL_OK = 30;
        public static final int BAT_LEVEL_FULL = 100;
        public static final int SENDDATA_TIMEOUT = 20;
        public static final int SETUPSTREAM_TIMEOUT = 10;
        public static final int SEND_SMS_TIMEOUT = 20;
        
        public static int DTMF_NO_CONTROL = 9999;
        
        public static int SCREEN_SETTINGS = 1;
        public static int SCREEN_DEBUG = 2;
        public static int SCREEN_EXIT = 9;
        
        public static final int SMS_TYPE_OFFSET = 2;
        public static final int SMS_CONF_OFFSET = 24;
        
        public static int TIME_ONE_SECOND = 1000;
        /**
         * Divisor that turns settingMinButtonPressTime into the threshold compared with the Flic
         * press-duration counter.
         */
        public static int TIME_ONE_TENTH_SECOND = 100;
        /**
         * Milliseconds that must pass after MBData.StartAppTimeinMills before FileManager saves or
         * loads the transmit queue.
         */
        public static long TIME_SAVE_OK = 30000;
        /**
         * Derived at class initialisation: TIME_TEN_SECONDS is 10000 and TIME_ONE_MINUTE is 60000,
         * and a later change to TIME_ONE_SECOND does not update them.
         */
        public static int TIME_TEN_SECONDS = TIME_ONE_SECOND * 10;
        public static int TIME_ONE_MINUTE = TIME_ONE_SECOND * 60;
        public static int ONE_MINUTE = 60;
        
        public static int PAUZE_TIME_FOREVER = 9999;
        
        public static int EXT_BUTTON_TIMEOUT_TIME = 600;
        
        public static final int MAX_LEN_SUBSCRIPTION = 30;
        
        /**
         * Evaluates to 60000 * 5 = 300000, fixed when the class initialises from TIME_ONE_MINUTE
         * declared above.
         */
        public static long TIME_UPDATE_LOCATION_AFTER_ALARM = TIME_ONE_MINUTE * 5;							// 5 minutes		
        
}
