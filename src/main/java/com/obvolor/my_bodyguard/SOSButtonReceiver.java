/*
 * Reacts to any broadcast it receives without inspecting the intent. It marks the SOS button as
 * pressed, raises MBData's SOS-button power-up flags as received but not yet handled, and opens
 * MainActivity in a new task.
 */
package com.obvolor.my_bodyguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.MBData;

public class SOSButtonReceiver extends BroadcastReceiver {

    private String TAG = "SOSButtonReceiver";
    private Intent screenIntent;
    public static boolean mediaButtonPressed = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("SOSButton", "Executed onReceive SOSButtonReceiver event from SOSButton Itent");

        mediaButtonPressed = true;
        MBData.PowerUpFromSOSbuttonReceived = true;
        MBData.PowerUpFromSOSbuttonEventHandled = false;

        screenIntent = new Intent(context, MainActivity.class);
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (screenIntent != null) {
            context.startActivity(screenIntent);
        }


    }

}
