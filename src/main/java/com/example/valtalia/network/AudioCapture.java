/*
 * Records 8000 Hz mono 16-bit PCM from the microphone on a worker thread and passes each chunk
 * read to a callback. Create builds the recorder; Start stores the callback and launches run,
 * which reads until Stop raises the end flag, then stops recording. Stop waits for the thread;
 * Delete then releases the recorder.
 */
package com.example.valtalia.network;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioCapture implements Runnable {

    public interface IAudioCaptureNotify
    {
        int OnAudioCapture( byte[] data, int length );
    }
    private IAudioCaptureNotify m_notify = null;

    private byte[] m_buffer = null;
    private AudioRecord m_AudioRecord = null;
    private int m_recBufSize = 0;
    private boolean m_isRunning = false;
    private boolean m_isEnd = true;
    private Thread m_thread = null;

    private int HandleCapture()
    {
        // Asks for at most 640 bytes per read, which is 320 16-bit samples, or 40 ms of audio at
        // 8000 Hz.
        final int sample_size = 32 * 20;

        int len = m_AudioRecord.read(m_buffer, 0, sample_size);
        // A zero or negative count (no data or an error code) skips the callback.
        if ( len <= 0 )
        {
            return 0;
        }
        m_notify.OnAudioCapture(m_buffer, len );
        return 0;
    }

    @Override
    public void run() {
        m_AudioRecord.startRecording();
        while( !m_isEnd )
        {
            // HandleCapture returns 0 on every path, so the loop sleeps 10 ms after every read.
            if ( HandleCapture() <= 0 )
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
            }
        }
        if ( m_AudioRecord != null ) m_AudioRecord.stop();
        m_isRunning = false;
    }

    public int Create() {
        m_recBufSize=AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's internal buffer is four times the minimum size, while m_buffer holds one
        // minimum size.
        m_AudioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,m_recBufSize*4);
        m_buffer = new byte[m_recBufSize];
        return 0;
    }

    public int Delete() {
        if ( m_AudioRecord != null ) {
            m_AudioRecord.release();
            m_AudioRecord = null;
        }
        return 0;
    }

    public int Start(IAudioCaptureNotify inotify )
    {
        this.m_notify = inotify;
        this.m_isRunning = true;
        this.m_isEnd = false;
        this.m_thread = new Thread(this);
        this.m_thread.start();
        return 0;
    }

    public int Stop()
    {
        this.m_isEnd = true;
        try
        {
            this.m_thread.join();
            while( this.m_isRunning )
                Thread.sleep(10);
        }
        catch(InterruptedException e)
        {

        }
        return 0;
    }
}
