/*
 * Turns Flic button events into a press state machine held in static fields, so other code can
 * read it and move it forward through the getters, setters and increase methods. A down press
 * moves the idle state to PRESSED only when the app has marked itself active for Flic. An up press
 * then resets, sends a release event or advances an alarm state, depending on where that state has
 * since been moved. Single clicks can flag a pending motion pre-alarm for cancelling, and double
 * clicks switch high-risk motion watching between active and paused through
 * SwitchMotionActivePause. Queued events, and events while the Flic setting is off, are only
 * logged.
 */
package com.obvolor.my_bodyguard.Service;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.Data.DataManager;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;

public class FlicEventReceiver extends FlicBroadcastReceiver {
    private String TAG = "FlicButtonReceiver";
    /**
     * Set by other code; while it is false, a down press in the idle state is ignored.
     */
    public static boolean AppisActiveForFlic = false;
    /**
     * Raised when a long enough press sends a release event; this class never clears it.
     */
    public static boolean showReleaseToast = false;
    public static boolean showAlarmToast = false;
    /**
     * Raised by a single click while the motion manager waits for user acknowledgement; this class
     * never clears it.
     */
    public static boolean flicCancelMotionAlarm = false;
    private Intent screenIntent;
    private Vibrator mVibrator;
    /**
     * Both counters are zeroed at the start of each press and on every reset, and they grow by one
     * per call to the increase methods; the up handler compares flicButtonPressDuration with
     * settingMinButtonPressTime divided by TIME_ONE_TENTH_SECOND.
     */
    private static long flicButtonPressDuration = 0;
    private static long flicPressEffectDuration = 0;
    /**
     * Static, so every receiver instance created for an event sees the same state.
     */
    private static StateFlicButton mStateFlicButton = StateFlicButton.STATE_FLIC_BTN_IDLE;
    
    /**
     * This class itself only sets IDLE, PRESSED, REL_AFTER_DOWN_WAIT_SEND and RELEASED_WAIT_SEND;
     * DOWN, SEND_ALARM and ALARM_SEND_WAIT_RELEASE_BTN can only come from setStateFlicButton,
     * because the field is private.
     */
    public enum StateFlicButton
    {
    	STATE_FLIC_BTN_IDLE,
    	STATE_FLIC_BTN_PRESSED,
    	STATE_FLIC_BTN_DOWN,
    	STATE_FLIC_REL_AFTER_DOWN_WAIT_SEND,
    	STATE_FLIC_BTN_SEND_ALARM,
    	STATE_FLIC_BTN_RELEASED_WAIT_SEND,
    	STATE_FLIC_BTN_ALARM_SEND_WAIT_RELEASE_BTN,
    }

    public static StateFlicButton getStateFlicButton() {
		return mStateFlicButton;
	}

	public static void setStateFlicButton(StateFlicButton mStateFlicButton) {
		FlicEventReceiver.mStateFlicButton = mStateFlicButton;
	}

	public static long getFlicButtonPressDuration() {
		return flicButtonPressDuration;
	}

	public static void setFlicButtonPressDuration(long flicButtonPressDuration) {
		FlicEventReceiver.flicButtonPressDuration = flicButtonPressDuration;
	}


	public static long getFlicPressEffectDuration() {
		return flicPressEffectDuration;
	}

	public static void setFlicPressEffectDuration(long flicPressEffectDuration) {
		FlicEventReceiver.flicPressEffectDuration = flicPressEffectDuration;
	}

	public static void increaseFlicPressEffectDuration() {
		FlicEventReceiver.flicPressEffectDuration = FlicEventReceiver.flicPressEffectDuration + 1;
	}
	
	public static void increaseFlicButtonPressDuration() {
		FlicEventReceiver.flicButtonPressDuration = FlicEventReceiver.flicButtonPressDuration + 1;
	}

