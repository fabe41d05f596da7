/*
 * Decodes the first 12 bytes of a buffer into six values, each built from a big-endian unsigned
 * byte pair. The first three stay raw counts from 0 to 65535. The last three are centred by
 * subtracting 32768 and scaled by dividing by 16384, which gives a range of -2.0 up to just under
 * 2.0. A buffer shorter than 12 bytes throws ArrayIndexOutOfBoundsException; any extra bytes are
 * ignored.
 */
package com.tordafen.model;

public class ComboData {

    public double gg;
    public double mm;
    public double aa;
    public double xx;
    public double yy;
    public double zz;

    public ComboData(byte[] buffer) {
        gg = 0.0d;
        mm = 0.0d;
        aa = 0.0d;
        xx = 0.0d;
        yy = 0.0d;
        zz = 0.0d;

        // Masking with 0xFF reads each byte as unsigned, so 0x90 counts as 144 and not -112,
        // before the high byte is scaled by 256.
        gg = buffer[0] & 0xFF;
        gg *= 256.0d;
        gg = gg + (buffer[1] & 0xFF);

        mm = buffer[2] & 0xFF;
        mm *= 256.0d;
        mm = mm + (buffer[3] & 0xFF);

        aa = buffer[4] & 0xFF;
        aa *= 256.0d;
        aa = aa + (buffer[5] & 0xFF);

        xx = buffer[6] & 0xFF;
        xx *= 256.0d;
        xx = xx + (buffer[7] & 0xFF);
        // Centring then scaling: bytes 0xC0,0x00 give 49152, so (49152-32768)/16384 = 1.0; bytes
        // 0x40,0x00 give -1.0; bytes 0x80,0x00 give 0.0.
        xx = xx - 32768.0d;
        xx = xx / 16384.0d;

        yy = buffer[8] & 0xFF;
        yy *= 256.0d;
        yy = yy + (buffer[9] & 0xFF);
        yy = yy - 32768.0d;
        yy = yy / 16384.0d;

        zz = buffer[10] & 0xFF;
        zz *= 256.0d;
        zz = zz + (buffer[11] & 0xFF);
        zz = zz - 32768.0d;
        zz = zz / 16384.0d;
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
