/*
 * Turns one packet with a 19-byte header into a single start-code-prefixed NAL unit. The header
 * fields are read through RtpUtils, and the payload is copied after the start code. One buffer and
 * one FrameEntity are reused for every packet: putSingleData fills them and sets a flag, and
 * getSingleData hands the frame out once. A caller must use each frame before the next put, which
 * overwrites it.
 */
package com.example.valtalia.other;

import android.util.Log;

public class SingleParser {
    private static final String TAG = SingleParser.class.getSimpleName();

    boolean isNaluOK = false;
    private byte[] mVideoBuf;
    private FrameEntity mFrame;

    private static int SINGLE_HEADER_LEN = 19;

    public SingleParser(){
        mVideoBuf = new byte[LinearBuffer.MAX_NALU_SIZE];
        mFrame = new FrameEntity();
        // Annex B start code in front of the NALU payload
        mVideoBuf[0] = 0;
        mVideoBuf[1] = 0;
        mVideoBuf[2] = 0;
        mVideoBuf[3] = 1;
    }

    public FrameEntity getSingleData(){
        // The flag is cleared so each packet is returned only once; later calls get null until the
        // next put. The same FrameEntity object is returned every time.
        if(isNaluOK){
            isNaluOK = false;
            return mFrame;
        }
        return null;
    }

    public int putSingleData(byte[] buf, int len)
    {
        // Drops null input, packets shorter than the header, and lengths past the array or
        // payloads that would not fit after the 4-byte start code. A 19-byte packet is accepted
        // and gives a 4-byte frame.
        if (buf == null || len < SINGLE_HEADER_LEN || len > buf.length
                || len - SINGLE_HEADER_LEN > mVideoBuf.length - 4) {
            log("drop packet, len = " + len);
            return 0;
        }

        FrameType frameType = RtpUtils.getRefType(buf);
        byte nNalus = RtpUtils.getNaluNum(buf);
        int vSeqNum = RtpUtils.getVSeqNum(buf);

        if(frameType == FrameType.TYPE_IDR){
            log("------>get idr, len = "+len);
            long idrStamp = RtpUtils.getTimeStamp(buf) / 1000;
            long TimeStamp = System.currentTimeMillis() ;
        }

        System.arraycopy(buf, SINGLE_HEADER_LEN, mVideoBuf, 4, len - SINGLE_HEADER_LEN);
        // Frame length is the payload plus the start code; a 119-byte packet gives 100 + 4 = 104.
        mFrame.setSingleData(mVideoBuf, len - SINGLE_HEADER_LEN + 4);
        mFrame.setType(frameType);
        mFrame.setVSeqNum(vSeqNum);
        mFrame.setNaluNum(nNalus);

        isNaluOK = true;

        return mFrame.length();
    }

    long s;
    long e;

    private void log(Object msg)
    {
        Log.d(TAG, ""+msg);
    }

}
