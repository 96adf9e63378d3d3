package com.obvolor.my_bodyguard.Service.Data;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Beacons.BleManager;
import com.obvolor.my_bodyguard.Service.Beacons.BtleManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBLocationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class handles module data TCP sending.<br>
 * Class is based on AsyncTask for non blocking operations<br>
 * It creates an AsyncTask to setup a data stream, queued data is then written<br>
 * to that stream.<br>
 * Class is controlled by timer statemachine that will handle timeouts and retry's
 *
 */
public class DataManager
{
    private static final String TAG = "DataManager";
    /**
     * Async task to send data to server and receive the answer
     */
    private static DataManagerTask mDataManagerTask;
    /**
     * begin send beacon data
     **/
    private static DataManagerTask mBeaconDataManagerTask;

    /**
     * flag set to request sending data by sms
     */
    public static boolean SendDataBySms = false;

    /**
     * string that must be send by SMS
     **/
    public static String smsStringToSend;

    /**
     * @return <b>Statemachine</b> Alarm flow state machine,<br>
     * States: Idle, MsgSent, Initiate Calling, etc
     */
    public static StateSendAlarmMessage getStateAlarmMessage()
    {
        return mStateSendAlarmMessage;
    }

    /**
     * @param state <b>Statemachine</b>, new state of the alarm flow state machine<br>	States: Idle, MsgSent, Initiate Calling, etc
     */
    public static void setStateSendAlarmMessage(StateSendAlarmMessage state)
    {
        // Nothing in this class assigns STATE_ALARM_SEND_MSG. Setting it here is what lets
        // STATE_CHECK_DATA_CONNECTIONS and STATE_CHECK_SMS_DATA recognise a queued alarm item.
        mStateSendAlarmMessage = state;
    }

    /**
     * <b>Statemachine</b> Alarm flow state machine,<br>
     * States: Idle, MsgSent, Initiate Calling, etc
     */
    private static StateSendAlarmMessage mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_IDLE;

    /**
     * A list of all possible states for the Alarm flow state machine,
     * States: Idle, MsgSent, Initiate Calling, etc
     */
    public enum StateSendAlarmMessage
    {
        STATE_ALARM_IDLE, // 0
        STATE_ALARM_SEND_MSG, //1 
        STATE_ALARM_SENDING_MSG, //2
        STATE_ALARM_SEND_MSG_OK, //3
        STATE_ALARM_SEND_OK_AND_CALLING_NR, //4
        STATE_ALARM_SEND_OK_AND_CALLING_NR_CALLING_ACTIVE, //5
        STATE_ALARM_SEND_DATA_FAILED, //6
    }

    /**
     * @return <b>Statemachine</b>, data manager state machine, <br>
     * States : Idle, StartData, SendingData, WaitForAnswer, DataSend OK, etc
     */
    public static StateDataManager getStateDataManager()
    {
        return mStateDataManager;
    }

    /**
     * @param state <b>Statemachine</b>, new state of the data manager state machine <br>States : Idle, StartData, SendingData, WaitForAnswer, DataSend OK, etc
     */
    public static void setStateDataManager(StateDataManager state)
    {
        // This is the only way into STATE_SMS_DATA_SEND_OK, since SM_Run itself never assigns it.
        mStateDataManager = state;
    }

    /**
     * <b>Statemachine</b>, data manager state machine, <br>States : Idle, StartData, SendingData, WaitForAnswer, DataSend OK, etc
     */
    private static StateDataManager mStateDataManager = StateDataManager.STATE_IDLE;

    /**
     * This is true after the last attempt ended in STATE_DATA_SEND_FAIL, and false after any
     * successful network send.
     */
    public static boolean fDataSendFailed = false;

    /**
     * A list of all possible states for the Data Manager state machine<br>
     * States : Idle, StartData, SendingData, WaitForAnswer, DataSend OK, etc
     */
    public enum StateDataManager
    {
        /**
         * State : STATE_IDLE
         */
        STATE_IDLE,
        /**
         * State : STATE_CHECK_DATA_CONNECTIONS<br> check if data connection on (settings menu), if so and wifi is turned off turn it on
         */
        STATE_CHECK_DATA_CONNECTIONS,

        /**
         * begin setup the beacon data
         **/
        STATE_SETUP_BEACON_STREAM,
        /**
         * wait for beacon data stream
         **/
        STATE_WAIT_BEACON_STREAM,
        /**
         * begin send the beacon data
         **/
        STATE_SEND_BEACON_DATA,
        /**
         * wait for beacon data to be send
         **/
        STATE_SENDING_BEACON_DATA,
        /**
         * beacon data send go back to retry
         **/
        STATE_RETRY_BEACON_DATA,
        /**
         * beacon data send OK, delete data from queue and go to disconnect
         **/
        STATE_BEACON_DATA_SEND_OK,

        /**
         * State : STATE_SETUP_DATA_STREAM<br>
         * setup the data stream
         */
        STATE_SETUP_DATA_STREAM,
        /**
         * State : STATE_WAIT_DATA_STREAM<br>
         * wait for data stream
         */
        STATE_WAIT_DATA_STREAM,
        /**
         * State : STATE_SEND_DATA<br>
         * begin send the data
         */
        STATE_SEND_DATA,
        /**
         * State : STATE_SENDING_DATA<br>
         * wait for data to be send
         */
        STATE_SENDING_DATA,
        /**
         * State : STATE_RETRY_DATA<br>
         * data send go back to retry
         */
        STATE_RETRY_DATA,
        /**
         * State : STATE_DATA_SEND_OK<br>
         * data send OK, delete data from queue and go to disconnect
         */
        STATE_DATA_SEND_OK,
        /**
         * State : STATE_DATA_SEND_FAIL<br>
         * data send failed, copy data to history file
         */
        STATE_DATA_SEND_FAIL,

        /**
         * State : STATE_CHECK_SMS_DATA<br>
         * check if queue items have data that can be send by sms
         */
        STATE_CHECK_SMS_DATA,
        /**
         * State : STATE_SEND_SMS_DATA<br>
         * send data by sms
         */
        STATE_SEND_SMS_DATA,
        /**
         * State : STATE_SMS_WAIT_ACK<br>
         * wait for sms ack
         */
        STATE_SMS_WAIT_ACK,
        /**
         * State : STATE_SMS_RETRY<br>
         * sms not send, retry again
         */
        STATE_SMS_RETRY,
        /**
         * State : STATE_SMS_DATA_SEND_OK<br>
         * sms data send OK, check for other sms messages
         */
        STATE_SMS_DATA_SEND_OK,
        /**
         * State : STATE_DISCONNECT<br>
         * Disconnect from server, go to IDLE
         */
        STATE_DISCONNECT
    }

    /**
     * Datablock definition for sending the beacons <br> including struct for AcsiiString and ByteArray
     **/
    static class BeaconDataBlock
    {
        /**
         * This is written as text first, then ByteValues as raw bytes, to the same stream.
         */
        String AcsiiVaue;
        byte[] ByteValues;
    }

