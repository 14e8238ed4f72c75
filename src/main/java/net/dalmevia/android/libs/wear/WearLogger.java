/*
 * Writes Wear data-layer objects to Logger as nested entries. The DataItem, DataEvent and
 * MessageEvent overloads log a header with Logger.i(1, ...), pass their payload on to another
 * overload and finish with Logger.unindent. Byte payloads are parsed into a DataMap, which is then
 * logged one key per line. Each overload logs a single line and returns early on null input,
 * before any Logger.i(1, ...) call, so it skips the matching unindent.
 */
package net.dalmevia.android.libs.wear;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dalmevia.android.libs.slogger.Logger;

public class WearLogger {

    public static void log(String text, DataMap dataMap){
        if (dataMap==null) {
            Logger.i("%s > null", text);
            return;
        }

        // Keys are copied and sorted so entries print alphabetically, whatever order the map
        // iterates in.
        List<String> keys = new ArrayList<>();
        for (String key : dataMap.keySet())
            keys.add(key);
        Collections.sort(keys);

        Logger.i(1, text);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = dataMap.get(key);
            // Null values are skipped. Any other entry prints as key, simple type name and value,
            // so an Integer 5 under "count" gives "count (Integer) 5".
            if  (value!=null) {
                sb.setLength(0);
                sb.append(key).append(" (").append(value.getClass().getSimpleName()).append(") ").append(value.toString());
                Logger.i(sb.toString());
            }
        }
        Logger.unindent();
    }

    public static void log(String text, byte[] bytes){
        if (bytes==null) {
            Logger.i("%s > null", text);
            return;
        }

        DataMap dataMap;
        try{
            // A failed parse is logged with its message and the method returns, so a malformed
            // payload never throws out of the logger.
            dataMap = DataMap.fromByteArray(bytes);
        }catch (Exception e){
            Logger.i("%s > Could not convert byte[] to DataMap: %s", text, e.getMessage());
            return;
        }

        log(text+" > datamap", dataMap);
    }

    public static void log(String text, DataItem item) {
        if (item==null) {
            Logger.i("%s > item is null", text);
            return;
        }
        String uri = item.getUri().toString();
        Logger.i(1, "%s uri:%s", text, uri);

        // Null data is skipped here instead of printing a "> null" line.
        if (item.getData()!=null){
            WearLogger.log("data:",item.getData());
        }

        Map<String, DataItemAsset> assets = item.getAssets();
        if (assets.size()>0) {
            Logger.i(1, "Asset map keys");
            StringBuilder sb = new StringBuilder();
            // All asset keys go on one line, each quoted, such as 'icon' 'photo'.
            for (String key : assets.keySet()) {
                sb.append("'").append(key).append("' ");
            }
            Logger.i(-1, sb.toString());
        }
        Logger.unindent();
    }

    public static void log(String text, DataEvent event) {
        if (event == null) {
            Logger.i("%s > event is null", text);
            return;
        }

        // Any type other than TYPE_CHANGED is reported as TYPE_DELETED.
        String type = event.getType() == DataEvent.TYPE_CHANGED ?
                "TYPE_CHANGED" : "TYPE_DELETED";
        boolean valid = event.isDataValid();
        Logger.i(1, "%s type:%s valid:%b", text, type, valid);

        WearLogger.log("item:",event.getDataItem());
        Logger.unindent();
    }

    public static void log(String debugText, MessageEvent event) {
        if (event == null) {
            Logger.i("%s > event is null", debugText);
            return;
        }

        String path = event.getPath();
        int reqId = event.getRequestId();
        String source = event.getSourceNodeId();

        Logger.i(1, "%s requestId:%d from %s, path=%s",debugText, reqId, source, path);
        // The payload goes through the byte[] overload, which handles a null payload and bytes
        // that don't parse.
        WearLogger.log("Data: ",event.getData());
        Logger.unindent();
    }
 }
