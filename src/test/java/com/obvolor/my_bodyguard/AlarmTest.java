/*
 * End-to-end Robolectric tests of the main screen's alarm paths. Each test sets preferences,
 * starts MainActivity with its services through TestSupport, and then presses buttons or sends
 * broadcasts and accelerometer samples. It then checks the frames queued in QueuedFrames or
 * received by the test centre, dialled calls, sent SMS, MediaPlayer states, and static flags in
 * MBData, DataManager and MotionManager. Time advances only while the main looper runs in
 * real-time slices, with wall-clock bounds. Tests that shorten the static
 * AppSettings.settingWaitAckUserTime set it back to 30 themselves.
 */
package com.obvolor.my_bodyguard;

import android.content.Intent;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBService;
import com.obvolor.my_bodyguard.Service.MotionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flic.lib.FlicBroadcastReceiver;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's alarm jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends TestSupport.AppOnPhone {
    /**
     * Counts queued alarm frames (cause 000) of one urgency, so a test can tell one alarm from a
     * repeated one. It sees only frames still in the queue.
     */
    private int alarms(String urgency) {
        int count = 0;
        for (String text : QueuedFrames.texts())
            if (text.startsWith(urgency + IMEI + "000"))
                count++;
        return count;
    }

    @Test
    public void redButtonSendsAlarmThenCallsWithDtmf() {
        // DTMF is on here, so the alarm call must carry the IMEI digits and checksum after the
        // number.
        TestSupport.prefs(app, "pref_use_dtmf", "true", "pref_dtmfstableTime", "300");
        MainActivity activity = TestSupport.startApp(app).get();
        activity.findViewById(R.id.btnRed).performClick();
        // The flag is set by the click itself, before any frame is sent.
        assertTrue(MBData.RedAlarmActive);

        TestSupport.waitForFrame(centre, "alarm frame", "0" + IMEI + "000");
        // The flow reaches the calling state only after the alarm frame was accepted, so a call is
        // dialled only after the centre has the alarm.
        TestSupport.waitFor("alarm call", 60000, () -> DataManager.getStateAlarmMessage() == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_OK_AND_CALLING_NR_CALLING_ACTIVE);
        // IMEI digits 8..13 are 564380, their sum 26 gives checksum 26 mod 12 = 2
        assertEquals("tel:" + AppSettings.settingDtmfNumber + ",,5643802", TestSupport.nextCall(app).getData().toString());
        TestSupport.waitFor("alarm flow idle", 60000, () -> DataManager.getStateAlarmMessage() == DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE);
        // When the flow returns to idle, the red flag must be cleared with it.
        assertFalse(MBData.RedAlarmActive);
    }

    @Test
    public void unreachableServerSendsAlarmBySmsAndAckCompletesIt() throws Exception {
        // Closing the centre makes every send fail, which pushes the alarm onto the SMS path
        // enabled below.
        centre.close();
        TestSupport.prefs(app, "pref_use_sms", "true", "pref_use_alarm_calling", "false");
        MainActivity activity = TestSupport.startApp(app).get();
        // the power-up event fails first and stays queued as history (003 + 50)
        TestSupport.waitForItem("power-up history", () -> QueuedFrames.contains("1" + IMEI + "053"), "1" + IMEI + "003");
        // The orange alarm has urgency 1, so the SMS text starts with 1 + IMEI + 000.
        activity.findViewById(R.id.btnOrange).performClick();

        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        TestSupport.waitForItem("alarm SMS", () -> shadowOf(smsManager).getLastSentTextMessageParams() != null, "1" + IMEI + "000");
        ShadowSmsManager.TextSmsParams sms = shadowOf(smsManager).getLastSentTextMessageParams();
        // The alarm SMS goes to settingObvolorSmsNumber, while the acknowledging "OK" below comes
        // from settingSmsNumber.
        assertEquals(AppSettings.settingObvolorSmsNumber, sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("1" + IMEI + "000"));

        app.sendBroadcast(TestSupport.smsReceived(AppSettings.settingSmsNumber, "OK"));
        TestSupport.waitFor("alarm flow done", 60000, () -> DataManager.getStateAlarmMessage() == DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE);
        // The acknowledgement ends the alarm flow but leaves the queued power-up history frame in
        // place.
        assertTrue(QueuedFrames.contains("1" + IMEI + "053"));
    }

    @Test
    public void sosAndMediaButtonPressRaiseOneAlarmEach() {
        ActivityController<MainActivity> activity = TestSupport.startApp(app);
        // The SOS broadcast must raise exactly one urgency 0 alarm; pausing and resuming the
        // activity must not raise it again.
        app.sendBroadcast(new Intent("com.obvolor.my_bodyguard.action.SOS_BUTTON"));
        TestSupport.runFor(300);
        assertEquals(1, alarms("0"));
        activity.pause().resume();
        TestSupport.runFor(300);
        assertEquals(1, alarms("0"));

        // The manufacturer is set before the headset-hook key event, so the media-button path is
        // checked as it runs with that manufacturer.
        ShadowBuild.setManufacturer("HUAWEI");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        TestSupport.runFor(300);
        activity.pause().resume();
        TestSupport.runFor(300);
        // A second alarm appears, and the following pause/resume adds no third.
        assertEquals(2, alarms("0"));
    }

    @Test
    public void riscButtonWithHighLowRightsNeverGoesToStandby() {
        // With high/low rights only, the risk button toggles between low and high and never
        // reaches standby.
        TestSupport.prefs(app, "pref_user_rights_risc_button_value", String.valueOf(MBConstants.RISC_BUTTON_USER_RIGHTS_ONLY_HIGH_LOW));
        MainActivity activity = TestSupport.startApp(app).get();
        View riscButton = activity.findViewById(R.id.btnRisc);
        View pauseButton = activity.findViewById(R.id.btnPause);
        assertEquals(MBConstants.RISC_STATUS_LOW, MBData.buttonRiscValue);

        riscButton.performClick();
        TestSupport.runFor(200);
        assertEquals(MBConstants.RISC_STATUS_HIGH, MBData.buttonRiscValue);
        // High risk must hold the service wake lock and show the pause button. Going back to low
        // must release the wake lock, leave mWakeLock null and hide the pause button.
        assertTrue(MBService.mWakeLock.isHeld());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        pauseButton.performClick();
        assertFalse(MBData.buttonHighRiscMotionActive);

        riscButton.performClick();
        TestSupport.runFor(200);
        assertEquals(MBConstants.RISC_STATUS_LOW, MBData.buttonRiscValue);
        assertNull(MBService.mWakeLock);
        assertEquals(View.INVISIBLE, pauseButton.getVisibility());
        // The low state is saved as "1" in pref_risc_value, the same key that startInHighRisc sets
        // to "2".
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_risc_value", ""));
    }

    /** Still accelerometer samples while the main looper runs, for the given real time. */
    private void keepStill(MotionManager motionManager, long ms) {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // The same values are sent each time, so no sample counts as motion while the looper
            // advances.
            motionManager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
            TestSupport.runFor(100);
        }
    }

    private MainActivity startInHighRisc() {
        // This preference set, together with the shortened static wait time, is what the three
        // no-motion tests share.
        TestSupport.prefs(app, "pref_noMotionTime", "2", "pref_risc_value", "2", "pref_MotionFilterTime", "0");
        // The static is written directly, so each test that calls this must set it back to 30.
        AppSettings.settingWaitAckUserTime = 3;
        return TestSupport.startApp(app).get();
    }

    @Test
    public void answeredNoMotionPreAlarmSendsNoInactivityAlarm() {
        MainActivity activity = startInHighRisc();
        MotionManager motionManager = TestSupport.service(MotionManager.class);
        keepStill(motionManager, 5000);
        assertEquals(MotionManager.StateMotionManager.STATE_WAIT_ACK_USER, MotionManager.mStateMotionManager);
        assertTrue(QueuedFrames.contains("1" + IMEI + "031"));
        View imOk = activity.findViewById(R.id.btnImOk);
        assertEquals(View.VISIBLE, imOk.getVisibility());

        // Answering the pre-alarm and then staying still for longer than the 3 s wait must not
        // produce the frame that the next test labels the inactivity alarm.
        imOk.performClick();
        keepStill(motionManager, 4000);
        assertFalse(QueuedFrames.contains("1" + IMEI + "005"));
        AppSettings.settingWaitAckUserTime = 30;
    }

    @Test
    public void unansweredNoMotionPreAlarmSendsInactivityAlarmAndCalls() {
        startInHighRisc();
        MotionManager motionManager = TestSupport.service(MotionManager.class);
        keepStill(motionManager, 5000);
        assertEquals(MotionManager.StateMotionManager.STATE_WAIT_ACK_USER, MotionManager.mStateMotionManager);
        TestSupport.waitForFrame(centre, "inactivity alarm", "1" + IMEI + "005");
        // Without pref_use_dtmf the alarm call goes to the DTMF number with no suffix. Afterwards
        // motion must have left STATE_ALARM_CALL.
        TestSupport.waitFor("alarm call", 60000, () -> DataManager.getStateAlarmMessage() == DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE);
        assertEquals("tel:" + AppSettings.settingDtmfNumber, TestSupport.nextCall(app).getData().toString());
        assertNotEquals(MotionManager.StateMotionManager.STATE_ALARM_CALL, MotionManager.mStateMotionManager);
        AppSettings.settingWaitAckUserTime = 30;
    }

    /** Still samples until the motion watch is in the state. */
    private void stillUntil(MotionManager motionManager, MotionManager.StateMotionManager state) {
        // Feeds still samples in 100 ms slices until the state is reached, failing after 20 s.
        for (long end = System.currentTimeMillis() + 20000; MotionManager.mStateMotionManager != state; ) {
            assertTrue("timed out waiting for " + state, System.currentTimeMillis() < end);
            keepStill(motionManager, 100);
        }
    }

    /** Once the alarm that follows the first {@code created} players plays, the players that sound. */
    private static int soundingAfterAlarm(List<MediaPlayer> players, int created) {
        // Waits until a player newer than the first created has started. The count of all started
        // players then also shows whether the earlier sounds stopped.
        TestSupport.waitFor("alarm sound", 15000, () -> players.size() > created
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        return sounding(players);
    }

    private static int sounding(List<MediaPlayer> players) {
        int count = 0;
        for (MediaPlayer player : players)
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
                count++;
        return count;
    }

    @Test
    public void noMotionAlarmSoundEndsWithPauseAndWithTheService() {
        // The create listener can add players while the test iterates the list, hence a
        // copy-on-write list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Gives every data source empty media info, so the shadow players accept any file the app
        // sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = startInHighRisc();
        // This test sets the wait back right after start, as it has no restoring step at its end.
        AppSettings.settingWaitAckUserTime = 30;
        MotionManager motionManager = TestSupport.service(MotionManager.class);
        int created = players.size();
        stillUntil(motionManager, MotionManager.StateMotionManager.STATE_WAIT_ACK_USER);
        // Exactly one player sounds for the first no-motion alarm.
        assertEquals(1, soundingAfterAlarm(players, created));
        // an inhibit beacon starts the watch again: the next alarm replaces the sound
        MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_CHECK_NO_MOVEMENT;
        created = players.size();
        stillUntil(motionManager, MotionManager.StateMotionManager.STATE_WAIT_ACK_USER);
        assertEquals(1, soundingAfterAlarm(players, created));

        // The first pause click must silence the alarm. The second click ends the pause, after
        // which the watch can alarm again.
        activity.findViewById(R.id.btnPause).performClick();
        TestSupport.waitFor("sound stopped by pause", 15000, () -> sounding(players) == 0);
        activity.findViewById(R.id.btnPause).performClick();
        created = players.size();
        stillUntil(motionManager, MotionManager.StateMotionManager.STATE_WAIT_ACK_USER);
        assertEquals(1, soundingAfterAlarm(players, created));
        // Stopping the services must stop the sound that is still playing.
        TestSupport.stopServices();
        assertEquals(0, sounding(players));
    }

    private void flic(boolean isDown) {
        app.sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_EVENT)
                .putExtra(FlicBroadcastReceiver.EXTRA_EVENT, FlicBroadcastReceiver.EVENT_UP_OR_DOWN)
                .putExtra(FlicBroadcastReceiver.EXTRA_IS_DOWN, isDown));
        // Runs the looper briefly so the receiver handles the event before the test times the
        // hold.
        TestSupport.runFor(100);
    }

    @Test
    public void heldFlicButtonRaisesAlarmAndShortPressDoesNot() {
        TestSupport.startApp(app);
        // A 500 ms press released early raises no alarm even after 3.5 s more.
        flic(true);
        TestSupport.runFor(500);
        flic(false);
        TestSupport.runFor(3500);
        assertEquals(0, alarms("0"));

        // Holding for 3.5 s raises one urgency 0 alarm and starts the alarm flow. Releasing
        // afterwards returns the Flic state to idle.
        flic(true);
        TestSupport.runFor(3500);
        assertEquals(1, alarms("0"));
        assertEquals(DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG, DataManager.getStateAlarmMessage());
        flic(false);
        TestSupport.runFor(300);
        assertEquals(com.obvolor.my_bodyguard.Service.FlicEventReceiver.StateFlicButton.STATE_FLIC_BTN_IDLE,
                com.obvolor.my_bodyguard.Service.FlicEventReceiver.getStateFlicButton());
    }
}