	/**
	 * Called when the library asks for app credentials, which setFlicCredentials supplies; the
	 * vibrator is obtained from the application context.
	 */
	@Override
    protected void onRequestAppCredentials(Context context) {
		FileManager.saveLogging(TAG + "- onRequestAppCredentials");
        MBData.setFlicCredentials();
        mVibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
	
	@Override
    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    	FileManager.saveLogging(TAG + "- onButtonUpOrDown, wasQueued = " + wasQueued + ", timediff = " + timeDiff);
        if (wasQueued) {
            // When an event is queued, multiple events may be delivered at the same time.
        	FileManager.saveLogging(TAG + "- onButtonUpOrDown, wasQueued!!!!!!!");
        } else {
            if(AppSettings.settingUseFlicButton == true) {
	            // A new press starts only from IDLE, with both counters zeroed first, so a down
	            // press while any other state is pending is logged and dropped.
	            if (isDown) {
	            	if(mStateFlicButton == StateFlicButton.STATE_FLIC_BTN_IDLE) {
	            		if(AppisActiveForFlic == true) {
		            		flicButtonPressDuration = 0;
		            		flicPressEffectDuration = 0;
		            		mStateFlicButton = StateFlicButton.STATE_FLIC_BTN_PRESSED;
		            		FileManager.saveLogging(TAG + "- isDown, state to pressed");
	            		} else {
		            		FileManager.saveLogging(TAG + "- isDown not handled : state = " + mStateFlicButton.name() + ", AppisActiveForFlic = " + AppisActiveForFlic );
	            		}
	            	} else {
	            		FileManager.saveLogging(TAG + "- isDown not handled : state = " + mStateFlicButton.name() + ", AppisActiveForFlic = " + AppisActiveForFlic );
	            	}
	            } else if (isUp) {
	            	FileManager.saveLogging(TAG + "- isDUp, flicState = " + mStateFlicButton.name());
	            	// States with no case here, such as IDLE and both wait-send states, are left
	            	// unchanged on release.
	            	switch(mStateFlicButton) {
		            	case STATE_FLIC_BTN_PRESSED:
		                	ResetFlicState();
		            		break;
		            	case STATE_FLIC_BTN_DOWN:
		                    // Example: with settingMinButtonPressTime at 2000 the threshold is
		                    // 2000 / 100 = 20, so a duration of 21 sends a release event and waits
		                    // for it to be sent, while 20 or less resets to IDLE.
		                    if(flicButtonPressDuration > ((AppSettings.settingMinButtonPressTime / MBConstants.TIME_ONE_TENTH_SECOND))) {
		                    	showReleaseToast = true;
		                    	Log.i(TAG, " - Send release button event");
	                            FileManager.saveLogging(TAG + " - Send release extern Button event");
	                            mStateFlicButton = StateFlicButton.STATE_FLIC_REL_AFTER_DOWN_WAIT_SEND;
	                            DataManager.SetupEventDataL(0, MBConstants.CAUSE_BUTTON_RELEASED_BY_USER);
	                         } else {
		                		ResetFlicState();
	                         }
		            		break;
		            	// Releasing during an alarm only records that the button is up; other code
		            	// finishes the sending.
		            	case STATE_FLIC_BTN_SEND_ALARM:
		            		mStateFlicButton = StateFlicButton.STATE_FLIC_BTN_RELEASED_WAIT_SEND;
		            		break;
		            	// The counters are cleared but the state stays, so later down presses are
		            	// ignored until outside code returns the state to IDLE.
		            	case STATE_FLIC_BTN_ALARM_SEND_WAIT_RELEASE_BTN:
		            		flicButtonPressDuration = 0;
		            		flicPressEffectDuration = 0;
		            		break;
	                  }
	            }
            } else {
            	FileManager.saveLogging(TAG + " - setting use flic is off");
            }
        }
    }
	
