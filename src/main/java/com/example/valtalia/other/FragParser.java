package com.example.valtalia.other;

/**
 * Joins the FU-A fragments of one NALU (RtpUtils layout: header, FU indicator, FU header, payload)
 * into an Annex B frame.
 */
public class FragParser {
    private final LinearBuffer mBuffer = new LinearBuffer();
    private final FrameEntity mFrame = new FrameEntity();
    private boolean started = false;
    private boolean complete = false;

    public void putFragData(byte[] data, int size) {
        // The payload begins after the RTP header, the FU indicator and the FU header.
        int payload = RtpUtils.RTP_HEADER_LEN + 2;
        if (RtpUtils.isNaluStart(data)) {
            // A start fragment drops any unfinished NALU. It then writes the start code and the
            // rebuilt NAL type byte.
            mBuffer.len = 0;
            mBuffer.append(new byte[]{0, 0, 0, 1, RtpUtils.getFragNaluType(data)}, 0, 5);
            mFrame.setType(RtpUtils.getRefType(data));
            mFrame.setVSeqNum(RtpUtils.getVSeqNum(data));
            mFrame.setNaluNum(RtpUtils.getNaluNum(data));
            started = true;
        }
        // Fragments that arrive before the first start fragment are dropped.
        if (!started) return;
        mBuffer.append(data, payload, size - payload);
        complete = RtpUtils.isNaluEnd(data);
    }

    /** The joined frame once its last fragment is in, else null; each frame is handed out once. */
    public FrameEntity getFragData() {
        if (!complete) return null;
        // Clearing both flags means the same frame is never returned twice.
        complete = started = false;
        // The frame points at mBuffer's own array, so its bytes change with the next start
        // fragment.
        mFrame.setSingleData(mBuffer.buf, mBuffer.len);
        return mFrame;
    }
}
