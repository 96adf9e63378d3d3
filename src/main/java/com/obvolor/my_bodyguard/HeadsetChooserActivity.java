/*
 * Shows a dialog that cannot be cancelled and offers two choices. The alarm choice applies the
 * media button settings by calling a hidden AudioManager method through reflection, sets
 * MBData.MediaButtonConfirmed and starts hands-free voice search. The headset choice just closes
 * the screen. If neither is chosen within 15 seconds while the static Active flag is set, the
 * settings are applied anyway, and every path ends in ExitActivity, which clears Active, cancels
 * the pending timeout and dismisses the dialog.
 */
package com.obvolor.my_bodyguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBData;

import java.lang.reflect.Method;

public class HeadsetChooserActivity extends Activity
{
private static final String TAG = "HeadsetChooserActivity";

//Variables
 public static boolean Active = false;
/**
 * Carries the 15-second timeout posted in onStart; ExitActivity and onDestroy clear its callbacks
 * so the timeout cannot fire after the screen closes.
 */
private Handler mHandler;
private AlertDialog.Builder mDialogBuilder;
/**
 * The dialog currently on screen, kept so a rebuild, ExitActivity or onDestroy can dismiss it.
 */
AlertDialog mAlertDialog;


@Override
 protected void onCreate(Bundle savedInstanceState)
 {
   super.onCreate(savedInstanceState);
   // Created on the main thread, so the timeout runnable also runs there and may touch the dialog.
   mHandler = new Handler();
 }

@Override
 protected void onStart() {
	super.onStart();
	  
    FileManager.saveLogging("HeadsetChooserActivity - OnStart");
    buildAlertHeadsetConnected();
    // Apply the media button settings automatically if the dialog is still open after 15 seconds
    mHandler.postDelayed(new Runnable()
   {
     public void run() {
       // Active is already false once either button has been pressed, so the timeout then does
       // nothing.
       if (Active) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
           SaveMediaButtonSettingsAPI23();
         }
         else{
           SaveMediaButtonSettings();
         }
       }
     }
   }
   , 15000L);
   // The delayed task only checks Active when it fires, so setting the flag after posting still
   // works. onStart runs again after onRestart, which shows the dialog again in place of the old
   // one and posts another timeout.
   Active = true;
 }


@Override
protected void onRestart() {
 super.onRestart();
  FileManager.saveLogging("HeadsetChooserActivity - OnRestart");
}

@Override
protected void onStop() {
 super.onStop();
  FileManager.saveLogging("HeadsetChooserActivity - OnStop");
}


@Override
 protected void onDestroy() {
   super.onDestroy();
   FileManager.saveLogging("HeadsetChooserActivity - OnDestroy");
   // Dismissing here keeps the dialog window from outliving the activity, and removing callbacks
   // drops a timeout that has not fired yet.
   if (mAlertDialog != null) mAlertDialog.dismiss();
   if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
   if (mHandler != null) mHandler = null;
 }
 
 
 
 private void buildAlertHeadsetConnected() {
	    FileManager.saveLogging("HeadsetChooserActivity - buildAlertHeadsetConnected");
	    // Drops a dialog left from an earlier onStart, so only one is ever showing.
	    if (mAlertDialog != null) mAlertDialog.dismiss();
	    mDialogBuilder = new AlertDialog.Builder(this);
	    // Because it is not cancelable, the back key and outside touches do not close it; only the
	    // two buttons or the timeout do.
	    mDialogBuilder.setTitle(R.string.emergency_button_connected)
	      .setCancelable(false)
	      .setPositiveButton(R.string.answer_alarm_button, new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	    	// The order matters here: the settings call ends in ExitActivity, which finishes the
	    	// activity and clears Active, and only after that is the confirmation flag set and
	    	// voice search started from the finishing activity.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	          SaveMediaButtonSettingsAPI23();
	    	}
	    	else{
	          SaveMediaButtonSettings();
	    		}
	        MBData.MediaButtonConfirmed = true; 		  
	        
	    // Start Voice Search       
	    Intent VSIntent = new Intent("android.speech.action.VOICE_SEARCH_HANDS_FREE");
	           startActivity(VSIntent);
	           dialog.cancel();
	           Active = false;
	      }
	    }
	      )
	      .setNegativeButton(R.string.answer_headset, new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        dialog.cancel();
	        ExitActivity();
	      }
	    }
	      );
         mAlertDialog = mDialogBuilder.create();
   	  	 mAlertDialog.show();
   	  	 // getButton returns the button only after show(), so its colour has to be set after that
   	  	 // call.
   	  	 Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
   	  	negativeButton.setTextColor(getResources().getColor(R.color.dark_theme_teal_200));
	   
	  }

       /**
        * Clears Active first so a timeout already queued finds it false, then finishes, drops
        * pending callbacks and dismisses the dialog. In this class it is only reached after
        * buildAlertHeadsetConnected has created mAlertDialog.
        */
       public void ExitActivity(){
	      Active = false;
	      try{
	          finish(); 
	       }
	      
	       catch (Throwable e) {
	          e.printStackTrace();
	       }
	      if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
	      mAlertDialog.dismiss();
	                    
	       return;
	    }



/**
 * For releases before Android M, looks up the three-argument form of the hidden method and makes
 * three calls in this fixed order. If the lookup or any call throws, the remaining calls are
 * skipped and the error is logged, but the screen still exits.
 */
private void SaveMediaButtonSettings() {
    FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings");
    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
    Class clazz = audioManager.getClass();

    Class[] parameterTypes = { Integer.TYPE, Integer.TYPE, String.class };

    try
    {
      // Hidden AudioManager API, called through reflection
      Method method = clazz.getMethod("setWiredDeviceConnectionState", parameterTypes);
      method.setAccessible(true);
      method.invoke(audioManager, 4, 0, "emergency-button");
      method.invoke(audioManager, -2147483632, 0, "");
      method.invoke(audioManager, -2147483644, 1, "");

    } catch (Exception e)
    {
      e.printStackTrace();
       FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings Exception : " + e.toString());
    }
    ExitActivity();
    
    return;
  }

  /**
   * The same sequence for Android M and later, where the hidden method takes one more String, so
   * each call passes an extra string argument.
   */
  private void SaveMediaButtonSettingsAPI23() {
    FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings API23");
    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);

    Class clazz = audioManager.getClass();
    Class[] parameterTypes = { Integer.TYPE, Integer.TYPE, String.class, String.class };

    try
    {
      // Hidden AudioManager API, called through reflection
      Method method = clazz.getMethod("setWiredDeviceConnectionState", parameterTypes);
      method.setAccessible(true);
      method.invoke(audioManager, 4, 0, "", "emergency-button");
      method.invoke(audioManager, -2147483632, 0, "", "");
      method.invoke(audioManager, -2147483644, 1, "", "");
    }
    catch (Exception e)
    {
      e.printStackTrace();
       FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettingsAPI23 Exception : " + e.toString());
    }
    
    ExitActivity();
    return;
  }
 
}
