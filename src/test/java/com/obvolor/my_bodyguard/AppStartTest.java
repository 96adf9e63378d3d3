/*
 * Runs the app's start-up on a simulated phone and checks what it leaves behind: the services
 * created, the IMEI read, the frames queued or sent to the local alarm centre, the log file and
 * the headset chooser flow. Each test goes through start(), which launches MainActivity, creates
 * the services it requested and runs the main looper for 300 ms. The base class's fresh start and
 * setUp's storage and subscriber id must be in place before that. Queued frames are matched by a
 * text made of "1", the IMEI and a three-digit cause.
 */
package com.obvolor.my_bodyguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBService;
import com.obvolor.my_bodyguard.Service.MotionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport.AppOnPhone {
    @Before
    public void setUp() {
        // Storage is reported as mounted before each test, because loggingOnWritesLogFile reads
        // its file from external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This subscriber id is what the SIM tests compare with the saved value:
        // changedSimQueuesNewSimEventOnce saves a different one beforehand, and
        // sameSimQueuesNoNewSimEvent saves this same one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("204081234567890");
    }

    /**
     * The activity must be set up first, because createStartedServices only creates services that
     * have already been requested. The 300 ms of looper time then lets their start-up work run.
     * The returned list holds only the classes newly created by this call.
     */
    private List<Class<?>> start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Class<?>> services = TestSupport.createStartedServices(app);
        TestSupport.runFor(300);
        return services;
    }

    /**
     * True when any queued item's text starts with the prefix, e.g. "1" + "356938035643809" +
     * "011".
     */
    private boolean queued(String cause) {
        return QueuedFrames.contains("1" + IMEI + cause);
    }

    @Test
    public void startRunsServicesAndPowerUpReachesServer() {
        List<Class<?>> services = start();
        assertTrue(services.contains(MBService.class));
        assertTrue(services.contains(MotionManager.class));
        assertEquals(IMEI, MBData.MBImeiNumber);
        // Passes only once that frame has been queued and has then reached the centre socket. The
        // wait allows ITEM_MS for the frame and for each item ahead of it.
        TestSupport.waitForFrame(centre, "power-up frame", "1" + IMEI + "003");
    }

    @Test
    public void changedSimQueuesNewSimEventOnce() {
        // Saving another IMSI before start makes the stored value differ from the subscriber id
        // set in setUp.
        FileManager.SavePhoneDataToFile("204089999999999");
        start();
        assertTrue(queued("011"));
        // After start, the file holds the phone's current subscriber id.
        assertEquals("204081234567890", FileManager.GetImsiNumberFromFile());
    }

    @Test
    public void sameSimQueuesNoNewSimEvent() {
        FileManager.SavePhoneDataToFile("204081234567890");
        start();
        assertTrue(queued("003"));
        assertFalse(queued("011"));
    }

    @Test
    public void loggingOnWritesLogFile() throws Exception {
        // Written straight to the default preferences before start, so the settings read during
        // start-up find logging on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_logging_on", true).commit();
        start();
        File log = new File(Environment.getExternalStorageDirectory(), "Obvolor/MBLog.txt");
        // Files.readAllBytes throws if the log was never created, so a missing file fails the test
        // with an exception rather than a false assertion.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("MBService - OnCreate()"));
    }

    @Test
    public void headsetPlugOpensChooserThatClosesOnConfirm() {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
        TestSupport.runFor(200);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The app may start other activities as well, so started intents are drained until the
        // chooser's class turns up; chooser stays null if it never does.
        while (chooser != null && !HeadsetChooserActivity.class.getName().equals(chooser.getComponent().getClassName()))
            chooser = shadowOf(app).getNextStartedActivity();
        assertTrue(chooser != null);
        // The chooser is built from the exact intent the app started, so whatever extras it
        // carries reach the activity.
        HeadsetChooserActivity activity = Robolectric.buildActivity(HeadsetChooserActivity.class, chooser).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(100);
        assertTrue(activity.isFinishing());
        assertTrue(MBData.MediaButtonConfirmed);

        // each confirmed plug replaces the service's button receiver
        for (int plug = 0; plug < 2; plug++) {
            // The flag is set again before each plug so each plug is handled as confirmed. Running
            // the loop twice lets a receiver left over from an earlier plug show up in the count
            // below.
            MBData.MediaButtonConfirmed = true;
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
            TestSupport.runFor(100);
        }
        // Receivers are counted by ACTION_WEB_SEARCH in their filter, so a receiver registered
        // without that action is not counted.
        int buttonReceivers = 0;   // the service's, the only ones for web search too
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_WEB_SEARCH))
                buttonReceivers++;
        assertEquals(1, buttonReceivers);
        // a stopped service no longer opens the chooser
        TestSupport.stopServices();
        // After stopServices destroys every created service, a new plug must start no chooser. The
        // loop checks each started activity still left in the queue.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
        TestSupport.runFor(100);
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity())
            assertNotEquals(new ComponentName(app, HeadsetChooserActivity.class), started.getComponent());
    }
}
