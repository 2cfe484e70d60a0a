/*
 * Plays raw 16-bit mono PCM at 8000 Hz through a streaming AudioTrack on the music stream. Start
 * builds and starts the track, SendData writes the caller's bytes to it, and Stop stops and
 * releases it, so Start must come before SendData.
 */
package com.example.valtalia.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

    private boolean isPlaying = false;

    private int m_nFrequency = 8000; // 频率
    private int m_nChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
    private int m_nSampBit = AudioFormat.ENCODING_PCM_16BIT; // 16位

    private AudioTrack m_AudioTrack = null;

    public AudioPlayer()
    {
        m_AudioTrack = null;
    }

    public int Start()
    {
        // getMinBufferSize is static, so calling it through the still-null field does not
        // dereference it.
        int minBufSize = m_AudioTrack.getMinBufferSize(m_nFrequency,m_nChannel,m_nSampBit);
        m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_nFrequency,
                m_nChannel, m_nSampBit, minBufSize, AudioTrack.MODE_STREAM);
        m_AudioTrack.play(); //转为播放状态
        isPlaying = true;
        return 0;
    }

    public void SendData(byte[] audiodata, int offset, int size )
    {
        // Null or empty arrays are ignored, and any exception from write is swallowed.
        if ( audiodata == null || audiodata.length == 0 )
            return ;
        try {
            m_AudioTrack.write(audiodata, offset, size);
        }
        catch(Exception e)
        {
        }
    }

    public int Stop()
    {
        if ( m_AudioTrack != null && this.isPlaying )
        {
            m_AudioTrack.stop();//停止播放
            m_AudioTrack.release();//释放底层资源。
            this.isPlaying = false;
        }
        return 0;
    }
}
