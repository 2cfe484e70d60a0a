/*
 * Feeds a GridView with one cell per local video file, showing the name and a thumbnail. For names
 * containing MOV_, the thumbnail is a separate jpg looked up in the folder given by
 * Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH. For any other video, the file's own URI is handed to
 * Universal Image Loader. The list is held by reference and shared with the caller through
 * setFileArrayList and getList, and cells are recycled through a ViewHolde kept in the view tag.
 */
package com.dormenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;
import com.dormenix.custom.MyImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件浏览手机相册特定页视频适配器（GridView适配器）
 */
public class RtFilePhoneVideoAdapter extends BaseAdapter {
    ArrayList<File> fileArrayList;//视频文件集合
    LayoutInflater layoutInflater;
    private DisplayImageOptions options;//视频缩略图加载配置

    public RtFilePhoneVideoAdapter(Context context) {
        this.layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        fileArrayList = new ArrayList<>();

        // Video placeholders are used while loading, for an empty URI and on a failed decode, so a
        // video the loader cannot decode still shows a video icon.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.rt_def_video_img) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.rt_def_video_img)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.rt_def_video_img)  // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)  // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)  // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型
                .build();
    }


    /**
     * 手机相册特定页数据
     */
    public void setFileArrayList(ArrayList<File> fileArrayList) {
        this.fileArrayList = fileArrayList;
    }


    /**
     * 清空数据
     */
    public void clearData() {
        this.fileArrayList.clear();
    }

    /**
     * 获取数据
     *
     * @return 文件列表
     */
    public ArrayList<File> getList() {
        return this.fileArrayList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells; getItem and getView assume a valid position.
        return fileArrayList == null ? 0 : fileArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolde holde = null;
        if (convertView == null) {
            holde = new ViewHolde();
            convertView = layoutInflater.inflate(R.layout.rt_layout_adapter_gridview, null, false);
            holde.imageView = (MyImageView) convertView.findViewById(R.id.imageView);
            holde.tv_title = (TextView) convertView.findViewById(R.id.rt_tv_title);
            convertView.setTag(holde);
            holde.imageView.setTag(fileArrayList.get(position).getAbsolutePath());
        } else {
            holde = (ViewHolde) convertView.getTag();
        }
        File file = fileArrayList.get(position);
        holde.tv_title.setText(file.getName());
        // MOV_ anywhere in the name selects the local-thumbnail branch, not only as a prefix.
        if (file.getName().indexOf("MOV_") != -1) {
            // 从SD卡下载的视频，使用本地缩略图
            final String filename = file.getName().replace("mp4", "jpg");
            Log.d("RtFileSDVideo", "filename 11111111111 = " + filename);
            file = new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH + "/" + filename);
            Log.d("RtFileSDVideo", "getView file = " + file + ", filename = " + filename +
                    ", file.getAbsolutePath() = " + file.getAbsolutePath());
            // A missing thumbnail, or a directory with that name, falls back to the video icon set
            // directly, with no loader request.
            if (file.exists() && !file.isDirectory()) {
                ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holde.imageView, options, null);

            } else {
                holde.imageView.setImageResource(R.mipmap.rt_def_video_img);
            }
        } else {
            // The loader is given the video file itself; when it cannot decode the file,
            // showImageOnFail from options shows the video icon.
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holde.imageView, options, null);
            Log.d("RtFilePhoneVideo", "getView = " + "file://" + file.getAbsolutePath() + ", file.getName() = " + file.getName());
        }
        return convertView;
    }


    final class ViewHolde {
        MyImageView imageView;
        TextView tv_title;
    }


}
