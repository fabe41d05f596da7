/*
 * Holds one practice record: row and practice ids, a start time, a length, a score, a name and an
 * average, each with a getter and setter. Three constructors fill different subsets of these
 * fields, and anything a constructor skips keeps the Java default of 0 or null.
 */
package com.tordafen.practice.models;

public class Practice {

    private int rowId;
    private int practiceId;
    private long startTime;
    private int length;
    private float score;
    private String name;
    /**
     * Only the seven-argument constructor and setAverage write this field.
     */
    private float average;

    /**
     * Leaves average at 0 until setAverage is called.
     */
    public Practice(int rowId, int practiceId, long startTime, int length, float score, String name) {
        this.rowId = rowId;
        this.practiceId = practiceId;
        this.startTime = startTime;
        this.length = length;
        this.score = score;
        this.name = name;
    }

    public float getAverage() {
        return average;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public int getPracticeId() {
        return practiceId;
    }

    public int getRowId() {
        return rowId;
    }

    public float getScore() {
        return score;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAverage(float val) {
        average = val;
    }


    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPracticeId(int practiceId) {
        this.practiceId = practiceId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Same as the six-argument constructor, but also sets average.
     */
    public Practice(int rowId, int practiceId, long startTime, int length, float score, String name, float average) {
        this.rowId = rowId;
        this.practiceId = practiceId;
        this.startTime = startTime;
        this.length = length;
        this.score = score;
        this.name = name;
        this.average = average;
    }

    /**
     * Leaves rowId, score and average at 0 and name null, so callers that read those must set them
     * first.
     */
    public Practice(int practiceId, long startTime, int length) {
        this.practiceId = practiceId;
        this.startTime = startTime;
        this.length = length;
    }


}
