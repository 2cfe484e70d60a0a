package com.example.valtalia.network;

import android.os.Handler;

public class MessageManager {


	
	/**
	 * Created lazily on the first call, with no synchronization. That instance has no handler, so
	 * getHandler() returns null for it.
	 */
	public static MessageManager getMessageInstance() {
		if (null == messageInstance) {
			messageInstance = new MessageManager();
		}
		return messageInstance;
	}
	public MessageManager(Handler mHandler) {
		super();
		this.mHandler = mHandler;
	}
	
	public MessageManager() {
		super();
		
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	private Handler mHandler;
	public static MessageManager messageInstance;
	
}
