/*
 * Builds the tel: URIs for the alarm number, optionally followed by six IMEI digits and a checksum
 * sent as tones, and times how long a call stays up. SM_Dtmf_Start starts a Timer that calls
 * SM_Dtmf_Run with period TIME_ONE_TENTH_SECOND. Once the configured stable time has passed since
 * the first tick, the state becomes STATE_DTMF_SUCCESS and the timer stops itself. All state is
 * static and shared, and the null check on dtmfTimer keeps a single timer running at a time.
 */
package com.obvolor.my_bodyguard.Service;

import java.util.Timer;
import java.util.TimerTask;

public class MBDtmf {private final static String TAG = "DTMF";
    public enum StateDtmf {STATE_DTMF_IDLE,
                           STATE_DTMF_CALL,
                           STATE_DTMF_RETRY,
                           STATE_DTMF_FAIL,
                           STATE_DTMF_CALL_TIME_OK,
                           STATE_DTMF_SUCCESS}              // set once the call has stayed up for the configured stable time

    public static MBDtmf.StateDtmf mStateDtmf = StateDtmf.STATE_DTMF_IDLE;
    public static int dmtfRetry = 0;

    private static Timer dtmfTimer;
    public static boolean dtmfTimerActive = false;
    private static long lastUpdate;

    public static void SM_Dtmf_Start() {
        // Reset before the null check, so a call that finds the timer already running still
        // restarts the stable-time measurement from the next tick.
        lastUpdate = 0;

        if (dtmfTimer == null) {
            FileManager.saveLogging("DTMF, DTMF_Start -> Timer started");
            dtmfTimer = new Timer();
            dtmfTimerActive = true;
            // First tick after 10 ms, then repeating; each tick runs on the Timer's own background
            // thread.
            dtmfTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SM_Dtmf_Run();
                }
            }, 10, MBConstants.TIME_ONE_TENTH_SECOND);
        }
        else {
            FileManager.saveLogging("DTMF, DTMF_Start -> Timer already running");
        }
    }

    public static void SM_Dtmf_Stop() {
        // Does nothing when no timer exists. Clearing dtmfTimer lets the next SM_Dtmf_Start create
        // a new Timer, since a cancelled Timer cannot schedule again.
        if (dtmfTimer != null) {
            dtmfTimerActive = false;
            FileManager.saveLogging("DTMF, DTMF Timer stopped");
            dtmfTimer.cancel();
            dtmfTimer.purge();
            dtmfTimer = null;
        }
    }

    private static void SM_Dtmf_Run() {
        long actualTime = System.currentTimeMillis();

        // The first tick only records the start time. Example: a stable time of 3000 ms succeeds
        // on the first tick at least 3000 ms after that one, and a stable time of 0 or less
        // succeeds on the first tick itself.
        if (lastUpdate == 0)
            lastUpdate = actualTime;

        if ((int)(actualTime - lastUpdate) >= AppSettings.settingDtmfStableTime)  {
            FileManager.saveLogging("DTMF, stabletime --> OK");
            lastUpdate = 0;
            mStateDtmf = StateDtmf.STATE_DTMF_SUCCESS;
            // Called from inside the timer's own task; cancelling there lets this run finish and
            // stops all further ticks.
            SM_Dtmf_Stop();
        }
    }

    /**
     * Returns a value in 0..y-1 for positive y even when x is negative, e.g. mod(-1, 12) gives 11
     * where -1 % 12 gives -1.
     */
    public static int mod(int x, int y){
        int result = x % y;
        return result < 0? result + y : result;
    }

    public static String GetAlarmNumberWithDTMF () {
        int checksum;
        String strChecksum;
        String number;

        // Format number = "tel:" + settingDTMFNumber + ",,DTMF_ID"
        // DTMF_ID is the imei number of the device --> positions 8->13 of the IMEI number
        // Calculate checksum for the DTMF_ID
        int[] serialNR = new int[6];
        // Requires MBImeiNumber to have at least 14 characters with digits at indexes 8 to 13;
        // otherwise charAt or parseInt throws.
        serialNR[0] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(8)));
        serialNR[1] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(9)));
        serialNR[2] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(10)));
        serialNR[3] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(11)));
        serialNR[4] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(12)));
        serialNR[5] = Integer.parseInt(String.valueOf(MBData.MBImeiNumber.charAt(13)));

        int sumserial = serialNR[0] + serialNR[1] + serialNR[2] + serialNR[3] + serialNR[4] + serialNR[5];
        // Example: digits 1,2,3,4,5,6 sum to 21, and 21 mod 12 is 9, so "9" is appended; digits
        // 1,2,3,4,0,0 sum to 10 and append "%23".
        checksum = mod(sumserial,12);
        FileManager.saveLogging("DTMF, Dtmf checksum = " + checksum);
        strChecksum = "";
        if (checksum == 10) strChecksum = "%23";           // 10 = #-sign at end, percent-encoded in the tel: URI (# = hex 23)
        else if (checksum == 11) strChecksum = "%2A";      // 11 = *-sign at end, percent-encoded in the tel: URI (* = hex 2A)
        else if(checksum < 10) strChecksum = String.valueOf(checksum);

        FileManager.saveLogging("DTMF, Dtmf checksum = " +  checksum + ", StrChecksum = " + strChecksum);
        // Each comma makes the dialer pause before the six digits and checksum are sent as tones.
        number = "tel:"+ AppSettings.settingDtmfNumber +",," + MBData.MBImeiNumber.charAt(8) + MBData.MBImeiNumber.charAt(9)+ MBData.MBImeiNumber.charAt(10)+ MBData.MBImeiNumber.charAt(11) + MBData.MBImeiNumber.charAt(12) + MBData.MBImeiNumber.charAt(13) + strChecksum;
        FileManager.saveLogging("DTMF, Dtmf nummer = " + number);

        return number;
    }

    public static String GetAlarmNumber() {
        String number;

        // Same base URI with no tone digits appended.
        number = "tel:"+ AppSettings.settingDtmfNumber;
        FileManager.saveLogging("DTMF, Alarm number = " + number);

        return number;
    }

}
