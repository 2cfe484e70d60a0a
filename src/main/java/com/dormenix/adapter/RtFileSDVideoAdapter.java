/*
 * Feeds a GridView with one cell per string entry, a video path or link. Each cell shows the
 * entry's last path segment as its title and a jpg thumbnail looked up locally under
 * Const.PHONE_RECORD_THUMBNAIL_PATH. Entries arrive through either setFileArrayList overload,
 * which replaces the list reference, or through addFileArrayList, which drops a blank entry and
 * then appends in place. RtFileSDImageAdapter inherits the list, inflater, options and ViewHolde,
 * and overrides getView and options for pictures.
 */
package com.dormenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件浏览SD卡固件视频适配器（GridView适配器）
 */
public class RtFileSDVideoAdapter extends BaseAdapter {
    /**
     * Empty strings may appear as blank cells; addFileArrayList removes the first one before
     * appending.
     */
    ArrayList<String> fileArrayList;
    LayoutInflater layoutInflater;
    /**
     * RtFileSDImageAdapter reassigns this after super() to switch to photo placeholders.
     */
    public DisplayImageOptions options;
    boolean isShowLoadMore = false;

    public RtFileSDVideoAdapter(Context context) {
        this.layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        fileArrayList = new ArrayList<>();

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
     * 设置文件列表
     *
     * @param fileArrayList 文件列表
     */
    public void setFileArrayList(ArrayList<String> fileArrayList) {
        this.fileArrayList = fileArrayList;
    }


    /**
     * 设置文件列表及是否显示加载更多
     *
     * @param fileArrayList  文件列表
     * @param isShowLoadMore 是否显示加载更多
     */
    public void setFileArrayList(ArrayList<String> fileArrayList, boolean isShowLoadMore) {
        this.fileArrayList = fileArrayList;
        this.isShowLoadMore = isShowLoadMore;
    }

    /**
     * 在原有的基础上添加数据，并删除空白栏
     *
     * @param fileArrayList 文件列表
     */
    public void addFileArrayList(ArrayList<String> fileArrayList) {
        // indexOf finds only the first blank, so one is removed per call: [a, b, ""] plus [c]
        // gives [a, b, c]. The passed list's elements are added to the held list, which must
        // already be set.
        int blankIndex = this.fileArrayList.indexOf("");
        if (blankIndex != -1) {
            this.fileArrayList.remove(blankIndex);
        }
        this.fileArrayList.addAll(fileArrayList);
    }

    /**
     * 清空数据
     */
    public void clearData() {
        // Clears the held list itself, so a list the caller passed to setFileArrayList is emptied
        // too.
        this.fileArrayList.clear();
    }

    /**
     * 获取数据
     *
     * @return 文件列表
     */
    public ArrayList<String> getList() {
        return this.fileArrayList;
    }

    @Override
    public int getCount() {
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
            holde.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holde.tv_title = (TextView) convertView.findViewById(R.id.rt_tv_title);
            holde.tv_loadMore = (TextView) convertView.findViewById(R.id.tv_loadMore);
            convertView.setTag(holde);
        } else {
            holde = (ViewHolde) convertView.getTag();
        }
        // 获取视频路径
        String filepath = fileArrayList.get(position);
        // 获取视频名称并设置文件名
        String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
        holde.tv_title.setText(filename);
        // Every "mp4" or "avi" in the name becomes "jpg", as the presenter names the thumbnails.
        // For example, a/V1.mp4 maps to V1.jpg in the thumbnail folder.
        String localfilename = filename.replace("mp4", "jpg").replace("avi", "jpg");
        // 获取本地缩略图路径
        File file = new File(Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + localfilename);

        Log.d("RtFileSDVideo", "getView file = " + file + ", filename = " + localfilename +
                ", file.getAbsolutePath() = " + file.getAbsolutePath());
        // For an empty entry the path is the thumbnail folder itself, so the isDirectory test
        // sends it to the default video icon instead of the loader.
        if (file.exists() && !file.isDirectory()) {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holde.imageView, options, null);
        } else if (localfilename.contains("http")) {
            holde.tv_title.setText(filepath.substring(filepath.lastIndexOf("/") + 1));
        } else {
            // With no thumbnail on disk, the video icon is set directly and no request goes to the
            // loader.
            holde.imageView.setImageResource(R.mipmap.rt_def_video_img);
        }
        return convertView;
    }


    /**
     * Kept as the view tag so a recycled cell reaches its views without findViewById;
     * RtFileSDImageAdapter uses it too.
     */
    public final class ViewHolde {
        ImageView imageView;
        TextView tv_title;
        TextView tv_loadMore;
    }


}