    //flag is set when power down is send
    private static boolean SendingPowerDown = false;
    /**
     * timeout counter for setup data stream
     */
    private static int timeoutSetupStreamCounter = 0;
    /**
     * timeout counter for data stream
     */
    private static int timeoutSendDataCounter = 0;
    /**
     * timeout counter for sms ack
     */
    private static int timeoutSendSmsCounter = 0;

    /**
     * Beacon data retry counter
     **/

    private static int retryBeaconCounter = 0;

    /**
     * retry counter for all data send messages (gps, event, etc)
     */
    private static int retryAlarmCounter = 0;

    /**
     * sms retry counter
     */
    public static int retrySmsCounter = 0;

    /**
     * item that is being sent by sms, out of the queue until the sms is acknowledged
     */
    private static DataToSend.TxData smsDataItem;

    /**
     * timer for tcp ip statemachine
     */
    public static Timer statemachineTimer = null;

    /**
     * Each read takes at most 4096 bytes; longer replies arrive as several chunks.
     */
    private static final int BufferSize = 4 * 1024; //receive buffer size
    /**
     * Send/Receive data to server, communicate with the host application.
     *
     */
    public static class DataManagerTask extends AsyncTask<Void, byte[], Boolean>
    {

        /**
         * The socket is closed from the timer thread during retry and disconnect while this task's
         * thread is still reading from it.
         */
        Socket nsocket; //Network Socket
        InputStream nis; //Network Input Stream
        OutputStream nos; //Network Output Stream

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Boolean doInBackground(Void... params)
        { //This runs on a different thread
            boolean result = false;
            try
            {
                try
                {
                    FileManager.saveLogging("DataManager - DataManagerTask , doInBackground creating socket IP : " + AppSettings.settingServerIP + ", Port : " + AppSettings.settingServerPort);
                    SocketAddress sockaddr = new InetSocketAddress(AppSettings.settingServerIP, AppSettings.settingServerPort);
                    nsocket = new Socket();
                    if (sockaddr != null)
                    {
                        try
                        {
                            // A failed connect is only logged here. The isConnected() check below
                            // then sends the state machine to its retry state.
                            nsocket.connect(sockaddr, MBConstants.TIME_TEN_SECONDS); //10 second time out
                        } catch (Exception e)
                        {
                            FileManager.saveLogging("DataManagerDataManagerTask , doInBackground exception connect socket: " + e.toString());
                            Log.e(TAG, "MBDataTask : doInBackground, exception : connect socket Failed ");
                        }

                        if (nsocket.isConnected())
                        {
                            FileManager.saveLogging("DataManagerDataManagerTask - Setup stream");
                            try
                            {
                                nis = nsocket.getInputStream();
                                nos = nsocket.getOutputStream();
                                // This runs on the background thread. A connection only advances
                                // the state machine if it is still in one of the wait states. If
                                // the timer has already moved on, for example to a retry, a late
                                // connection does not change the state.
                                if (mStateDataManager == StateDataManager.STATE_WAIT_DATA_STREAM)
                                {
                                    mStateDataManager = StateDataManager.STATE_SEND_DATA;
                                } else if (mStateDataManager == StateDataManager.STATE_WAIT_BEACON_STREAM)
                                {
                                    mStateDataManager = StateDataManager.STATE_SEND_BEACON_DATA;
                                }

                                byte[] buffer = new byte[BufferSize];

                                int count;
                                count = nis.read(buffer, 0, BufferSize);
                                // read() blocks until the server sends data, closes the stream
                                // (returns -1), or the socket is closed from another thread
                                // (throws). Staying in this loop keeps the socket open for the
                                // writes the timer thread makes later through the same task.
                                while (count != -1) //Read till socket stream breaks
                                {
                                    // The buffer is reused by the next read, so each chunk is
                                    // copied before it is handed to publishProgress.
                                    byte[] tempdata = new byte[count];
                                    System.arraycopy(buffer, 0, tempdata, 0, count); //make a copy
                                    publishProgress(tempdata); //Updating process
                                    count = nis.read(buffer, 0, BufferSize);
                                }
                            } catch (Exception e)
                            {
                                FileManager.saveLogging("DataManagerDataManagerTask , doInBackground exception setup stream: " + e.toString());
                                Log.e(TAG, "MBDataTask : doInBackground, get input/output stream Failed, " + e.toString());
                            }

                        } else
                        {
                            // This only applies when the state machine is still waiting or
                            // sending. A state the timer has already changed is left alone.
                            if ((mStateDataManager == StateDataManager.STATE_WAIT_DATA_STREAM) | (mStateDataManager == StateDataManager.STATE_SENDING_DATA))
                            {
                                mStateDataManager = StateDataManager.STATE_RETRY_DATA;
                            } else if ((mStateDataManager == StateDataManager.STATE_WAIT_BEACON_STREAM) | (mStateDataManager == StateDataManager.STATE_SENDING_BEACON_DATA))
                            {
                                mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
                            }
                        }
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, "MBDataTask : doInBackground, create socket Failed, " + e.toString());
                }
            } finally
            {
                try
                {
                    nis.close();
                    nos.close();
                    nsocket.close();
                } catch (Exception e)
                {
                    FileManager.saveLogging("DataManagerDataManagerTask , doInBackground nis/nos/nsocket close Failed exception : " + e.toString());
                    Log.e(TAG, "MBDataTask, doInBackground : exception : nis/nos/nsocket close Failed ");
                }
                FileManager.saveLogging("NetworkTask - Finished ");
            }
            return result;
        }

        /**
         * This is called on the timer thread while doInBackground blocks reading the same socket.
         * Success is decided by the write alone. A closed socket or a failed write moves the state
         * to STATE_RETRY_DATA and returns false.
         */
        public boolean SendDataToNetwork(String cmd)
        {
            boolean retValue = true;
            try
            {
                if (nsocket.isConnected())
                {
                    nos.write(cmd.getBytes());
                    if (mStateDataManager == StateDataManager.STATE_SENDING_DATA)
                    {
                        mStateDataManager = StateDataManager.STATE_DATA_SEND_OK;
                        FileManager.saveLogging("DataManagerDataManagerTask - Data is send");
                    }
                } else
                {
                    retValue = false;
                    FileManager.saveLogging("DataManagerDataManagerTask  - Cannot send message. Socket is closed");
                    mStateDataManager = StateDataManager.STATE_RETRY_DATA;
                }
            } catch (Exception e)
            {
                try
                {
                    nsocket.close();
                } catch (Exception e1)
                {
                    Log.e(TAG, "MBdatatask : SenddataTonetwork, write Failed ");
                }
                FileManager.saveLogging("DataManagerDataManagerTask , SendDataToNetwork: send failed. exception : " + e.toString());
                mStateDataManager = StateDataManager.STATE_RETRY_DATA;
                retValue = false;
            }
            return retValue;
        }

