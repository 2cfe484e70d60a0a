/*
 * Shows full-size images from the list and start position that the grid sent, one per page in a
 * swipeable pager. A counter and the file name are kept in step with the current page.
 */
package com.dormenix.ui.fileui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.rt_ufo_together.R;
import com.dormenix.adapter.RtFilePhoneImageShowAdapter;
import com.dormenix.ui.wedget.HackyViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * 放大显示
 *
 */
public class RtFilePhoneImageShowAcitivty extends AppCompatActivity {


    ArrayList<File> fileArrayList;
    RtFilePhoneImageShowAdapter adapter;
    int position;
    HackyViewPager localViewPager;
    TextView localNumPageTv;
    TextView localFilenameTv;
    ImageView localPhotoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_phone_image_show_acitivty);
        localViewPager = (HackyViewPager) findViewById(R.id.local_view_pager);
        localNumPageTv = (TextView) findViewById(R.id.local_numPage_tv);
        localFilenameTv = (TextView) findViewById(R.id.local_filename_tv);
        localPhotoBack = (ImageView) findViewById(R.id.iv_photo_show_back);

        localPhotoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // position defaults to 0 when the extra is missing; with position 2 in a list of 10, the
        // counter reads 3/10.
        position = getIntent().getIntExtra("position", 0);
        fileArrayList = (ArrayList<File>) getIntent().getSerializableExtra("list");
        if (fileArrayList != null) {
            localNumPageTv.setText((position + 1) + "/" + fileArrayList.size());
            localFilenameTv.setText(fileArrayList.get(position).getName());
        }
        adapter = new RtFilePhoneImageShowAdapter();
        localViewPager.setAdapter(adapter);
        // The adapter is set on the pager before it gets the list. notifyDataSetChanged makes the
        // pager pick up the new count before setCurrentItem jumps to the start page.
        adapter.setFileArrayList(fileArrayList);
        adapter.notifyDataSetChanged();

        localViewPager.setCurrentItem(position);
        //滑动翻页时候
        localViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //在切换过程中
            public void onPageScrollStateChanged(int state) {}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            //切换完毕时
            public void onPageSelected(int position) {
                //显示当前页数【5/8】
                if (fileArrayList != null) {
                    // Swiping repeats the counter and name update for the newly selected page,
                    // using the listener's own position rather than the field.
                    localNumPageTv.setText((position + 1) + "/" + fileArrayList.size());
                    localFilenameTv.setText(fileArrayList.get(position).getName());
                }
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // The list received from the intent is emptied once the screen is destroyed.
        fileArrayList.clear();
    }

}
