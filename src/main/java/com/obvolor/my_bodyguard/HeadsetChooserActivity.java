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

/**
 * Shows a non-cancelable dialog when started. The positive button applies the media button
 * settings and starts hands-free voice search; the negative button just closes. If no choice is
 * made within 15 seconds, the settings are applied anyway. The static Active flag is true while
 * the dialog waits for a choice.
 */
public class HeadsetChooserActivity extends Activity
{
private static final String TAG = "HeadsetChooserActivity";

//Variables
 public static boolean Active = false;
private Handler mHandler;
private AlertDialog.Builder localBuilder;
AlertDialog adLocalBuilder;


@Override
 protected void onCreate(Bundle paramBundle)
 {
   super.onCreate(paramBundle);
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
   if (adLocalBuilder != null) adLocalBuilder.dismiss();
   if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
   if (mHandler != null) mHandler = null;
 }
 
 
 
 private void buildAlertHeadsetConnected() {
	    FileManager.saveLogging("HeadsetChooserActivity - buildAlertHeadsetConnected");
	    if (adLocalBuilder != null) adLocalBuilder.dismiss();
	    localBuilder = new AlertDialog.Builder(this);
	    localBuilder.setTitle(R.string.emergency_button_connected)
	      .setCancelable(false)
	      .setPositiveButton(R.string.answer_alarm_button, new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface paramDialogInterface, int paramInt)
	      {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	          SaveMediaButtonSettingsAPI23();
	    	}
	    	else{
	          SaveMediaButtonSettings();
	    		}
	        // The settings call above has already called ExitActivity, so this activity is
	        // finishing while voice search is started.
	        MBData.MediaButtonConfirmed = true; 		  
	        
	    // Start Voice Search       
	    Intent VSIntent = new Intent("android.speech.action.VOICE_SEARCH_HANDS_FREE");
	           startActivity(VSIntent);
	           paramDialogInterface.cancel();
	           Active = false;
	      }
	    }
	      )
	      .setNegativeButton(R.string.answer_headset, new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface paramDialogInterface, int paramInt)
	      {
	        paramDialogInterface.cancel();
	        ExitActivity();
	      }
	    }
	      );
         adLocalBuilder = localBuilder.create();
   	  	 adLocalBuilder.show();
   	  	 Button negativeButton = adLocalBuilder.getButton(AlertDialog.BUTTON_NEGATIVE);
   	  	// getButton returns null until the dialog has been shown, so the color is set after
   	  	// show().
   	  	negativeButton.setTextColor(getResources().getColor(R.color.dark_theme_teal_200));
	   
	  }

       /**
        * Clears Active so a pending timeout does nothing, then finishes and dismisses the dialog.
        * Both settings methods end here, whether or not their reflection calls succeeded.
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
	      adLocalBuilder.dismiss();
	                    
	       return;
	    }



/**
 * Before API 23 the hidden method takes three arguments.
 */
private void SaveMediaButtonSettings() {
    FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings");
    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
    Class clazz = audioManager.getClass();

    Class[] arrayOfClass2 = { Integer.TYPE, Integer.TYPE, String.class };

    try
    {
      // Hidden AudioManager API, called through reflection
      Method method = clazz.getMethod("setWiredDeviceConnectionState", arrayOfClass2);
      method.setAccessible(true);
      // A failure in the lookup or in any call skips the remaining calls. It is logged, and the
      // activity still exits below.
      method.invoke(audioManager, new Object[]{Integer.valueOf(4), Integer.valueOf(0), "emergency-button"});
      AudioManager audioManager2 = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
      method.invoke(audioManager2, new Object[]{Integer.valueOf(-2147483632), Integer.valueOf(0), ""});
      AudioManager audioManager3 = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
      method.invoke(audioManager3, new Object[]{Integer.valueOf(-2147483644), Integer.valueOf(1), ""});

    } catch (Exception localException)
    {
      localException.printStackTrace();
       FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings Exception : " + localException.toString());
    }
    ExitActivity();
    
    return;
  }

  /**
   * From API 23 the hidden method takes an extra String, so each call passes four arguments.
   */
  private void SaveMediaButtonSettingsAPI23() {
    FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettings API23");
    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);

    Class clazz = audioManager.getClass();
    Class[] arrayOfClass2 = { Integer.TYPE, Integer.TYPE, String.class, String.class };

    try
    {
      // Hidden AudioManager API, called through reflection
      Method local2 = clazz.getMethod("setWiredDeviceConnectionState", arrayOfClass2);
      local2.setAccessible(true);
      // Same call order as the pre-23 version, with an empty string inserted as the third
      // argument.
      local2.invoke(audioManager, new Object[] { Integer.valueOf(4), Integer.valueOf(0), "", "emergency-button" });
      local2.invoke(audioManager, new Object[] { Integer.valueOf(-2147483632), Integer.valueOf(0), "", "" });
      local2.invoke(audioManager, new Object[] { Integer.valueOf(-2147483644), Integer.valueOf(1), "", "" });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
       FileManager.saveLogging("HeadsetChooserActivity - SaveMediaButtonSettingsAPI23 Exception : " + localException.toString());
    }
    
    ExitActivity();
    return;
  }
 
}
