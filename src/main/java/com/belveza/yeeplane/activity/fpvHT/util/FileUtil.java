/*
 * Manages the on-device folder for photos and recordings: it creates the folder, lists its JPEG or
 * AVI files newest-first by name, builds timestamped file names and saves a pooled camera frame as
 * a 640x480 JPEG on a background thread. Both path fields name the same directory under external
 * storage, so photos and videos share one folder and are told apart only by extension. savePhoto
 * takes its name from generateFilename and calls use() on the frame buffer before handing it to
 * the worker thread, which calls free() on every path. Type 0 means photo; getFilesInFolder treats
 * any other value as video.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtil {
    public static String PHOTO_PATH  = Environment.getExternalStorageDirectory().getPath() + File.separator + "Sky_Rider_Flight";
    public static String VIDEO_PATH  = Environment.getExternalStorageDirectory().getPath() + File.separator + "Sky_Rider_Flight";

    /**
     * Fixed-width fields ordered from year to second make generated names sort by plain string
     * comparison in the order they were made, and a name changes at most once per second.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);

    /**
     * mkdirs also creates missing parent directories and its result is ignored; since both paths
     * are equal, the second check normally finds the folder the first one just made.
     */
    public static void checkAndCreateFolder() {
        final File photoFolder = new File(PHOTO_PATH);
        final File videoFolder = new File(VIDEO_PATH);

        if(!photoFolder.exists()) {
            Log.e("photo folder", "not exist");
            photoFolder.mkdirs();
        }else{
            Log.e("photo folder", "already exist");
        }
        if(!videoFolder.exists()) {
            Log.e("video folder", "not exist");
            videoFolder.mkdirs();
        }else{
            Log.e("video folder", "already exist");
        }
    }

    /**
     * Returns full paths, or null when the folder does not exist.
     */
    public static String[] getFilesInFolder(int type) {
        String path;
        if (type == 0) {
            path = PHOTO_PATH;
        } else {
            path = VIDEO_PATH;
        }

        File folder = new File(path);
        if (!folder.exists()) {
            return null;
        }

        FilenameFilter filter;
        if (type == 0) {
            filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Both the ".jpg" written by generateFilename and ".jpeg" are listed as
                    // photos.
                    if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        } else {
            filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".avi")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        }

        List<String> list =  Arrays.asList(folder.list(filter));
        // Ascending string order; because names embed a timestamp, this is also the order they
        // were created.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        String[] filenames = list.toArray(new String[0]);
        String[] filepath = new String[filenames.length];
        int cur = 0;
        // Walks the sorted names backwards so the newest comes first; for sorted [A, B, C] the
        // result is [path/C, path/B, path/A].
        for (int i = filenames.length - 1; i >= 0; --i) {
            filepath[cur++] = path + "/" + filenames[i];
        }
        return filepath;
    }


    /**
     * A type other than 0 or 1 matches no case and yields an empty string.
     */
    public static String generateFilename(int type) {
        StringBuilder builder = new StringBuilder();
        switch(type) {
            case 0:
                builder.append("PIC_");
                builder.append(dateFormat.format(new Date()));
                builder.append(".jpg");
                break;
            case 1:
                builder.append("REC_");
                builder.append(dateFormat.format(new Date()));
                builder.append(".avi");
                break;
        }
        return builder.toString();
    }

    public static void savePhoto(final FrameBufferPool.FrameBuffer photo, final boolean reverse, final Handler handler) {
        final String filename = generateFilename(0);
        // Paired with the free() calls in the worker thread, one on each of its paths, whether the
        // file is skipped, written or fails.
        photo.use();
        new Thread() {
            @Override
            public void run() {
                File f = new File(PHOTO_PATH + File.separator + filename);
                Log.d("File", "f: " + f);
                // An existing file with the same name, such as a second shot in the same second,
                // is skipped without saving; the buffer is still freed.
                if (!f.exists()) {
                    Log.d("File", "f:123132 =  " + f);
                    try {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        // A null bitmap means the bytes could not be decoded; the block below is
                        // then skipped and no message goes to the handler.
                        Bitmap srcBitmap = BitmapFactory.decodeByteArray(photo.bytes(), 0, photo.size());
                        if (srcBitmap != null) {
                            Bitmap modBitmap;
                            if(reverse) {
                                Matrix matrix = new Matrix();
                                // Rotating by 180 degrees turns an upside-down frame upright; the
                                // rotated copy is recycled once the resized one has been made.
                                matrix.postRotate(180);
                                modBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                                        matrix, true);
                                Bitmap rBitmap = ImageUtil.resize(modBitmap, 640, 480);
                                modBitmap.recycle();
                                modBitmap = rBitmap;
                            } else {
                                modBitmap = ImageUtil.resize(srcBitmap, 640, 480);
                            }
                            // Quality 100 is the highest JPEG quality setting.
                            modBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            modBitmap.recycle();
                            srcBitmap.recycle();
                            // Message 0 tells the caller's handler that the photo was written.
                            handler.obtainMessage(0).sendToTarget();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On an I/O failure the partly written file is deleted so it does not show
                        // up in later listings.
                        if(f.exists()) {
                            f.delete();
                        }
                    } finally {
                        photo.free();
                    }

                } else {
                    photo.free();
                }
            }
        }.start();
    }

}
