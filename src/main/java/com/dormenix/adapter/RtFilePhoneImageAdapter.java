package com.dormenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件浏览手机相册特定页图片适配器（GridView适配器）
 */
public class RtFilePhoneImageAdapter extends BaseAdapter {
    /**
     * Held by reference: setFileArrayList replaces it, and clearData and getList act on whatever
     * list the caller passed in, not on a copy.
     */
    ArrayList<File> fileArrayList;//图片文件集合
    LayoutInflater layoutInflater;
    private DisplayImageOptions options;//图片加载配置

    public RtFilePhoneImageAdapter(Context context) {
        this.layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        fileArrayList = new ArrayList<>();

        // One placeholder covers loading, an empty URI and a failure. Decoded bitmaps are cached
        // in memory only, and RGB_565 uses two bytes per pixel instead of four for ARGB_8888, at
        // the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.rt_def_photo_img) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.rt_def_photo_img)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.rt_def_photo_img)  // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)  // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)  // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型
                .build();
    }


    /**
     * 手机相册特定页数据
     *
     * @param fileArrayList 文件列表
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
        // A null list counts as zero cells; getItem and getView assume the position lies within
        // the list.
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
            convertView.setTag(holde);
        } else {
            holde = (ViewHolde) convertView.getTag();
        }
        File file = fileArrayList.get(position);
        holde.tv_title.setText(file.getName());
        ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holde.imageView, options, null);
        return convertView;
    }


    final class ViewHolde {
        ImageView imageView;
        TextView tv_title;
    }


}
