/*
 * One feedback record that can be serialised and turned into JSON for sending. Time and day are
 * kept in seconds. toJsonObject converts them to milliseconds and shifts day by the device zone's
 * offset on that day. id, userId and synced are left out of the JSON.
 */
package com.tordafen.model;

import java.io.Serializable;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackEntry implements Serializable{

    /**
     * Starts an entry that has no stored id yet: id is -1, and time, value and synced are 0; the
     * int day is widened to long.
     */
    public FeedbackEntry(int userId, int day, int segment) {
        this.id = -1;
        this.time = 0;
        this.userId = userId;
        this.day = day;
        this.segment = segment;
        this.value = 0;
        this.synced = 0;
    }
    public FeedbackEntry(int id, long time, int userId, long day, int segment, int value, int synced) {
        this.id = id;
        this.time = time;
        this.userId = userId;
        this.day = day;
        this.segment = segment;
        this.value = value;
        this.synced = synced;
    }
    /**
     * These initializers run before either constructor body, and both constructors then assign
     * every field, so the values here are always overwritten.
     */
    public int id = -1;
    public long time = 0;
    public int userId = -1;
    public long day = 0;
    public int segment = 0;
    public int value = 0;
    public int synced = 0;


    public JSONObject toJsonObject() throws JSONException{
        JSONObject jsonObj = new JSONObject();
        // The zone's offset on that day, DST included only when in effect there. Raw UTC+2 with a
        // 1 h saving gives 10800000 ms on a summer day and 7200000 ms on a winter one.
        int offset = TimeZone.getDefault().getOffset(day * 1000l);
        System.out.println(offset);
        // Multiplying by the long literal 1000l forces long arithmetic, so converting seconds to
        // milliseconds cannot overflow an int.
        jsonObj.put("time", time*1000l);
        jsonObj.put("segment", segment);
        // Adds the offset so the stored UTC midnight reads as local time: for day 86400 in a zone
        // 7200000 ms ahead, the result is 86400000 + 7200000 = 93600000.
        jsonObj.put("day",  day*1000l + offset);
        jsonObj.put("value", value);

        return jsonObj;
    }

    @Override
    public String toString() {
        return new StringBuilder("{ id:")
                .append(id)
                .append(", time: ")
                .append(time)
                .append(" , userId:")
                .append(userId)
                .append(", day: ")
                .append(day)
                .append(", segment: ")
                .append(segment)
                .append(", value: ")
                .append(value)
                .append(", synced: ")
                .append(synced)
                .append("}").toString();
    }
}
