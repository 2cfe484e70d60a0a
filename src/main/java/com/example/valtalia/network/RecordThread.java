/*
 * Captures mono 16-bit PCM at 44,100 Hz from the microphone on its own thread and hands every read
 * with a positive byte count to the given RecordItem's sendData.
 */
package com.example.valtalia.network;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordThread extends Thread  {
    private RecordItem mItem;

    public RecordThread(RecordItem item) {
        mItem = item;
    }

    static final int frequency = 44100;
            static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(frequency,
                channelConfiguration, audioEncoding);
        // The doubled size is used both for the recorder's internal buffer and for each read into
        // buff.
        bufferSize *= 2;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                frequency, channelConfiguration, audioEncoding, bufferSize);
        byte[] buff = new byte[bufferSize];

        audioRecord.startRecording();
        while (true) {
            int read = audioRecord.read(buff, 0, buff.length);
            if (read > 0) {
                mItem.sendData(buff, read);
            }
        }
    }


}
