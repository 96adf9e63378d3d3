/*
 * Handles incoming SMS broadcasts, either as delivery acknowledgements or as remote configuration
 * messages that overwrite a set of public static setting fields. onReceive joins the message parts
 * into stRxData and rxData. A message from the configured SMS number advances the DataManager
 * state from waiting-for-ack to sent. Any other sender must pass an "@&" header, IMEI and XOR
 * checksum check, and then two type digits pick a parser for app, phone, subscription or server
 * settings. Each parser first copies the current AppSettings values, then overwrites only the
 * fields named in the message, and finally raises its Received flag; SendReplySms builds an answer
 * from the same stored message.
 */
package com.obvolor.my_bodyguard.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.obvolor.my_bodyguard.Service.Data.DataManager;

/**
 * Registered as a receiver for incoming SMS. All parsed values and the last message are kept in
 * static fields, so they are shared by every instance and outlive the broadcast that set them.
 */
public class SMSConfig extends BroadcastReceiver {
    private static final String TAG = "SMSConfig";
    private static final String SMS_RECEIVED =  "android.provider.Telephony.SMS_RECEIVED";

    /**
     * One flag per configuration type, set to true when the matching parser finishes; nothing in
     * this class sets any of them back to false.
     */
    public static boolean  SMSConfigDataServerReceived = false;
    public static boolean  SMSConfigDataPhoneReceived = false;
    public static boolean  SMSConfigSubscriptionReceived = false;
    public static boolean  SMSConfigDataAppReceived = false;

    /**
     * Staging copies of the app settings, seeded from AppSettings by GetAppSettingsFromPhone and
     * then overwritten by the letter codes of an app config message; codes that are missing or not
     * recognised leave the seeded value.
     */
    public static int settingUpdateInterval;
    public static int settingMinAlarmButtonPressTime;
    public static int settingExtButton;
    public static int settingAliveIntervalTime;
    public static boolean settingAutoSwitchActivatedButton;
    public static boolean settingUserCanSwitchOnOffButton;
    public static boolean settingUserCanSwitchActivePauseButton;

    public static int settingWifiScanInterval;
    public static int settingLengthOfAPScanList;
    public static int settingMinRSSILevel;

    public static int settingLocationScanInterval;
    public static int settingGpsTimeOut;
    public static int settingNFCValue ;
    public static boolean settingUseBtleBeacons;
    public static int settingBtleScanInterval;
    public static int settingBtleScanTimeout;
    public static int settingMinBtleRSSILevel;
    public static int settingLengthOfBtleBeaconList;
    public static boolean settingUseFlicButton;
    public static boolean settingUserFlicActiveSwitch;
    public static boolean settingUseGPSLocation;
    public static boolean settingUseNetworkLocation;
    public static boolean settingUseSMS;
    public static int settingLengthOfBeaconList;
    public static int settingLengthOfHistoryBeaconList;

    public static boolean settingUseMotionOverall;
    public static boolean settingUseMotionWithCharger;
    public static int settingNomotionAlertTime;
    public static int settingNomotionTime;
    public static int settingMotionTime;
    public static int settingPauzeTime;

    public static boolean settingUseDTMF;
    public static boolean settingUseAlarmCalling;
    public static int settingDtmfStableTime;
    public static int settingDebugScreenRefreshTime;

    public static boolean settingLoggingOn;
    public static boolean settingDataWifiOn;
    public static boolean settingDataGprsOn;

    /**
     * Passwords hold only the digits that ParsePwd decodes from a five-character field, so they
     * can be shorter than five.
     */
    public static String settingPassword;
    public static String settingExitPassword;
    public static int settingCPInterval;
    public static int settingCPAge;
    public static int settingCPMaxListLength;
    public static int settingCPLowPowerInterval;
    public static boolean settingUseCP;
    public static int settingUserRightsRiscButton;
    public static int settingRiscButtonValueDuringCharging;
    public static int settingRiscButtonValueAfterCharging;

    /**
     * Phone numbers filled by GetPhoneConfigFromSms, seeded from AppSettings first.
     */
    public static String settingDtmfNumber;
    public static String settingObvolorSmsNumber;
    public static String settingSmsNumber;

    /**
     * Server address, port and subscription filled by the server and subscription parsers.
     */
    public static String settingServerIP;
    public static int settingServerPort;
    public static String settingSubscription;

    /**
     * Raw bytes of the last config message, used for header, checksum and per-letter reads;
     * SendReplySms also edits it in place.
     */
    public static byte[] rxData;
    /**
     * Full text of the last received message, all parts joined; string parsing indexes it with the
     * same positions as rxData.
     */
    public static String stRxData;
    /**
     * Sender of the first part of the last message; SendReplySms replies to this number.
     */
    public static String rxSmsNumber;

    public static int settingWaitAckUserTime = 30;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged for every broadcast, before the action is checked.
        FileManager.saveLogging(TAG+"========== Message received =============");

        if(intent.getAction().equals(SMS_RECEIVED))
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // A long message arrives as several PDUs, one per part, in this array.
                Object[] objArray = (Object[])bundle.get("pdus");
                SmsMessage[] sms = new SmsMessage[objArray.length];
                for (int i = 0; i < objArray.length; i++)
                {
                    sms[i] = SmsMessage.createFromPdu((byte[])objArray[i]);
                }

