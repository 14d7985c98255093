/*
 * Keeps a bounded in-memory log of extra-info strings and serializes it as a JSON array. Each
 * added string is wrapped with the current time in milliseconds and the calling thread id. Its
 * serialized length is added to a running total, and once the total exceeds the cap the oldest
 * entries are evicted first. getExtraInfo emits the retained entries in insertion order, and clear
 * resets both the list and the total. All three operations synchronize on the handler, so the
 * total stays consistent with the list.
 */
package com.oplus.oss.common.eventtrack;

import android.os.Process;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonExtraInfoHandler implements IExtraInfoHandler {
    /**
     * Cap on the summed lengths of the entries' JSON strings, measured in chars as String.length
     * returns them.
     */
    private static final int MAX_BYTE_COUNT = 102400;

    public final List<ExtraInfoEntry> entries = new CopyOnWriteArrayList<>();
    public int totalSize = 0;

    @Override // com.oplus.oss.common.eventtrack.IExtraInfoHandler
    public synchronized void addExtraInfo(String str) {
        ExtraInfoEntry extraInfoEntry = new ExtraInfoEntry(str);
        this.entries.add(extraInfoEntry);
        this.totalSize += ExtraInfoEntry.getJsonLength(extraInfoEntry);
        // Drop the oldest entries until the total size is back under the limit
        while (this.totalSize > MAX_BYTE_COUNT && !this.entries.isEmpty()) {
            // Example: with the total at 102000, a 600-char entry raises it to 102600, so the
            // first entry goes; if that entry was 300 chars the total is 102300 and the next
            // oldest goes too. A single entry longer than the cap evicts everything, itself
            // included, leaving 0.
            ExtraInfoEntry remove = this.entries.remove(0);
            if (remove != null) {
                this.totalSize -= ExtraInfoEntry.getJsonLength(remove);
            }
        }
    }

    @Override // com.oplus.oss.common.eventtrack.IExtraInfoHandler
    public synchronized String getExtraInfo() {
        JSONArray jSONArray;
        jSONArray = new JSONArray();
        Iterator<ExtraInfoEntry> it = this.entries.iterator();
        while (it.hasNext()) {
            jSONArray.put(ExtraInfoEntry.toJson(it.next()));
        }
        return jSONArray.toString();
    }

    @Override // com.oplus.oss.common.eventtrack.IExtraInfoHandler
    public synchronized void clear() {
        this.entries.clear();
        this.totalSize = 0;
    }

    public class ExtraInfoEntry {
        public String extra;
        public JSONObject json;
        public int jsonLength;
        public long timeMillis;
        public int threadId;

        public static int getJsonLength(ExtraInfoEntry extraInfoEntry) {
            return extraInfoEntry.jsonLength;
        }

        public static JSONObject toJson(ExtraInfoEntry extraInfoEntry) {
            return extraInfoEntry.json;
        }

        public ExtraInfoEntry(String str) {
            this.extra = str;
            this.timeMillis = System.currentTimeMillis();
            this.threadId = Process.myTid();
            this.json = new JSONObject();
            try {
                this.json.put("extra", this.extra);
                this.json.put("currentTimeMillis", this.timeMillis);
                this.json.put("myTid", this.threadId);
            } catch (JSONException unused) {
            }
            // The length is computed once here and reused on both add and eviction, so add and
            // evict always subtract the same amount.
            this.jsonLength = this.json.toString().length();
        }
    }
}
