/*
 * Groups a long time with five int values in public mutable fields. toString prints them in
 * braces, such as { time:5 , scrn:1, mm: 2, scl: 3, steps: 4, aa: 6}, with uneven spacing after
 * the colons.
 */
package com.tordafen.model;

public class Reading {
    public long time;
    public int scrn;
    public int mm;
    public int scl;
    public int steps;
    public int aa;

    public Reading(long time, int scrn, int mm, int scl, int steps, int aa) {
        this.time = time;
        this.scrn = scrn;
        this.mm = mm;
        this.scl = scl;
        this.steps = steps;
        this.aa = aa;
    }

    @Override
    public String toString() {
        return new StringBuilder("{ time:")
                .append(time)
                .append(" , scrn:")
                .append(scrn)
                .append(", mm: ")
                .append(mm)
                .append(", scl: ")
                .append(scl)
                .append(", steps: ")
                .append(steps)
                .append(", aa: ")
                .append(aa)
                .append("}")
                .toString();
    }
}
