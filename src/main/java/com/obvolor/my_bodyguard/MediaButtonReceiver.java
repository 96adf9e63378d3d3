/*
 * Handles media-button key broadcasts. Only when Build.MANUFACTURER equals huawei, ignoring case,
 * does a headset-hook or play/pause press mark the button as pressed, raise MBData's media-button
 * power-up flags as received but not yet handled, and open MainActivity in a new task; a key-up
 * clears the pressed flag. On other manufacturers, and for the stop, next, previous or unknown
 * keys, the event is only logged.
 */
package com.obvolor.my_bodyguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBData;

public class MediaButtonReceiver extends BroadcastReceiver {

    private String TAG = "MediaButtonReceiver";
    private Intent screenIntent;
    /**
     * Public and static so other code can read the current state; it is set on a press and cleared
     * on release of either handled key.
     */
    public static boolean mediaButtonPressed = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        FileManager.saveLogging(TAG + " - onReceive");
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A broadcast without a KeyEvent extra is logged and ignored.
        if (event == null) {
            FileManager.saveLogging(TAG + "- Media Button Receiver, event = null");
            return;
        }
        int action = event.getAction();
        // The manufacturer string decides whether a press is acted on; see the huawei checks
        // below.
        String devName = Build.MANUFACTURER;

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_HEADSETHOOK:
                FileManager.saveLogging(TAG + "- KeyEvent = HEADSET_HOOK(79) ");
                if (devName.equalsIgnoreCase("huawei")) {
                    FileManager.saveLogging(TAG + "- Shortpress executed for : " + devName);
                    if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.FLAG_LONG_PRESS) {

                        // Setting Received to true and Handled to false leaves the press pending
                        // for whichever code later reads these flags and marks it handled.
                        mediaButtonPressed = true;
                        MBData.PowerUpFromMediabuttonReceived = true;
                        MBData.PowerUpFromMediabuttonEventHandled = false;
                        screenIntent = new Intent(context, MainActivity.class);
                        FileManager.saveLogging(TAG + "- Media Button pressed down, screen is My-App");

                        Log.i(TAG, "- Media Button Receiver, event = KEYCODE_HEADSETHOOK");

                        // This flag is required because startActivity is called from a receiver
                        // Context rather than from an Activity.
                        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (screenIntent != null) {
                            context.startActivity(screenIntent);
                            FileManager.saveLogging(TAG + "- Media Button pressed down, start activity");
                        }
                    } else if (action == KeyEvent.ACTION_UP) {
                        FileManager.saveLogging(TAG + "- media button action up");
                        Log.i(TAG, "- Media Button Up");
                        // A release only clears the pressed flag and starts nothing.
                        mediaButtonPressed = false;
                    } else if (action == KeyEvent.ACTION_MULTIPLE) {
                        FileManager.saveLogging(TAG + "- media button action multiple");
                        Log.i(TAG, "- Media Button Mulitple");
                    } else if (action == KeyEvent.FLAG_LONG_PRESS) {
                        FileManager.saveLogging(TAG + "- Media Button Long press");
                        Log.i(TAG, "- Media Button Long press");

                    }
                } else {
                    FileManager.saveLogging(TAG + "- Shortpress NOT executed for : " + devName);
                }

                break;

            // Gets the same press and release handling as HEADSETHOOK, for buttons that send
            // play/pause instead, but without the extra logging branches.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                FileManager.saveLogging(TAG + "- KeyEvent = MEDIA_PLAY_PAUSE(85) ");
                if (devName.equalsIgnoreCase("huawei")) {
                    if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.FLAG_LONG_PRESS) {

                        mediaButtonPressed = true;
                        MBData.PowerUpFromMediabuttonReceived = true;
                        MBData.PowerUpFromMediabuttonEventHandled = false;
                        screenIntent = new Intent(context, MainActivity.class);
                        FileManager.saveLogging(TAG + "- Media play Button pressed down, screen is My-App");

                        Log.i(TAG, "- Media Button Receiver, event = KEYCODE_MEDIA_PLAY_PAUSE");

                        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (screenIntent != null) {
                            context.startActivity(screenIntent);
                            FileManager.saveLogging(TAG + "- Media play Button pressed down, start activity");
                        }
                    } else if (action == KeyEvent.ACTION_UP) {
                        FileManager.saveLogging(TAG + "- media button action up");
                        Log.i(TAG, "- Media Button Up");
                        mediaButtonPressed = false;
                    }
                } else {
                    FileManager.saveLogging(TAG + "- Shortpress NOT executed for : " + devName);
                }
                break;
            // Stop, next and previous are recognised but only logged.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                FileManager.saveLogging(TAG + "- KeyEvent = KEYCODE_MEDIA_STOP(86) ");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                FileManager.saveLogging(TAG + "- KeyEvent = KEYCODE_MEDIA_NEXT(87) ");

                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                FileManager.saveLogging(TAG + "- KeyEvent = KEYCODE_MEDIA_PREVIOUS(88) ");

                break;


            default:
                // Any other key is logged by its numeric code.
                int keycode = event.getKeyCode();
                FileManager.saveLogging(TAG + "- Unknown KeyEvent : " + keycode);

                break;

        }


    }

}
