/*
 * Groups shared compile-time constants: action names used as event identifiers, database and key
 * names, integer message codes, device type codes, fixed bytes and paired request/response command
 * codes. DecodeBitmapUtils uses SAVE_IMG as its database name and ACTION_SAVE_IMG_SUCCESS and
 * ACTION_IMG_SHORT_SUCCESS as event names.
 */
package com.example.valtalia.other;

public class Constants {

	public static class Config {

		public static final boolean DEVELOPER_MODE = false;

	}

	public static final boolean ISSUPPORTSEARCH = false;
	// =====================广播=========================
	public static final String ACTION_UPDATE_STATE = "com.auvilink.updateState";
	public static final String ACTION_SEARCH_NEARBY_DEVICE = "com.auvilink.nearby.device";
	public static final String ACTION_SEND_ONLINE_NUMS = "com.auvilink.online.nums";
	public static final String ACTION_SEND_FLOW_RATE = "com.auvilink.flow.rate";
	public static final String ACTION_NONE_SD_CARD = "com.auvilink.none_sdcard";
	public static final String ACTION_FINISH_ALL_ACTIVITY = "com.auvilink.finishallactivity";
	public static final String ACTION_IMG_SHORT_SUCCESS = "com.auvilink.short.success";
	public static final String ACTION_USER_LOGIN_SUCCESS = "com.auvilink.login.success";
	public static final String ACTION_USER_LOGINOUT = "com.auvilink.loginout";
	public static final String ACTION_ADD_DEVICE_FINISH = "com.auvilink.add.finish";
	public static final String ACTION_ADD_DEVICE_FAILED = "com.auvilink.add.failed";
	public static final String ACTION_SAVE_IMG_SUCCESS = "com.auvilink.save.success";
	public static final String ACTION_SET_WIFI_SUCCESS = "com.auvilink.setwifi.success";
	public static final String ACTION_GET_EVENT = "com.auvilink.get.event";
	public static final String ACTION_GET_RESPONSEMSG = "com.auvilink.responsemsg";
	public static final String ACTION_SEND_REPLAY_SEEK = "com.auvilink.replay.seek";
	public static final String ACTION_PLAYING = "com.auvilink.playing";
	public static final String ACTION_GET_REPLAY_SUCCESS = "com.auvilink.getreplay.success";
	public static final String ACTION_NONE_REPLAY_DATA = "com.auvilink.none_replay";
	



	public static final String MSG_GET_WIFI_SUCCESS = "com.getwifi.success";
	
	/**
	 * This constant has the same string as ACTION_GET_REPLAY_SUCCESS, so code matching either
	 * string also matches the other.
	 */
	public static final String MSG_GET_REPLAY_DATA = "com.auvilink.getreplay.success";

	/**
	 * 推送IP
	 */
	public static final String PUSH_ADDRESS = "push.example";

	
	
	public static final String EVENT_NUM = "eventNum";
	public static final String EVENT = "event";
	/**
	 * updateLastImgDB passes this value to DbUtils.create as the database name, so changing it
	 * points the code at a different database.
	 */
	public static final String SAVE_IMG = "lastimg";
	

	public static final String QQ_APPID = "YOUR_QQ_APP_ID";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String SINAWEIBO_USER_APPKEY = "YOUR_SINAWEIBO_APP_KEY";
	public static final String SINAWEIBO_USER_REDIRECTURL = "http://www.sina.com";

	/**
	 * The scope is a single comma-separated list with no spaces, joined across three lines.
	 */
	public static final String SINAWEIBO_USER_SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	/**
	 * The ten codes run consecutively from 1001 to 1010; a new code should not reuse any of these
	 * values.
	 */
	public static final int MSG_TIMEZONE_RESPONSE = 1001;
	public static final int MSG_TIME_RESPONSE = 1002;
	public static final int MSG_REPSW_RESPONSE = 1003;
	public static final int MSG_FORMAT_SDCARD_RESPONSE = 1004;
	public static final int MSG_SET_VIDEO_DPI = 1005;
	public static final int MSG_SET_RECODE_MODE = 1006;
	public static final int MSG_SET_BODY_SENSITY = 1007;
	public static final int MSG_SET_MOVE_INFO = 1008;
	public static final int MSG_GET_NEARBY_DEVICE = 1009;
	public static final int MSG_GET_FLOW_RATE = 1010;

	public static final String SERVER_URL = "http://server.example/ipc";

	/**
	 * Device types are strings, not ints, so they must be compared with equals.
	 */
	public static final String TYPE_CAMERA = "0"; // 0 camera 1 doorbell

	public static final String TYPE_BELL = "1";

	public static final String CAMERA_IP = "172.16.10.1";

	public static final String CAMERA_ID = "700C0703B02720207";

	/**
	 * Values above 0x7F need the cast; 0x99 is 153 and is stored as 153 - 256 = -103.
	 */
	public static final byte CONTROL_HEADER = (byte) 0x66;

	public static final byte CONTROL_TAILOR = (byte) 0x99;

	public static final boolean isSoftDecode = true;

	/**
	 * In every request/response pair in this class, the response code is the request code plus 1,
	 * for example 20018 and 20019.
	 */
	public static final int GETUCMDPLN_FLIPCAMERA_REQ = 20018;
	public static final int GETUCMDPLN_FLIPCAMERA_RSP = 20019;

	public static final int GETUCMDPLN_FLYCTRLMENU_REQ = 20020;
	public static final int GETUCMDPLN_FLYCTRLMENU_RSP = 20021;
	public static final int UCMDPLN_FLYCTRLPARAM_REQ = 20080;
	public static final int UCMDPLN_FLYCTRLPARAM_RSP = 20081;

	public static final int SETUCMDPLN_FLIPCAMERA_REQ = 20016;
	public static final int SETUCMDPLN_FLIPCAMERA_RSP = 20017;
	public static final int SETUCMDPLN_FLYCTRLMENU_REQ = 20022;
	public static final int SETUCMDPLN_FLYCTRLMENU_RSP = 20023;

	/**
	 * The playback codes follow the same rule: each response is its request plus 1, from 2036
	 * through 2041.
	 */
	public static final int P2PCMDREQ_STARTPLAYBACK = 2036;
	public static final int P2PCMDRSP_STARTPLAYBACK = 2037;
	public static final int P2PCMDREQ_PAUSEPLAYBACK = 2038;
	public static final int P2PCMDRSP_PAUSEPLAYBACK = 2039;
	public static final int P2PCMDREQ_STOPPLAYBACK = 2040;
	public static final int P2PCMDRSP_STOPPLAYBACK = 2041;

}
