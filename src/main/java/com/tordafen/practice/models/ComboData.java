/*
 * Decodes a 12-byte record into six doubles and holds them for plain get and set access. The first
 * three are unsigned big-endian 16-bit words from 0 to 65535, and the last three are signed
 * fractions read from the same word layout.
 */
package com.tordafen.practice.models;

public class ComboData {
    private double
            gg = 0,
            mm = 0,
            aa = 0,
            xx = 0,
            yy = 0,
            zz = 0;

    /* Each value is a big-endian 16-bit word; the last three are offset by 32768 and scaled by 16384. */
    public ComboData(byte[] data){
        gg = ( ( data[0] & 0xff ) << 8 ) + ( data[1] & 0xff );
        mm = ( ( data[2] & 0xff ) << 8 ) + ( data[3] & 0xff );
        aa = ( ( data[4] & 0xff ) << 8 ) + ( data[5] & 0xff );
        // Example: bytes 0xC0 0x00 give 49152, and (49152 - 32768) / 16384 = 1.0, so these values
        // run from -2.0 up to just under 2.0. The array needs at least 12 bytes or indexing
        // throws.
        xx = (( ( data[6] & 0xff ) << 8 ) + ( data[7] & 0xff ) - 32768) / 16384.0;
        yy = (( ( data[8] & 0xff ) << 8 ) + ( data[9] & 0xff ) - 32768) / 16384.0;
        zz = (( ( data[10] & 0xff ) << 8 ) + ( data[11] & 0xff ) - 32768) / 16384.0;

    }

    public double getAa() {
        return aa;
    }

    public double getGg() {
        return gg;
    }

    public double getMm() {
        return mm;
    }

    public double getXx() {
        return xx;
    }

    public double getYy() {
        return yy;
    }

    public double getZz() {
        return zz;
    }

    public void setAa(double aa) {
        this.aa = aa;
    }

    public void setGg(double gg) {
        this.gg = gg;
    }

    public void setMm(double mm) {
        this.mm = mm;
    }

    public void setXx(double xx) {
        this.xx = xx;
    }

    public void setYy(double yy) {
        this.yy = yy;
    }

    public void setZz(double zz) {
        this.zz = zz;
    }
}
