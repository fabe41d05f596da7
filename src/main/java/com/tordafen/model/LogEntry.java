/*
 * Holds the same four int values as Entry plus a time, with plain getters and setters. The
 * constructor does not take time, so it stays 0 until setTime is called.
 */
package com.tordafen.model;

public class LogEntry {
    private int time;
    private int scrn;
    private int mm;
    private int scl;
    private int steps;

    /**
     * Only the four values are set here; time is left at the int default of 0.
     */
    public LogEntry(int scrn, int mm, int scl, int steps) {
        this.scrn = scrn;
        this.mm = mm;
        this.scl = scl;
        this.steps = steps;
    }

    public int getTime() {
        return time;
    }

    public int getScrn() {
        return scrn;
    }

    public int getMm() {
        return mm;
    }

    public int getScl() {
        return scl;
    }

    public int getSteps() {
        return steps;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setMm(int mm) {
        this.mm = mm;
    }

    public void setScl(int scl) {
        this.scl = scl;
    }

    public void setScrn(int scrn) {
        this.scrn = scrn;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
