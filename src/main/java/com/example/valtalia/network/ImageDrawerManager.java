/*
 * Singleton that holds one OpenGL drawer and one audio player per channel and a table of camera
 * IDs by channel, and fans out decoded video frames and audio received through the IStreamNotify
 * callbacks. Call setMaxDrawerCount, if needed, before CreateAllDrawer, and call CreateAllDrawer
 * before data arrives.
 */
package com.example.valtalia.network;

import android.content.Context;

public class ImageDrawerManager implements IStreamNotify {

	public boolean isPlaying = false;
	static ImageDrawerManager m_imgDrawerManager = new ImageDrawerManager();
	public int m_nMaxImageDrawerCount = 2;
	public String[] m_strCameraID = new String[2];
	public OpenGLDrawer[] m_ImageDrawer = new OpenGLDrawer[2];
	public AudioPlayer m_audioPlayer[] = new AudioPlayer[2];

	private Context m_activity;

	public static ImageDrawerManager Instant() {
		return m_imgDrawerManager;
	}

   public int CreateAllDrawer(Context activity) {
      isPlaying = true;
      m_activity = activity;

      for(int i=0; i<m_nMaxImageDrawerCount; i++) {

         // stop the player an earlier create left, start a new one, then create the GL view
         if(m_audioPlayer[i] != null) {
            m_audioPlayer[i].Stop();
         }
         m_audioPlayer[i] = new AudioPlayer();
         m_audioPlayer[i].Start();

         m_ImageDrawer[i] = new OpenGLDrawer(m_activity, i);
         m_ImageDrawer[i].setFocusable(true);
         m_ImageDrawer[i].requestFocus();
      }

      return 0;
   }

   public int DeleteAllDrawer() {
      isPlaying = false;
      for(int i=0; i<m_nMaxImageDrawerCount; i++) {
         if(m_audioPlayer[i] != null) {
            m_audioPlayer[i].Stop();
            // The drawer slot is cleared only where a player exists; the stopped players stay in
            // the array until the next CreateAllDrawer stops and replaces them.
            m_ImageDrawer[i] = null;
         }
      }

      return 0;
   }

   public int AddCameraID(int nChannel, String strCamera) {
      // The camera table always has two slots, whatever setMaxDrawerCount sets, so nChannel must
      // be 0 or 1.
      m_strCameraID[nChannel] = strCamera;
      return 0;
   }

   public int DeleteCameraID(int nChannel) {
      m_strCameraID[nChannel] = null;
      return 0;
   }

   public int DeleteCameraID(String strCameraID) {
      for(int i=0; i< m_strCameraID.length; i++) {
         // The match ignores case, and only the first matching slot is cleared.
         if(m_strCameraID[i] != null && m_strCameraID[i].equalsIgnoreCase(strCameraID)){
            m_strCameraID[i] = null;
            break;
         }
      }
      return 0;
   }

   public int GetCameraCount() {
      int nCount = 0;
      for(int i=0; i<m_strCameraID.length; i++) {
         if(m_strCameraID[i] != null ) {
            nCount++;
         }
      }
      return nCount;
   }

   public String GetCameraID(int nChannel) {
      return m_strCameraID[nChannel];
   }

   public int play_num = 1;
   public void setPlayNum(int playNum) {
	   play_num = playNum;
   }

   public void setMaxDrawerCount(int num) {
      m_nMaxImageDrawerCount = num;
      // Both arrays are replaced with empty ones, which drops the references to existing drawers
      // and players.
      m_ImageDrawer = new OpenGLDrawer[m_nMaxImageDrawerCount];
	  m_audioPlayer = new AudioPlayer[m_nMaxImageDrawerCount];
   }

	@Override
	public int OnImageData(byte[] data, int width, int height, int type, int linesize) {
		// Only the first play_num drawers get frames, so play_num must not exceed the drawer array
		// length.
		for (int i = 0; i < play_num; i++) {
			 if (data != null && width != 0 && height != 0 && linesize != 0){
				 if (m_ImageDrawer[i] != null){
					 // Each drawer receives its own copy of the frame buffer.
					 byte[] dst = data.clone();
					 m_ImageDrawer[i].DrawYUV(dst, width, height, linesize);
				 }
			 }
		}
		
		return  0;
	}

	@Override
	public int OnAudioData(byte[] data, int len, int type) {
		 for(int i=0; i<m_nMaxImageDrawerCount; i++) {
			 // Every slot must already hold a player, so audio arriving before CreateAllDrawer
			 // throws a NullPointerException.
			 m_audioPlayer[i].SendData(data, 0, len);
		 }
		return 0;
	}

	
}
