package com.obvolor.my_bodyguard.Service.Data;

import android.location.Location;
import android.location.LocationManager;

import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the frames that DataManager queues (DataToSend.TxData) and sends to the server.<br>
 * <br>
 * <b>Event / alarm / location frame</b>, text in gprsString (AcsiiValue "", ByteValues null):<br>
 * data part:<br>
 * - Urgency             1 char   button id, e.g. "0"<br>
 * - ImeiNumber         15 chars  MBData.MBImeiNumber right aligned, left padded with '0', last 15 chars if longer<br>
 * - Cause               3 chars  cause as handed in, e.g. "000"<br>
 * - Messagetype         1 char   message type in hex (1 alarm, 2 location, 4 event)<br>
 * - RelaisExternContact 1 char   "1" when MBData.Relais_Extern_Contact, else "0"<br>
 * - DataChecksum        2 chars  XOR of all chars of the data part, uppercase hex<br>
 * location part (only when a location is given):<br>
 * - MessageID           1 char   hex counter 0..F, advances with each location part<br>
 * - UtcTime             6 chars  hhmmss UTC of the location time<br>
 * - Latitude            6 chars  DDMMmm, degrees, minutes and hundredths of minutes of |latitude|<br>
 * - NSIndicator         1 char   "N" or "S"<br>
 * - Longitude           7 chars  DDDMMmm, as latitude<br>
 * - EWIndicator         1 char   "E" or "W"<br>
 * - Provider            1 char   "G" gps, "N" network, else "F"<br>
 * - SattelitesUsed      2 chars  extras int "satellites", else "00"<br>
 * - Accuracy            3 chars  whole metres, max 999<br>
 * - Altitude            5 chars  whole metres of |altitude|, max 99999<br>
 * - LocationChecksum    2 chars  XOR of all chars of the location part, uppercase hex<br>
 * - EOL                 1 char   "\n" (0x0A)<br>
 * Without a location: data part + DataChecksum + EOL (24 chars), with a location 59 chars.<br>
 * <br>
 * <b>Beacon frame</b>, text in AcsiiValue followed by the bytes in ByteValues (gprsString stays ""):<br>
 * AcsiiValue: Urgency (1) + ImeiNumber (15) + Cause (3) + Messagetype (1 hex) + number of beacon blocks (2 digits)
 * + DataChecksum (2, XOR of the chars before it, uppercase hex) + ":" (start of the binary part)<br>
 * ByteValues: per beacon (at most BEACON_LIST_SIZE, in list order) one block of BEACON_BLOK_SIZE (32) bytes:<br>
 * - byte 0       COMMAND_LOCATION_INFO<br>
 * - byte 1       BEACON_BLOK_DATA_LENTGH (28)<br>
 * - byte 2       device type<br>
 * - bytes 3..10  id: MAC "aa:bb:cc:dd:ee:ff" or NFC tag id in hex, ':' removed, hex pairs left aligned, rest NO_DATA<br>
 * - byte 11      RSSI, signed<br>
 * - byte 12      battery<br>
 * - byte 13      inhibit, 1 or 0<br>
 * - bytes 14..21 time, epoch ms big endian (0 when unknown)<br>
 * - bytes 22..29 NO_DATA<br>
 * - byte 30      XOR of bytes 0..29 of the block<br>
 * - byte 31      NO_DATA<br>
 * then BeaconChecksum (1 byte, XOR of the block checksums, byte 30 of each block) and 0x0A.<br>
 * <br>
 * ChangeGPRSData / ChangeBeaconDataWithAP turn a queue item into history data: cause + 50 ("016" -> "066").
 */
public class MBGprsData
{
    private static final String TAG = "MBGprsData";

    /**
     * MessageID of the next location part, 0..F
     */
    private static int messageID = 0;

