/*
 * Holds the service's shared run-time state in mutable static fields that code across the package
 * reads and writes. This includes the current risk level, whether high-risk motion watching is
 * active, refresh flags for the main screen, and the start time that controls when FileManager
 * saves the queue. The two risk setters change the level and mark the screen values for refresh,
 * then persist them through MBService.SaveButtonValues. setFlicCredentials registers the Flic app
 * credentials with the library.
 */
package com.obvolor.my_bodyguard.Service;

import io.flic.lib.FlicManager;

public class MBData {
		private static final String TAG = "MBData";
		public static String imsiNumber = "";
		public static boolean sendIMSIData = false;
		public static String MBversionName;
		public static String MBImeiNumber;
		public static String MBSerialNumber;
        public static boolean MediaButtonConfirmed = false;
        public static boolean updatePauzeButtonAfterChargingRelase = false;
        public static boolean updatePauzeButtonAfterDoubleClickFlicButton = false;
        
        public static boolean refreshRiscValues = true;
        
    	public static int AliveCounter = 0;
        
        public static boolean CP_Low_power_mode_active = false;
        public static boolean CP_Low_power_SkipGpsLocation = false;
        public static boolean PowerUpEventSendAfterStartup = false;
        public static boolean FlicButtonGrabbed = false;
        /**
         * Zero means not yet set; FileManager does not save or load the transmit queue until this
         * is positive.
         */
        public static long StartAppTimeinMills = 0;
        public static long RunningTimer = 0;

        
    	/**
    	 * Starts at the low level; the Flic double-click switch acts only at RISC_STATUS_HIGH.
    	 */
    	public static int buttonRiscValue = MBConstants.RISC_STATUS_LOW;								// Current risc value
        public static boolean buttonHighRiscMotionActive = true;
        public static boolean RedAlarmActive = false;
        public static boolean GreenAlarmActive = false;
        public static boolean OrangeAlarmActive = false;
        public static boolean ExternallRedAlarmActive = false;
    	public static final boolean DedugOn = false;
    	public static boolean Relais_Extern_Contact = true;
    	
    	public static boolean PowerUpFromMediabuttonReceived = false;
        public static boolean PowerUpFromMediabuttonEventHandled = false;
        
        public static boolean PowerUpFromSOSbuttonReceived = false;
        public static boolean PowerUpFromSOSbuttonEventHandled = false;
    	
        public static boolean UpdateLocationAfterAlarm = false;
        public static boolean LocationManagerResetAfterAlarm = false;
       
		    
        /**
         * Switches the CPU to high power first, then sets the high level and the caller's motion
         * choice, zeroes the motion pause timer and persists the button values.
         */
        public static void SetMainscreenToHighRisc(boolean motionactive) {
        	MBService.SetCPUToHighPower();
        	FileManager.saveLogging(TAG + " - SetMainscreenToHighRisc() motionactive = " + motionactive);
        	buttonRiscValue = MBConstants.RISC_STATUS_HIGH;
        	Relais_Extern_Contact = true;
            refreshRiscValues = true;
            
            buttonHighRiscMotionActive = motionactive;
            MotionManager.timerPauze = 0; 
            MBService.SaveButtonValues();
        } 
 	    
        /**
         * Unlike the high-risk setter, this leaves buttonHighRiscMotionActive and the pause timer
         * unchanged.
         */
        public static void SetMainscreenToLowRisc() {
     	   FileManager.saveLogging(TAG + " - SetMainscreenToLowRisc()");
     	   buttonRiscValue = MBConstants.RISC_STATUS_LOW;
     	   Relais_Extern_Contact = true;
     	   refreshRiscValues = true;
     	   MBService.SaveButtonValues();
        }
	 
	 public static void setFlicCredentials() {
		 FileManager.saveLogging(TAG + " - setFlicCredentials " );
		 FlicManager.setAppCredentials(MBConstants.FLIC_KEY, MBConstants.FLIC_SECRET, "Guard+");
	 }
}
