package com.example.valtalia.other;

/** Frame kind from the top two bits of a packet's byte 18 (RtpUtils.getRefType). */
public enum FrameType {
    /**
     * TYPE_NULL is what a FrameEntity holds before any header sets it.
     */
    TYPE_NULL, TYPE_IDR, TYPE_0X, TYPE_2X, TYPE_4X
}
