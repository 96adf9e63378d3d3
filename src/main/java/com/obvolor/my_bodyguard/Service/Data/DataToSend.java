package com.obvolor.my_bodyguard.Service.Data;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.FileManager;

import java.io.Serializable;
import java.util.ArrayList;

public class DataToSend
{
    public static class TxData implements Serializable
    {
        /**
         * Fixed so that stored serialized instances stay readable; changing it makes them
         * incompatible.
         */
        private static final long serialVersionUID = 1L;

        int Messagetype = DataToSend.MSG_TYPE_EVENT;
        String Urgency = "";      // 1 Char
        String ImeiNumber = "";   // 15 Char
        String Cause = "";        // 2 hex char
        int SCQ = 0;              // 1 hex char 0..F
        String Speed = "";
        String Direction = "";
        String GpsFixDate = "";
        String SMSProtocolversion = ""; // 1 Char 0..9 defines size of remaining data of frame fragment

        String RelaisExternContact= "";
        String DataChecksum= "";            // XOR Checksum of above data

        String MessageID= "";               // 1 HexChars. Reference number for a location update series
        String UtcTime= "";                 // 6 Chars: hhmmss UTC time
        String Latitude= "";                // 6 Chars in MMmmmm integer part and fraction
        String NSIndicator= "";             // 1 Char: North/South indicator
        String Longitude= "";               // 7 Chars in MMMmmmm integer part and fraction digits
        String EWIndicator= "";             // 1 Char: East / West indicator
        String Provider= "";                // 1 Char: Provider indicator
        String SattelitesUsed= "";          // 2 Chars: Satellites used
        String Accuracy= "";                // 3 Chars in MMm integer format: CRS Accuracy
        String Altitude= "";                // 5 Chars unsigned integer format remove decimal digits
        String GeoID= "";                   // required if Altitude is invalid 7 Chars
        String LocationChecksum= "";        // XOR Checksum of $GxGGA sentence
        String EOL= "";                     // End of line identifier: 0x0A
        String gprsString= "";
        String AcsiiValue= "";              // complete location string
        byte[] ByteValues = null;           // packed byte values
        byte BeaconChecksum = 0;
        boolean DataIsSendBySms= false;
    }

    /**
     * The values are distinct single bits: 1, 2 and 4.
     */
    public static int MSG_TYPE_ALARM = 0x01;  //1
    public static int MSG_TYPE_LOCATION = 0x02;  //2
    public static int MSG_TYPE_EVENT = 0x04;  //4
    /**
     * Counts queued items, not bytes. Each add drops at most one item, so the queue stays within
     * the limit only if it was within it before the add.
     */
    private static void CheckFileSize()
    {
        if(DataToSend.TxDataQueue.size() > AppSettings.settingSaveFileSize )
        {
            // if Queue is too large while adding more data then first item will be removed
            DataToSend.DeleteFirstItemFromQueue();
            FileManager.saveLogging("DataToSend, CheckFileSize() : Queue too large first message will be removed from list");
        }
    }

    public static ArrayList<TxData> TxDataQueue = new ArrayList<>();

    public static void AddToQueue(TxData mAddData)
    {
        DataToSend.TxDataQueue.add(mAddData);
        CheckFileSize();
    }
    public static void InsertToQueue(TxData mAddData,int queueNR)
    {
        // queueNR must be between 0 and the current size, or ArrayList throws
        // IndexOutOfBoundsException.
        DataToSend.TxDataQueue.add(queueNR, mAddData);
        CheckFileSize();
    }
    public static void DeleteFirstItemFromQueue()
    {
        // remove the first element from the list
        DataToSend.TxDataQueue.remove(0);
    }
    public static void DeleteItemFromQueue(int queueNR)
    {
        // remove the element at queueNR from the list
        DataToSend.TxDataQueue.remove(queueNR);
        // Logged only after a successful removal.
        FileManager.saveLogging("DataToSend : DeleteItemFormQueue, item nr  = " + queueNR);
    }

    public static TxData GetFirstItemFromQueue()
    {
        // get the first element from the list
        return DataToSend.TxDataQueue.get(0);
    }
    public static TxData GetItemFromQueue(int queueNR)
    {
        // get the element from the list
        FileManager.saveLogging("DataToSend : GetItemFromQueue, item nr  = " + queueNR );
        // The log entry is written even when queueNR is out of range.
        return DataToSend.TxDataQueue.get(queueNR);
    }
}
