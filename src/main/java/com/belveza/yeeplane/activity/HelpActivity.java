/*
 * Help screen that pages through three full-screen images in a ViewPager, with previous/next arrow
 * buttons and a back button. The page ImageViews are built once, and the adapter adds and removes
 * those same instances. onPageSelected hides an arrow at either end, and the arrow clicks clamp
 * the target page to the valid range. The page listener is removed in onDestroy.
 */
package com.belveza.yeeplane.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belveza.yeeplane.R;

import java.util.ArrayList;

public class HelpActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private PagerAdapter mPagerAdapter;
    private ViewPager viewPager;
    private ArrayList<View> pageview;
    private ImageView helpUp, helpDown, back;
    /**
     * Array order is page order, and its length is the last-page bound used by onClick and
     * onPageSelected, so it must match the number of pages built.
     */
    private int[] imageSet = new int[]{
            R.mipmap.view1,
            R.mipmap.view2,
            R.mipmap.view3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_hlep);
        // initView must run first because initViewPager and initEvent dereference the views it
        // looks up.
        initView();
        initViewPager();
        initEvent();
    }


    private void initViewPager() {
        pageview = new ArrayList<View>();
        for (int i = 0; i < imageSet.length; i++) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.FIT_XY);//此处是适应屏幕，也可以是其他方式。
            view.setImageResource(imageSet[i]);//设置图片
            pageview.add(view);
        }

        mPagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // pageview is filled before setAdapter, so in practice this returns
                // imageSet.length, which is 3.
                return (pageview == null ? 0 : pageview.size());
            }

            //作用：判断显示的是否是同一张图片，在这里我们将两个参数相比较返回即可
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page View itself as its key, so an identity check is
                // enough.
                return view == object;
            }

            //作用：从当前container中删除指定位置的View
            @Override
            public void destroyItem(View v, int position, Object object) {
                ((ViewPager) v).removeView(pageview.get(position));
            }

            //作用：将当前的View添加到container中,并返回该View
            @Override
            public Object instantiateItem(View v, int position) {
                ((ViewPager) v).addView(pageview.get(position));
                // The same instance that was just added is returned, so isViewFromObject can match
                // it by reference.
                return pageview.get(position);
            }
        };

        // The page listener is added later in initEvent, so onPageSelected does not run for the
        // first page; both arrows start with the layout's visibility.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.help_up:
                // Example: on page 0 posUp is -1, which is clamped to 0, so the pager stays put.
                int posUp = viewPager.getCurrentItem() - 1;
                if (posUp < 0) {
                    posUp = 0;
                }
                viewPager.setCurrentItem(posUp, true);
                break;
            case R.id.help_down:
                // Example: on page 2 posDown is 3, which is above 2 and clamped to 2.
                int posDown = viewPager.getCurrentItem() + 1;
                if (posDown > imageSet.length - 1) {
                    posDown = imageSet.length - 1;
                }
                viewPager.setCurrentItem(posDown, true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example: at position 0 up is hidden and down shown; at 1 both are shown; at 2 position+1
        // = 3 > 2, so down is hidden.
        int judgeUp = position - 1;
        if (judgeUp < 0) {
            helpUp.setVisibility(View.GONE);
        } else {
            helpUp.setVisibility(View.VISIBLE);
        }
        if (position + 1 <= imageSet.length - 1) {
            helpDown.setVisibility(View.VISIBLE);
        } else {
            helpDown.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
