package com.obvolor.my_bodyguard.Service.Data;

import java.util.ArrayList;
import java.util.List;

/** Test access to the queued items, whose fields are package-private. */
public class QueuedFrames {

    /** The text of each queued item: gprsString, or AcsiiValue for a beacon item. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (DataToSend.TxData item : new ArrayList<>(DataToSend.TxDataQueue))
            texts.add(item.gprsString.isEmpty() ? item.AcsiiValue : item.gprsString);
        return texts;
    }

    public static boolean contains(String start) {
        for (String text : texts())
            if (text.startsWith(start))
                return true;
        return false;
    }

    public static DataToSend.TxData item(int i) {
        return DataToSend.TxDataQueue.get(i);
    }

    public static String cause(int i) {
        return item(i).Cause;
    }

    public static byte[] bytes(int i) {
        return item(i).ByteValues;
    }
}
