/*
 * Robolectric tests that start the app on a simulated phone through TestSupport.AppOnPhone and
 * check the static state machines in DataManager, FlicEventReceiver, MotionManager and MBDtmf. The
 * tests drive the app with button clicks, Flic broadcasts, direct accelerometer samples and direct
 * writes to those static states. Each test then checks either the states themselves or the frames
 * that are queued in QueuedFrames or already received by the test centre. Time passes only while
 * TestSupport.runFor or waitFor runs the main looper, so every timed transition is reached in real
 * wall-clock slices with an upper bound.
 */
package com.obvolor.my_bodyguard;

import android.content.Intent;
import android.hardware.Sensor;
import android.widget.Button;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.Data.DataManager.StateSendAlarmMessage;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.FlicEventReceiver;
import com.obvolor.my_bodyguard.Service.FlicEventReceiver.StateFlicButton;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBDtmf;
import com.obvolor.my_bodyguard.Service.MotionManager;
import com.obvolor.my_bodyguard.Service.MotionManager.StateMotionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;

import io.flic.lib.FlicBroadcastReceiver;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the alarm jobs rest on: DTMF checksum, alarm flow, Flic press states, motion states. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest extends TestSupport.AppOnPhone {
    /**
     * Counts the moving samples given so far; its parity is the x value of the next sample. JUnit
     * creates a new test instance for each test method, so the count starts at 0 in every test.
     */
    private int moves;

    /** A frame that starts with urgency + IMEI + cause is queued or already at the centre. */
    private boolean sent(String urgency, String cause) {
        // Both places are checked, so the result does not depend on whether the frame has reached
        // the centre yet.
        return QueuedFrames.contains(urgency + IMEI + cause) || centre.frameWith(urgency + IMEI + cause) != null;
    }

    /**
     * The state is a static field, so waitFor lambdas call this to read it fresh on each poll.
     */
    private static StateMotionManager motion() {
        return MotionManager.mStateMotionManager;
    }

    /**
     * The expected URI is tel:, the DTMF number, two commas (dial pauses), six IMEI digits and one
     * checksum character. A checksum of 10 or 11 is not a single digit, so it is dialled as # or
     * *, which appear URL-encoded as %23 and %2A.
     */
    @Test
    public void dtmfChecksumTenAndElevenBecomeHashAndStar() {
        // IMEI digits 8..13 are 994000, sum 22, 22 mod 12 = 10
        MBData.MBImeiNumber = "356938039940009";
        assertEquals("tel:" + AppSettings.settingDtmfNumber + ",,994000%23", MBDtmf.GetAlarmNumberWithDTMF());
        // 999992, sum 47, 47 mod 12 = 11
        MBData.MBImeiNumber = "356938039999929";
        assertEquals("tel:" + AppSettings.settingDtmfNumber + ",,999992%2A", MBDtmf.GetAlarmNumberWithDTMF());
    }

    @Test
    public void greenButtonLeavesFlowIdleAndSentAlarmWithoutCallingEndsWithoutCall() {
        TestSupport.prefs(app, "pref_use_alarm_calling", "false");
        MainActivity activity = TestSupport.startApp(app).get();
        activity.findViewById(R.id.btnGreen).performClick();
        // Gives the click handler time to queue the green frame before the queue is checked.
        TestSupport.runFor(300);
        assertTrue(QueuedFrames.contains("2" + IMEI + "000"));
        assertEquals(StateSendAlarmMessage.STATE_ALARM_IDLE, DataManager.getStateAlarmMessage());

        activity.findViewById(R.id.btnRed).performClick();
        assertEquals(StateSendAlarmMessage.STATE_ALARM_SEND_MSG, DataManager.getStateAlarmMessage());
        // the data manager reports the alarm sent
        DataManager.setStateSendAlarmMessage(StateSendAlarmMessage.STATE_ALARM_SEND_MSG_OK);
        // Forcing SEND_MSG_OK stands in for the data manager's reply; with calling off, the flow
        // must go straight back to idle and place no call.
        TestSupport.waitFor("alarm flow idle", 30000, () -> DataManager.getStateAlarmMessage() == StateSendAlarmMessage.STATE_ALARM_IDLE);
        assertFalse(MBData.RedAlarmActive);
        assertFalse(MBData.GreenAlarmActive);
        assertNull(TestSupport.nextCall(app));
    }

    @Test
    public void failedAlarmCallsPlainNumberWithoutDtmfAndEndsMotionAlarmCall() {
        TestSupport.prefs(app, "pref_dtmf_number", "0612345678");
        MainActivity activity = TestSupport.startApp(app).get();
        // Waiting until the motion watch runs means the app's own start-up has set the motion
        // state before the test overwrites it.
        TestSupport.waitFor("motion watched", 5000, () -> motion() == StateMotionManager.STATE_CHECK_NO_MOVEMENT);
        activity.findViewById(R.id.btnOrange).performClick();
        // Puts the motion machine where an alarm call leaves it, so the last assert can check that
        // the failed flow releases it.
        MotionManager.mStateMotionManager = StateMotionManager.STATE_ALARM_CALL;
        // the data manager gives the alarm message up
        DataManager.setStateSendAlarmMessage(StateSendAlarmMessage.STATE_ALARM_SEND_DATA_FAILED);
        TestSupport.waitFor("alarm flow idle", 30000, () -> DataManager.getStateAlarmMessage() == StateSendAlarmMessage.STATE_ALARM_IDLE);
        // The call goes to the plain pref_dtmf_number without ",," and digits, because the alarm
        // message never got through.
        assertEquals("tel:0612345678", TestSupport.nextCall(app).getData().toString());
        assertEquals(MBDtmf.StateDtmf.STATE_DTMF_IDLE, MBDtmf.mStateDtmf);
        assertFalse(MBData.OrangeAlarmActive);
        // the motion state machine never leaves STATE_ALARM_CALL itself; after IDLE it watches again
        assertTrue(EnumSet.of(StateMotionManager.STATE_IDLE, StateMotionManager.STATE_CHECK_NO_MOVEMENT).contains(motion()));
    }

    private void flic(String event, String extra, boolean value) {
        // Builds the same broadcast the Flic library sends, with one event name and one boolean
        // extra. It then runs the looper 100 ms so the receiver handles the broadcast before the
        // next step.
        app.sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_EVENT)
                .putExtra(FlicBroadcastReceiver.EXTRA_EVENT, event).putExtra(extra, value));
        TestSupport.runFor(100);
    }

    private void press(boolean isDown) {
        flic(FlicBroadcastReceiver.EVENT_UP_OR_DOWN, FlicBroadcastReceiver.EXTRA_IS_DOWN, isDown);
    }

    private void click(boolean isDouble) {
        flic(FlicBroadcastReceiver.EVENT_SINGLE_OR_DOUBLE_CLICK, FlicBroadcastReceiver.EXTRA_IS_DOUBLE_CLICK, isDouble);
    }

    @Test
    public void flicReleasedBetweenPressAndAlarmTimeSendsReleaseEventOnly() {
        TestSupport.startApp(app);
        press(true);
        // 1.5 s of holding stays short of the alarm time, so the button must still be DOWN rather
        // than alarming.
        TestSupport.runFor(1500);
        assertEquals(StateFlicButton.STATE_FLIC_BTN_DOWN, FlicEventReceiver.getStateFlicButton());
        press(false);
        // Releasing before the alarm time sends an urgency 0 frame with the release cause instead
        // of the alarm frame 0 + IMEI + 000.
        assertTrue(sent("0", MBConstants.CAUSE_BUTTON_RELEASED_BY_USER));
        TestSupport.runFor(3000);
        assertEquals(StateFlicButton.STATE_FLIC_BTN_IDLE, FlicEventReceiver.getStateFlicButton());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_release)));
        assertFalse(sent("0", "000"));
        assertEquals(StateSendAlarmMessage.STATE_ALARM_IDLE, DataManager.getStateAlarmMessage());
    }

    @Test
    public void flicSingleClickCancelsNoMotionPreAlarmAndDropsHeldPress() {
        TestSupport.prefs(app, "pref_use_motion", "false");
        TestSupport.startApp(app);
        MotionManager motionManager = TestSupport.service(MotionManager.class);
        // With motion off, the state machine timer stops, so the STATE_WAIT_ACK_USER written next
        // is not moved on by the machine itself.
        TestSupport.waitFor("motion state machine off", 5000, () -> motionManager.statemachineTimer == null);
        TestSupport.runFor(100);
        MotionManager.mStateMotionManager = StateMotionManager.STATE_WAIT_ACK_USER;
        press(true);
        TestSupport.runFor(1000);
        assertEquals(StateFlicButton.STATE_FLIC_BTN_DOWN, FlicEventReceiver.getStateFlicButton());

        // A single click while the no-motion pre-alarm waits must cancel it. The motion state
        // moves to STATE_WAIT_CHECK_MOVEMENT, the held press is dropped, and flicCancelMotionAlarm
        // is cleared again.
        click(false);
        TestSupport.runFor(100);
        assertEquals(StateFlicButton.STATE_FLIC_BTN_IDLE, FlicEventReceiver.getStateFlicButton());
        assertEquals(StateMotionManager.STATE_WAIT_CHECK_MOVEMENT, motion());
        assertFalse(FlicEventReceiver.flicCancelMotionAlarm);
        press(false);
        TestSupport.runFor(300);
        // Because the press was dropped, the later release sends no release frame.
        assertFalse(sent("0", MBConstants.CAUSE_BUTTON_RELEASED_BY_USER));
    }

    @Test
    public void flicDoubleClickTogglesMotionPauseInHighRiskOnly() {
        MainActivity activity = TestSupport.startApp(app).get();
        TestSupport.waitFor("motion watched", 5000, () -> motion() == StateMotionManager.STATE_CHECK_NO_MOVEMENT);
        // At the starting risk level a double click does not pause: the state stays
        // STATE_CHECK_NO_MOVEMENT and no MOVSTOP frame is sent.
        click(true);
        assertTrue(MBData.buttonHighRiscMotionActive);
        assertEquals(StateMotionManager.STATE_CHECK_NO_MOVEMENT, motion());
        assertFalse(sent("1", MBConstants.CAUSE_MOVSTOP));

        // Only at high risk does a double click toggle the motion pause.
        MBData.buttonRiscValue = MBConstants.RISC_STATUS_HIGH;
        MotionManager.timerPauze = AppSettings.settingPauzeTime;   // as a pause that ran out leaves it
        // In high risk the click pauses. It clears the motion flag, enters STATE_PAUSE, sends
        // MOVSTOP and relabels the pause button.
        click(true);
        assertFalse(MBData.buttonHighRiscMotionActive);
        assertEquals(StateMotionManager.STATE_PAUSE, motion());
        assertTrue(sent("1", MBConstants.CAUSE_MOVSTOP));
        TestSupport.runFor(200);
        assertEquals(app.getString(R.string.motion_paused), ((Button) activity.findViewById(R.id.btnPause)).getText().toString());
        // the new pause runs its own time, it doesn't end on the next tick
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; )
            TestSupport.runFor(100);
        assertEquals(StateMotionManager.STATE_PAUSE, motion());

        // A second double click ends the pause: the flag is set again, the state leaves PAUSE and
        // a MOVSTART frame is sent.
        click(true);
        assertTrue(MBData.buttonHighRiscMotionActive);
        assertNotEquals(StateMotionManager.STATE_PAUSE, motion());
        assertTrue(sent("1", MBConstants.CAUSE_MOVSTART));
    }

    @Test
    public void pauseThatRanOutLetsTheNextPauseRunItsTime() {
        // Risk 2 with the active-pause button off starts the app in a pause of pref_pauseTime; the
        // test waits until that pause ends with MOVSTART.
        TestSupport.prefs(app, "pref_risc_value", "2", "pref_activepause_button_value", "false", "pref_pauseTime", "3");
        TestSupport.startApp(app);
        TestSupport.waitFor("pause over", 30000, () -> sent("1", MBConstants.CAUSE_MOVSTART));
        // Forcing the flag off and the state to IDLE lets the machine enter a new pause. The pause
        // must still hold 1.5 s later, so the ran-out timer does not end it at once.
        MBData.buttonHighRiscMotionActive = false;
        MotionManager.mStateMotionManager = StateMotionManager.STATE_IDLE;
        TestSupport.waitFor("paused again", 15000, () -> motion() == StateMotionManager.STATE_PAUSE);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; )
            TestSupport.runFor(100);
        assertEquals(StateMotionManager.STATE_PAUSE, motion());
    }

    /** One accelerometer sample: a moving one changes x by 1 from the last, a still one repeats it. */
    private void sample(MotionManager motionManager, boolean moving) {
        if (moving)
            moves++;
        // With moves counted first, a moving sample has an x that differs by 1 from the one
        // before, and a still sample repeats it; z stays at gravity.
        motionManager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{moves % 2, 0f, 9.8f}).build());
    }

    @Test
    public void motionEndsPauseAndEnoughMotionWhileWatchingGoesIdle() {
        // pref_MotionTime is 2 and pref_minMotionFilterTime is 2, so 3 s of still samples outlasts
        // the first. Two motion samples in a row reach the second.
        TestSupport.prefs(app, "pref_risc_value", "2", "pref_activepause_button_value", "false", "pref_MotionTime", "2",
                "pref_MotionFilterTime", "0", "pref_minMotionFilterTime", "2");
        TestSupport.startApp(app);
        MotionManager motionManager = TestSupport.service(MotionManager.class);
        // Risk 2 with the active-pause button off starts the motion watch in STATE_PAUSE.
        assertEquals(StateMotionManager.STATE_PAUSE, motion());
        // still for longer than settingMotionTime: the pause stays
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; TestSupport.runFor(100))
            sample(motionManager, false);
        assertEquals(StateMotionManager.STATE_PAUSE, motion());
        assertFalse(sent("1", MBConstants.CAUSE_MOVSTART));

        long end = System.currentTimeMillis() + 10000;
        // Moving samples every 100 ms must end the pause with the MOVSTART frame, which the assert
        // message calls 030, within 10 s.
        while (!sent("1", MBConstants.CAUSE_MOVSTART)) {
            assertTrue("timed out waiting for 030", System.currentTimeMillis() < end);
            sample(motionManager, true);
            TestSupport.runFor(100);
        }
        TestSupport.waitFor("motion watched again", 3000, () -> motion() == StateMotionManager.STATE_CHECK_NO_MOVEMENT && MBData.buttonHighRiscMotionActive);

        // still samples count a stray motion sample down, then settingMinMotionFilterTime motion samples end the watch
        for (int i = 0; i < 3; i++)
            sample(motionManager, false);
        sample(motionManager, true);
        assertEquals(StateMotionManager.STATE_CHECK_NO_MOVEMENT, motion());
        sample(motionManager, true);
        assertEquals(StateMotionManager.STATE_IDLE, motion());
    }
}
