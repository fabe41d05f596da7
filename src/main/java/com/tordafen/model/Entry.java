/*
 * Holds four int values for one entry, with getters and setters and no validation; Session.decode
 * fills each from a single masked byte, so entries built there always lie between 0 and 255.
 */
package com.tordafen.model;

public class Entry {
    private int scrn;
    private int mm;
    private int scl;
    private int steps;

    public Entry(int scrn, int mm, int scl, int steps) {
        this.scrn = scrn;
        this.mm = mm;
        this.scl = scl;
        this.steps = steps;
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
