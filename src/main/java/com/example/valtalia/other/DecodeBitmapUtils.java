/*
 * Saves a decoded frame as a JPEG on external storage and records its path for each device in a
 * local database. saveImg checks the input and the device, has imageShort write the file, builds a
 * record in a static field and then updates the database on a new thread. updateLastImgDB keeps
 * one row per device id and posts an EventBus event when it replaces an existing row.
 */
package com.example.valtalia.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.example.valtalia.event.MyEvent;
import com.example.valtalia.network.CameraManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DecodeBitmapUtils {
	/**
	 * Shared by all calls; the started thread reads this field when it runs, not when it is
	 * created.
	 */
	private static HttpDeviceImageBean deviceImageBean;

	public static void saveImg(Context context,  String deviceId,  byte[] mRGB,  int width , int height ){
		if(TextUtils.isEmpty(deviceId)){
			return;
		}
		
		// Skips the save when the device is unknown to CameraManager or the frame data or
		// dimensions are missing.
		if (CameraManager.getCameraItem(deviceId) != null && mRGB != null && width != 0 && height != 0) {
			Bitmap bm = BitMapUtils.createMyBitmap(mRGB, width, height);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (bm != null) {
				DecodeBitmapUtils.imageShort(mRGB,width, height, "/ValtaLia_Demo/LastBmp/", deviceId, "");
				// This path matches the file imageShort writes, because checkTime is empty there.
				String imageString = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/ValtaLia_Demo/LastBmp/" + deviceId;
				deviceImageBean = new HttpDeviceImageBean();
				deviceImageBean.setDeviceId(deviceId);
				deviceImageBean.setImageUrl(imageString);
				Log.d("savebmp", "String" + ByteUtils.bytesToHexString(bos.toByteArray()).length());
				
				new Thread(){

					@Override
					public void run() {
						// Runs the database work off the calling thread.
						updateLastImgDB(context, deviceImageBean);
					}
					
				}.start();
				
			}
		}
	
}
	/**
	 * 插入或更新数据库
	 * 
	 * @param deviceImageBean
	 */
	public static  void updateLastImgDB(Context ctx, HttpDeviceImageBean deviceImageBean) {
		try {
			DbUtils db = DbUtils.create(ctx, Constants.SAVE_IMG);
			db.configAllowTransaction(true); 
			db.configDebug(false);
			// Looks the device up by id. With no match it inserts; otherwise it deletes every row
			// with that id and saves the new one, and only this replacement branch posts
			// ACTION_SAVE_IMG_SUCCESS.
			HttpDeviceImageBean device = db.findFirst(Selector.from(HttpDeviceImageBean.class).where("deviceId", "=", deviceImageBean.getDeviceId()));
			if (device == null) {
				db.save(deviceImageBean);
			} else {
				db.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", deviceImageBean.getDeviceId()));
				db.save(deviceImageBean);
				MyEvent event = new MyEvent(Constants.ACTION_SAVE_IMG_SUCCESS);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceImageBean.getDeviceId());
				event.set_bundle(bundle);
				EventBus.getDefault().post(event);
			}
			Log.d("savebmp", "保存成功");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}


	public static void imageShort( byte[] mRGB, int width,
			int height, String path,  String deviceId,
			String checkTime) {

		// Writes nothing when no SD card is present.
		if (!SDcardUtil.isHasSdcard()) {
			return;
		}
		if (mRGB == null || width == 0 || height == 0) {
			return;
		}
		Bitmap bm = BitMapUtils.createMyBitmap(mRGB, width, height);
		Log.d("savebmp", "imageShort");
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
		File filePath = new File(savePath);
		// The file name is the device id and checkTime joined with nothing between them, so id
		// "abc" with an empty checkTime gives ".../LastBmp/abc".
		savePath = savePath + deviceId + checkTime;
		File file = new File(savePath);
		Log.d("savebmp", "filepath" + savePath);
		FileOutputStream outStream;
		try {
			// The directory must exist before createNewFile and FileOutputStream can create the
			// file.
			if (!filePath.exists()) {
				filePath.mkdirs(); // 如果文件夹不存在，尝试建立之
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			outStream = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality, and FileOutputStream replaces any earlier
			// content in the file.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			// Posts only when checkTime is set, so the call from saveImg never posts this event.
			if(!TextUtils.isEmpty(checkTime)){
				MyEvent event = new MyEvent(Constants.ACTION_IMG_SHORT_SUCCESS);
				EventBus.getDefault().post(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
