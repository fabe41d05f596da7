/*
 * Plain mutable record of one day's values, held in public fields with matching getters and
 * setters that add no checks. The no-argument constructor starts every number at zero and key as
 * an empty string rather than null.
 */
package com.tordafen.model;

public class Day {
    public String key;
    public int time;
    public int number;
    /**
     * level is the only fractional value; every other numeric field is an int.
     */
    public double level;
    public int relaxed;
    public int meditation;
    public int steps;

    /**
     * All fields get explicit starting values here, so getKey returns a non-null string until
     * setKey or direct field access stores null.
     */
    public Day() {
        key = "";
        time = 0;
        number = 0;
        level = 0.0d;

        relaxed = 0;
        meditation = 0;
        steps = 0;

    }

    public String getKey() {
        return key;
    }

    public int getTime() {
        return time;
    }

    public int getNumber() {
        return number;
    }

    public double getLevel() {
        return level;
    }

    public int getRelaxed() {
        return relaxed;
    }

    public int getMeditation() {
        return meditation;
    }

    public int getSteps() {
        return steps;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public void setRelaxed(int relaxed) {
        this.relaxed = relaxed;
    }

    public void setMeditation(int meditation) {
        this.meditation = meditation;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
