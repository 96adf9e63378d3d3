package com.obvolor.my_bodyguard.Service.Data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test access to the queued items, whose fields are package-private. */
public class QueuedFrames {

    /** The text of each queued item as it goes out: gprsString, or a beacon item's AcsiiValue and ByteValues. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (DataToSend.TxData item : new ArrayList<>(DataToSend.TxDataQueue))
            texts.add(item.gprsString.isEmpty() ? item.AcsiiValue + new String(item.ByteValues, StandardCharsets.ISO_8859_1) : item.gprsString);
        return texts;
    }

    /** The place in the queue of the first item whose text holds all the parts, or -1. */
    public static int indexOf(String... parts) {
        List<String> texts = texts();
        for (int i = 0; i < texts.size(); i++) {
            boolean all = true;
            for (String part : parts)
                all &= texts.get(i).contains(part);
            if (all)
                return i;
        }
        return -1;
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
