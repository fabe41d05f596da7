package com.tordafen.model;

/**
 * One mood-level sample: t is the time (seconds) and v the level value.
 */
public class MMPointer {
    private double t;
    private double v;

    public MMPointer(double t, double v) {
        this.t = t;
        this.v = v;
    }

    public double getT() {
        return t;
    }

    public double getV() {
        return v;
    }
}