                if (sms.length > -1)
                {
                    // Cleared first so the bodies of this broadcast are joined fresh rather than
                    // appended to the previous message.
                    stRxData = "";
                    for (int i = 0; i < sms.length; i++)
                    {
                        stRxData += sms[i].getMessageBody();
                    }
                    // The sender is taken from the first part only; all parts are treated as
                    // coming from that number.
                    rxSmsNumber = sms[0].getOriginatingAddress();

                    FileManager.saveLogging(TAG+"Message received from : " + rxSmsNumber + ", data = " +stRxData);
                    // Substring match, so a sender written with a country prefix still matches a
                    // stored number without it, e.g. "+1555123" contains "555123".
                    if(rxSmsNumber.contains(AppSettings.settingSmsNumber))
                    {
                        // An acknowledgement only counts while DataManager waits for one; in any
                        // other state the message is ignored.
                        if(DataManager.getStateDataManager() == DataManager.StateDataManager.STATE_SMS_WAIT_ACK)
                        {
                            DataManager.setStateDataManager(DataManager.StateDataManager.STATE_SMS_DATA_SEND_OK);
                        }
                    }
                    else
                    {
                        // getBytes uses the platform default charset, so positions in rxData line
                        // up with positions in stRxData only while every character encodes as one
                        // byte.
                        rxData = stRxData.getBytes();
                        // The length test keeps the reads of indexes 0 and 1 in range; messages
                        // without the "@&" header are dropped silently.
                        if((rxData.length > 1) && (rxData[0] == '@' ) && (rxData[1] == '&'))
                        {
                            // The IMEI may appear anywhere in the text, and because of
                            // short-circuiting the checksum is computed only after the IMEI
                            // matches.
                            if(stRxData.contains(MBData.MBImeiNumber) && ChecksumOk())
                            {
                                FileManager.saveLogging(TAG+"Start Message received and IMEI OK");

                                // The two type digits decide the parser: "00" app, "03" server,
                                // "01" phone, "02" subscription.
                                if((rxData[MBConstants.SMS_TYPE_OFFSET] == '0') && (rxData[MBConstants.SMS_TYPE_OFFSET + 1] == '0'))
                                {
                                    // Get App config from SMS
                                    GetAppConfigFromSms();
                                    FileManager.saveLogging(TAG+"AppConfig SMS received");
                                }
                                else if((rxData[MBConstants.SMS_TYPE_OFFSET] == '0') && (rxData[MBConstants.SMS_TYPE_OFFSET + 1] == '3'))
                                {
                                    // Get Server config from SMS
                                    GetServerConfigFromSms();
                                    FileManager.saveLogging(TAG+"ServerConfig SMS received");
                                }
                                else  if((rxData[MBConstants.SMS_TYPE_OFFSET] == '0') && (rxData[MBConstants.SMS_TYPE_OFFSET + 1] == '1'))
                                {
                                    // Get Phone number config from SMS
                                    GetPhoneConfigFromSms();
                                    FileManager.saveLogging(TAG+"PhoneConfig SMS received");
                                }
                                else  if((rxData[MBConstants.SMS_TYPE_OFFSET] == '0') && (rxData[MBConstants.SMS_TYPE_OFFSET + 1] == '2'))
                                {
                                    // Get subscription
                                    GetSubscriptionFromSms();
                                    FileManager.saveLogging(TAG+"APN Config SMS received");
                                }else
                                {
                                    // Any other type code is only logged, so no setting changes
                                    // and no Received flag is set.
                                    FileManager.saveLogging(TAG+"Unkown config SMS received");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the message stored by onReceive, so it must only run after a config message has
     * filled rxData, stRxData and rxSmsNumber.
     */
    public static void SendReplySms()
    {
        String replyMsg;
        // The reply has the same length as the received text, so that length is used as the
        // builder's starting capacity.
        StringBuilder replyMessage = new StringBuilder(stRxData.length());
        SmsManager smsManager = SmsManager.getDefault();

        // Replaces the first type digit with '5', so the reply to an app config "00" carries "50";
        // this write stays in the shared rxData after the call.
        rxData[MBConstants.SMS_TYPE_OFFSET] = '5';

        // Copies every byte except the last two, which held the old checksum.
        for (int i = 0; i < rxData.length-2; i++)
        {
            replyMessage.append((char) rxData[i]);
        }

        // The checksum must be recomputed because the type digit changed: replacing '0' (0x30)
        // with '5' (0x35) flips the XOR by 0x05, so an old "66" becomes "63".
        byte checkCalculatedSum = 0;
        // Calculate checksum
        for (int i = 0; i < replyMessage.length(); i++)
        {
            checkCalculatedSum = (byte)(checkCalculatedSum ^ replyMessage.charAt(i));
        }

        // "%02x" always gives two lowercase hex digits for a byte, so the reply ends in the same
        // format that ChecksumOk expects.
        replyMsg = replyMessage + String.format("%02x", checkCalculatedSum);

        FileManager.saveLogging(TAG+"Send reply SMS = " +replyMsg);

        // Send reply sms message
        smsManager.sendTextMessage(rxSmsNumber, null, replyMsg, null, null);
    }

    /** The last two characters are the XOR checksum of all characters before them, in hex as SendReplySms writes it. */
    private static boolean ChecksumOk()
    {
        // The XOR starts at 0, so a body whose bytes cancel out pairwise gives "00".
        byte checkCalculatedSum = 0;
        // The last two bytes are the checksum text itself, so they are left out of the sum.
        for (int i = 0; i < rxData.length-2; i++)
        {
            checkCalculatedSum = (byte)(checkCalculatedSum ^ rxData[i]);
        }
        // Example: for a body of '@' (0x40) and '&' (0x26) the XOR is 0x66, so the trailer must be
        // "66"; equalsIgnoreCase also accepts upper-case hex digits.
        return stRxData.substring(stRxData.length()-2).equalsIgnoreCase(String.format("%02x", checkCalculatedSum));
    }

    /**
     * Server fields use a four-character header per item (letter, one unread character, two-digit
     * length) followed by the value.
     */
    private void GetServerConfigFromSms()
    {
        int lenIP, lenPort, lenItem67, lenItem68;

        // Seeding from AppSettings keeps the current address or port when the message omits that
        // item.
        GetServerSettingsFromPhone();

        // Scans every byte from the config offset up to the second-to-last index, acting on each
        // 'A' to 'D' it finds.
        for (int i = MBConstants.SMS_CONF_OFFSET; i < rxData.length-1; i++)
        {
            switch (rxData[i])
            {
                case 'A':
                    lenIP = 4 + Integer.parseInt(stRxData.substring(i+2,i+4));
                    settingServerIP = stRxData.substring(i+4,i+lenIP);
                    FileManager.saveLogging(TAG+"GetServerConfigFromSms, IP adres = " +settingServerIP);
                    break;
                case 'B':
                    lenPort = 4 + Integer.parseInt(stRxData.substring(i+2,i+4));
                    // The port text is parsed as a decimal int; non-digit text makes parseInt
                    // throw, which ends the whole broadcast handling.
                    settingServerPort = Integer.parseInt(stRxData.substring(i+4,i+lenPort));
                    FileManager.saveLogging(TAG+"GetServerConfigFromSms, IP port = " +settingServerPort);
                    break;
                case 'C':
                    // Items 'C' and 'D' only have their lengths read; no setting receives their
                    // values.
                    lenItem67 = 4 + Integer.parseInt(stRxData.substring(i+2,i+4));
                    break;
                case 'D':
                    lenItem68 = 4 + Integer.parseInt(stRxData.substring(i+2,i+4));
                    break;
                default:
                    break;
            }
        }
        // Set even if no item letter was found, because the seed values already count as the
        // result.
        SMSConfigDataServerReceived=true;
    }

    /**
     * The subscription sits at fixed positions: a two-digit length at characters 26 and 27 and the
     * value from character 28.
     */
    private void GetSubscriptionFromSms()
    {
        GetSubscriptionSettingsFromPhone();
        // Example: length digits "10" give lenSubscription 14, which is then compared with
        // MAX_LEN_SUBSCRIPTION.
        int lenSubscription = 4 + Integer.parseInt(stRxData.substring(26,28));
        if(lenSubscription <= MBConstants.MAX_LEN_SUBSCRIPTION)
        {
            // When the length check fails the seeded AppSettings value stays, yet the Received
            // flag below is still set.
            settingSubscription = stRxData.substring(28,MBConstants.SMS_CONF_OFFSET+lenSubscription);
        }
        SMSConfigSubscriptionReceived=true;
    }

    /**
     * Phone items use a three-character header (letter, two-digit length) followed by the number,
     * e.g. "A06123456" gives "123456".
     */
    private void GetPhoneConfigFromSms()
    {
        int lenPhoneNr, lenPhoneNrSmsSim, lenPhoneNrSms;

        GetPhoneSettingsFromPhone();

        for (int i = MBConstants.SMS_CONF_OFFSET; i < rxData.length-1; i++)
        {
            switch (rxData[i])
            {
                case 'A':
                    // lenPhoneNr counts the header as well, so the value ends at i+3+n for length
                    // digits n.
                    lenPhoneNr = 3 + Integer.parseInt(stRxData.substring(i+1,i+3));
                    settingDtmfNumber = stRxData.substring(i+3,i+lenPhoneNr);
                    FileManager.saveLogging(TAG+"GetPhoneConfigFromSms, Phone number = " +settingDtmfNumber);
                    break;
                case 'B':
                    lenPhoneNrSmsSim = 3 + Integer.parseInt(stRxData.substring(i+1,i+3));
                    settingObvolorSmsNumber = stRxData.substring(i+3,i+lenPhoneNrSmsSim);
                    FileManager.saveLogging(TAG+"GetPhoneConfigFromSms, SMS(SIM) number = " +settingObvolorSmsNumber);
                    break;
                case 'C':
                    lenPhoneNrSms = 3 + Integer.parseInt(stRxData.substring(i+1,i+3));
                    settingSmsNumber = stRxData.substring(i+3,i+lenPhoneNrSms);
                    FileManager.saveLogging(TAG+"GetPhoneConfigFromSms, SMS(RX) number = " +settingSmsNumber);
                    break;
                default:
                    break;
            }
        }
        // Set after the scan whether or not any of 'A' to 'C' matched.
        SMSConfigDataPhoneReceived=true;
    }

    /**
     * Each letter from the config offset onwards is a setting code whose value sits in the next
     * one or two characters; letters without a case, such as 'T' or 'h', are skipped.
     */
    private void GetAppConfigFromSms()
    {
        // Seeds every staging field first, so settings not named in the message keep their phone
        // values; the two button fields with no letter code always end up as their AppSettings
        // values.
        GetAppSettingsFromPhone();

        // Stops two bytes before the end so the trailing checksum characters are never taken as
        // codes.
        for (int i = MBConstants.SMS_CONF_OFFSET; i < rxData.length-2; i++)
        {
            switch (rxData[i])
            {
                case 'A':
                    GetUpdateInterval(i);
                    break;
                case 'B':
                    GetMinAlarmButtonPressTime(i);
                    break;
                case 'C':
                    GetUseFlicButton(i);
                    break;
                case 'D':
                    GetExtButton(i);
                    break;
                case 'E':
                    GetAliveIntervalTime(i);
                    break;
                case 'F':
                    GetUserFlicSwitchPauseActive(i);
                    break;
                case 'G':
                    GetWifiScanInterval(i);
                    break;
                case 'H':
                    GetLengthOfAPScanList(i);
                    break;
                case 'I':
                    GetNfcTags(i);
                    break;
                case 'J':
                    GetMinRSSILevel(i);
                    break;
                case 'K':
                    GetUseGPSLocation(i);
                    break;
                case 'L':
                    GetUseNetworkLocation(i);
                    break;
                case 'M':
                    GetLocationScanInterval(i);
                    break;
                case 'N':
                    GetRiscButtonUserRight(i);
                    break;
                case 'O':
                    GetRiscValueDuringCharging(i);
                    break;
                case 'P':
                    GetRiscValueAfterCharging(i);
                    break;
                case 'Q':
                    GetGpsTimeOut(i);
                    break;
                case 'R':
                    GetUseMotionOverall(i);
                    break;
                case 'S':
                    GetUseMotionWithCharger(i);
                    break;
                case 'V':
                    GetNomotionAlertTime(i);
                    break;
                case 'W':
                    GetNomotionTime(i);
                    break;
                case 'Z':
                    GetMotionTime(i);
                    break;
                case 'a':
                    GetPauzeTime(i);
                    break;
                case 'b':
                    GetUseDTMF(i);
                    break;
                case 'c':
                    GetDtmfStableTime(i);
                    break;
                case 'd':
                    GetDebugScreenRefreshTime(i);
                    break;
                case 'e':
                    GetLoggingOn(i);
                    break;
                case 'f':
                    GetDataWifiOn(i);
                    break;
                case 'g':
                    GetDataGprsOn(i);
                    break;
                case 'j':
                    GetUseAlarmCalling(i);
                    break;
                case 'k':
                    GetPassword(i);
                    break;
                case 'l':
                    GetUseBtleBeacons(i);
                    break;
                case 'm':
                    GetBtleScanInterval(i);
                    break;
                case 'n':
                    GetBtleScanTimeout(i);
                    break;
                case 'o':
                    GetBtleBeaconListLength(i);
                    break;
                case 'p':
                    GetBtleMinRssiValue(i);
                    break;
                case 'q':
                    GetBeaconListLength(i);
                    break;
                case 'r':
                    GetBeaconHistoryListLength(i);
                    break;
                case 's':
                    GetUseSms(i);
                    break;
                case 't':
                    GetUserSwitchActivePauseBtn(i);
                    break;
                case 'u':
                    GetExitPassword(i);
                    break;
                case 'v':
                    GetUseCP(i);
                    break;
                case 'w':
                    GetCPInterval(i);
                    break;
                case 'x':
                    GetCPAge(i);
                    break;
                case 'y':
                    GetCPListLength(i);
                    break;
                case 'z':
                    GetLowPowerInterval(i);
                    break;
                default:
                    break;
            }
        }
        // Set once the scan ends, whatever codes were present.
        SMSConfigDataAppReceived=true;
    }


    /**
     * Digit codes '1' to '7' give 65000 up to 905000; any other digit keeps the seeded value.
     */
    private void GetUpdateInterval(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingUpdateInterval=65000;
                break;
            case '2':
                settingUpdateInterval=125000;
                break;
            case '3':
                settingUpdateInterval=185000;
                break;
            case '4':
                settingUpdateInterval=245000;
                break;
            case '5':
                settingUpdateInterval=305000;
                break;
            case '6':
                settingUpdateInterval=605000;
                break;
            case '7':
                settingUpdateInterval=905000;
                break;
            default:
                break;
        }
    }

    /**
     * '1' to '5' give 1000 to 5000 in steps of 1000, '6' gives 10000; other digits keep the seeded
     * value.
     */
    private void GetMinAlarmButtonPressTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingMinAlarmButtonPressTime=1000;
                break;
            case '2':
                settingMinAlarmButtonPressTime=2000;
                break;
            case '3':
                settingMinAlarmButtonPressTime=3000;
                break;
            case '4':
                settingMinAlarmButtonPressTime=4000;
                break;
            case '5':
                settingMinAlarmButtonPressTime=5000;
                break;
            case '6':
                settingMinAlarmButtonPressTime=10000;
                break;
            default:
                break;
        }
    }

    /**
     * Only '1' enables this button option; any other character disables it, including a missing
     * digit.
     */
    private void GetUseFlicButton(int i)
    {
        if(rxData[i+1] == '1')
            settingUseFlicButton = true;
        else
            settingUseFlicButton = false;
    }

    /**
     * The digit '1' to '7' becomes the same number; other characters keep the seeded value.
     */
    private void GetExtButton(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingExtButton=1;
                break;
            case '2':
                settingExtButton=2;
                break;
            case '3':
                settingExtButton=3;
                break;
            case '4':
                settingExtButton=4;
                break;
            case '5':
                settingExtButton=5;
                break;
            case '6':
                settingExtButton=6;
                break;
            case '7':
                settingExtButton=7;
                break;
            default:
                break;
        }
    }

    /**
     * '1' to '7' give 5, 10, 15, 30, 45, 60 and 120; other digits keep the seeded value.
     */
    private void GetAliveIntervalTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingAliveIntervalTime=5;
                break;
            case '2':
                settingAliveIntervalTime=10;
                break;
            case '3':
                settingAliveIntervalTime=15;
                break;
            case '4':
                settingAliveIntervalTime=30;
                break;
            case '5':
                settingAliveIntervalTime=45;
                break;
            case '6':
                settingAliveIntervalTime=60;
                break;
            case '7':
                settingAliveIntervalTime=120;
                break;
            default:
                break;
        }
    }

    /**
     * Only '1' turns this switch on; every other character turns it off.
     */
    private void GetUserFlicSwitchPauseActive(int i)
    {
        if(rxData[i+1] == '1')
            settingUserFlicActiveSwitch = true;
        else
            settingUserFlicActiveSwitch = false;
    }

    /**
     * Two-digit code: "01" to "09" pick from the table, while any first digit other than '0' gives
     * 300000 whatever the second digit is.
     */
    private void GetWifiScanInterval(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingWifiScanInterval = 500;   // 0,5 seconds
                    break;
                case '2':
                    settingWifiScanInterval = 5000;   // 5 seconds
                    break;
                case '3':
                    settingWifiScanInterval = 10000;   // 10 seconds
                    break;
                case '4':
                    settingWifiScanInterval = 20000;   // 20 seconds
                    break;
                case '5':
                    settingWifiScanInterval = 30000;    // 30 seconds
                    break;
                case '6':
                    settingWifiScanInterval = 60000;   // 1 minutes
                    break;
                case '7':
                    settingWifiScanInterval = 120000;  // 2 minutes
                    break;
                case '8':
                    settingWifiScanInterval = 180000;  // 3 minutes
                    break;
                case '9':
                    settingWifiScanInterval = 240000;  // 4 minutes
                    break;
                default:
                    break;
            }
        }
        else  settingWifiScanInterval = 300000;  //  5 minutes
    }

    /**
     * '1' to '6' give list lengths 0 to 25 in steps of 5; other digits keep the seeded value.
     */
    private void GetLengthOfAPScanList(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingLengthOfAPScanList = 0;
                break;
            case '2':
                settingLengthOfAPScanList = 5;
                break;
            case '3':
                settingLengthOfAPScanList = 10;
                break;
            case '4':
                settingLengthOfAPScanList = 15;
                break;
            case '5':
                settingLengthOfAPScanList = 20;
                break;
            case '6':
                settingLengthOfAPScanList = 25;
                break;
            default:
                break;
        }
    }

    /**
     * '0', '1' and '2' choose off, ID tag or beacon mode; other characters keep the seeded value.
     */
    private void GetNfcTags(int i)
    {
        switch (rxData[i+1])
        {
            case '0':
                settingNFCValue=MBConstants.NFC_VALUE_OFF;
                break;
            case '1':
                settingNFCValue=MBConstants.NFC_VALUE_ID_TAG;
                break;
            case '2':
                settingNFCValue=MBConstants.NFC_VALUE_BEACON;
                break;
            default:
                break;
        }
    }

    /**
     * Two-digit code: "01" to "09" give -30 down to -110 in steps of 10, and any other first digit
     * gives -120.
     */
    private void GetMinRSSILevel(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingMinRSSILevel = -30;
                    break;
                case '2':
                    settingMinRSSILevel = -40;
                    break;
                case '3':
                    settingMinRSSILevel = -50;
                    break;
                case '4':
                    settingMinRSSILevel = -60;
                    break;
                case '5':
                    settingMinRSSILevel = -70;
                    break;
                case '6':
                    settingMinRSSILevel = -80;
                    break;
                case '7':
                    settingMinRSSILevel = -90;
                    break;
                case '8':
                    settingMinRSSILevel = -100;
                    break;
                case '9':
                    settingMinRSSILevel = -110;
                    break;
                default:
                    break;
            }
        }
        else settingMinRSSILevel = -120;
    }

    /**
     * Only '1' enables GPS location use.
     */
    private void GetUseGPSLocation(int i)
    {
        if(rxData[i+1] == '1')
            settingUseGPSLocation = true;
        else
            settingUseGPSLocation = false;
    }

    /**
     * Only '1' enables network location use.
     */
    private void GetUseNetworkLocation(int i)
    {
        if(rxData[i+1] == '1')
            settingUseNetworkLocation = true;
        else
            settingUseNetworkLocation = false;
    }

    /**
     * Same two-digit table as the Wi-Fi interval: "01" gives 500, "09" gives 240000, and a first
     * digit other than '0' gives 300000.
     */
    private void GetLocationScanInterval(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingLocationScanInterval = 500;   // 0,5 seconds
                    break;
                case '2':
                    settingLocationScanInterval = 5000;   //  5 seconds
                    break;
                case '3':
                    settingLocationScanInterval = 10000;   // 10 seconds
                    break;
                case '4':
                    settingLocationScanInterval = 20000;   // 20 seconds
                    break;
                case '5':
                    settingLocationScanInterval = 30000;    // 30 seconds
                    break;
                case '6':
                    settingLocationScanInterval = 60000;   // 1 minutes
                    break;
                case '7':
                    settingLocationScanInterval = 120000;  // 2 minutes
                    break;
                case '8':
                    settingLocationScanInterval = 180000;  // 3 minutes
                    break;
                case '9':
                    settingLocationScanInterval = 240000;  // 4 minutes
                    break;
                default:
                    break;
            }
        }
        else  settingLocationScanInterval = 300000;  // 5 minutes
    }

    /**
     * Unlike most table readers, an unknown digit here does not keep the seeded value but sets
     * ONLY_HIGH_LOW.
     */
    private void GetRiscButtonUserRight(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingUserRightsRiscButton=MBConstants.RISC_BUTTON_USER_RIGHTS_NONE;
                break;
            case '2':
                settingUserRightsRiscButton=MBConstants.RISC_BUTTON_USER_RIGHTS_ONLY_HIGH_LOW;
                break;
            case '3':
                settingUserRightsRiscButton=MBConstants.RISC_BUTTON_USER_RIGHTS_ALL;
                break;
            default:
                settingUserRightsRiscButton=MBConstants.RISC_BUTTON_USER_RIGHTS_ONLY_HIGH_LOW;
                break;
        }
    }

    /**
     * Unknown digits fall back to STANDBY instead of keeping the seeded value.
     */
    private void GetRiscValueDuringCharging(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingRiscButtonValueDuringCharging=MBConstants.RISC_VALUE_DURING_CHARGING_STANDBY;
                break;
            case '2':
                settingRiscButtonValueDuringCharging=MBConstants.RISC_VALUE_DURING_CHARGING_LOW_RISC;
                break;
            default:
                settingRiscButtonValueDuringCharging=MBConstants.RISC_VALUE_DURING_CHARGING_STANDBY;
                break;
        }
    }

    /**
     * Unknown digits fall back to LOW_RISC instead of keeping the seeded value.
     */
    private void GetRiscValueAfterCharging(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingRiscButtonValueAfterCharging=MBConstants.RISC_VALUE_AFTER_CHARGING_STANDBY;
                break;
            case '2':
                settingRiscButtonValueAfterCharging=MBConstants.RISC_VALUE_AFTER_CHARGING_LOW_RISC;
                break;
            case '3':
                settingRiscButtonValueAfterCharging=MBConstants.RISC_VALUE_AFTER_CHARGING_HIGH_RISC;
                break;
            default:
                settingRiscButtonValueAfterCharging=MBConstants.RISC_VALUE_AFTER_CHARGING_LOW_RISC;
                break;
        }
    }

    /**
     * Same two-digit table as the Wi-Fi interval, with 300000 for any first digit other than '0'.
     */
    private void GetGpsTimeOut(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingGpsTimeOut = 500;   // 0,5 seconds
                    break;
                case '2':
                    settingGpsTimeOut = 5000;   // 5 seconds
                    break;
                case '3':
                    settingGpsTimeOut = 10000;   // 10 seconds
                    break;
                case '4':
                    settingGpsTimeOut = 20000;   // 20  seconds
                    break;
                case '5':
                    settingGpsTimeOut = 30000;    // 30 seconds
                    break;
                case '6':
                    settingGpsTimeOut = 60000;   // 1 minutes
                    break;
                case '7':
                    settingGpsTimeOut = 120000;  // 2 minutes
                    break;
                case '8':
                    settingGpsTimeOut = 180000;  // 3 minutes
                    break;
                case '9':
                    settingGpsTimeOut = 240000;  // 4 minutes
                    break;
                default:
                    break;
            }
        }
        else  settingGpsTimeOut = 300000;  // 5 minutes
    }

    /**
     * Only '1' enables motion use overall.
     */
    private void GetUseMotionOverall(int i)
    {
        if(rxData[i+1] == '1')
            settingUseMotionOverall = true;
        else
            settingUseMotionOverall = false;
    }

    /**
     * Only '1' enables motion use while charging.
     */
    private void GetUseMotionWithCharger(int i)
    {
        if(rxData[i+1] == '1')
            settingUseMotionWithCharger = true;
        else
            settingUseMotionWithCharger = false;
    }

    /**
     * '1' to '5' give 10 to 30 in steps of 5; other digits keep the seeded value.
     */
    private void GetNomotionAlertTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingNomotionAlertTime=10;
                break;
            case '2':
                settingNomotionAlertTime=15;
                break;
            case '3':
                settingNomotionAlertTime=20;
                break;
            case '4':
                settingNomotionAlertTime=25;
                break;
            case '5':
                settingNomotionAlertTime=30;
                break;
            default:
                break;
        }
    }

    /**
     * Two-digit minute code converted to seconds: "01" to "09" give 60 to 540, and with a non-'0'
     * first digit "x0" to "x5" give 600 to 900.
     */
    private void GetNomotionTime(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingNomotionTime = 60;   // 1 minutes
                    break;
                case '2':
                    settingNomotionTime = 120;  // 2 minutes
                    break;
                case '3':
                    settingNomotionTime = 180; // 3 minutes
                    break;
                case '4':
                    settingNomotionTime = 240; // 4 minutes
                    break;
                case '5':
                    settingNomotionTime = 300;  // 5 minutes
                    break;
                case '6':
                    settingNomotionTime = 360;   // 6 minutes
                    break;
                case '7':
                    settingNomotionTime = 420;    // 7 minutes
                    break;
                case '8':
                    settingNomotionTime = 480;  // 8 minutes
                    break;
                case '9':
                    settingNomotionTime = 540;   // 9 minutes
                    break;
                default:
                    break;
            }
        }
        else
        {
            // Any first digit other than '0' lands here, so "20" gives 600 just as "10" does.
            switch (rxData[i+2])
            {
                case '0':
                    settingNomotionTime = 600;   // 10 minutes
                    break;
                case '1':
                    settingNomotionTime = 660;    // 11 minutes
                    break;
                case '2':
                    settingNomotionTime = 720;  // 12 minutes
                    break;
                case '3':
                    settingNomotionTime = 780; // 13 minutes
                    break;
                case '4':
                    settingNomotionTime = 840; // 14 minutes
                    break;
                case '5':
                    settingNomotionTime = 900;  // 15 minutes
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Two-digit code in seconds: "01" to "09" give 10 up to 180, and with a non-'0' first digit a
     * second digit of '0' or '1' gives 240 or 300.
     */
    private void GetMotionTime(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingMotionTime = 10;   // 10 seconds
                    break;
                case '2':
                    settingMotionTime = 20;  // 20 seconds
                    break;
                case '3':
                    settingMotionTime = 30; // 30 seconds
                    break;
                case '4':
                    settingMotionTime = 40; // 40 seconds
                    break;
                case '5':
                    settingMotionTime = 50;  // 50 seconds
                    break;
                case '6':
                    settingMotionTime = 60;   // 1 minute
                    break;
                case '7':
                    settingMotionTime = 90;    // 1,5 minute
                    break;
                case '8':
                    settingMotionTime = 120;  // 2 minutes
                    break;
                case '9':
                    settingMotionTime = 180;   // 3 minutes
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (rxData[i+2])
            {
                case '0':
                    settingMotionTime = 240;   // 4 minutes
                    break;
                case '1':
                    settingMotionTime = 300;    // 5 minute
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * '1' to '6' give 600 to 3600, and '7' selects PAUZE_TIME_FOREVER; other digits keep the
     * seeded value.
     */
    private void GetPauzeTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingPauzeTime=600;
                break;
            case '2':
                settingPauzeTime=900;
                break;
            case '3':
                settingPauzeTime=1200;
                break;
            case '4':
                settingPauzeTime=1800;
                break;
            case '5':
                settingPauzeTime=2700;
                break;
            case '6':
                settingPauzeTime=3600;
                break;
            case '7':
                settingPauzeTime=MBConstants.PAUZE_TIME_FOREVER;
                break;
            default:
                break;
        }
    }

    /**
     * Only '1' enables DTMF.
     */
    private void GetUseDTMF(int i)
    {
        if(rxData[i+1] == '1')
            settingUseDTMF = true;
        else
            settingUseDTMF = false;
    }

    /**
     * '1' to '6' give 20000 to 120000, and '7' selects DTMF_NO_CONTROL; other digits keep the
     * seeded value.
     */
    private void GetDtmfStableTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingDtmfStableTime = 20000;
                break;
            case '2':
                settingDtmfStableTime = 30000;
                break;
            case '3':
                settingDtmfStableTime = 40000;
                break;
            case '4':
                settingDtmfStableTime = 50000;
                break;
            case '5':
                settingDtmfStableTime = 60000;
                break;
            case '6':
                settingDtmfStableTime = 120000;
                break;
            case '7':
                settingDtmfStableTime = MBConstants.DTMF_NO_CONTROL;
                break;
            default:
                break;
        }
    }

    /**
     * '1' to '5' give 5000 to 60000; other digits keep the seeded value.
     */
    private void GetDebugScreenRefreshTime(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingDebugScreenRefreshTime = 5000;
                break;
            case '2':
                settingDebugScreenRefreshTime = 10000;
                break;
            case '3':
                settingDebugScreenRefreshTime = 20000;
                break;
            case '4':
                settingDebugScreenRefreshTime = 30000;
                break;
            case '5':
                settingDebugScreenRefreshTime = 60000;
                break;
            default:
                break;
        }
    }

    /**
     * Only '1' turns logging on.
     */
    private void GetLoggingOn(int i)
    {
        if(rxData[i+1] == '1')
            settingLoggingOn = true;
        else
            settingLoggingOn = false;
    }

    /**
     * Only '1' turns Wi-Fi data on.
     */
    private void GetDataWifiOn(int i)
    {
        if(rxData[i+1] == '1')
            settingDataWifiOn = true;
        else
            settingDataWifiOn = false;
    }

    /**
     * Only '1' turns GPRS data on.
     */
    private void GetDataGprsOn(int i)
    {
        if(rxData[i+1] == '1')
            settingDataGprsOn = true;
        else
            settingDataGprsOn = false;
    }

    /**
     * Only '1' lets the user switch between active and pause.
     */
    private void GetUserSwitchActivePauseBtn(int i)
    {
        if(rxData[i+1] == '1')
            settingUserCanSwitchActivePauseButton = true;
        else
            settingUserCanSwitchActivePauseButton = false;
    }

    /**
     * Only '1' enables alarm calling.
     */
    private void GetUseAlarmCalling(int i)
    {
        if(rxData[i+1] == '1')
            settingUseAlarmCalling = true;
        else
            settingUseAlarmCalling = false;
    }

    /**
     * Reads the five characters after the code letter; with fewer than five left, substring throws
     * and stops the whole broadcast handling.
     */
    private void GetPassword(int i)
    {
        String rxPwd;
        rxPwd = stRxData.substring(i+1,i+6);
        settingPassword = ParsePwd(rxPwd);
    }

    /**
     * Same five-character layout and decoding as the main password.
     */
    private void GetExitPassword(int i)
    {
        String rxPwd;
        rxPwd = stRxData.substring(i+1,i+6);
        settingExitPassword = ParsePwd(rxPwd);
    }

    /**
     * Only '1' enables this feature.
     */
    private void GetUseCP(int i)
    {
        if(rxData[i+1] == '1')
            settingUseCP = true;
        else
            settingUseCP = false;
    }

    /**
     * Same table as the update interval, but an unknown digit sets 305000 instead of keeping the
     * seeded value.
     */
    private void GetCPInterval(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingCPInterval=65000;
                break;
            case '2':
                settingCPInterval=125000;
                break;
            case '3':
                settingCPInterval=185000;
                break;
            case '4':
                settingCPInterval=245000;
                break;
            case '5':
                settingCPInterval=305000;
                break;
            case '6':
                settingCPInterval=605000;
                break;
            case '7':
                settingCPInterval=905000;
                break;
            default:
                settingCPInterval=305000;
                break;
        }
    }

    /**
     * Two-digit code: "01" to "09" give 1 to 9, and with a non-'0' first digit only a second digit
     * of '1' sets 10.
     */
    private void GetCPAge(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingCPAge=1;
                    break;
                case '2':
                    settingCPAge=2;
                    break;
                case '3':
                    settingCPAge=3;
                    break;
                case '4':
                    settingCPAge=4;
                    break;
                case '5':
                    settingCPAge=5;
                    break;
                case '6':
                    settingCPAge=6;
                    break;
                case '7':
                    settingCPAge=7;
                    break;
                case '8':
                    settingCPAge=8;
                    break;
                case '9':
                    settingCPAge=9;
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingCPAge=10;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * '1' to '6' give 0 to 25 in steps of 5; unknown digits set 10.
     */
    private void GetCPListLength(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingCPMaxListLength=0;
                break;
            case '2':
                settingCPMaxListLength=5;
                break;
            case '3':
                settingCPMaxListLength=10;
                break;
            case '4':
                settingCPMaxListLength=15;
                break;
            case '5':
                settingCPMaxListLength=20;
                break;
            case '6':
                settingCPMaxListLength=25;
                break;
            default:
                settingCPMaxListLength=10;
                break;
        }
    }

    /**
     * '1' to '7' give 5 to 120, matching the alive interval table; unknown digits set 60.
     */
    private void GetLowPowerInterval(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingCPLowPowerInterval=5;
                break;
            case '2':
                settingCPLowPowerInterval=10;
                break;
            case '3':
                settingCPLowPowerInterval=15;
                break;
            case '4':
                settingCPLowPowerInterval=30;
                break;
            case '5':
                settingCPLowPowerInterval=45;
                break;
            case '6':
                settingCPLowPowerInterval=60;
                break;
            case '7':
                settingCPLowPowerInterval=120;
                break;
            default:
                settingCPLowPowerInterval=60;
                break;
        }
    }


    /**
     * Maps each of the first five characters to one digit through a fixed symbol table; characters
     * not in the table add nothing, so the result holds between zero and five digits.
     */
    private String ParsePwd(String pwd)
    {
        String retValue="";
        for (int j = 0; j < 5; j++)
        {
            switch (pwd.charAt(j))
            {
                case '!':
                    retValue += "8";
                    break;
                case '@':
                    retValue += "1";
                    break;
                case '#':
                    retValue += "3";
                    break;
                case '$':
                    retValue += "5";
                    break;
                case '%':
                    retValue += "7";
                    break;
                case '&':
                    retValue += "0";
                    break;
                case '(':
                    retValue += "4";
                    break;
                case ')':
                    retValue += "6";
                    break;
                case '*':
                    retValue += "2";
                    break;
                case '-':
                    retValue += "9";
                    break;
                default:
                    break;
            }
        }
        return retValue;
    }

    /**
     * Only '1' enables BLE beacons.
     */
    private void GetUseBtleBeacons(int i)
    {
        if(rxData[i+1] == '1')
            settingUseBtleBeacons = true;
        else
            settingUseBtleBeacons = false;
    }

    /**
     * "01" to "09" follow the shared scan table; with a non-'0' first digit, '0' gives 300000 and
     * '1' gives 5000.
     */
    private void GetBtleScanInterval(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingBtleScanInterval = 500;   // 0,5 seconds
                    break;
                case '2':
                    settingBtleScanInterval = 5000;   // 5 seconds
                    break;
                case '3':
                    settingBtleScanInterval = 10000;   // 10 seconds
                    break;
                case '4':
                    settingBtleScanInterval = 20000;   // 20  seconds
                    break;
                case '5':
                    settingBtleScanInterval = 30000;    // 30 seconds
                    break;
                case '6':
                    settingBtleScanInterval = 60000;   // 1 minutes
                    break;
                case '7':
                    settingBtleScanInterval = 120000;  // 2 minutes
                    break;
                case '8':
                    settingBtleScanInterval = 180000;  // 3 minutes
                    break;
                case '9':
                    settingBtleScanInterval = 240000;  // 4 minutes
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (rxData[i+2])
            {
                case '0':
                    settingBtleScanInterval = 300000;  // 5 minutes
                    break;
                case '1':
                    settingBtleScanInterval = 5000;  // 5 seconds
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same layout as the BLE scan interval: non-'0' first digit with '0' gives 300000 and with '1'
     * gives 5000.
     */
    private void GetBtleScanTimeout(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingBtleScanTimeout = 500;   // 0,5 seconds
                    break;
                case '2':
                    settingBtleScanTimeout = 5000;   // 5 seconds
                    break;
                case '3':
                    settingBtleScanTimeout = 10000;   // 10 seconds
                    break;
                case '4':
                    settingBtleScanTimeout = 20000;   // 20  seconds
                    break;
                case '5':
                    settingBtleScanTimeout = 30000;    // 30 seconds
                    break;
                case '6':
                    settingBtleScanTimeout = 60000;   // 1 minutes
                    break;
                case '7':
                    settingBtleScanTimeout = 120000;  // 2 minutes
                    break;
                case '8':
                    settingBtleScanTimeout = 180000;  // 3 minutes
                    break;
               case '9':
                    settingBtleScanTimeout = 240000;  // 4 minutes
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (rxData[i+2])
            {
                case '0':
                    settingBtleScanTimeout = 300000;  // 5 minutes
                    break;
                case '1':
                    settingBtleScanTimeout = 5000;  // 5 seconds
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * '1' to '6' give 0 to 25 in steps of 5; other digits keep the seeded value.
     */
    private void GetBtleBeaconListLength(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingLengthOfBtleBeaconList = 0;
                break;
            case '2':
                settingLengthOfBtleBeaconList = 5;
                break;
            case '3':
                settingLengthOfBtleBeaconList = 10;
                break;
            case '4':
                settingLengthOfBtleBeaconList = 15;
                break;
            case '5':
                settingLengthOfBtleBeaconList = 20;
                break;
            case '6':
                settingLengthOfBtleBeaconList = 25;
                break;
            default:
                break;
        }
    }

    /**
     * "01" to "09" give -30 down to -110; with a non-'0' first digit, '0' gives -120 and '1' gives
     * -80.
     */
    private void GetBtleMinRssiValue(int i)
    {
        if(rxData[i+1] == '0')
        {
            switch (rxData[i+2])
            {
                case '1':
                    settingMinBtleRSSILevel = -30;
                    break;
                case '2':
                    settingMinBtleRSSILevel = -40;
                    break;
                case '3':
                    settingMinBtleRSSILevel = -50;
                    break;
                case '4':
                    settingMinBtleRSSILevel = -60;
                    break;
                case '5':
                    settingMinBtleRSSILevel = -70;
                    break;
                case '6':
                    settingMinBtleRSSILevel = -80;
                    break;
                case '7':
                    settingMinBtleRSSILevel = -90;
                    break;
                case '8':
                    settingMinBtleRSSILevel = -100;
                    break;
                case '9':
                    settingMinBtleRSSILevel = -110;
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (rxData[i+2])
            {
                case '0':
                    settingMinBtleRSSILevel = -120;
                    break;
                case '1':
                    settingMinBtleRSSILevel = -80;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only '1' enables SMS use.
     */
    private void GetUseSms(int i)
    {
        if(rxData[i+1] == '1')
            settingUseSMS = true;
        else
            settingUseSMS = false;
    }

    /**
     * '1' to '6' give 0 to 25 in steps of 5; other digits keep the seeded value.
     */
    private void GetBeaconListLength(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingLengthOfBeaconList = 0;
                break;
            case '2':
                settingLengthOfBeaconList = 5;
                break;
            case '3':
                settingLengthOfBeaconList = 10;
                break;
            case '4':
                settingLengthOfBeaconList = 15;
                break;
            case '5':
                settingLengthOfBeaconList = 20;
                break;
            case '6':
                settingLengthOfBeaconList = 25;
                break;
            default:
                break;
        }
    }

    /**
     * Same 0 to 25 table as the beacon list length.
     */
    private void GetBeaconHistoryListLength(int i)
    {
        switch (rxData[i+1])
        {
            case '1':
                settingLengthOfHistoryBeaconList = 0;
                break;
            case '2':
                settingLengthOfHistoryBeaconList = 5;
                break;
            case '3':
                settingLengthOfHistoryBeaconList = 10;
                break;
            case '4':
                settingLengthOfHistoryBeaconList = 15;
                break;
            case '5':
                settingLengthOfHistoryBeaconList = 20;
                break;
            case '6':
                settingLengthOfHistoryBeaconList = 25;
                break;
            default:
                break;
        }
    }

    /**
     * Runs before the server scan, so a message that only sets the port keeps the current address.
     */
    private void GetServerSettingsFromPhone()
    {
        settingServerIP = AppSettings.settingServerIP;
        settingServerPort = AppSettings.settingServerPort;
    }

    /**
     * Runs before the phone scan, so numbers missing from the message keep their current values.
     */
    private void GetPhoneSettingsFromPhone()
    {
        settingDtmfNumber = AppSettings.settingDtmfNumber;
        settingObvolorSmsNumber = AppSettings.settingObvolorSmsNumber;
        settingSmsNumber = AppSettings.settingSmsNumber;
    }

    /**
     * Keeps the current subscription when the length check in GetSubscriptionFromSms rejects the
     * new one.
     */
    private void GetSubscriptionSettingsFromPhone()
    {
        settingSubscription = AppSettings.settingSubsctiption;
    }

    /**
     * Copies every app setting that the letter codes can change, plus the two button fields that
     * no code changes, so the staged set starts out equal to the current AppSettings values.
     */
    private void GetAppSettingsFromPhone()
    {
        settingUpdateInterval = AppSettings.settingUpdateInterval;
        settingMinAlarmButtonPressTime = AppSettings.settingMinAlarmButtonPressTime;
        settingExtButton = AppSettings.settingExtButton;
        settingAliveIntervalTime = AppSettings.settingAliveIntervalTime;
        settingAutoSwitchActivatedButton = AppSettings.settingAutoSwitchActivatedButtonAfterCharging;
        settingUserCanSwitchOnOffButton = AppSettings.settingUserCanSwitchOnOffButton;
        settingUserCanSwitchActivePauseButton = AppSettings.settingUserCanSwitchActivePauseButton;
        settingLengthOfBeaconList = AppSettings.settingLengthOfBeaconList;
        settingLengthOfHistoryBeaconList = AppSettings.settingLengthOfHistoryBeaconList;
        settingWifiScanInterval = AppSettings.settingWifiScanInterval;
        settingLengthOfAPScanList = AppSettings.settingLengthOfAPScanList;
        settingMinRSSILevel = AppSettings.settingMinRSSILevel;
        settingUseBtleBeacons = AppSettings.settingUseBtleBeacons;
        settingBtleScanInterval = AppSettings.settingBtleScanInterval;
        settingBtleScanTimeout = AppSettings.settingBtleScanTimeout;
        settingLengthOfBtleBeaconList = AppSettings.settingLengthOfBtleBeaconList;
        settingMinBtleRSSILevel = AppSettings.settingMinBtleRSSILevel;
        settingUseFlicButton = AppSettings.settingUseFlicButton;
        settingUserFlicActiveSwitch = AppSettings.settingUserFlicActiveSwitch;
        settingUseGPSLocation = AppSettings.settingUseGPSLocation;
        settingUseNetworkLocation = AppSettings.settingUseNetworkLocation;
        settingLocationScanInterval = AppSettings.settingLocationScanInterval;
        settingGpsTimeOut = AppSettings.settingGpsTimeOut;
        settingUseMotionOverall = AppSettings.settingUseMotionOverall;
        settingUseMotionWithCharger = AppSettings.settingUseMotionWithCharger;
        settingNomotionAlertTime = AppSettings.settingNomotionAlertTime;
        settingNomotionTime = AppSettings.settingNomotionTime;
        settingMotionTime = AppSettings.settingMotionTime;
        settingPauzeTime = AppSettings.settingPauzeTime;
        settingUseDTMF = AppSettings.settingUseDTMF;
        settingUseAlarmCalling = AppSettings.settingUseAlarmCalling;
        settingDtmfStableTime = AppSettings.settingDtmfStableTime;
        settingUseSMS = AppSettings.settingUseSMS;
        settingDebugScreenRefreshTime = AppSettings.settingDebugScreenRefreshTime;
        settingLoggingOn = AppSettings.settingLoggingOn;
        settingDataWifiOn = AppSettings.settingDataWifiOn;
        settingDataGprsOn = AppSettings.settingDataGprsOn;
        settingPassword = AppSettings.settingPassword;
        settingExitPassword = AppSettings.settingExitPassword;
        settingCPInterval = AppSettings.settingCPInterval;
        settingCPAge = AppSettings.settingCPAge;
        settingCPMaxListLength = AppSettings.settingCPMaxListLength;
        settingCPLowPowerInterval = AppSettings.settingCPLowPowerInterval;
        settingUseCP = AppSettings.settingUseCP;
        settingNFCValue = AppSettings.settingNFCValue;
        settingUserRightsRiscButton = AppSettings.settingUserRightsRiscButton;
        settingRiscButtonValueDuringCharging = AppSettings.settingRiscButtonValueDuringCharging;
        settingRiscButtonValueAfterCharging = AppSettings.settingRiscButtonValueAfterCharging;
    }
}
