package com.example.valtalia.network;

public interface IStreamNotify {
	
	/**
	 * Callbacks that receive decoded frames and audio; nImgSize and nAudioSize give how many bytes
	 * of the array are valid.
	 */
	public int OnImageData(byte[] chImg,int nWidth,int nHeight,int nFrameType,int nImgSize);
	public int OnAudioData(byte[] chAudio,int nAudioSize,int nSampleRate);

}