    /**
     * Queues an event / alarm / location frame
     *
     * @param location last location, null when there is none
     * @param btn      button id, sent as urgency
     * @param cause    cause code, kept as the same String object
     * @param msgType  DataToSend.MSG_TYPE_ALARM, MSG_TYPE_LOCATION or MSG_TYPE_EVENT
     */
    public static void SetupGPRSData(Location location, int btn, String cause, int msgType)
    {
        DataToSend.TxData mTxData = NewTxData(btn, cause, msgType);
        mTxData.RelaisExternContact = MBData.Relais_Extern_Contact ? "1" : "0";

        if (location != null)
        {
            double lat = Math.abs(location.getLatitude());
            double lon = Math.abs(location.getLongitude());
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            mTxData.MessageID = Integer.toHexString(messageID).toUpperCase();
            messageID = (messageID + 1) & 0x0F;
            mTxData.UtcTime = sdf.format(new Date(location.getTime()));
            mTxData.Latitude = DegreesMinutes(lat, 2);
            mTxData.NSIndicator = location.getLatitude() < 0 ? "S" : "N";
            mTxData.Longitude = DegreesMinutes(lon, 3);
            mTxData.EWIndicator = location.getLongitude() < 0 ? "W" : "E";
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
            {
                mTxData.Provider = "G";
            } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
            {
                mTxData.Provider = "N";
            } else
            {
                mTxData.Provider = "F";
            }
            int satellites = location.getExtras() != null ? location.getExtras().getInt("satellites", 0) : 0;
            mTxData.SattelitesUsed = String.format(Locale.US, "%02d", Math.min(satellites, 99));
            mTxData.Accuracy = String.format(Locale.US, "%03d", Math.min(Math.round(location.getAccuracy()), 999));
            mTxData.Altitude = String.format(Locale.US, "%05d", Math.min(Math.round(Math.abs(location.getAltitude())), 99999));
            mTxData.LocationChecksum = Checksum(mTxData.MessageID + mTxData.UtcTime + mTxData.Latitude + mTxData.NSIndicator
                    + mTxData.Longitude + mTxData.EWIndicator + mTxData.Provider + mTxData.SattelitesUsed + mTxData.Accuracy + mTxData.Altitude);
        }
        mTxData.EOL = "\n";
        BuildGprsString(mTxData);

        DataToSend.AddToQueue(mTxData);
        FileManager.saveLogging(TAG + " - SetupGPRSData, cause = " + cause + ", data = " + mTxData.gprsString.trim());
    }

    /**
     * Queues a beacon frame from BeaconManager.mBeaconList
     */
    public static void SetupBeaconDataWithAP(int btn, String cause, int msgType)
    {
        int count = Math.min(BeaconManager.mBeaconList.size(), MBConstants.BEACON_LIST_SIZE);
        byte[] blocks = NewBlocks(count);
        for (int i = 0; i < count; i++)
        {
            BeaconManager.BeaconData mBeacon = BeaconManager.mBeaconList.get(i);
            SetBeaconBlock(blocks, i, mBeacon.DeviceType, mBeacon.MacAddress, mBeacon.RssiValue, mBeacon.BattValue, mBeacon.InhibitValue, mBeacon.apDateTimeInMs);
        }
        QueueBeaconData(btn, cause, msgType, blocks);
    }

    /**
     * Queues a beacon frame from BeaconManager.mCPRecentData.mCPCBeaconList
     */
    public static void SetupCPBeaconData(int btn, String cause, int msgType)
    {
        int count = Math.min(BeaconManager.mCPRecentData.mCPCBeaconList.size(), MBConstants.BEACON_LIST_SIZE);
        byte[] blocks = NewBlocks(count);
        for (int i = 0; i < count; i++)
        {
            BeaconManager.CPBeaconData mBeacon = BeaconManager.mCPRecentData.mCPCBeaconList.get(i);
            SetBeaconBlock(blocks, i, mBeacon.DeviceType, mBeacon.MacAddress, mBeacon.RssiValue, mBeacon.BattValue, mBeacon.InhibitValue, mBeacon.apDateTimeInMs);
        }
        QueueBeaconData(btn, cause, msgType, blocks);
    }

    /**
     * Changes the event frame of queue item queueNr to history data (cause + 50)
     */
    public static void ChangeGPRSData(int queueNr)
    {
        DataToSend.TxData mTxData = DataToSend.TxDataQueue.get(queueNr);
        mTxData.Cause = HistoryCause(mTxData.Cause);
        BuildGprsString(mTxData);
        FileManager.saveLogging(TAG + " - ChangeGPRSData, item nr = " + queueNr + ", data = " + mTxData.gprsString.trim());
    }

    /**
     * Changes the beacon frame of queue item queueNr to history data (cause + 50)
     */
    public static void ChangeBeaconDataWithAP(int queueNr)
    {
        DataToSend.TxData mTxData = DataToSend.TxDataQueue.get(queueNr);
        mTxData.Cause = HistoryCause(mTxData.Cause);
        BuildAcsiiValue(mTxData);
        FileManager.saveLogging(TAG + " - ChangeBeaconDataWithAP, item nr = " + queueNr + ", data = " + mTxData.AcsiiValue);
    }

    private static DataToSend.TxData NewTxData(int btn, String cause, int msgType)
    {
        DataToSend.TxData mTxData = new DataToSend.TxData();
        String imei = MBData.MBImeiNumber == null ? "" : MBData.MBImeiNumber;
        imei = "000000000000000" + imei;
        mTxData.Urgency = String.valueOf(btn);
        mTxData.ImeiNumber = imei.substring(imei.length() - 15);
        mTxData.Cause = cause;
        mTxData.Messagetype = msgType;
        return mTxData;
    }