	private void ResetFlicState() {
		FileManager.saveLogging(TAG + "- ResetFlicState");
		flicButtonPressDuration = 0;
		flicPressEffectDuration = 0;
		mStateFlicButton = StateFlicButton.STATE_FLIC_BTN_IDLE;
	}

	@Override
    public void onButtonSingleOrDoubleClick(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick) {
        if (wasQueued) {
            // When an event is queued, multiple events may be delivered at the same time.
        	FileManager.saveLogging(TAG + "- onButtonSingleOrDoubleClick, wasQueued, timediff = " + timeDiff);
        } else {
        FileManager.saveLogging(TAG + "- onButtonSingleOrDoubleClick");
            if(AppSettings.settingUseFlicButton == true) {
	        	if (isSingleClick) {
	        		Log.i(TAG, " - isSingleClick");
	        		
	        		FileManager.saveLogging(TAG + " - singleclick event state = " + mStateFlicButton.name());

	                // A single click that arrives once the state has reached DOWN ends that press
	                // without sending a release event.
	                if(mStateFlicButton == StateFlicButton.STATE_FLIC_BTN_DOWN) {
	            		ResetFlicState();
	                } 

	                // This check does not depend on the button state, so the cancel flag is set
	                // whether or not the reset above ran.
	                if(MotionManager.mStateMotionManager == MotionManager.StateMotionManager.STATE_WAIT_ACK_USER)	// Cancel prealarm
	                {
	                	FileManager.saveLogging(TAG + " - Cancel Prealarm by Flic button, singleClick");
	                	flicCancelMotionAlarm = true;
	                }
	        	}
	            if (isDoubleClick) {
	        		// Double click toggles the motion alarm between active and paused
	            	FileManager.saveLogging(TAG + " - doubleclick event state = " + mStateFlicButton.name());
	        		// The button state is reset on every double click, even when the switch below
	        		// is refused.
	        		ResetFlicState();
	        		
	        		// Toggling needs RISC_STATUS_HIGH, both user settings on, and
	        		// no pending motion alarm or alarm call.
	        		if((MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH) && AppSettings.settingUserCanSwitchActivePauseButton && AppSettings.settingUserFlicActiveSwitch &&
	    	        		(MotionManager.mStateMotionManager != MotionManager.StateMotionManager.STATE_WAIT_ACK_USER) &&		// No motion alarm yet
	    	        		(MotionManager.mStateMotionManager != MotionManager.StateMotionManager.STATE_ALARM_CALL)) {
	        			SwitchMotionActivePause();
	        		} else {
			        	FileManager.saveLogging(TAG + "- Double click : Voorwaarden niet OK");
	        		}
	            }
            } else {
            	FileManager.saveLogging(TAG + " - setting use flic is off");
            }
        }
    }

    /**
     * Toggles motion watching in high risc between active and paused; also the main screen's
     * pause button.
     */
    public static void SwitchMotionActivePause() {
        // Going from paused to active reports the movement-start cause and sets the motion manager
        // to IDLE. Going from active to paused also zeroes timerPauze, flags the pause button for
        // a refresh and reports movement-stop. Button values are saved inside each branch and once
        // more after it.
        if(MBData.buttonHighRiscMotionActive == false) {
            MBData.buttonHighRiscMotionActive = true;
            MBData.refreshRiscValues = true;
            MBService.SaveButtonValues();
            DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTART);
            MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_IDLE;

        }
        else
        {
            MBData.buttonHighRiscMotionActive = false;
            MBData.refreshRiscValues = true;
            MBData.updatePauzeButtonAfterDoubleClickFlicButton = true;
            MotionManager.timerPauze = 0;
            MBService.SaveButtonValues();
            DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTOP);
            MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_PAUSE;
        }
        MBService.SaveButtonValues();
    }

    @Override
    public void onButtonRemoved(Context context, FlicButton button) {
    	FileManager.saveLogging(TAG + "- onButtonRemoved");
    }
}
