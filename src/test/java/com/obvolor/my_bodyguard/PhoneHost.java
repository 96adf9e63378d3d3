package com.obvolor.my_bodyguard;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app in its host as a phone would: the server preferences point at this machine, the
 * permissions are granted, the phone has an IMEI, MainActivity is launched, the services it starts
 * are created and the main looper runs for -Dseconds (default 30). Then it prints what the main
 * screen shows and the log. Not a test: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.prefs(app, "pref_server_url", "127.0.0.1", "pref_server_port", System.getProperty("port", "9170"));
        TestSupport.phone(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long seconds = Long.parseLong(System.getProperty("seconds", "30"));
        for (long ms = 0; ms < seconds * 1000; ms += 500) {
            TestSupport.createStartedServices(app);
            TestSupport.runFor(500);
        }

        System.out.println("---- main screen ----");
        print(activity.getWindow().getDecorView());
        System.out.println("---- log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.type + " " + item.tag + ": " + item.msg);
        TestSupport.stopServices();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
