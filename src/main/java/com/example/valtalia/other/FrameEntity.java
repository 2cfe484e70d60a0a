package com.example.valtalia.other;

/** One Annex B frame ready for the decoder: its bytes and what the packet header said of it. */
public class FrameEntity {
    private byte[] data;
    private int length;
    /**
     * Stays TYPE_NULL until a packet header sets it.
     */
    private FrameType type = FrameType.TYPE_NULL;
    private int vSeqNum;
    private byte naluNum;

    /**
     * Keeps the given array itself; only its first length bytes are the frame.
     */
    public void setSingleData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int length() {
        return length;
    }

    public FrameType getType() {
        return type;
    }

    public void setType(FrameType type) {
        this.type = type;
    }

    public int getVSeqNum() {
        return vSeqNum;
    }

    public void setVSeqNum(int vSeqNum) {
        this.vSeqNum = vSeqNum;
    }

    public byte getNaluNum() {
        return naluNum;
    }

    public void setNaluNum(byte naluNum) {
        this.naluNum = naluNum;
    }
}
