/*
 * Follows screen, shutdown and battery broadcasts to keep three static state machines: device
 * power, charger connection and battery. Their transitions become cause events queued through
 * DataManager.SetupEventDataL, and changes of the risc button value. Both receivers share the
 * static fields: the power receiver writes mStatePower, and the battery receiver reads it to stop
 * charger and battery handling once shutdown has been seen. Most handling is gated on
 * MBData.buttonRiscValue being above standby, so in standby no cause events are queued and the
 * power state keeps its last value. Other code reads the results through getPowerState and
 * getChargerState.
 */
package com.obvolor.my_bodyguard.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Data.DataManager;

public class MBDeviceState {
    private final static String TAG = "MBDeviceState";

    /**
     * Nothing in this class assigns STATE_WAKING_UP or leaves STATE_SHUTDOWN except setPowerState,
     * so a shutdown state persists until that is called.
     */
    public enum StateDevicePower {
        STATE_UNKNOWN,
        STATE_ASLEEP,
        STATE_AWAKE,
        STATE_WAKING_UP,
        STATE_SHUTDOWN
    }

    /**
     * Connection cycle: CHARGING on an AC or USB plug, DISCONNECTING_CHARGER on the first
     * unplugged broadcast after charging, and NONE on the next unplugged broadcast after that.
     */
    public enum StateChargerState {
        STATE_NONE,
        STATE_DISCONNECTING_CHARGER,
        STATE_CHARGING

    }

    /**
     * States of the battery state machine at the end of mDeviceBatteryInfoReceiver;
     * STATE_BAT_CHARGE_SOURCE lasts for exactly one pass of that machine before it becomes
     * STATE_BAT_CHARGING.
     */
    private enum StateBattery {
        STATE_BAT_IDLE,
        STATE_BAT_CHARGE_SOURCE,      // AC or USB Charger connected
        STATE_BAT_CHARGING,           // Battery charging
        STATE_BAT_FULL_CHARGED,       // Battery full charged
        STATE_BAT_LOW,                // Battery low
    }

    private static StateBattery mStateBattery = StateBattery.STATE_BAT_IDLE;
    /**
     * Starts as awake rather than unknown, so the first screen-off handled outside standby moves
     * it straight to asleep.
     */
    private static StateDevicePower mStatePower = StateDevicePower.STATE_AWAKE;
    private static StateChargerState mStateChargerState = StateChargerState.STATE_NONE;
    /**
     * batFull and batLow persist between broadcasts. batLow changes only on the low and okay
     * actions and is cleared by a full status, and the state machine reads both flags on later
     * broadcasts.
     */
    private static boolean batFull;
    private static boolean batLow = false;
    /**
     * Keeps the last EXTRA_LEVEL read outside standby, or 0 when that extra was missing.
     */
    private static int level = 0;

