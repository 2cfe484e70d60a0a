/*
 * Backs a ViewPager that shows local image files full screen, one zoomable PhotoView per page.
 * instantiateItem builds the page, adds it to the container and returns the view itself as the
 * page key. That is why isViewFromObject compares by identity and destroyItem casts the key back
 * to a View to remove it. Taps on any page go to the single listener in myOnPhotoTapListener,
 * which is read at tap time, so it may be set before or after pages exist.
 */
package com.dormenix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 文件浏览手机相册特定图片展示适配器（ViewPager适配器）
 */
public class RtFilePhoneImageShowAdapter extends PagerAdapter {
    ArrayList<File> fileArrayList = new ArrayList<>();//图片文件集合
    private DisplayImageOptions options;//图片加载配置
    MyOnPhotoTapListener myOnPhotoTapListener;//图片点击事件监听器

    public RtFilePhoneImageShowAdapter() {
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
     * 手机相册电子文件集合
     *
     * @param fileArrayList 文件集合
     */
    public void setFileArrayList(ArrayList<File> fileArrayList) {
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
        // Every page is reported as gone, so after notifyDataSetChanged the ViewPager destroys and
        // rebuilds all pages and picks up a list swapped in by setFileArrayList.
        return POSITION_NONE;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        // When the file no longer exists the loader is never called, so this launcher icon stays
        // as the page image.
        photoView.setImageResource(R.mipmap.ic_launcher);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                // The listener is looked up on each tap rather than captured, so while it is null
                // a tap is simply dropped.
                if (myOnPhotoTapListener != null) {
                    myOnPhotoTapListener.onPhotoTap(view, x, y);
                }
            }
        });
        // PagerAdapter leaves adding the page to the adapter, and destroyItem later removes this
        // same view from the container.
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        File file = fileArrayList.get(position);
        if (file.exists()) {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), photoView, options, null);
        }
        return photoView;
    }

    /**
     * 点击屏监听器
     */
    public MyOnPhotoTapListener getMyOnPhotoTapListener() {
        return myOnPhotoTapListener;
    }

    public void setMyOnPhotoTapListener(MyOnPhotoTapListener myOnPhotoTapListener) {
        this.myOnPhotoTapListener = myOnPhotoTapListener;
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

    /**
     * 点击屏监听器
     */
    public interface MyOnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

}
