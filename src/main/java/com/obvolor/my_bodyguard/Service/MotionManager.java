/*
 * Runs as an Android service that watches the accelerometer for prolonged stillness and escalates
 * it into an alarm. onSensorChanged sorts each sample as motion or stillness and moves the shared
 * static counters through IncreaseMotion and IncreaseNomotion. A one-second Timer started by
 * Start_SM calls SM_Run, which reads those counters and moves mStateMotionManager between idle,
 * no-movement checking, alarm, waiting for the user, and pause. Sensor callbacks and the timer
 * thread both read and write the same static fields. The alarm path starts MainActivity, plays a
 * looping sound, vibrates, and finally hands an inactivity event to DataManager.
 */
package com.obvolor.my_bodyguard.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.obvolor.my_bodyguard.MainActivity;
import com.obvolor.my_bodyguard.R;
import com.obvolor.my_bodyguard.Service.Data.DataManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MotionManager extends Service implements SensorEventListener  {
    final private String TAG = "MotionManager";

    /**
     * Counts SM_Run ticks spent in STATE_WAIT_ACK_USER; reaching settingWaitAckUserTime raises the
     * inactivity alarm.
     */
    private static int  WaitForUserAckMovementTimer =  0;			// wait for ack user

    /**
     * Counts ticks in STATE_WAIT_ACK_USER and limits vibration to the first
     * settingNomotionAlertTime of them.
     */
    private static int		alertTimer							= 0;
    /**
     * Alarm player; StopAlarmSound releases it and sets it to null, and STATE_NO_MOTION_ALARM
     * replaces it.
     */
    private MediaPlayer mp;
    /**
     * Set to true once informMainActivity has brought the app forward after a no-motion alarm.
     */
    public boolean noMotion = false;
    /**
     * Gates every saveExtraLogging call in the instance methods; it is false here, so those lines
     * never log.
     */
    private boolean extraLogging=false;

    /**
     * Non-null exactly while the state machine timer is scheduled; Start_SM and Stop_SM both test
     * it.
     */
    public Timer statemachineTimer = null;
    /**
     * Handed to binding clients; getServerInstance gives them this running service object.
     */
    private IBinder mBinder = new LocalBinder();

    Context context;

    BroadcastReceiver mReceiver;

    private Intent serviceIntent;

    public class LocalBinder extends Binder {
        public MotionManager getServerInstance() {
            return MotionManager.this;
        }
    }

    /**
     * Current state, static and public so it is shared across instances and threads; Stop_SM and
     * any state without a case leave it as set.
     */
    public static StateMotionManager	mStateMotionManager			= StateMotionManager.STATE_IDLE;
    private Timer updateMotionTimer;
    public static SensorManager		mbSensorManager;

    /**
     * Still samples, capped at settingNomotionTime; motion samples lower it by one, and in pause
     * or wait states it is cleared.
     */
    public static int 				counterNomotion	= 0;
    /**
     * SM_Run ticks counted in STATE_CHECK_NO_MOVEMENT while counterNomotion is above zero; only
     * ResetTimers lowers it.
     */
    public static int				timerNomotion									= 0;
    /**
     * Motion samples, capped at settingMotionTime; still samples lower it.
     */
    public static long				counterMotion	= 0;
    /**
     * Ticks of continuous counted motion in pause and wait states, compared against
     * settingMotionTime.
     */
    public static int				timerMotion										= 0;
    /**
     * Ticks counted in STATE_PAUSE, capped at settingPauzeTime; reaching it ends the pause.
     */
    public static long				timerPauze =0;

    /**
     * lastUpdate is when a sample was last classified; lastSensorTime is when any accelerometer
     * event last arrived.
     */
    private long lastUpdate,lastSensorTime;
    private float mLastX, mLastY, mLastZ;
    /**
     * False until the first accelerometer sample has been stored as the baseline for deltas.
     */
    private boolean mInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        FileManager.saveLogging("MotionManagerOnCreate");
        // Timer reset
        ResetTimers();

        // When this class is not among the running services, it starts itself so it also runs as a
        // started service and not only while bound.
        if (!isMotionServiceRunning()) {
            if(extraLogging) FileManager.saveExtraLogging("MotionManager_Create - not running -> StartService");
            serviceIntent = new Intent(this, MotionManager.class);
            startService(serviceIntent);
        }
        else {
            if(extraLogging) FileManager.saveExtraLogging("MotionManagerMBService_Create - already running");
        }
        mbSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        // Events arrive at the normal sensor rate; without a handler argument they are delivered
        // on the main thread.
        mbSensorManager.registerListener(this, mbSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);

        mp = new MediaPlayer();
        // The timer is started last, after the sensor manager and player exist.
        Start_SM();
    }


