/*
 * Backs a ViewPager with one zoomable PhotoView per entry of a string list. instantiateItem first
 * tries a local copy under Const.PHONE_PIC_THUMBNAIL_PATH plus /photo/, then an http link, and
 * otherwise leaves the launcher icon. The returned view is its own page key, matched by identity
 * in isViewFromObject and removed in destroyItem. Unlike the grid adapter, this one appends the
 * entry whole to the folder path instead of cutting it to its last segment.
 */
package com.dormenix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 文件浏览SD卡固件图片展示适配器（ViewPager适配器）
 */
public class RtFileSDImageShowAdapter extends PagerAdapter {
    /**
     * Each entry is either a name under the local thumbnail folder's photo folder or a full http link.
     */
    ArrayList<String> fileArrayList = new ArrayList<>();//图片链接集合
    /**
     * The launcher icon serves for loading, an empty URI and a failure; bitmaps are cached in
     * memory only and decoded as RGB_565.
     */
    private DisplayImageOptions options;// 图片加载配置

    public RtFileSDImageShowAdapter() {
        super();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_launcher)  // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)  // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)  // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)  // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型
                .build();
    }



    /**
     * SD卡图片文件集合
     *
     * @param fileArrayList 文件列表
     */
    public void setFileArrayList(ArrayList<String> fileArrayList) {
        this.fileArrayList = fileArrayList;
    }

    @Override
    public int getCount() {
        return fileArrayList == null ? 0 : fileArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager discard and rebuild every page on
        // notifyDataSetChanged, so a list given to setFileArrayList is shown in full.
        return POSITION_NONE;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        photoView.setImageResource(R.mipmap.ic_launcher);
        // The page is attached before the image request starts, and the launcher icon set just
        // above shows until the loader delivers.
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 获取图片路径
        String filepath = fileArrayList.get(position);
        // 获取本地路径
        File file = new File(Const.PHONE_PIC_THUMBNAIL_PATH + "/photo/" + filepath);
        // 如果本地存在图片则加载本地图片，否则加载网络图片
        if (file.exists()) {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), photoView, options, null);
        } else if (filepath.contains("http")) {
            // A link entry also produces a local path, which is checked first; only when that file
            // is absent is the link itself loaded.
            ImageLoader.getInstance().displayImage(filepath, photoView, options, null);
        } else {
            photoView.setImageResource(R.mipmap.ic_launcher);
        }
        return photoView;
    }


    /**
     * 根据图片路径获取bitmap
     *
     * @param path 图片路径
     * @return bitmap图片
     */
    private Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

}
