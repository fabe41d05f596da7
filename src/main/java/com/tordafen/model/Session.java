/*
 * Decodes one marker-led byte run into a start Date and a list of four-byte Entry records. Byte 0
 * sets valid when it is 0xFC. Bytes 1 to 4 form a big-endian second count, and bytes 5 to 7 a
 * big-endian minute offset added to it. Each later complete group of four unsigned bytes becomes
 * one Entry.
 */
package com.tordafen.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
    private static final String TAG = "Session";
    private List<Entry> entries;
    private Date startTime;
    private boolean valid;

    public Session(boolean valid, Date startTime, List<Entry> entries) {
        this.entries = entries;
        this.valid = valid;
        this.startTime = startTime;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isValid() {
        return valid;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public static Session decode(byte[] data) {
        // Fewer than 8 bytes cannot hold the header, so null is returned instead of a Session.
        if (data.length < 8)  return null;

        // Extract the time header info
        boolean isValid = false;
        if ((data[0]&0xFF) == 0xFC) isValid =true;
        // Big-endian assembly: bytes 0x00,0x01,0x00,0x00 give 65536 seconds.
        long baseSeconds = ((data[1]&0xFF)<<24) |
                ((data[2]&0xFF)<<16) |
                ((data[3]&0xFF)<<8) |
                (data[4]&0xFF);
        long offsetMinutes = ((data[5]&0xFF)<<16) |
                ((data[6]&0xFF)<<8) |
                (data[7]&0xFF);

        // Minutes become seconds before the sum: a base of 1000 with offset bytes 0,0,2 gives 1120
        // s, and Date takes milliseconds, so the sum is multiplied by 1000.
        long offsetSeconds = offsetMinutes *60;
        long startSeconds = (baseSeconds + offsetSeconds);
        Date startTime = new Date(startSeconds*1000l);

        // Detect the entries
        List<Entry> readings = new ArrayList<>();
        // i <= length-4 keeps i+3 in range, so 1 to 3 trailing bytes are dropped: a 13-byte run
        // yields one Entry, and an 8-byte run yields none.
        for(int i = 8; i <= data.length-4; i+=4) {
            Entry r = new Entry((data[i]&0xFF), (data[i+1]&0xFF), (data[i+2]&0xFF), (data[i+3]&0xFF));
            readings.add(r);
        }

        // Build a session object
        Session s = new Session(isValid, startTime, readings);
        return s;
    }
}
