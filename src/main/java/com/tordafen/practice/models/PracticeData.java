/*
 * Holds one timed sample of a practice: a row id, a practice id, a timestamp and an integer mm
 * value, each with a getter and setter.
 */
package com.tordafen.practice.models;

public class PracticeData {

    private int rowId;
    private int practiceId;
    /**
     * Kept as a long, so values beyond the int range fit.
     */
    private long timestamp;
    private int mm;

    public PracticeData(int rowId, int practiceId, long timestamp, int mm) {
        this.rowId = rowId;
        this.practiceId = practiceId;
        this.timestamp = timestamp;
        this.mm = mm;
    }

    public int getMm() {
        return mm;
    }

    public int getPracticeId() {
        return practiceId;
    }

    public int getRowId() {
        return rowId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMm(int mm) {
        this.mm = mm;
    }

    public void setPracticeId(int practiceId) {
        this.practiceId = practiceId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Without a row id argument, rowId stays 0 until setRowId is called.
     */
    public PracticeData(int practiceId, long timestamp, int mm) {
        this.practiceId = practiceId;
        this.timestamp = timestamp;
        this.mm = mm;
    }
}
