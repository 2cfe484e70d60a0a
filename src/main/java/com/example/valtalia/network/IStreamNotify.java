package com.example.valtalia.network;

public interface IStreamNotify {
	
	/**
	 * Callbacks that receive decoded frames and audio; the size arguments give how many bytes of
	 * the array are valid.
	 */
	public int OnImageData(byte[] chImg,int nImgSize,int nWidth,int nHeight,int nFrameType);
	public int OnAudioData(byte[] chAudio,int nAudioSize,int nSampleRate);

}
