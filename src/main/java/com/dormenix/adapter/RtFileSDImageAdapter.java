/*
 * Reuses RtFileSDVideoAdapter's list, inflater and cell layout for images, changing only the
 * placeholders and how a cell finds its picture. The last segment of each entry is looked up as a
 * local thumbnail under Const.PHONE_PIC_THUMBNAIL_PATH. Failing that, an entry containing http is
 * loaded from the link itself.
 */
package com.dormenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;

import java.io.File;

/**
 * 文件浏览SD卡固件图片适配器（GridView适配器）
 * 继承类：RtFileSDVideoAdapter
 */
public class RtFileSDImageAdapter extends RtFileSDVideoAdapter {


    public RtFileSDImageAdapter(Context context) {
        super(context);
        // 清空内存缓存，并改用图片默认图的加载配置
        ImageLoader.getInstance().clearMemoryCache();
        // Reassigning options after super() replaces the video-placeholder options the parent
        // built, so the inherited state now uses photo icons. clearMemoryCache acts on the shared
        // ImageLoader singleton and so drops bitmaps cached for every adapter.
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
        String filepath = fileArrayList.get(position);
        // The name is the text after the last slash, or the whole entry when there is none:
        // a/b/P1.jpg gives P1.jpg.
        String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
        holde.tv_title.setText(filename);
        File file = new File(Const.PHONE_PIC_THUMBNAIL_PATH + "/" + filename);

        if (file.exists()) {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holde.imageView, options, null);
        } else if (filepath.contains("http")) {
            holde.tv_title.setText(filename.substring(filename.lastIndexOf("/") + 1));
            ImageLoader.getInstance().displayImage(filepath, holde.imageView, options, null);
        } else {
            // With neither a local thumbnail nor a link, the photo icon is set directly.
            holde.imageView.setImageResource(R.mipmap.rt_def_photo_img);
        }
        return convertView;
    }


}
