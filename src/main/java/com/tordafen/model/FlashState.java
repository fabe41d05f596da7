package com.tordafen.model;

/**
 * Flash memory state read from the ring: how many records are used out of the total.
 */
public class FlashState {
    private int used;
    private int total;

    public FlashState() {
        used = 0;
        total = 0;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
