/*
 * Wraps one camera connection over the p2ptransdk native peer-to-peer library. start() creates a
 * reader, a client bound to it and a search session, logs in with the stored ID and password, then
 * starts a worker thread that runs this object. run() keeps pulling frames through HandleCamera,
 * which updates connection status and client type, fills shared singletons (MyDeviceInfo,
 * FileList, MyVideoDPI) and reports results as EventBus events or as messages to the Handler given
 * to Create. Live view, playback and recording are handed to StreamItem, PlayBackItem and
 * RecordItem with the same native client handle. Create must come before start so the ID, password
 * and message handler are set, and stop tears things down in reverse order.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.valtalia.entity.ISettingListener;
import com.example.valtalia.event.MyEvent;
import com.example.valtalia.entity.MyDeviceInfo;
import com.example.valtalia.other.Constants;
import com.example.valtalia.other.MyVideoDPI;
import com.example.valtalia.other.SharedPrefHelper;

import de.greenrobot.event.EventBus;

import renvirex.sdk.p2ptransdk;

public class CameraItem implements Runnable {
	private Context mContext;
	/**
	 * Bound to the Looper of the thread that constructs this object, so the object must be built
	 * on a Looper thread. Runnables posted here from the worker thread run on that thread, which
	 * is how most EventBus posts leave the worker thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Handles messages only by passing them to the base class; HandleCamera uses it just to post
	 * the device-info event.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private ISettingListener settingListener;
    public void setSettingListener(ISettingListener settingListener) {
		this.settingListener = settingListener;
	}
	/**
	 * Payload that SendClientType puts in Message.obj for m_msgHandler; strID tells the receiver
	 * which camera the message is about.
	 */
	public class MsgClientType {
		public int	nClientType;
		public String strID;
	}
	public class MsgPunchResult {
		public String strID = new String();
		public String strLocalNATAddr = new String();
		public String strRemoteNATAddr = new String();
	}
	
	private String		m_strCameraID;
	private String		m_strCameraName;
	private String m_strPassword;
	private String m_strLocalNATAddr = null;
	private String m_strRemoteNATAddr = null;
	private String mDeviceType;
	private Handler m_msgHandler = null;
	private boolean mIsShare = false;
	private String mShareBy;
	/**
	 * Connection status: HandleCamera sets 0 or 1 from SDK message 4 and 2 on a password failure
	 * reported by message 5.
	 */
	private int m_nStatus = 0;
	/**
	 * Set by HandleCamera to 1 or 3 from SDK message 4; starts at 1.
	 */
	private int m_nClientType = 1;
	
	/**
	 * m_isEnd is the run() loop condition and is set by stop; m_isRunning is cleared when run()
	 * exits, and stop polls it.
	 */
	private boolean		m_isRunning = false;
	private boolean		m_isEnd = true;
	private Thread		m_thread = null;
	/**
	 * Native handles from p2ptransdk; 0 means not created. m_client == 0 is the guard used by
	 * stop, Reconnect, StartLive and SendCMD.
	 */
	private long	m_reader;
	private long		m_client;
	private long	m_hSearchSession;
	
	/**
	 * Reused for every SDK-internal frame; HandleCamera drops any such frame longer than its
	 * 100000 bytes instead of copying it.
	 */
	BufferIn	m_bufferIn = new BufferIn(100000);	
	private StreamItem m_streamItem;
	private PlayBackItem m_playBackItem;
	private RecordItem mRecordItem;
	private SharedPrefHelper spfs;
	/**
	 * Set only by stop and never cleared, so it stays true even if start is called again.
	 */
	private boolean isStop = false;
	
	public int GetCameraClientType() {
		return m_nClientType;
	}
	public int GetCameraStatus() {
		return m_nStatus;
	}
	public String GetCameraID() {
		return m_strCameraID;
	}
	public String getDeviceType(){
		return mDeviceType;
	}
	public boolean getIsShare(){
		return mIsShare;
	}
	public String getShareBy(){
		return mShareBy;
	}
	public int SetCameraName(String strCameraName){
		m_strCameraName = strCameraName;
		return 0;
	}
	public void setnOffset(int nOffset){
		m_streamItem.setnOffset(nOffset);
		m_playBackItem.setnOffset(nOffset);
	}
    public int SetCameraPassword(String strPassword){
        this.m_strPassword = strPassword;
        return 0;
    }
    
	public String GetCameraName() {
		return m_strCameraName;
	}
	public String GetCameraPassword() {
		return m_strPassword;
	}	
	
	public void setLiveBuffSize(int i){
		m_streamItem.setLiveBuffSize(i);
	}
	
	/**
	 * Builds the three helper items at once, so their setters can be called before start; native
	 * handles stay 0 until start.
	 */
	public CameraItem(Context context) {
		mContext = context;
		spfs = SharedPrefHelper.getInstance(mContext);
		m_reader = 0;
		m_client = 0;
		m_hSearchSession = 0;
		m_nClientType = 1;
		m_streamItem = new StreamItem();
		m_playBackItem = new PlayBackItem();
		mRecordItem = new RecordItem();
	}
	
	/**
	 * Processes at most one frame per call. It returns 0 when the reader has no frame, which makes
	 * run() sleep, and 1 after a frame is handled. Every fetched frame is freed exactly once on
	 * each path. Frames with no user data are SDK-internal and are parsed into the shared
	 * m_bufferIn. All others get a buffer sized to the frame and are dispatched by message ID.
	 */
	private int HandleCamera()
	{
		long frame = p2ptransdk.P2PReaderGetFrame(m_reader);
		if (frame == 0) return 0;

		// frames coming from the SDK itself (no user data)
		if (p2ptransdk.P2PFrameGetUserData(frame) == 0)
		{
			int nKey, nLength;
			nLength = p2ptransdk.P2PFrameGetLength(frame);
			nKey = p2ptransdk.P2PFrameGetMsg(frame);
			
			// A negative or oversized length would overrun m_bufferIn, so the frame is freed and
			// skipped, and 1 is still returned.
			if (nLength < 0 || nLength > m_bufferIn.m_pBuffer.length) {
				p2ptransdk.P2PReaderFreeFrame(frame);
				return 1;
			}
			
			switch (nKey) {
				case 1:
					p2ptransdk.P2PClientSetAddr(m_client, 0, "172.16.10.1", 6800);
					break;
				case 4:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLength);
					m_bufferIn.Reset();
					// The first int of the payload selects status and client type. For example,
					// nType 4 gives status 1, client type 3 and a message with what 1 carrying
					// client type 1. Values outside 1 to 4 change nothing and send nothing.
					int nType = m_bufferIn.GetIntFromByteBuffer();
					if (1 == nType) {
						m_nStatus = 0;
						m_nClientType = 1;
						SendClientType(0, m_strCameraID, 1);
					} else if (2 == nType) {
						m_nStatus = 1;
						m_nClientType = 1;
						SendClientType(1, m_strCameraID, 1);
					} else if (3 == nType) {
						m_nStatus = 0;
						m_nClientType = 3;
						SendClientType(0, m_strCameraID, 1);
					} else if (4 == nType) {
						m_nStatus = 1;
						m_nClientType = 3;
						SendClientType(1, m_strCameraID, 1);
					}
					break;
				case 5:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLength);
					m_bufferIn.Reset();
					int state = m_bufferIn.GetIntFromByteBuffer();
					// On state 2 the status becomes 2 and a message with what 2 and client type 0
					// goes to m_msgHandler; m_nClientType keeps its old value.
					if (2 == state) {//密码错误
						m_nStatus = 2;
						SendClientType(2, m_strCameraID, 0);
						Log.d("P2PFrameGetData", "密码错误  "+m_nClientType+" === "+m_nStatus);
					} else {
						// The payload holds four shorts, and the third is the live buffer size. It
						// is applied only when it is in 1..1000; for example, 0 or 1200 is ignored
						// and the stream keeps its current size.
						m_bufferIn.GetShortFromByteBuffer();
						m_bufferIn.GetShortFromByteBuffer();
						short buffSize = m_bufferIn.GetShortFromByteBuffer();
						m_bufferIn.GetShortFromByteBuffer();
						if (buffSize > 0 && buffSize <= 1000) {
							setLiveBuffSize(buffSize);
						}
					}
					break;
				case 6:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLength);
					m_bufferIn.Reset();
					m_bufferIn.GetShortFromByteBuffer();
					m_bufferIn.GetShortFromByteBuffer();
					break;
			}

			p2ptransdk.P2PReaderFreeFrame(frame);
			return 1;
		}

		// Application frames: the buffer is allocated to exactly nLength bytes and each case
		// copies the data, then reads its fields in order.
		int nLength = p2ptransdk.P2PFrameGetLength(frame);
		int MsgID = p2ptransdk.P2PFrameGetMsg(frame);
		BufferIn bufferIn = new BufferIn(nLength);
		String strDPI = "";
		
		switch (MsgID) {				
			case 2001:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				String deviceType = bufferIn.GetStringFromByteBuffer(64);
				String firmVersion = bufferIn.GetStringFromByteBuffer(64);
				String manuFacture = bufferIn.GetStringFromByteBuffer(64);
				int cur_total = bufferIn.GetIntFromByteBuffer();
				int cur_free = bufferIn.GetIntFromByteBuffer();
				
				// the last field is only sent by newer devices
				int battery = 0;
				// The full record is 64*3 + 4*3 = 204 bytes. A 200-byte payload leaves battery at
				// 0, reported as "0%".
				if(nLength >= (64+64+64+4+4+4)){
					battery = bufferIn.GetIntFromByteBuffer();
				}
				// Results go into the MyDeviceInfo singleton before the event is posted, so
				// subscribers read them from there when "2000" arrives.
				MyDeviceInfo.Instant().setResult(deviceType+"", firmVersion+"", manuFacture+"", cur_total+" MB", cur_free+" MB", battery+"%");
				
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						MyEvent myEvent = new MyEvent("2000");
						EventBus.getDefault().post(myEvent);
					}
				});
				
				break;
				
			case 2003:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				
				final short result = bufferIn.GetShortFromByteBuffer();
				short fileCount = bufferIn.GetShortFromByteBuffer();
				// A count outside 0..1000 abandons the whole message. No FileList update and no
				// event follow, though the frame is still freed after the switch.
				if(fileCount < 0 || fileCount > 1000)
				{
					break;
				}
				String strToken = bufferIn.GetStringFromByteBuffer(24);
				
				FileList.FileItem[] files = new FileList.FileItem[fileCount];
				// With no files, FileList is not updated. A result of -1 and any other result post
				// different events.
				if(fileCount == 0){
					if(result==-1){
						handler.post(new Runnable() {
							@Override
							public void run() {
								MyEvent myEvent = new MyEvent("com.auvilink.none_sdcard");
								EventBus.getDefault().post(myEvent);//没有sdCard
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								MyEvent myEvent = new MyEvent("com.auvilink.none_replay");
								EventBus.getDefault().post(myEvent);//没有回放文件
							}
						});
					}
					
					break;
				}
				
				// After the 28-byte header (two shorts and a 24-byte token), each file takes nine
				// ints, 36 bytes: four handle ints, begin date and time, end date and time, and
				// length. Three files therefore need 28 + 108 = 136 bytes.
				for(int i = 0; i < fileCount; i++){
					files[i] = new FileList.FileItem();
					files[i].fileHandler  = new int[4];
					files[i].fileHandler[0] = bufferIn.GetIntFromByteBuffer();
					files[i].fileHandler[1] = bufferIn.GetIntFromByteBuffer();
					files[i].fileHandler[2] = bufferIn.GetIntFromByteBuffer();
					files[i].fileHandler[3] = bufferIn.GetIntFromByteBuffer();

					int hlDateB = bufferIn.GetIntFromByteBuffer();
					int hlTimeB = bufferIn.GetIntFromByteBuffer();
					int hlDateE = bufferIn.GetIntFromByteBuffer();
					int hlTimeE = bufferIn.GetIntFromByteBuffer();
					int length = bufferIn.GetIntFromByteBuffer();
					int hlTime[] = new int[7];
					
					// HL2Time fills the seven-element hlTime from the two packed ints; the same
					// array is refilled for the end time.
					p2ptransdk.HL2Time(hlDateB, hlTimeB, hlTime);
					files[i].fileBeginTime = new FileList.FileTime(hlTime);
					
					p2ptransdk.HL2Time(hlDateE, hlTimeE, hlTime);
					files[i].fileEndTime = new FileList.FileTime(hlTime);
					
					files[i].nFileSize = length;
					// The date parts are not padded, while the time uses two digits each; for
					// example, hour 9, minute 4, second 3 gives "09:04:03".
					files[i].strFileName = files[i].fileBeginTime.year + "-" + files[i].fileBeginTime.month
							+ "-" + files[i].fileBeginTime.day + " " + String.format("%02d:%02d:%02d", 
							files[i].fileBeginTime.hour, files[i].fileBeginTime.minute, files[i].fileBeginTime.second);
				}
				
				// The list is stored in the FileList singleton before the success event is posted,
				// so receivers of the event read it from there.
				FileList.Instant().SetSearchResult(strToken, result, fileCount, files);
				
				handler.post(new Runnable() {					
					@Override
					public void run() {
						MyEvent myEvent = new MyEvent("com.auvilink.getreplay.success");
						EventBus.getDefault().post(myEvent);
					}
				});
				
				break;
				
			case 2007:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				bufferIn.GetShortFromByteBuffer();
				short dpiType = bufferIn.GetShortFromByteBuffer();
				short dpiValue = bufferIn.GetShortFromByteBuffer();
				bufferIn.GetShortFromByteBuffer();
				// dpiType values 0 to 2 give the matching string; any other value leaves strDPI
				// empty while dpiValue and dpiType are still stored.
				if (dpiType == 0) {
					strDPI = "0";
				} else if (dpiType == 1) {
					strDPI = "1";
				} else if (dpiType == 2) {
					strDPI = "2";
				}
				MyVideoDPI.Instant().setResult(strDPI, dpiValue, dpiType);
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyEvent myEvent = new MyEvent("2007");
						EventBus.getDefault().post(myEvent);
					}
				});
				break;
				
			case 2009:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				int resultCode = bufferIn.GetIntFromByteBuffer();
				MyEvent resultEvent = new MyEvent("2009");
				Bundle resultBundle = new Bundle();
				// Only -1 counts as failure; any other code sets success to true. This event is
				// posted straight from the worker thread, not through handler.
				if(resultCode!=-1){
					resultBundle.putBoolean("success", true);
				} else {
					resultBundle.putBoolean("success", false);
				}
				resultEvent.set_bundle(resultBundle);
				EventBus.getDefault().post(resultEvent);
				
				break;
				
			case 2019:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				int resultCodeUser = bufferIn.GetIntFromByteBuffer();
				// A result other than -1 is forwarded to m_msgHandler as message 1001 and then
				// announced with event "2019"; -1 is dropped silently.
				if(resultCodeUser!=-1){
					sendResponseMsg(1001, resultCodeUser);	
					handler.post(new Runnable() {
						@Override
						public void run() {
					MyEvent event = new MyEvent("2019");
					EventBus.getDefault().post(event);
						}
						});
				}
				break;
				
			case 2021:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				int resultCode2021 = bufferIn.GetIntFromByteBuffer();
				if(resultCode2021!=-1){
					sendResponseMsg(1002, resultCode2021);	
					handler.post(new Runnable() {
						@Override
						public void run() {
					MyEvent event = new MyEvent("2021");
					EventBus.getDefault().post(event);
						}
						});
				}
				break;
				
			case 2023:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				final int result2023 = bufferIn.GetIntFromByteBuffer();
				handler.post(new Runnable() {
					@Override
					public void run() {
				MyEvent event = new MyEvent("2023");
				Bundle bd = new Bundle();
				// The bundle key is the literal "resule", and receivers must read that same key.
				bd.putInt("resule", result2023);
				event.set_bundle(bd);
				EventBus.getDefault().post(event);
					}
					});
				break;
				
			case 2025:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				bufferIn.GetShortFromByteBuffer();
				// The payload is one skipped short, the mode byte and one skipped byte. Message
				// 1001 is sent with -1, and the event reuses the name "2019", so receivers can
				// tell it apart only by the "mode" entry in the bundle.
				final byte mode = bufferIn.GetbyteFromByteBuffer();
				bufferIn.GetbyteFromByteBuffer();
				sendResponseMsg(1001, -1);
				handler.post(new Runnable() {					
					@Override
					public void run() {
						MyEvent myEvent = new MyEvent("2019");
						Bundle bd = new Bundle();
						bd.putInt("mode", mode);
						myEvent.set_bundle(bd);
						EventBus.getDefault().post(myEvent);
					}
				});
				break;
				
			case 2027:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				// Only a first int other than -1 leads to event "1006".
				if(bufferIn.GetIntFromByteBuffer()!=-1){
					handler.post(new Runnable() {
						@Override
						public void run() {
					MyEvent event = new MyEvent("1006");
					EventBus.getDefault().post(event);
						}
						});
				}
				break;
				
			case 2047:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				final int result2047 = bufferIn.GetIntFromByteBuffer();
				handler.post(new Runnable() {
					@Override
					public void run() {
				MyEvent event = new MyEvent("2047");
				Bundle bd = new Bundle();
				bd.putInt("resule", result2047);
				event.set_bundle(bd);
				EventBus.getDefault().post(event);
					}
					});
				break;
				
			case 2057:
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				final int result2057 = bufferIn.GetIntFromByteBuffer();
				handler.post(new Runnable() {
					@Override
					public void run() {
				MyEvent event = new MyEvent("2057");
				Bundle bd = new Bundle();
				bd.putInt("resule", result2057);
				event.set_bundle(bd);
				EventBus.getDefault().post(event);
					}
					});
				break;
				
			// No payload is read; the frame only triggers the event.
			case 20017:
				handler.post(new Runnable() {
					@Override
					public void run() {
				MyEvent event = new MyEvent("20017");
				EventBus.getDefault().post(event);
					}
					});
				break;
				
			case 20019:
				MyEvent stateEvent = new MyEvent("20019");
				p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLength);
				Bundle stateBundle = new Bundle();
				// The state is the first payload byte, read straight from the buffer. Like 2009,
				// the event is posted from the worker thread.
				stateBundle.putByte("state", bufferIn.m_pBuffer[0]);
				stateEvent.set_bundle(stateBundle);
				EventBus.getDefault().post(stateEvent);
				break;
				
			case 20023:
				handler.post(new Runnable() {
					@Override
					public void run() {
				MyEvent event = new MyEvent("20023");
				EventBus.getDefault().post(event);
					}
					});
				break;
				
			default:
				break;
		}
		
		p2ptransdk.P2PReaderFreeFrame(frame);
		return 1;
	}
    
    /**
     * result is boxed into Message.obj; m_msgHandler must have been set by Create, or this call
     * fails.
     */
    private void sendResponseMsg(int msgID, int result)
    {
        Message msg = new Message();
        msg.what = msgID;
        msg.obj = result;
        m_msgHandler.sendMessage(msg);
    }
    
	/**
	 * msgID becomes Message.what; HandleCamera passes 0, 1 or 2 here alongside the status it sets.
	 */
	public void SendClientType(int msgID, String strID, int nClientType) {
		MsgClientType msgClientType = new MsgClientType();
		msgClientType.strID = strID;
		msgClientType.nClientType = nClientType;
		
		Message msg = new Message();
		msg.what = msgID;
		msg.obj = msgClientType;
		m_msgHandler.sendMessage(msg);
	}	
	
	@Override
	public void run() {	
		while (! m_isEnd) {
			try {
				int nResult = 0;
				nResult += HandleCamera();
				if (nResult <= 0) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				
			}
		}
		
		m_isRunning = false;
	}
	
    public int Create(String strID, String strName, String strPassword, Handler msgHandler, String deviceType
    	, boolean isShare, String shareBy) 
    {
    	// An empty or null ID leaves every field unchanged. The method returns 0 in both cases and
    	// does not touch native objects.
    	if (TextUtils.isEmpty(strID)) {
    		return 0;
    	}

    	m_msgHandler = msgHandler;
        m_strCameraID = strID;
        m_strCameraName = strName;
        this.m_strPassword = strPassword;
        mDeviceType = deviceType;
        mIsShare = isShare;
        mShareBy = shareBy;
        
        return 0;
    }
	
    /**
     * The reader is created first because the client and search session are bound to it. Login
     * happens before the thread starts, so the loop always sees valid handles.
     */
    public void start() {
		m_reader = p2ptransdk.P2PCreateReader();
		m_client = p2ptransdk.P2PCreateClient(m_reader, 100, 100, 15000, 0);
		m_hSearchSession = p2ptransdk.P2PCreateSearchSession(m_reader ,  m_strCameraID);
		p2ptransdk.P2PClientLogin(m_client, 0, "203.0.113.10", 6000, 0, m_strCameraID, m_strPassword, "admin", 0);
				
        m_streamItem.Create();
        m_playBackItem.Create();
		m_isRunning = true;
		m_isEnd = false;
		m_thread = new Thread(this);
		m_thread.start();
    }
    private void sendUserCount(int curNum, int maxNum, String deviceId){
    	MyEvent event = new MyEvent("com.auvilink.online.nums");
    	Bundle bd = new Bundle();
    	bd.putInt("onlineNums", curNum);
    	bd.putInt("maxNums", maxNum);
    	bd.putString("deviceId", deviceId);
    	event.set_bundle(bd);
    	EventBus.getDefault().post(event);
    }
    
	public int stop() {
		// Does nothing for an object that was never started or is already stopped, because
		// m_client is 0 in both cases.
		if (m_client == 0) return 0;
		
		m_isEnd = true;
		
		try {
			// join waits for run() to return, so no frame handling overlaps the teardown below.
			m_thread.join();
			while (m_isRunning) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			
		}
        // Stream and playback items are deleted while the native client still exists; they are
        // then nulled.
        m_streamItem.Delete();
        m_playBackItem.Delete();
        m_streamItem = null;
        m_playBackItem = null;		
		
		// The client logs out before the native objects are deleted. Clearing m_client afterwards
		// turns later native calls on this object into guarded no-ops.
		p2ptransdk.P2PClientLogout(m_client);
		p2ptransdk.P2PDeleteObject(m_hSearchSession);
		p2ptransdk.P2PDeleteObject(m_client);
		p2ptransdk.P2PDeleteObject(m_reader);
		m_client = 0;
		isStop = true;
		return 0;
	}
	
	public void Delete()
	{

	}
	
	int SetNATAddr(String strLocalNATAddr, String strRemoteNATAddr) {
    	m_strLocalNATAddr = strLocalNATAddr;
    	m_strRemoteNATAddr = strRemoteNATAddr;
    	return 0;
    }
    
    String GetLocalNATAddr() {
    	return m_strLocalNATAddr;
    }
    
    String GetRemoteNATAddr() {
    	return m_strRemoteNATAddr;
    }
    
    public void SendPunch(int nPunchType, String strIP, String strUser, String strPassword)
    {
    }
    
    /**
     * Does nothing until start has created the client.
     */
    public int Reconnect() {
    	if (m_client == 0) return 0;
    	
    	p2ptransdk.P2PClientReconnect(m_client, 10000, 10000);
    	return 0;
    }

    public int StartLive(int nChannelID, int nStreamID, int nClientID, IStreamNotify notify) {
    	if (m_client == 0) return 0;

        return m_streamItem.Start(m_client, nChannelID, nStreamID, nClientID, notify);
    }
    
    public int StopLive(int nChannelID, int nStreamID) {
        return m_streamItem.Stop();
    }
    public int StartRecord(int nChannelID, int nStreamID, int nClientID) {
    	return mRecordItem.Start(m_client, nChannelID, nStreamID, nClientID);
    }
    
    public int stopRecord(){
    	return mRecordItem.Stop();
    }
    
    /**
     * Always returns 0, whatever PlayBackItem.Start reports.
     */
    public int StartPlayback(int nStartTime, int nEndTime, int nClientID, IStreamNotify notify) {
        m_playBackItem.Start(m_client, nStartTime, nEndTime, nClientID, notify);
    	return 0;
    }
    
    public int StopPlayback(int nStartTime, int nEndTime) {
    	m_playBackItem.Stop();
    	return 0;
    }
    
    public void startSaveVideo(String path,String id){
    	m_streamItem.startSaveVideo(path,id);
    }
    public void closeSaveVideo(){
    	m_streamItem.closeSaveVideo();
    }
    

	/**
	 * Returns 1 only before start or after stop. Otherwise it returns 0 even if the SDK send
	 * fails, and ret is only logged.
	 */
	public int SendCMD(int nMsgID, int nClientID, byte[] strBuffer, int nLength) {		
		if (m_client == 0)
		{
			return 1;
		}
		
		int ret = p2ptransdk.P2PClientSend(m_client, nMsgID, nClientID, strBuffer, nLength);
		Log.d("ccc",ret+"   "+nMsgID);
		
		return 0;
	}
	
	/**
	 * Builds a 24-byte payload of six ints: four start-time ints (all zero when hlTimeStart is
	 * null), then offset and frame setting. A non-null array needs at least four entries. It is
	 * sent with client ID 100.
	 */
	int playReplay(int[] hlTimeStart, int nOffset, int nFrameSet) {
    	BufferOut bufferOut = new BufferOut(64);
    	if (hlTimeStart == null) 
    	{
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    	}
    	else
    	{
    		bufferOut.SetIntToByteBuffer(hlTimeStart[0]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[1]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[2]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[3]);
    	}
    	bufferOut.SetIntToByteBuffer(nOffset);
    	bufferOut.SetIntToByteBuffer(nFrameSet);

        SendCMD(Constants.P2PCMDREQ_STARTPLAYBACK, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    	
    	return 0;
    }
    
    /**
     * Sends the command with no payload.
     */
    int pauseReplay() {
        SendCMD(Constants.P2PCMDREQ_PAUSEPLAYBACK, 100, null, 0);
    	return 0;
    }
    
    int stopReplay() {
        SendCMD(Constants.P2PCMDREQ_STOPPLAYBACK, 100, null, 0);
    	return 0;
    }
    /**
     * Builds the same payload and command as playReplay and also logs the offset and frame
     * setting.
     */
    int Play(int[] hlTimeStart, int nOffset, int nFrameSet) {
    	BufferOut bufferOut = new BufferOut(64);
    	if (hlTimeStart == null) 
    	{
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    		bufferOut.SetIntToByteBuffer(0);
    	}
    	else
    	{
    		bufferOut.SetIntToByteBuffer(hlTimeStart[0]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[1]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[2]);
    		bufferOut.SetIntToByteBuffer(hlTimeStart[3]);
    	}
    	bufferOut.SetIntToByteBuffer(nOffset);
    	bufferOut.SetIntToByteBuffer(nFrameSet);
    	Log.d("aaaatime", "heighttime--"+nOffset+"-----  "+nFrameSet);
        SendCMD(Constants.P2PCMDREQ_STARTPLAYBACK, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    	return 0;
    }
    
    int Pause() {
        SendCMD(Constants.P2PCMDREQ_PAUSEPLAYBACK, 100, null, 0);
    	return 0;
    }
    
    int Stop() {
        SendCMD(Constants.P2PCMDREQ_STOPPLAYBACK, 100, null, 0);
    	return 0;
    }

	/**
	 * Returns the same value as GetCameraStatus.
	 */
	public int getStatus(){
		return m_nStatus;
	}
	public boolean getIsStop(){
		return this.isStop;
	}
}