    /**
     * gprsString = data part + DataChecksum + location part (empty without location) + EOL
     */
    private static void BuildGprsString(DataToSend.TxData mTxData)
    {
        String data = mTxData.Urgency + mTxData.ImeiNumber + mTxData.Cause + Integer.toHexString(mTxData.Messagetype).toUpperCase() + mTxData.RelaisExternContact;
        mTxData.DataChecksum = Checksum(data);
        mTxData.gprsString = data + mTxData.DataChecksum + mTxData.MessageID + mTxData.UtcTime + mTxData.Latitude + mTxData.NSIndicator
                + mTxData.Longitude + mTxData.EWIndicator + mTxData.Provider + mTxData.SattelitesUsed + mTxData.Accuracy
                + mTxData.Altitude + mTxData.LocationChecksum + mTxData.EOL;
    }

    /**
     * AcsiiValue = header + DataChecksum + ":", the number of blocks is taken from ByteValues
     */
    private static void BuildAcsiiValue(DataToSend.TxData mTxData)
    {
        int count = (mTxData.ByteValues.length - 2) / MBConstants.BEACON_BLOK_SIZE;
        String data = mTxData.Urgency + mTxData.ImeiNumber + mTxData.Cause + Integer.toHexString(mTxData.Messagetype).toUpperCase() + String.format(Locale.US, "%02d", count);
        mTxData.DataChecksum = Checksum(data);
        mTxData.AcsiiValue = data + mTxData.DataChecksum + ":";
    }

    private static void QueueBeaconData(int btn, String cause, int msgType, byte[] blocks)
    {
        DataToSend.TxData mTxData = NewTxData(btn, cause, msgType);
        byte checksum = 0;
        for (int i = 30; i < blocks.length; i += MBConstants.BEACON_BLOK_SIZE)
        {
            checksum ^= blocks[i];
        }
        mTxData.BeaconChecksum = checksum;
        mTxData.ByteValues = Arrays.copyOf(blocks, blocks.length + 2);
        mTxData.ByteValues[blocks.length] = checksum;
        mTxData.ByteValues[blocks.length + 1] = 0x0A;
        BuildAcsiiValue(mTxData);

        DataToSend.AddToQueue(mTxData);
        FileManager.saveLogging(TAG + " - SetupBeaconData, cause = " + cause + ", data = " + mTxData.AcsiiValue + ", nr of bytes = " + mTxData.ByteValues.length);
    }

    private static byte[] NewBlocks(int count)
    {
        byte[] blocks = new byte[count * MBConstants.BEACON_BLOK_SIZE];
        Arrays.fill(blocks, MBConstants.NO_DATA);
        return blocks;
    }

    /**
     * Fills block nr of blocks, see the class comment for the layout
     */
    private static void SetBeaconBlock(byte[] blocks, int nr, byte deviceType, String id, int rssi, int batt, boolean inhibit, Long timeInMs)
    {
        int start = nr * MBConstants.BEACON_BLOK_SIZE;
        blocks[start] = MBConstants.COMMAND_LOCATION_INFO;
        blocks[start + 1] = (byte) MBConstants.BEACON_BLOK_DATA_LENTGH;
        blocks[start + 2] = deviceType;
        String hexId = id.replace(":", "");
        for (int i = 0; i < Math.min(hexId.length() / 2, 8); i++)
        {
            blocks[start + 3 + i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        blocks[start + 11] = (byte) rssi;
        blocks[start + 12] = (byte) batt;
        blocks[start + 13] = (byte) (inhibit ? 1 : 0);
        long time = timeInMs == null ? 0 : timeInMs;
        for (int i = 0; i < 8; i++)
        {
            blocks[start + 14 + i] = (byte) (time >>> (56 - 8 * i));
        }
        for (int i = 0; i < 30; i++)
        {
            blocks[start + 30] ^= blocks[start + i];
        }
    }

    /**
     * @return degrees (degreeDigits wide), minutes (2) and hundredths of minutes (2)
     */
    private static String DegreesMinutes(double degrees, int degreeDigits)
    {
        long hundredths = Math.round(degrees * 6000);
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d%02d", hundredths / 6000, (hundredths % 6000) / 100, hundredths % 100);
    }

    private static String HistoryCause(String cause)
    {
        return String.format(Locale.US, "%03d", Integer.parseInt(cause) + 50).intern();
    }

    /**
     * @return XOR of all chars as 2 uppercase hex chars
     */
    private static String Checksum(String data)
    {
        int checksum = 0;
        for (int i = 0; i < data.length(); i++)
        {
            checksum ^= data.charAt(i);
        }
        return String.format("%02X", checksum & 0xFF);
    }
}
