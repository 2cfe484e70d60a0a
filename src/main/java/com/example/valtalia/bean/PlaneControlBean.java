package com.example.valtalia.bean;

/** The plane's stick directions and its one-shot flag (roll, balance). */
public class PlaneControlBean {
    public byte lr;
    public byte fb;
    public byte flag;

    /**
     * Sets left-right and front-back in one call. Neither value is range-checked.
     */
    public void setDateOrient(byte lr, byte fb) {
        this.lr = lr;
        this.fb = fb;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }
}