        /**
         * The ASCII part is written before the raw bytes on the same stream. Failures only move to
         * retry when the state is still STATE_SENDING_BEACON_DATA.
         */
        public boolean SendBeaconDataToNetwork(BeaconDataBlock mDataBlock)
        {
            boolean retValue = true;
            try
            {
                if (nsocket.isConnected())
                {
                    DataToSend.GetFirstItemFromQueue().AcsiiValue.getBytes();
                    nos.write(mDataBlock.AcsiiVaue.getBytes());
                    nos.write(mDataBlock.ByteValues);

                    if (mStateDataManager == StateDataManager.STATE_SENDING_BEACON_DATA)
                    {
                        mStateDataManager = StateDataManager.STATE_BEACON_DATA_SEND_OK;
                        FileManager.saveLogging("DataManagerDataManagerTask - Beacon Data is send");
                    }
                } else
                {
                    retValue = false;
                    FileManager.saveLogging("DataManagerDataManagerTask - Cannot send beacon message. Socket is closed");
                    if (mStateDataManager == StateDataManager.STATE_SENDING_BEACON_DATA)
                    {
                        mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
                    }
                }
            } catch (Exception e)
            {
                try
                {
                    nsocket.close();
                } catch (Exception e1)
                {
                    FileManager.saveLogging("DataManagerDataManagerTask Exception close failed: " + e.toString());
                    Log.e(TAG, "MBdatatask : Beacon SenddataTonetwork, close Failed ");
                }
                FileManager.saveLogging("DataManagerDataManagerTaskSendDataToNetwork: send failed. exception : " + e.toString());
                if (mStateDataManager == StateDataManager.STATE_SENDING_BEACON_DATA)
                {
                    mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
                }
                retValue = false;
            }
            return retValue;
        }


        @Override
        protected void onProgressUpdate(byte[]... values)
        {
            if (values.length > 0)
            {
            }
        }

        /**
         * This runs on the main thread after cancel(true), once doInBackground has returned, and
         * instead of onPostExecute. For the task still in use, waiting or sending states go to
         * their retry state; any other state is reset to idle.
         */
        @Override
        protected void onCancelled()
        {
            // A task that a retry or disconnect has already replaced leaves the state alone.
            if ((this != mDataManagerTask) && (this != mBeaconDataManagerTask))
            {
                return;
            }
            //end all tasks, set state back
            if ((mStateDataManager == StateDataManager.STATE_WAIT_DATA_STREAM) | (mStateDataManager == StateDataManager.STATE_SENDING_DATA))
            {
                mStateDataManager = StateDataManager.STATE_RETRY_DATA;
            } else if ((mStateDataManager == StateDataManager.STATE_WAIT_BEACON_STREAM) | (mStateDataManager == StateDataManager.STATE_SENDING_BEACON_DATA))
            {
                mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
            } else
            {
                mStateDataManager = StateDataManager.STATE_IDLE;
                FileManager.saveLogging("DataManagerDataManagerTask  : OnCanceled = " + mStateDataManager.name() + " -> State set to Idle");
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                FileManager.saveLogging("DataManagerDataManagerTask SendDataToNetwork: Completed with an error");
            } else
            {
                FileManager.saveLogging("DataManagerDataManagerTask SendDataToNetwork: Completed ");

            }
        }
    }