/**
 * Matches the class name against the service list; Integer.MAX_VALUE asks for every running
 * service.
 */
private boolean isMotionServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (MotionManager.class.getName().equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
}


    @Override
    public void onDestroy() {

        // Sensor callbacks are stopped before the counters are reset, so no late sample refills
        // them.
        mbSensorManager.unregisterListener(this);
        if(mReceiver!=null) unregisterReceiver(mReceiver);
        super.onDestroy();
        counterNomotion = 0;
        if(updateMotionTimer !=null) {
            updateMotionTimer.cancel();
            updateMotionTimer.purge();
            updateMotionTimer = null;
        }
        Stop_SM();
        StopAlarmSound();
    }

    /** Stops and releases the alarm player, also one that never played. */
    private void StopAlarmSound() {
        // isPlaying or stop can throw on a player in a bad state; the error is only logged.
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
        }
        catch (Exception e) {
            FileManager.saveLogging("MotionManager - ecp mp : " + e.toString());
        }
    }




    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Stamped before the charging and risk filters, so the one-second freshness checks in
            // STATE_PAUSE and STATE_WAIT_CHECK_MOVEMENT see events that are never classified.
            lastSensorTime = System.currentTimeMillis();
            // While charging with settingUseMotionWithCharger off, samples are ignored entirely.
            if (( MBDeviceState.getChargerState()== MBDeviceState.StateChargerState.STATE_CHARGING ) && !AppSettings.settingUseMotionWithCharger){
                return;
            }

            // Only samples taken while the risk button is high are counted.
            if (MBData.buttonRiscValue != MBConstants.RISC_STATUS_HIGH) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The first accepted sample only sets the baseline and produces no classification.
            if (!mInitialized) {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
                mInitialized = true;
            } else {
                float deltaX = Math.abs(mLastX - x);
                float deltaY = Math.abs(mLastY - y);
                float deltaZ = Math.abs(mLastZ - z);
                // Each axis change below settingMotionFactor is treated as noise; with a factor of
                // 0.5, a change of 0.3 becomes 0 and one of 1.2 stays 1.2.
                if (deltaX < AppSettings.settingMotionFactor)
                    deltaX = 0.0f;
                if (deltaY < AppSettings.settingMotionFactor)
                    deltaY = 0.0f;
                if (deltaZ < AppSettings.settingMotionFactor)
                    deltaZ = 0.0f;
                // The baseline moves on every event, even ones skipped by the rate limit below, so
                // deltas are always between consecutive events.
                mLastX = x;
                mLastY = y;
                mLastZ = z;
                long actualTime =  System.currentTimeMillis();

                // At most one classification per settingMotionFilterTime milliseconds.
                if ((actualTime - lastUpdate) >= AppSettings.settingMotionFilterTime) {
                    lastUpdate= actualTime;
                    // Only X and Y are compared: they differ means motion, equal means stillness.
                    // With deltaX 0 and deltaY 1.2 it is motion; with both filtered to 0 it is
                    // stillness.
                    if (deltaX > deltaY) {
                        // MOVEMENT
                        IncreaseMotion();
                    } else if (deltaY > deltaX) {
                        // MOVEMENT
                        IncreaseMotion();
                    } else {
                        IncreaseNomotion();
                    }
                }
            }
        }
    }

    /**
     * Records one motion sample; any motion also cancels part of the stillness count.
     */
    private void IncreaseMotion(){

        if(extraLogging) FileManager.saveExtraLogging("MotionManager IncreaseMotion() - Moving");
        if (counterNomotion > 0)  counterNomotion--;

        if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH) { // motion
            // Once counterMotion reaches settingMotionTime the method returns, so the state checks
            // below are skipped for that sample.
            if (counterMotion < AppSettings.settingMotionTime)  counterMotion++;
            else return;

            // Stop the no motion counting when waiting for a second motion filter
            if ((mStateMotionManager == StateMotionManager.STATE_WAIT_CHECK_MOVEMENT) ||
                    (mStateMotionManager == StateMotionManager.STATE_PAUSE)){
                counterNomotion = 0;
            }

            // Sensor-side exit from STATE_CHECK_NO_MOVEMENT to STATE_IDLE, the same one SM_Run
            // makes on a tick; idle then resets all counters.
            if ((mStateMotionManager == StateMotionManager.STATE_CHECK_NO_MOVEMENT) &&
                 (counterMotion >= AppSettings.settingMinMotionFilterTime)){
                mStateMotionManager = StateMotionManager.STATE_IDLE;
                if(extraLogging) FileManager.saveExtraLogging("MotionManager IncreaseMotion() -> Motion state set to idle");
            }


        } else {

            // With the risk button not high, motion is only counted in the pause and wait states;
            // in every other state counterMotion is cleared.
            if ((mStateMotionManager == StateMotionManager.STATE_WAIT_CHECK_MOVEMENT)||
                    (mStateMotionManager == StateMotionManager.STATE_PAUSE)
                    ) {
                if (counterMotion < AppSettings.settingMotionTime){
                    counterMotion++;
                    counterNomotion = 0;
                }
            }
            else
                counterMotion = 0;
        }
    }


    /**
     * The device is not moving.
     */
    private void IncreaseNomotion(){
        // Records one still sample and wears down the motion counters.
        if(extraLogging) FileManager.saveExtraLogging("MotionManager - IncreaseNomotion() -> Still, MotionState = " + mStateMotionManager.name());
        if(counterNomotion<AppSettings.settingNomotionTime)  counterNomotion++;


        // reset motion timer only when not in pause state.
        if ((counterNomotion >= AppSettings.settingMinNomotionFilterTime)
            &&((mStateMotionManager != StateMotionManager.STATE_PAUSE)))
        {
            // Outside pause, settingMinNomotionFilterTime still samples in a row are enough to
            // drop the continuous-motion timer.
            if(extraLogging) FileManager.saveExtraLogging("MotionManager - IncreaseNomotion() -> timerMotion Cleared ");
            timerMotion = 0;

        }



        // In pause and wait states stillness is thinned out: with a filter time of 4, every fourth
        // still sample clears counterNomotion and lowers counterMotion and timerMotion by one.
        if ((mStateMotionManager == StateMotionManager.STATE_WAIT_CHECK_MOVEMENT)||
            (mStateMotionManager == StateMotionManager.STATE_PAUSE) )    {
            // motion start disturb and no motion detected, in pause state and no motion, decrease timer.
            if ( counterNomotion >= AppSettings.settingMinNomotionFilterTime){
                counterNomotion = 0;
                if(extraLogging) FileManager.saveExtraLogging("MotionManager - IncreaseNomotion() -> CounterNomotion >= settingMinNomotionFilterTime(=4) ");
                if (counterMotion > 0) {
                    counterMotion--;
                }
                if (timerMotion>0)
                    timerMotion--;
            }
        }
        else  {
            // In other states every still sample lowers both motion counters by one, down to zero.
            if (counterMotion > 0){
                counterMotion--;
            }
            if (timerMotion>0)
                timerMotion--;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return mBinder;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Brings the app's main activity forward after a no-motion alarm; a start failure is logged
     * and does not stop the alarm sequence.
     */
    public void informMainActivity() {
        FileManager.saveLogging("MotionManager informMainActivity() after no motion!!");
        noMotion = true;
        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
        // started from a service, so a new task is needed
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mIntent != null) {
            try {
                FileManager.saveLogging("MotionManager---->informMainActivity......Start My-App");
                startActivity(mIntent);
            } catch (Exception e) {
                FileManager.saveLogging("MotionManager---->informMainActivity exception : " +  e.toString());
                Log.e("AppTrackingService", e.getMessage(), e);
            }
        }
    }



    /**
     * Start statemachine state
     */
    public void Start_SM() {
        // Only one timer is created; repeated calls while it exists do nothing. The first tick
        // comes after 10 ms, then one every second.
        if (statemachineTimer == null) {
            statemachineTimer = new Timer();
            statemachineTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The overall motion setting is read on every tick; when it is off, the timer
                    // stops itself from inside its own task.
                    if(AppSettings.settingUseMotionOverall)
                        SM_Run();
                    else
                        Stop_SM();

                }
            }, 10, MBConstants.TIME_ONE_SECOND);
        }
    }



    /** Stop statemachine
     */
    public void Stop_SM() {
        // Stop SM and Timer
        if (statemachineTimer != null) {
            // Cancelling lets a tick already running finish; purge drops the cancelled task.
            statemachineTimer.cancel();
            statemachineTimer.purge();
            statemachineTimer = null;
        }
        // Stopping always leaves the machine in idle, so the next Start_SM begins there.
        mStateMotionManager = StateMotionManager.STATE_IDLE;
        if(extraLogging) FileManager.saveExtraLogging("MotionManager - StatemachineTimer stopped, state =" + mStateMotionManager.name());
    }

    /**
     * Statemachine, run once per timer tick.
     */
    public void SM_Run() {

        // One step of the state machine per timer tick; each case reads the shared counters and
        // may set the next state for the following tick.
        long CurrentPauseTime,CurrentSampleTime;
        Vibrator mVibrator;
        // Looked up on each tick because only STATE_WAIT_ACK_USER uses it.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if(extraLogging) FileManager.saveExtraLogging("MotionManager - SM_RUN, state = " + mStateMotionManager.name());
        if(extraLogging) FileManager.saveExtraLogging("MotionManager - SM_RUN, counterMotion = " + counterMotion + " timerMotion  = " + timerMotion);
        switch (mStateMotionManager) {
            case STATE_IDLE:
                // Idle stops a sound that is still playing; a player that is not playing stays
                // allocated.
                try {
                    if ((mp != null) && mp.isPlaying() ) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                }
                catch (Exception e) {
                    FileManager.saveLogging("MotionManager - ecp mp : " + e.toString());
                }

                // Counters are cleared on every idle tick, so counting starts from zero when
                // checking begins.
                ResetTimers();
                // An active high-risk motion button starts no-movement checking, diverted to pause
                // while charging is excluded; a high risk level without it goes straight to pause.
                if (MBData.buttonHighRiscMotionActive) {
                    mStateMotionManager = StateMotionManager.STATE_CHECK_NO_MOVEMENT;
                    // Check for chargestate.
                    if ((MBDeviceState.getChargerState() == MBDeviceState.StateChargerState.STATE_CHARGING ) && (!AppSettings.settingUseMotionWithCharger)){
                        FileManager.saveLogging("MotionManager - Motion State set to during charging motion not allowed");
                        mStateMotionManager = StateMotionManager.STATE_PAUSE;
                    }
                }
                else {
                    // when configuration is set to pause and high risk is set, set state to pause.
                    if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH){
                        FileManager.saveLogging("MotionManager - Motion State set to Pause : pause and high risc");
                        mStateMotionManager = StateMotionManager.STATE_PAUSE;
                    }

                }
                break;
            case STATE_CHECK_NO_MOVEMENT:
                // Stillness only counts once counterNomotion is above zero. With
                // settingNomotionTime 60, sixty such ticks raise the alarm unless enough motion
                // returns the state to idle first.
                if (counterNomotion > 0) {
                    timerNomotion++;
                    if (timerNomotion >= AppSettings.settingNomotionTime) {
                        timerNomotion = AppSettings.settingNomotionTime;
                        FileManager.saveLogging("MotionManager - NO MOTION!!!!!!!!!!!");
                        mStateMotionManager = StateMotionManager.STATE_NO_MOTION_ALARM;
                        break;
                    }
                    // Enough motion samples end the check; idle then clears every counter.
                    if (counterMotion >= AppSettings.settingMinMotionFilterTime) {
                        mStateMotionManager = StateMotionManager.STATE_IDLE;
                    }
                }
                break;

            case STATE_NO_MOTION_ALARM:
                // Runs for a single tick: the state changes to STATE_WAIT_ACK_USER before the
                // sound starts.
                DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTOP);
                if(extraLogging) FileManager.saveExtraLogging("MotionManager - MOVSTOP Send after No motion alarm");

                mStateMotionManager = StateMotionManager.STATE_WAIT_ACK_USER;
                // Both wait counters start from zero for the new alarm.
                alertTimer = 0;
                WaitForUserAckMovementTimer = 0;
                informMainActivity();

                // A custom sound is looked up in an Obvolor folder on external storage.
                String path = Environment.getExternalStorageDirectory().toString();
                path=path+"/Obvolor";
                //Set up MediaPlayer

                String fileResource = path + "/alarm1.mp3";

                StopAlarmSound();
                mp = null;
                if (mp == null) {
                    // A fresh player is always created here, because StopAlarmSound released the
                    // old one.
                    mp = new MediaPlayer();
                }

                // A custom alarm1.mp3 under external storage /Obvolor takes precedence over the
                // bundled sound.
                File directory = new File(path);

                File file = new File(directory, "alarm1.mp3");

                // use the built-in alarm sound when no custom file exists
                if (!file.exists()) {
                    try {
                        // The unused fresh player is released and replaced by one created from the
                        // bundled resource, which comes already prepared; any failure, including a
                        // null result, is only logged.
                        mp.release();
                        mp = MediaPlayer.create(getApplicationContext(), R.raw.alarm1);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setLooping(true);
                        mp.start();
                    } catch (Exception e) {
                        FileManager.saveLogging("MotionManager - exception mediaplayer : " +  e.toString());
                    }
                } else {
                    try {
                        // A file source needs a synchronous prepare before start.
                        mp.setDataSource(fileResource);
                        mp.setLooping(true);
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) {
                        FileManager.saveLogging("MotionManager - exception mediaplayer : " +  e.toString());
                    }
                }
                break;

            case STATE_WAIT_ACK_USER:
                // Vibrates on ticks 1 through settingNomotionAlertTime; with a value of 10, ten
                // one-second ticks vibrate and later ones are silent.
                alertTimer++;
                if (alertTimer >= 1) {

                    if (alertTimer <= AppSettings.settingNomotionAlertTime) {
                        mVibrator.vibrate(MBConstants.VIBRATION_RELEASE_TIME);
                    }
                }


                // With settingWaitAckUserTime 30, the alarm is sent on the thirtieth tick unless
                // the button is switched off first.
                WaitForUserAckMovementTimer++;
                if (WaitForUserAckMovementTimer >= AppSettings.settingWaitAckUserTime){
                    try {
                        if ((mp != null) && mp.isPlaying() ) {
                            mp.stop();
							mp.release();
                            mp = null;
                        }
                    }
                    catch (Exception e) {
                        FileManager.saveLogging("MotionManager - ecp mp : " + e.toString());
                    }

                    if(extraLogging) FileManager.saveExtraLogging("MotionManager Wait ack user timer expired, send alarm");
                    // The sound is stopped before the inactivity event is queued.
                    DataManager.SetupEventDataL(1,MBConstants.CAUSE_INACTIVITY);

                    mStateMotionManager = StateMotionManager.STATE_ALARM_CALL;

                    // A message already under way is left alone; only an idle sender is switched
                    // to sending.
                    if(DataManager.getStateAlarmMessage()==DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE)
                        DataManager.setStateSendAlarmMessage(DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG);
                }

                // Checked after the expiry step, so a button switched off in the same tick sends
                // the machine to pause instead of the alarm call state.
                if (MBData.buttonHighRiscMotionActive == false) {
                    mStateMotionManager = StateMotionManager.STATE_PAUSE;
                    timerPauze = 0;

                }
                break;
            case STATE_PAUSE:
                // A pause also answers the no-motion alarm, so its sound stops.
                StopAlarmSound();
                // No accelerometer event in the last second means motion is not being sampled, so
                // the motion counters restart.
                CurrentPauseTime = System.currentTimeMillis();

                if (( CurrentPauseTime-lastSensorTime) > MBConstants.TIME_ONE_SECOND ){
                    if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = pause, no sensor event during 1 sec -> reset motion timer" );
                    timerMotion=0;
                    counterMotion = 0;
                }
                else
                    if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = pause, sensor event received within 1 sec" );




                // Button active ?
                if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH){
                    // settings Use Motion when charging ?
                    if ( (MBDeviceState.getChargerState() == MBDeviceState.StateChargerState.STATE_CHARGING ) &&
							(!AppSettings.settingUseMotionWithCharger) ){
                            if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = pause, setting use motion when charging is off" );
                    }
                    else {
                        // Pause time is only counted while the risk button is high and charging
                        // does not exclude motion.
                        FileManager.saveLogging("MotionManager, State = pause, increase timer value = " + timerPauze);

                        // Increase counter when alarm button is set.
                        if (timerPauze < AppSettings.settingPauzeTime) {
                            timerPauze++;
                        }
                        // Start motion timer when pause state is active.
                        if (counterMotion > 0) {
                            // Motion seen within this tick extends the continuous-motion run; a
                            // tick without counted motion restarts it.
                            timerMotion++;
                            if(extraLogging) FileManager.saveExtraLogging("MotionManager - Increase timerMotion,  state =" + mStateMotionManager.name()+ ", timerMotion  = " + timerMotion);
                        } else {
                            timerMotion = 0;
                            if(extraLogging) FileManager.saveExtraLogging("MotionManager - reset timerMotion,  state =" + mStateMotionManager.name());
                        }

                        // Check if motion interval is over.
                        if (timerMotion >= AppSettings.settingMotionTime) {
                            // With settingMotionTime 5, five ticks of continuous motion end the
                            // pause early and re-enable monitoring.
                            DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTART);
                            if(extraLogging) FileManager.saveExtraLogging("MotionManager, - MOVSTART Send in Pause state en movement OK");

                            // settingMotionTime has passed, device is moving.
                            mStateMotionManager = StateMotionManager.STATE_CHECK_NO_MOVEMENT;
                            if(extraLogging) FileManager.saveExtraLogging("MotionManager - Motion state set to no movement from pause state -> Motion OK");
                            timerPauze = 0;
                            // Counters are cleared so no-movement checking starts fresh after the
                            // motion exit.
                            ResetTimers();

                            // Button is set to alarm state, set state back to ON.
                            MBData.buttonHighRiscMotionActive = true;
                            MBData.refreshRiscValues = true;
                            MBService.SaveButtonValues();
                        } else {

                            // pause time over without movement being detected.
                            if (timerPauze >= AppSettings.settingPauzeTime) {
                                // Pause time over, send motion start again.
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTART);
                                // Unlike the motion exit above, this exit leaves the counters as
                                // they are; timerPauze starts again for the next pause.
                                timerPauze = 0;
                                FileManager.saveLogging("MotionManager, - MOVSTART Send in Pause state and pause time over");
                                MBData.buttonHighRiscMotionActive = true;
                                MBData.refreshRiscValues = true;
                                mStateMotionManager = StateMotionManager.STATE_CHECK_NO_MOVEMENT;
                                if(extraLogging) FileManager.saveExtraLogging("MotionManager - Motion state set to no movement from pause state -> Pauze voorbij");


                                MBService.SaveButtonValues();
                            }
                        }
                    }
                }else{
                    // With the risk button not high, pause counts nothing and the state stays
                    // paused.
                    if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = pause, Riscbutton = " + MBData.buttonRiscValue + ", ChargeState = " +  MBDeviceState.getChargerState().name());

                }

                break;


            case STATE_WAIT_CHECK_MOVEMENT:
                // Same freshness rule as the pause state: motion counting restarts when sensor
                // events stop.
                CurrentSampleTime = System.currentTimeMillis();
                if (( CurrentSampleTime-lastSensorTime) > MBConstants.TIME_ONE_SECOND ){
                    if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = STATE_WAIT_CHECK_MOVEMENT, no sensor event during 1 sec -> reset motion timer" );
                    timerMotion=0;
                    counterMotion = 0;
                }
                else
                    if(extraLogging) FileManager.saveExtraLogging("MotionManager, State = STATE_WAIT_CHECK_MOVEMENT, sensor event received within 1 sec" );
                /*
                 * While motion is counted the motion timer keeps running,
                 * otherwise it starts again from 0.
                 */
                if (counterMotion > 0) timerMotion++;
                else
				    timerMotion = 0;

                /*
                 * Enough continuous motion, go back to idle.
                 */
                if (timerMotion >= AppSettings.settingMotionTime) {
                    // Enough continuous motion returns the machine to idle, where all counters are
                    // reset.
                    mStateMotionManager = StateMotionManager.STATE_IDLE;
                    if(extraLogging) FileManager.saveExtraLogging("MotionManagerState = WAIT_CHECK_MOVEMENT -> Motion state set to idle");
                }
                break;

            // States without a case, such as STATE_ALARM_CALL, do nothing on a tick and stay as
            // they are.
            default:
                break;

        }
    }



    /**
     * Clears the four motion and stillness counters; timerPauze, alertTimer and
     * WaitForUserAckMovementTimer are left untouched.
     */
    public static void ResetTimers() {
        // Being static, this method cannot read the instance logging flag, so it has its own local
        // one.
        boolean extraLogging = false;
        if(extraLogging) FileManager.saveExtraLogging("MotionManager - ResetTimers()");
        timerNomotion = 0;
        timerMotion = 0;
        counterMotion = 0;
        counterNomotion = 0;
    }


    /**
     * States of the motion machine; SM_Run has cases for six of them, and the others leave the
     * state unchanged on each tick.
     */
    public static enum	StateMotionManager {
        STATE_IDLE,
        STATE_CHECK_NO_MOVEMENT,
        STATE_NO_MOTION_ALARM,
        STATE_WAIT_ACK_USER,
        STATE_ALERT_USER,
        STATE_ALARM_CALL,
        STATE_PAUSE,
        STATE_WAIT_CHECK_MOVEMENT,
        STATE_MOVEMENT_OK,
        STATE_MOTION_OFF
    }
}