    public static BroadcastReceiver mDevicePowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Outside standby the power state advances. In standby only the Flic flag is cleared
            // on screen-off and mStatePower keeps its old value, so a screen-on after leaving
            // standby may find it already awake and queue no wake-up.
            if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                FileManager.saveLogging("MBDeviceState->Power event received State = " + mStatePower.name());
                // Screen-off clears AppisActiveForFlic even when already asleep; the state itself
                // changes only from awake or unknown.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    FlicEventReceiver.AppisActiveForFlic = false;
                    if (mStatePower == StateDevicePower.STATE_AWAKE || mStatePower == StateDevicePower.STATE_UNKNOWN)  {
                        FileManager.saveLogging("MBDeviceStatePowerReceiver,Screen Off received");
                        mStatePower = StateDevicePower.STATE_ASLEEP;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Only an asleep or waking-up device counts as waking, so repeated screen-on
                    // broadcasts queue no further CAUSE_WAKEUP, and the event is queued only at
                    // high risc.
                    if (mStatePower == StateDevicePower.STATE_ASLEEP || mStatePower == StateDevicePower.STATE_WAKING_UP) {
                        mStatePower = StateDevicePower.STATE_AWAKE;
                        FileManager.saveLogging("MBDeviceStatePowerReceiver, Screen On received, setup CAUSE_WAKEUP message");
                        if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH) {
                            DataManager.SetupEventDataL(1, MBConstants.CAUSE_WAKEUP);
                        }
                    }
                }
                // A separate if, not else-if, but a broadcast has one action, so at most one of
                // these branches runs. Shutdown drops the external relay contact before queuing
                // the power-down cause, then sets WaitForExit and clears
                // PowerUpEventSendAfterStartup.
                if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                    mStatePower = StateDevicePower.STATE_SHUTDOWN;
                    MBData.Relais_Extern_Contact = false;
                    FileManager.saveLogging("MBDeviceStatePowerreceiver, SHUTDOWN received , setup CAUSE_POWER_DOWN message");
                    DataManager.SetupEventDataL(1, MBConstants.CAUSE_POWER_DOWN);     // Send SHUTDOWN Event
                    DataManager.WaitForExit = true;
                    MBData.PowerUpEventSendAfterStartup = false;
                }
            }
            else {
                FileManager.saveExtraLogging("MBDeviceState - Power event received not handled : Standby");
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    FlicEventReceiver.AppisActiveForFlic = false;
                }
            }
        }
    };

    /**
     * Runs on every battery broadcast. The low/okay/full flags and level change only while the
     * risc value is above 0, but charger handling runs in any risc state, for broadcasts with the
     * plug extra, unless shutdown has been received.
     */
    public static BroadcastReceiver mDeviceBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            FileManager.saveLogging("MBDeviceState->Battery event received State = " + mStateBattery.name());
            // EXTRA_STATUS falls back to -1 when absent, which matches neither charging nor full.
            // A full status also counts as charging, so isCharging is true whenever batFull is
            // computed true on the same broadcast.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                // A missing EXTRA_LEVEL stores 0, and that later keeps the state machine in
                // STATE_BAT_CHARGING when power is removed.
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, BatLow event received");
                    batLow = true;
                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, battery Okay received");
                    batLow = false;
                }
                // Recomputed on every broadcast outside standby, so any status other than full
                // clears batFull; a full status also clears the low flag.
                boolean batFullNew = (status == BatteryManager.BATTERY_STATUS_FULL);
                if (batFullNew) {
                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, battery Full received");
                    batFull = true;
                    batLow = false;
                } else
                    batFull = false;
            }
            else {
                FileManager.saveExtraLogging("MBDeviceState - battery event received not handled : Standby");
            }

            // How are we charging (USB or AC)?
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only USB and AC count as connected; any other plug value takes the unplugged path.
            // Battery low/okay broadcasts carry no plug extra and leave the charger state as it is.
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            // The battery state machine further down sits inside this block as well, so it too
            // advances only on broadcasts with EXTRA_PLUGGED and only before shutdown.
            if ((mStatePower != StateDevicePower.STATE_SHUTDOWN) && intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {    // Check if proces is shutting down
                if (acCharge || usbCharge) {
                    // Only the first plugged broadcast after a non-charging state applies the
                    // during-charging setting and queues events. Later plugged broadcasts just set
                    // CHARGING again.
                    if (mStateChargerState != StateChargerState.STATE_CHARGING) {
                        FileManager.saveLogging("MBDeviceState - BatInfoReceiver, Charger(AC or USB) connected");
                        MBData.buttonHighRiscMotionActive = true;
                        boolean valueChanged = false;
                        // With the standby setting the beacon lists are cleared and no event
                        // follows, because the value is no longer above standby. With the low-risc
                        // setting EXT_POWER and then MOVSTOP are queued. Any other setting leaves
                        // the risc value alone, and only EXT_POWER is queued.
                        if (AppSettings.settingRiscButtonValueDuringCharging == MBConstants.RISC_VALUE_DURING_CHARGING_STANDBY) {
                            if (MBData.buttonRiscValue != MBConstants.RISC_STATUS_STANDBY) {
                                MBData.buttonRiscValue = MBConstants.RISC_STATUS_STANDBY;
                                MBData.Relais_Extern_Contact = false;
                                valueChanged = true;
                                BeaconManager.ClearAllBeaconLists();
                                FileManager.saveLogging("MBDeviceState --> Change risc button to standby");
                            }
                        }
                        else if (AppSettings.settingRiscButtonValueDuringCharging == MBConstants.RISC_VALUE_DURING_CHARGING_LOW_RISC) {
                            if (MBData.buttonRiscValue != MBConstants.RISC_STATUS_LOW) {
                                MBData.buttonRiscValue = MBConstants.RISC_STATUS_LOW;
                                MBData.Relais_Extern_Contact = false;
                                valueChanged = true;
                                FileManager.saveLogging("MBDeviceState --> Change risc button to low risc");
                            }
                        }
                        // A changed value is flagged for refresh and persisted through
                        // SaveButtonValues; EXT_POWER is always queued before MOVSTOP.
                        if (valueChanged) {
                            if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_EXT_POWER);
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_MOVSTOP);    // SET NEW RISC VALUE
                            }

                            MBData.refreshRiscValues = true;
                            MBService.SaveButtonValues();
                        }
                        else {
                            if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_EXT_POWER);
                            }
                        }
                    }
                    mStateChargerState = StateChargerState.STATE_CHARGING;
                    FileManager.saveLogging("MBDeviceStateState Charger set to Charging(AC or USB)");
                }
                else {
                    // Disconnect handling runs once, on the first unplugged broadcast while
                    // CHARGING. Example: unplugging gives DISCONNECTING_CHARGER, and the following
                    // broadcast without AC or USB gives NONE.
                    if (mStateChargerState == StateChargerState.STATE_CHARGING) {
                        FileManager.saveLogging("MBDeviceState, State Charger set to Disconnecting");
                        FileManager.saveLogging("MBDeviceState, --> setting value after charging = " + AppSettings.settingRiscButtonValueAfterCharging);
                        FileManager.saveLogging("MBDeviceState, --> button value  = " + MBData.buttonRiscValue);
                        mStateChargerState = StateChargerState.STATE_DISCONNECTING_CHARGER;
                        // The standby branch writes and saves the value even when it is already
                        // standby, while the low-risc branch acts only on a change.
                        if (AppSettings.settingRiscButtonValueAfterCharging == MBConstants.RISC_VALUE_AFTER_CHARGING_STANDBY) {
                            FileManager.saveLogging("MBDeviceState --> Change risc button to standby");
                            MBData.buttonRiscValue = MBConstants.RISC_STATUS_STANDBY;
                            MBData.Relais_Extern_Contact = false;
                            MBData.refreshRiscValues = true;
                            BeaconManager.ClearAllBeaconLists();
                            MBService.SaveButtonValues();
                        }
                        else if (AppSettings.settingRiscButtonValueAfterCharging == MBConstants.RISC_VALUE_AFTER_CHARGING_LOW_RISC) {
                            if (MBData.buttonRiscValue != MBConstants.RISC_STATUS_LOW) {
                                FileManager.saveLogging("MBDeviceState --> Change risc button to low risc");
                                MBData.buttonRiscValue = MBConstants.RISC_STATUS_LOW;
                                MBData.Relais_Extern_Contact = false;
                                MBData.refreshRiscValues = true;
                                MBService.SaveButtonValues();
                            }
                        }
                        else if (AppSettings.settingRiscButtonValueAfterCharging == MBConstants.RISC_VALUE_AFTER_CHARGING_HIGH_RISC) {
                            if (MBData.buttonRiscValue != MBConstants.RISC_STATUS_HIGH) {
                                if (AppSettings.settingUseMotionOverall) {
                                    FileManager.saveLogging("MBDeviceState --> Change risc button to high risc");
                                    MotionManager.timerPauze = 0;
                                    MotionManager.ResetTimers();
                                    MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_PAUSE;
                                    FileManager.saveLogging("MBDeviceState, State set to Pause, reset timer -> AC Charger disconnected");
                                    MBData.updatePauzeButtonAfterChargingRelase = true;
                                    MBData.SetMainscreenToHighRisc(false);
                                }
                            }
                        }
                        // Checked after the after-charging setting was applied, so switching to
                        // standby suppresses CAUSE_BAT_POWER.
                        if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                            DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_POWER); // Charger of USB ontkoppeld
                        }
                    }
                    else {
                        if (mStateChargerState != StateChargerState.STATE_NONE) {
                            mStateChargerState = StateChargerState.STATE_NONE;
                            FileManager.saveLogging("MBDeviceState, State Charger set to none");
                        }
                    }
                }

                // Example, USB plugged in at half charge: in IDLE a charging status queues
                // CAUSE_BAT_CHARGING and enters CHARGE_SOURCE. The next broadcast moves to
                // CHARGING, and a full status queues CAUSE_BAT_FULL and enters FULL_CHARGED. An
                // unplugged, discharging broadcast returns to IDLE with CAUSE_BAT_POWER.
                if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {
                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", charging = " + isCharging + ", batfull = " + batFull + ", batlow = " + batLow);
                    switch (mStateBattery) {
                        case STATE_BAT_IDLE:
                            // A full battery goes from IDLE straight to FULL_CHARGED and
                            // re-enables beacon reception. A low battery that is not charging
                            // enters STATE_BAT_LOW once, with a single CAUSE_BAT_LOW.
                            if (batFull) {
                                if (isCharging) {
                                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, Batt full charged : SM_State = " + mStateBattery.name());
                                    mStateBattery = StateBattery.STATE_BAT_FULL_CHARGED;
                                    DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_FULL);     // Send Battery Full Event
                                    BeaconManager.Inhibit_Beacon_Received = false;
                                }
                            }
                            else {
                                if (isCharging) {
                                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", send CAUSE_BAT_CHARGING");
                                    DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_CHARGING);     // Send Battery Charging Event
                                    mStateBattery = StateBattery.STATE_BAT_CHARGE_SOURCE;
                                }
                                else {
                                    if (batLow) {
                                        if (!batFull) {
                                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", send CAUSE_BAT_LOW");
                                            DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_LOW);     // Send Battery Low Event
                                            mStateBattery = StateBattery.STATE_BAT_LOW;
                                        }
                                    }
                                }
                            }
                            break;

                        // Transitional state: whatever the broadcast reports, the next pass moves
                        // to CHARGING, and an AC plug also re-enables beacon reception.
                        case STATE_BAT_CHARGE_SOURCE:
                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, SM_State = " + mStateBattery.name());
                            if (acCharge) {
                                BeaconManager.Inhibit_Beacon_Received = false;
                            }
                            mStateBattery = StateBattery.STATE_BAT_CHARGING;
                            break;

                        case STATE_BAT_CHARGING:
                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, SM_State = " + mStateBattery.name());
                            if (batFull) {
                                FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", send CAUSE_BAT_FULL");
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_FULL);     // Send Battery Full Event
                                mStateBattery = StateBattery.STATE_BAT_FULL_CHARGED;
                            }
                            else if (!isCharging && !usbCharge && !acCharge) {  // Power removed
                                if (level > 0) {
                                    mStateBattery = StateBattery.STATE_BAT_IDLE;
                                    FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", send CAUSE_BAT_POWER");
                                    DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_POWER); // Charger of external power ontkoppeld
                                }
                                else
                                    mStateBattery = StateBattery.STATE_BAT_CHARGING;
                            }
                            else
                                mStateBattery = StateBattery.STATE_BAT_CHARGING;
                            break;

                        case STATE_BAT_FULL_CHARGED:
                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, SM_State = " + mStateBattery.name());
                            // Stays FULL_CHARGED while any charging status or USB or AC plug is
                            // reported, so CAUSE_BAT_FULL is queued once per charge.
                            if (!isCharging && !usbCharge && !acCharge) {      // Power removed
                                mStateBattery = StateBattery.STATE_BAT_IDLE;
                                FileManager.saveLogging("MBDeviceStateBatInfoReceiver, State = " + mStateBattery.name() + ", send CAUSE_BAT_POWER");
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_POWER); // Charger of USB ontkoppeld
                            }
                            else
                                mStateBattery = StateBattery.STATE_BAT_FULL_CHARGED;
                            break;

                        // Leaves LOW only when charging starts; an okay broadcast clears batLow
                        // but does not move this state. From CHARGE_SOURCE it then continues into
                        // the normal charging path.
                        case STATE_BAT_LOW:
                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, SM_State = " + mStateBattery.name());
                            if (isCharging) {
                                DataManager.SetupEventDataL(1, MBConstants.CAUSE_BAT_CHARGING); // Charger of USB aangesloten
                                mStateBattery = StateBattery.STATE_BAT_CHARGE_SOURCE;
                            }
                            else
                                mStateBattery = StateBattery.STATE_BAT_LOW;
                            break;

                        default:
                            FileManager.saveLogging("MBDeviceStateBatInfoReceiver, Unknown SM_State = " + mStateBattery.name());
                            break;
                    }
                }
                else {
                    FileManager.saveExtraLogging("MBDeviceState - battery event received not handled : Standby");
                }
            }
        }
    };

    /**
     * Sets the power state directly, bypassing the receiver's transitions, e.g. to leave
     * STATE_SHUTDOWN or enter STATE_WAKING_UP.
     */
    public static void setPowerState(StateDevicePower state) { mStatePower = state; }
    public static StateDevicePower getPowerState() { return mStatePower; }
    public static StateChargerState getChargerState() { return mStateChargerState; }
}