    /**
     * Queues the alarm data for a button press and starts the state machine
     *
     * @param btnID Button id 0 = red alarm button, 3 = card event button, etc
     * @param buttonCause cause for example Panic, power down, standby, etc. (alarm cause "000" is used)
     */
    public static void SetupButtonData(int btnID, String buttonCause)
    {

        // start state machine and queue beacon data
        if (AppSettings.settingUpdateInterval != 0)
        {
            DataManager.SM_Start();
            DataManager.SetupBeaconData();
        } else
        {
            FileManager.saveLogging("DataManager - SetupButtonData, updateInterval = 0");
        }

        FileManager.saveLogging("DataManager - SetupButtonData");
        MBLocationManager.LocationInfo mLocationInfo = MBLocationManager.GetLastLocationInfo(true);
        if (mLocationInfo != null)
        {
            // The location refresh is only requested when buttonRiscValue is 0, a value
            // SetupEventDataCP treats as standby.
            if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_STANDBY)
            {
                // This is the age of the last fix in milliseconds. Beyond
                // TIME_UPDATE_LOCATION_AFTER_ALARM, flags are set to fetch a new location.
                long diffTime = System.currentTimeMillis() - mLocationInfo.mLocation.getTime();

                if (diffTime > MBConstants.TIME_UPDATE_LOCATION_AFTER_ALARM)
                {
                    FileManager.saveLogging("DataManager - location after alarm time to big, get new location flag set on");
                    MBData.UpdateLocationAfterAlarm = true;
                    MBData.LocationManagerResetAfterAlarm = true;
                    MBLocationManager.firstLocationSend = false;
                }
            }
            MBGprsData.SetupGPRSData(mLocationInfo.mLocation, btnID, MBConstants.CAUSE_BUTTON_PRESSED_BY_USER, DataToSend.MSG_TYPE_ALARM);//set location, button Id, cause
        } else
        {
            MBGprsData.SetupGPRSData(null, btnID, MBConstants.CAUSE_BUTTON_PRESSED_BY_USER, DataToSend.MSG_TYPE_ALARM);//set location, button Id, cause
            // With no fix at all, the same refresh flags are set, but only when buttonRiscValue is
            // 0.
            if (MBData.buttonRiscValue == MBConstants.RISC_STATUS_STANDBY)
            {
                FileManager.saveLogging("DataManager - no location after alarm, get new location flag set on");
                MBData.UpdateLocationAfterAlarm = true;
                MBData.LocationManagerResetAfterAlarm = true;
            }
        }
        // This call always starts the timer, because the call above is skipped when
        // settingUpdateInterval is 0. Calling it twice is harmless since SM_Start only creates a
        // timer when none exists.
        DataManager.SM_Start();
    }

    /**
     * This queues one beacon item with cause "016" only when the update interval is nonzero and
     * beacons were seen. All scan lists are cleared afterwards, so the next item only carries
     * beacons found since.
     */
    public static void SetupBeaconData()
    {
        if (AppSettings.settingUpdateInterval != 0)
        {
            // The list is rebuilt first so the size check below sees the latest scan.
            BeaconManager.UpdateBeaconList();
            //only send event if their is some information
            if (BeaconManager.mBeaconList.size() > 0)
            {
                FileManager.saveLogging("DataManagerSendBeacons : Setup Beacon data, list size = " + BeaconManager.mBeaconList.size());
                MBGprsData.SetupBeaconDataWithAP(1, MBConstants.CAUSE_INDOOR_LOCATION_HISTORY, DataToSend.MSG_TYPE_LOCATION); //using accesspoints

                // These lists are cleared only after the item is built from them; clearing earlier
                // would send an empty beacon item.
                MBScanAccesspoints.mApBeaconList.clear();
                BtleManager.mBtleBeaconList.clear();
                BleManager.mBtleBeaconList.clear();
                FileManager.saveExtraLogging("DataManager- AP Beacons send with event, list cleared");

                BeaconManager.mBeaconList.clear();
                BeaconManager.mNFCTagList.clear();
            } else
            {
                FileManager.saveLogging("DataManagerSendBeacons : No Beacon data, list size = 0");
            }
        } else
        {
            FileManager.saveLogging("DataManager - SetupBeaconData, updateInterval = 0");
        }
    }

    /**
     * This works like SetupBeaconData but reads mCPCBeaconList, and it does not rebuild the beacon
     * list first.
     */
    public static void SetupCPBeaconData()
    {
        if (AppSettings.settingUpdateInterval != 0)
        {
            //only send event if their is some information
            if (BeaconManager.mCPRecentData.mCPCBeaconList.size() > 0)
            {
                FileManager.saveLogging("DataManagerSendBeacons : Setup Beacon data, list size = " + BeaconManager.mCPRecentData.mCPCBeaconList.size());
                MBGprsData.SetupCPBeaconData(1, MBConstants.CAUSE_INDOOR_LOCATION_HISTORY, DataToSend.MSG_TYPE_LOCATION);//setup data with all accesspoints
                BeaconManager.mCPRecentData.mCPCBeaconList.clear();
                MBScanAccesspoints.mApBeaconList.clear();
                BtleManager.mBtleBeaconList.clear();
                BleManager.mBtleBeaconList.clear();
                FileManager.saveExtraLogging("DataManager- All lists cleared");
                BeaconManager.mBeaconList.clear();
                BeaconManager.mNFCTagList.clear();
            } else
            {
                FileManager.saveLogging("DataManagerSendBeacons : No Beacon data, list size = 0");
            }
        } else
        {
            FileManager.saveLogging("DataManager - SetupBeaconData, updateInterval = 0");
        }
    }

    /**
     * Queues event data (with CP beacon data) when not in standby and starts the state machine
     *
     * @param mButton Button id 0 = red alarm button, 3 = card event button, etc
     * @param mCause cause for example Panic, power down, standby, etc.
     */
    public static void SetupEventDataCP(int mButton, String mCause)
    {
        FileManager.saveLogging("DataManager - SetupEventData");
        // Only a positive buttonRiscValue sends; 0 and below are logged as standby.
        if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY)//only send event data when not in standby
        {
            if (AppSettings.settingUpdateInterval != 0)
            {
                FileManager.saveLogging("DataManager - SetupEventData, updateinterval OK");
                DataManager.SM_Start();
                DataManager.SetupCPBeaconData();
            } else
            {
                FileManager.saveLogging("DataManager - SetupEventData, updateInterval = 0");
            }
            MBLocationManager.LocationInfo mLocationInfo = MBLocationManager.GetLastLocationInfo(true);
            if (mLocationInfo != null)
            {
                MBGprsData.SetupGPRSData(mLocationInfo.mLocation, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
            } else
            {
                MBGprsData.SetupGPRSData(null, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
            }
        } else
        {
            FileManager.saveExtraLogging("DataManager - SetupEventDataCP not send : Standby");
        }
    }

    public static void SetupEventDataL(int mButton, String mCause)
    {
        FileManager.saveLogging("DataManager - SetupEventData");
        // Unlike SetupEventDataCP, a buttonRiscValue of 0 also sends here; only negative values
        // are skipped.
        if (MBData.buttonRiscValue >= MBConstants.RISC_STATUS_STANDBY)
        {
            if (AppSettings.settingUpdateInterval != 0)
            {
                FileManager.saveLogging("DataManager - SetupEventData, updateinterval OK");
                DataManager.SM_Start();
                DataManager.SetupBeaconData();
            } else
            {
                FileManager.saveLogging("DataManager - SetupEventData, updateInterval = 0");
            }
            MBLocationManager.LocationInfo mLocationInfo = MBLocationManager.GetLastLocationInfo(true);
            if (mLocationInfo != null)
            {
                MBGprsData.SetupGPRSData(mLocationInfo.mLocation, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
            } else
            {
                MBGprsData.SetupGPRSData(null, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
            }
        } else
        {
            FileManager.saveExtraLogging("DataManager - SetupEventData not send : Standby");
        }
    }


    /**
     * Starts the state machine and queues the start-up event data
     */
    public static void SetupStartUpData(MBLocationManager.LocationInfo mLocationInfo, int mButton, String mCause)
    {
        SM_Start();
        FileManager.saveLogging("DataManager - SetupStartUpData");
        if (mLocationInfo != null)
        {
            MBGprsData.SetupGPRSData(mLocationInfo.mLocation, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
        } else
        {
            MBGprsData.SetupGPRSData(null, mButton, mCause, DataToSend.MSG_TYPE_EVENT);
        }
    }

    /**
     * Starts the state machine and queues beacon data and location data
     *
     * @param mLocationInfo get location
     */
    public static void SetupLocationData(MBLocationManager.LocationInfo mLocationInfo)
    {
        SM_Start();
        FileManager.saveLogging("DataManager - SetupLocationData");
        SetupBeaconData();

        if (mLocationInfo != null)
        {
            // Cause "012" is not a beacon cause, so this item goes over the event and alarm
            // stream.
            MBGprsData.SetupGPRSData(mLocationInfo.mLocation, 1, MBConstants.CAUSE_LOGISTIC, DataToSend.MSG_TYPE_LOCATION);//setup data with event code for Location sharing
        } else
        {
            MBGprsData.SetupGPRSData(null, 1, MBConstants.CAUSE_LOGISTIC, DataToSend.MSG_TYPE_LOCATION);
        }
    }

    /**
     * @return true when the wifi hotspot is enabled
     */
    public static boolean CheckWifiConnection(WifiManager myWifiManager)
    {
        boolean wifiHotSpotEnable = false;
        try
        {
            // isWifiApEnabled is looked up by reflection. Any failure, such as a missing method or
            // refused access, is swallowed and reported as false, so the retry states then turn
            // wifi off.
            final Method method = myWifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            wifiHotSpotEnable = (Boolean) method.invoke(myWifiManager);
        } catch (final Throwable ignored)
        {
        }
        return wifiHotSpotEnable;
    }



    /**
     * Runs one step of the data manager state machine, called every second by the state machine timer
     */
    private static void SM_Run()
    {
        // Everything is inside one catch because an exception escaping a TimerTask ends the
        // Timer's thread, and no further ticks would ever run.
        try
        {
            if (MBScanAccesspoints.MBWifiManager != null)
            {
                WifiInfo wifiInfo = MBScanAccesspoints.MBWifiManager.getConnectionInfo();
                SupplicantState supState = wifiInfo.getSupplicantState();

                switch (mStateDataManager)
                {
                    case STATE_IDLE:
                        //check if messages are in queue, wake up using the timer
                        if (DataToSend.TxDataQueue.size() > 0)
                        {
                            // The queue is polled once per tick, so an item queued just after a
                            // tick waits up to one second.
                            mStateDataManager = StateDataManager.STATE_CHECK_DATA_CONNECTIONS;
                            FileManager.saveLogging("DataManager- SM_RUN, Queue > 0 start sending, size = " + DataToSend.TxDataQueue.size());
                        }
                        break;
                    case STATE_CHECK_DATA_CONNECTIONS:
                        FileManager.saveLogging("DataManager- SM_RUN, Check data connections");
                        if (AppSettings.settingDataWifiOn)//check wifi setting for data
                        {
                            // Wifi is only switched on here, and only when the data-over-wifi
                            // setting is on.
                            if (!MBScanAccesspoints.MBWifiManager.isWifiEnabled())//if no wifi enabled, set wifi active
                            {
                                FileManager.saveLogging("DataManager- SM_RUN, Wifi is turned on");
                                MBScanAccesspoints.MBWifiManager.setWifiEnabled(true);
                            }
                        } else
                        {
                            FileManager.saveLogging("DataManager- SM_RUN, Data(Wifi) check turned off by user");
                        }
                        //check what data is ready for sending
                        FileManager.saveLogging("DataManager- SM_RUN, Data to send has cause : " + DataToSend.GetFirstItemFromQueue().Cause);

                        // Causes "016" and "066" use the beacon task and stream. Every other cause
                        // goes through the event and alarm task.
                        if ((DataToSend.GetFirstItemFromQueue().Cause == MBConstants.CAUSE_INDOOR_LOCATION_HISTORY) | (DataToSend.GetFirstItemFromQueue().Cause == MBConstants.CAUSE_INDOOR_LOCATION_HISTORY_BACKUP)) //send all beacon data
                        {
                            // Beacon retries are counted per item, reset here each time a beacon
                            // item is started.
                            retryBeaconCounter = 0;//reset connection retry numbers
                            mStateDataManager = StateDataManager.STATE_SETUP_BEACON_STREAM;
                            FileManager.saveLogging("DataManager- SM_RUN, Start sending beacon data");
                        } else {
                            String myCause = DataToSend.GetFirstItemFromQueue().Cause;
                            String myUrgency = DataToSend.GetFirstItemFromQueue().Urgency;
                            // The alarm flow only moves on when it is already in
                            // STATE_ALARM_SEND_MSG and the first item is one of these cause and
                            // urgency pairs.
                            if (((myCause == MBConstants.CAUSE_BUTTON_PRESSED_BY_USER) && (myUrgency.equals("0")) && (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG)) ||
                                ((myCause == MBConstants.CAUSE_BUTTON_PRESSED_BY_USER) && (myUrgency.equals("1")) && (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG)) ||
                                ((myCause == MBConstants.CAUSE_INACTIVITY) && (myUrgency.equals("1")) && (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG))
                                ) //check if alarm is in queue, others don't matter
                                {
                                mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_SENDING_MSG;
                            }
                            // This flag stays set until the next successful send or a failure,
                            // where it is cleared together with WaitForExit.
                            if (myCause == MBConstants.CAUSE_POWER_DOWN)//set powerdown flag
                            {
                                SendingPowerDown = true;
                            }
                            // Retries are counted per queue item, because this reset happens every
                            // time a new item is started.
                            retryAlarmCounter = 0;//reset connection retry numbers
                            mStateDataManager = StateDataManager.STATE_SETUP_DATA_STREAM;
                            FileManager.saveLogging("DataManager- SM_RUN, Start sending event / alarm data, cause  = " + DataToSend.GetFirstItemFromQueue().Cause);
                        }
                        break;
                    case STATE_SETUP_BEACON_STREAM:
                        FileManager.saveLogging("DataManagerSetup Beacon Stream");
                        // A task is only started when none exists. Retry and KillDataTasks clear
                        // the field to force a new connection.
                        if (mBeaconDataManagerTask == null)
                        {
                            mBeaconDataManagerTask = new DataManagerTask();
                            mBeaconDataManagerTask.execute();
                        }
                        mStateDataManager = StateDataManager.STATE_WAIT_BEACON_STREAM;
                        timeoutSetupStreamCounter = 0;//reset timeout counter
                        break;
                    case STATE_WAIT_BEACON_STREAM:
                        timeoutSetupStreamCounter++;//increment timeout counter
                        // The counter is reset to 0 when the task is started. With one-second
                        // ticks, the retry comes on the 11th tick, about 11 s after setup.
                        if (timeoutSetupStreamCounter > MBConstants.SETUPSTREAM_TIMEOUT)
                        {
                            mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
                        }
                        break;
                    case STATE_SEND_BEACON_DATA:
                        //send data to active connection
                        BeaconDataBlock mBeaconDataBlock = new BeaconDataBlock();//new datablock
                        mBeaconDataBlock.AcsiiVaue = DataToSend.GetFirstItemFromQueue().AcsiiValue;
                        mBeaconDataBlock.ByteValues = DataToSend.GetFirstItemFromQueue().ByteValues;
                        FileManager.saveLogging("DataManager SM_RUN : Send Beacon Data");
                        // SM_Run sets the state before the write, because SendBeaconDataToNetwork
                        // only moves to STATE_BEACON_DATA_SEND_OK from STATE_SENDING_BEACON_DATA.
                        // If it were set after the call, it would overwrite the OK and the item
                        // would time out into a retry.
                        mStateDataManager = StateDataManager.STATE_SENDING_BEACON_DATA;
                        mBeaconDataManagerTask.SendBeaconDataToNetwork(mBeaconDataBlock);
                        timeoutSendDataCounter = 0;
                        break;
                    case STATE_SENDING_BEACON_DATA:
                        timeoutSendDataCounter++;
                        // The counter is reset when the write is issued, so a missing OK triggers
                        // a retry on the 21st tick, about 21 s later.
                        if (timeoutSendDataCounter > MBConstants.SENDDATA_TIMEOUT)
                        {
                            mStateDataManager = StateDataManager.STATE_RETRY_BEACON_DATA;
                        }
                        break;
                    case STATE_BEACON_DATA_SEND_OK:
                        fDataSendFailed = false;
                        MBData.AliveCounter = 0;//reset alive counter
                        FileManager.saveLogging("DataManager SM_RUN : Beacon Data Send OK ");
                        // The item is only removed after the write succeeded. Saving right after
                        // keeps the file copy in step with the queue.
                        DataToSend.DeleteFirstItemFromQueue();//remove data that is send
                        FileManager.saveLogging("DataManagerObjects saving to file, state set to disconnect");
                        FileManager.SaveDataToFile();//save items in queue
                        mStateDataManager = StateDataManager.STATE_DISCONNECT;
                        break;
                    case STATE_RETRY_BEACON_DATA:
                        FileManager.saveLogging("DataManager SM_RUN - Retry beacon Data and check for hotspot ");
                        // Wifi is left on only when it is associated with an access point and the
                        // hotspot check reports it enabled. Retries go straight back to setup, so
                        // wifi is only turned on again by STATE_CHECK_DATA_CONNECTIONS for a later
                        // item.
                        if (AppSettings.settingDataWifiOn)//check wifi setting for data
                        {
                            if (supState == SupplicantState.ASSOCIATED)
                            { //disable wifi unless hotspot is active
                                if (CheckWifiConnection(MBScanAccesspoints.MBWifiManager) == true)
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN, Wifi Sharing Enabled ");
                                } else
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN, Wifi Sharing Disabled, Wifi turned off ");
                                    MBScanAccesspoints.MBWifiManager.setWifiEnabled(false);
                                }
                            } else
                            {
                                MBScanAccesspoints.MBWifiManager.setWifiEnabled(false);
                                FileManager.saveLogging("DataManagerSM_RUN, Wifi not connected to accesspoint, Wifi turned off");
                            }
                        }
                        retryBeaconCounter++;
                        // The counter starts at 0 for each item. With NR_OF_RETRYS at 5, the first
                        // four retries reconnect and the fifth hands over to the SMS check.
                        if (retryBeaconCounter >= MBConstants.NR_OF_RETRYS)
                        {
                            mStateDataManager = StateDataManager.STATE_CHECK_SMS_DATA;
                            FileManager.saveLogging("DataManager SM_RUN : Retry Beacon data exceeded ");
                        } else
                        {
                            if (mBeaconDataManagerTask != null)
                            {
                                if (mBeaconDataManagerTask.nsocket != null)
                                {
                                    //close all connections and restart
                                    try
                                    {
                                        mBeaconDataManagerTask.nsocket.close();
                                    } catch (Exception e)
                                    {
                                        FileManager.saveLogging("DataManagerSM_RUN : Disconnect Beacon Failed ");
                                        Log.e(TAG, "SM_RUN, STATE_RETRY_BEACON_DATA : Close APData socket Failed ");
                                        e.printStackTrace();
                                    }
                                }
                                // The socket is closed first so the blocking read in
                                // doInBackground ends. The field is then cleared so
                                // STATE_SETUP_BEACON_STREAM starts a fresh task and connection.
                                mBeaconDataManagerTask.cancel(true);
                                mBeaconDataManagerTask = null;
                            }
                            mStateDataManager = StateDataManager.STATE_SETUP_BEACON_STREAM;
                        }
                        break;
                    case STATE_SETUP_DATA_STREAM:
                        //create new task
                        FileManager.saveLogging("DataManagerSM_RUN : Setup Stream ");
                        // A new task is only created when the field is null, which retry and
                        // KillDataTasks ensure.
                        if (mDataManagerTask == null)
                        {
                            FileManager.saveLogging("DataManagerSM_RUN : Start New Task ");
                            mDataManagerTask = new DataManagerTask();
                            mDataManagerTask.execute();
                        }
                        mStateDataManager = StateDataManager.STATE_WAIT_DATA_STREAM;
                        timeoutSetupStreamCounter = 0;//reset timeout counter
                        break;
                    case STATE_WAIT_DATA_STREAM:
                        timeoutSetupStreamCounter++;//increment timeout counter
                        // With one-second ticks, the retry comes on the 11th tick after setup,
                        // about 11 s.
                        if (timeoutSetupStreamCounter > MBConstants.SETUPSTREAM_TIMEOUT)
                        {
                            mStateDataManager = StateDataManager.STATE_RETRY_DATA;
                        }
                        break;
                    case STATE_SEND_DATA:
                        //send data to active connection
                        FileManager.saveLogging("DataManagerSM_RUN : Send Data ");
                        // SM_Run sets the state to STATE_SENDING_DATA before the write, because
                        // SendDataToNetwork only moves to STATE_DATA_SEND_OK from that state. If
                        // it were set after the call, it would overwrite the OK and the item would
                        // time out into a retry.
                        mStateDataManager = StateDataManager.STATE_SENDING_DATA;
                        mDataManagerTask.SendDataToNetwork(DataToSend.GetFirstItemFromQueue().gprsString);
                        break;
                    case STATE_SENDING_DATA:
                        timeoutSetupStreamCounter++;
                        if (timeoutSetupStreamCounter > MBConstants.SENDDATA_TIMEOUT)
                        {
                            mStateDataManager = StateDataManager.STATE_RETRY_DATA;
                        }
                        break;
                    case STATE_DATA_SEND_OK:
                        fDataSendFailed = false;
                        MBData.AliveCounter = 0;//reset alive counter
                        FileManager.saveLogging("DataManagerSM_RUN : Data Send OK ");
                        mStateDataManager = StateDataManager.STATE_DISCONNECT;
                        FileManager.saveLogging("DataManagerSM_RUN : state = " + mStateDataManager.name() + " -> State set to Disconnect");
                        // The item is removed only after a successful write, and the queue file is
                        // saved straight after.
                        DataToSend.DeleteFirstItemFromQueue();//remove data that is send
                        FileManager.saveLogging("DataManagerObjects saving to file");
                        FileManager.SaveDataToFile();//save items in queue
                        // Both flags are only cleared when a "004" item has set SendingPowerDown.
                        // Anything waiting on WaitForExit is released by the next successful send
                        // after that.
                        if (WaitForExit)//power down data is send
                        {
                            if (SendingPowerDown) //restart values
                            {
                                WaitForExit = false;
                                SendingPowerDown = false;
                            }
                        }
                        // Any successful send while the alarm flow is in STATE_ALARM_SENDING_MSG
                        // completes that flow.
                        if (mStateSendAlarmMessage == StateSendAlarmMessage.STATE_ALARM_SENDING_MSG)
                        {
                            mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_SEND_MSG_OK;//alarm message is send to server
                        }
                        break;
                    case STATE_RETRY_DATA:
                        FileManager.saveLogging("DataManagerSM_RUN : Retry Data ");
                        // The same wifi rule applies as for beacon retries: wifi stays on only
                        // when associated and the hotspot check reports it enabled.
                        if (AppSettings.settingDataWifiOn)//check wifi setting for data
                        {
                            if (supState == SupplicantState.ASSOCIATED)
                            { //disable wifi unless hotspot is active
                                if (CheckWifiConnection(MBScanAccesspoints.MBWifiManager) == true)
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN, Wifi Sharing Enabled ");
                                } else
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN, Wifi Sharing Disabled, turn off wifi ");
                                    MBScanAccesspoints.MBWifiManager.setWifiEnabled(false);
                                }
                            } else
                            {
                                FileManager.saveLogging("DataManagerSM_RUN, Wifi not connected to accesspoint, turn off wifi");
                                MBScanAccesspoints.MBWifiManager.setWifiEnabled(false);
                            }
                        }
                        retryAlarmCounter++;
                        // Counting works as for beacons: with NR_OF_RETRYS at 5, four reconnects
                        // are tried, then SMS.
                        if (retryAlarmCounter >= MBConstants.NR_OF_RETRYS)
                        {
                            mStateDataManager = StateDataManager.STATE_CHECK_SMS_DATA;
                            FileManager.saveLogging("SM_RUN : Retry data exceeded, try SMS ");
                        } else
                        {
                            if (mDataManagerTask != null)
                            {
                                if (mDataManagerTask.nsocket != null)
                                {
                                    //close all connections and restart
                                    try
                                    {
                                        mDataManagerTask.nsocket.close();
                                    } catch (Exception e)
                                    {
                                        FileManager.saveLogging("DataManagerSM_RUN : Disconnect Failed ");
                                        Log.e(TAG, "SM_RUN, STATE_RETRY_ALARM_DATA : Disconnect Failed ");
                                        e.printStackTrace();
                                    }
                                }
                                // The socket is closed first so the blocking read ends. The field
                                // is then cleared so STATE_SETUP_DATA_STREAM starts a new task.
                                mDataManagerTask.cancel(true);
                                mDataManagerTask = null;
                            }
                            mStateDataManager = StateDataManager.STATE_SETUP_DATA_STREAM;
                        }
                        break;
                    case STATE_DATA_SEND_FAIL:
                    {
                        fDataSendFailed = true;
                        FileManager.saveLogging("DataManagerSM_RUN : Data Send Failed ");
                        mStateDataManager = StateDataManager.STATE_DISCONNECT;
                        ChangeDataToHistoryBufferAndSaveToFile();
                        mStateDataManager = StateDataManager.STATE_IDLE;

                        // Only an alarm that is pending or being sent is marked failed. Alarm
                        // states that are already finished are left as they are.
                        if ((mStateSendAlarmMessage == StateSendAlarmMessage.STATE_ALARM_SEND_MSG) || (mStateSendAlarmMessage == StateSendAlarmMessage.STATE_ALARM_SENDING_MSG)) //alarm is run
                        {
                            mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_SEND_DATA_FAILED;
                        }

                        // On failure the power-down flags are released the same way as on success,
                        // so a wait on WaitForExit does not hang.
                        if (WaitForExit)//power down data has failed
                        {
                            if (SendingPowerDown) //restart values
                            {
                                WaitForExit = false;
                                SendingPowerDown = false;
                            }

                        }
                        // After a failure the tasks are killed and the timer is stopped. The next
                        // Setup call restarts it through SM_Start, and SM_Stop resets the state to
                        // idle.
                        DataManager.KillDataTasks(); //disconnect all data, kill services
                        SM_Stop();
                    }
                    break;
                    case STATE_CHECK_SMS_DATA:
                    {
                        // This default holds when SMS is off or no queue item matches, so the item
                        // falls through to the fail handling.
                        mStateDataManager = StateDataManager.STATE_DATA_SEND_FAIL; //enter fail default if no other states are true
                        if (AppSettings.settingUseSMS)
                        {
                            for (int i = 0; i < DataToSend.TxDataQueue.size(); i++)
                            {
                                //find data item that can be send by SMS
                                String mCause = DataToSend.TxDataQueue.get(i).Cause;
                                String mUrgency = DataToSend.TxDataQueue.get(i).Urgency;

                                if (((mCause == MBConstants.CAUSE_BUTTON_PRESSED_BY_USER) && (mUrgency.equals("0")) && ((mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG) || (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SENDING_MSG))) ||
                                    ((mCause == MBConstants.CAUSE_BUTTON_PRESSED_BY_USER) && (mUrgency.equals("1")) && ((mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG) || (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SENDING_MSG))) ||
                                    ((mCause == MBConstants.CAUSE_INACTIVITY) && (mUrgency.equals("1")) && ((mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SEND_MSG) || (mStateSendAlarmMessage == DataManager.StateSendAlarmMessage.STATE_ALARM_SENDING_MSG)))
                                        )
                                { //alarm message send failed, send by sms

                                    FileManager.saveLogging("DataManagerSM_RUN : Data is OK, send by SMS");
                                    smsStringToSend = DataToSend.TxDataQueue.get(i).gprsString;
                                    DataToSend.TxDataQueue.get(i).DataIsSendBySms = true;
                                    FileManager.saveLogging("DataManagerSM_RUN : remove item from queue, i = "+ i);
                                    // The item leaves the queue before the SMS goes out. If all
                                    // SMS retries fail, STATE_SMS_RETRY puts it back, so that
                                    // STATE_DATA_SEND_FAIL converts it to history.
                                    smsDataItem = DataToSend.TxDataQueue.get(i);
                                    DataToSend.DeleteItemFromQueue(i);
                                    mStateDataManager = StateDataManager.STATE_SEND_SMS_DATA;
                                    retrySmsCounter = 0;
                                    FileManager.saveLogging("DataManagerSM_RUN : SMS Data is Alarm message");
                                    // Setting the alarm flow to sending here lets
                                    // STATE_SMS_DATA_SEND_OK mark it as sent.
                                    mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_SENDING_MSG;
                                    // This break only leaves the for loop, so the first matching
                                    // item in queue order is the one sent. The switch break
                                    // follows the block.
                                    break;
                                } else if (((mCause == MBConstants.CAUSE_BUTTON_PRESSED_BY_USER) && (mUrgency.equals("2")))) //test recovery message
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN : Data is Green button(test recovery), send by SMS");
                                    smsStringToSend = DataToSend.TxDataQueue.get(i).gprsString;
                                    DataToSend.TxDataQueue.get(i).DataIsSendBySms = true;
                                    FileManager.saveLogging("DataManagerSM_RUN : remove item from queue, i = "+ i);
                                    smsDataItem = DataToSend.TxDataQueue.get(i);
                                    DataToSend.DeleteItemFromQueue(i);
                                    mStateDataManager = StateDataManager.STATE_SEND_SMS_DATA;
                                    retrySmsCounter = 0;
                                    FileManager.saveLogging("DataManagerSM_RUN : SMS Data is Green button(test recovery)");
                                    break;
                                } else
                                {
                                    FileManager.saveLogging("DataManagerSM_RUN : Data is not alarm or nomotion, do not send by SMS");
                                }
                            }
                        } else
                        {
                            FileManager.saveLogging("DataManagerSM_RUN : SMS setting is off");
                            mStateDataManager = StateDataManager.STATE_DATA_SEND_FAIL;
                        }
                    }
                    break;
                    case STATE_SEND_SMS_DATA:
                    {
                        FileManager.saveLogging("DataManagerSM_RUN : State = Send SMS Data");
                        // Nothing in this class moves from STATE_SMS_WAIT_ACK to
                        // STATE_SMS_DATA_SEND_OK. That has to come from outside through
                        // setStateDataManager; otherwise the wait only ends by timeout.
                        SendDataBySms = true;//signal that data must be sent by sms
                        mStateDataManager = StateDataManager.STATE_SMS_WAIT_ACK;
                        timeoutSendSmsCounter = 0;
                    }
                    break;
                    case STATE_SMS_WAIT_ACK:
                    {
                        //wait for sms ack
                        timeoutSendSmsCounter++;
                        // A retry starts on the 21st tick without an ack, about 21 s after the SMS
                        // flag was raised.
                        if (timeoutSendSmsCounter > MBConstants.SEND_SMS_TIMEOUT) //no ack received, retry
                        {
                            FileManager.saveLogging("DataManagerSM_RUN : SMS Timeout, retry");
                            mStateDataManager = StateDataManager.STATE_SMS_RETRY;
                        }
                    }
                    break;
                    case STATE_SMS_RETRY:
                    {
                        //retry counter
                        retrySmsCounter++;
                        // With NR_OF_RETRYS at 5, the flag is raised five times in all, once
                        // first and then on four retries, before giving up.
                        if (retrySmsCounter >= MBConstants.NR_OF_RETRYS)
                        {
                            FileManager.saveLogging("DataManagerSM_RUN : SMS retries exceeded, go to Fail");
                            DataToSend.InsertToQueue(smsDataItem, 0);
                            mStateDataManager = StateDataManager.STATE_DATA_SEND_FAIL;
                        } else
                        {
                            FileManager.saveLogging("DataManagerSM_RUN : SMS retrie, nr = " + retrySmsCounter);
                            mStateDataManager = StateDataManager.STATE_SEND_SMS_DATA; //go back to set Send sms
                        }
                    }
                    break;
                    case STATE_SMS_DATA_SEND_OK:
                        MBData.AliveCounter = 0;//reset alive counter
                        FileManager.saveLogging("DataManagerSM_RUN : SMS Data Send OK ");
                        // Going back to STATE_CHECK_SMS_DATA means that once no SMS-eligible item
                        // is left, that state falls through to STATE_DATA_SEND_FAIL. That state
                        // turns the rest of the queue into history data and stops the timer.
                        mStateDataManager = StateDataManager.STATE_CHECK_SMS_DATA;//check for other sms messages
                        if (mStateSendAlarmMessage == StateSendAlarmMessage.STATE_ALARM_SENDING_MSG)
                        {
                            mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_SEND_MSG_OK;//Sending alarm data by sms OK
                        }
                        break;
                    case STATE_DISCONNECT:
                        // The timer keeps running after a disconnect, so an item still in the
                        // queue is picked up by the IDLE check on the next tick.
                        mStateDataManager = StateDataManager.STATE_IDLE; //disconnect and go to idle
                        FileManager.saveLogging("DataManagerSM_RUN : Disconnect ");
                        KillDataTasks();
                        break;
                }
            } else
            {
                // Without a WifiManager the state machine does not advance at all. Only the alarm
                // flow is reset to idle on every tick.
                mStateSendAlarmMessage = StateSendAlarmMessage.STATE_ALARM_IDLE;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "exception");
            FileManager.saveLogging("DataManagerSM_RUN : General Exception, " + e.toString());
        }
    }

    public static void ChangeDataToHistoryBufferAndSaveToFile()
    {
        FileManager.saveLogging("DataManagerSave and remove message");
        //change event messages in the queue to history data
        for (int walker = 0; walker < DataToSend.TxDataQueue.size(); walker++)
        {
            // Causes below 50 are turned into history data. For example, "016" parses to 16 and is
            // converted, while "066" parses to 66 and is kept as it is. A non-numeric cause throws
            // NumberFormatException, which ends up in the catch of SM_Run.
            int mCause = Integer.parseInt(DataToSend.TxDataQueue.get(walker).Cause);
            if (mCause < 50)
            {
                if (DataToSend.TxDataQueue.get(walker).gprsString != "") //there is an eventmessage present
                {
                    MBGprsData.ChangeGPRSData(walker); //change gprsdata to history data
                } else
                {
                    MBGprsData.ChangeBeaconDataWithAP(walker); //change beacon data to history data
                }
            }
        }
        // The file is only rewritten when something is left in the queue.
        if (DataToSend.TxDataQueue.size() > 0) // if messages are left, save the queue to file
        {
            FileManager.saveLogging("DataManagerObjects saving to file");
            FileManager.SaveDataToFile();
        } else
        {
            FileManager.saveLogging("DataManagerQueue empty no data to be saved");
        }
    }

    public static void SM_Start()
    {
        if (mStateDataManager == null)
        {
            mStateDataManager = StateDataManager.STATE_IDLE; //initialize data connection state
        }
        // Only one timer exists at a time. Repeated calls do nothing while it runs, and after
        // SM_Stop the next call creates a fresh one.
        if (statemachineTimer == null)
        {
            statemachineTimer = new Timer();
            // The first tick comes 10 ms after scheduling, then one tick every TIME_ONE_SECOND.
            statemachineTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // java.util.Timer runs every tick on its own single background thread, not on
                    // the main thread.
                    DataManager.SM_Run();
                }
            }, 10, MBConstants.TIME_ONE_SECOND);//10 milisecond init, work every second
        }
    }

    public static void SM_Stop()
    {
    if (statemachineTimer != null)
        {
        // Calling cancel() from inside this timer's own task lets the running tick finish and
        // prevents any further ones. A later SM_Start creates a new timer.
        statemachineTimer.cancel();
        statemachineTimer.purge();
        statemachineTimer = null;
        }
    mStateDataManager = StateDataManager.STATE_IDLE; //initialize data connection state
    FileManager.saveLogging("DataManager - StatemachineTimer stopped, state =" + mStateDataManager.name());
    }

    /**
     * Each socket is closed before its task is cancelled, which ends the blocking read in
     * doInBackground. The field is cleared so the next setup state starts a new task.
     */
    public static void KillDataTasks()
    {
        if (mDataManagerTask != null)
        {
            if (mDataManagerTask.nsocket != null)
            {
                try
                {
                    mDataManagerTask.nsocket.close();
                    mDataManagerTask.cancel(true);
                    mDataManagerTask = null;
                } catch (Exception e)
                {
                    Log.e(TAG, "SM_DATA : STATE_DISCONNECT, close data socket Failed ");
                    FileManager.saveLogging("DataManager-KillDatatasks(Datatask) exception = " + e.toString());
                }
            }
        } else
        {
            FileManager.saveLogging("DataManagerSM_DATA : dataTask = null");
        }
        if (mBeaconDataManagerTask != null)
        {
            if (mBeaconDataManagerTask.nsocket != null)
            {
                try
                {
                    mBeaconDataManagerTask.nsocket.close();
                    mBeaconDataManagerTask.cancel(true);
                    mBeaconDataManagerTask = null;
                } catch (Exception e)
                {
                    Log.e(TAG, "SM_DATA : STATE_DISCONNECT, close beacon socket Failed ");
                    FileManager.saveLogging("DataManager-KillDatatasks(beacontask) exception = " + e.toString());
                }
            }
        } else
        {
            FileManager.saveLogging("DataManagerSM_DATA : BaeconTask = null");
        }
    }

    /**
     * This is set outside this class. The state machine clears it once power-down data has been
     * sent or has failed.
     */
    public static boolean WaitForExit=false; //in case of powerDown flag
}
