package com.obvolor.my_bodyguard.Service.Beacons;

import java.util.ArrayList;

/**
 * Splits a BLE scan record into its advertising structures.<br>
 * A scan record is a row of structures: length byte L, then L bytes (type byte + data bytes).
 * A length of 0 or the end of the array ends the record.<br>
 * Each structure is returned as one string: the uppercase hex of the whole structure,
 * length byte, type byte and data bytes, 2 chars per byte (so byte n is chars 2n..2n+1).<br>
 * <br>
 * BleManager and BtleManager read the third structure of the company's beacon:<br>
 * - chars 14-18 = structure bytes 7 and 8, the company code "FFB1"<br>
 * - chars 29-31 = battery, chars 31-33 = inhibit flag ("02"/"03" = inhibit active). In that beacon's record
 * these fields sit half a byte off: battery is the low nibble of byte 14 + the high nibble of byte 15,
 * inhibit the low nibble of byte 15 + the high nibble of byte 16.
 */
public class ScanRecordParser
{
    public static ArrayList<String> getAdvertisements(byte[] scanRecord)
    {
        ArrayList<String> advertList = new ArrayList<>();
        int index = 0;
        while (index < scanRecord.length && scanRecord[index] != 0)
        {
            int end = Math.min(index + 1 + (scanRecord[index] & 0xFF), scanRecord.length);
            StringBuilder advert = new StringBuilder();
            for (int i = index; i < end; i++)
            {
                advert.append(String.format("%02X", scanRecord[i]));
            }
            advertList.add(advert.toString());
            index = end;
        }
        return advertList;
    }
}
