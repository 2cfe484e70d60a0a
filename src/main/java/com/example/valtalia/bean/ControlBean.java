package com.example.valtalia.bean;

import com.example.valtalia.network.BufferOut;

/** A control packet's content; ControlRun sends the bytes written into the returned buffer. */
public abstract class ControlBean {
    /**
     * Each call's buffer holds one packet, and its m_nPos is that packet's length.
     */
    public abstract BufferOut getSendByte();
}
