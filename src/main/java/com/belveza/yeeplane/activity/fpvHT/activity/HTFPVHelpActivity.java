/*
 * Shows help images in a ViewPager, one stretched ImageView per entry of imageSet. The page views
 * are built once and handed to an inline PagerAdapter. That adapter adds and removes the same
 * stored views and uses each view as its own key object. The up and down arrows move one page at a
 * time, with the target index clamped to the valid range. onPageSelected hides the up arrow on the
 * first page and the down arrow on the last. The back button closes the activity.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belveza.yeeplane.R;

import java.util.ArrayList;

public class HTFPVHelpActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ArrayList<View> pageview;
    private PagerAdapter mPagerAdapter;
    private ImageView helpUp, helpDown, back;
    /**
     * Sets both the page count and the bounds for the arrows; with this single entry, valid
     * indices run from 0 to 0.
     */
    private int[] imageSet = {R.mipmap.view1};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_hlep);
        initView();
        initViewPager();
        initEvent();


    }

    private void initViewPager() {
        pageview = new ArrayList<View>();

        for (int i = 0; i < imageSet.length; i++) {
            ImageView image = new ImageView(HTFPVHelpActivity.this);
            // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(imageSet[i]);
            pageview.add(image);
        }


        mPagerAdapter = new PagerAdapter() {

            // 获取当前窗体界面数
            @Override
            public int getCount() {
                return pageview == null ? 0 : pageview.size();
            }

            // 断是否由对象生成界面
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // 是从ViewGroup中移出当前View
            @Override
            public void destroyItem(View container, int position, Object object) {

                ((ViewPager) container).removeView(pageview.get(position));
            }


            // 这个方法用来实例化页卡
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageview.get(position));
                // The stored view itself is returned as the key, which is why isViewFromObject can
                // compare the two by identity.
                return pageview.get(position);
            }

        };
        viewPager.setAdapter(mPagerAdapter);
    }

    private void initEvent() {
        back.setOnClickListener(this);
        helpUp.setOnClickListener(this);
        helpDown.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        helpUp = (ImageView) findViewById(R.id.help_up);
        helpDown = (ImageView) findViewById(R.id.help_down);
        back = (ImageView) findViewById(R.id.back);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example with three images: position 0 hides up and shows down; position 2 gives index 3
        // > 2, so down is hidden and up is shown.
        int index = position + 1;
        helpUp.setVisibility(position - 1 < 0 ? View.GONE : View.VISIBLE);
        helpDown.setVisibility(index > imageSet.length - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.help_up:
                // Clamped at 0, so pressing up on the first page reselects page 0 instead of
                // passing -1 to the pager.
                int index = viewPager.getCurrentItem() - 1;
                index = index < 0 ? 0 : index;
                viewPager.setCurrentItem(index, true);
                break;
            case R.id.help_down:
                index = viewPager.getCurrentItem() + 1;
                // Example with three images: on page 2 the index 3 is clamped back to 2, so the
                // pager stays put.
                index = index > imageSet.length - 1 ? imageSet.length - 1 : index;
                viewPager.setCurrentItem(index, true);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initEvent.
        viewPager.removeOnPageChangeListener(this);
    }
}
