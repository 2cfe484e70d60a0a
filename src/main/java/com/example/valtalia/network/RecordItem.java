/*
 * Sends captured microphone audio to the peer. Start opens a session of type 2 with a one-int
 * parameter block holding 1, then starts the static AudioCapture shared by all instances with this
 * object as its listener. OnAudioCapture forwards each captured buffer through sendData. Stop
 * tears down capture and session only when a session exists.
 */
package com.example.valtalia.network;

import renvirex.sdk.p2ptransdk;

public class RecordItem  implements AudioCapture.IAudioCaptureNotify {
	private static AudioCapture audioCapture = new AudioCapture();
	private long m_client = 0;
	private long m_session = 0;




	public int Start(long clt, int nChannelID, int nStreamID, int nUserID) {
		m_client = clt;
		BufferOut out = new BufferOut(4);
		out.SetIntToByteBuffer(1);
		m_session = p2ptransdk.P2PCreateSession(m_client, 2, 0, out.m_pBuffer, 4, 10,1);
		audioCapture.Create();
		audioCapture.Start(this);
		return 0;
	}
	
	public int Stop() {
		if (m_session != 0)
		{
			audioCapture.Stop();
			audioCapture.Delete();
			p2ptransdk.P2PDeleteObject(m_session);
			m_session = 0;
		}
		
		
		return 0;
	}
	public int sendData(byte[] data, int len){
		return p2ptransdk.P2PSessionSend(m_session, data, len);
	}

	@Override
	public int OnAudioCapture(byte[] data, int len) {
		sendData(data, len);
		return 0;
	}
}
