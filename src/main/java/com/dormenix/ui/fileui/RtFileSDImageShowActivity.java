/*
 * Shows the images passed in the "list" and "position" extras in a swipeable pager, with an
 * "n/total" counter and the file name. Each image is fetched through the presenter: the first one
 * after the service connects and later ones on each page selection. The download callback redraws
 * the pager on success.
 */
package com.dormenix.ui.fileui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.rt_ufo_together.R;
import com.dormenix.adapter.RtFileSDImageShowAdapter;
import com.dormenix.presenter.RtFileSDImageShowPresenter;
import com.dormenix.presenter.inter.RtFileSDImageShowView;
import com.dormenix.ui.RtBaseActivity;
import com.dormenix.ui.wedget.HackyViewPager;

import java.util.ArrayList;

public class RtFileSDImageShowActivity extends RtBaseActivity implements RtFileSDImageShowView {

    HackyViewPager localViewPager;
    TextView localNumPageTv;
    TextView localFilenameTv;
    RtFileSDImageShowAdapter adapter;
    RtFileSDImageShowPresenter presenter;
    /**
     * This list is the one deserialized from the intent, and position is the starting index taken
     * from the extras. The page listener's own position parameter never updates this field.
     */
    ArrayList<String> fileArrayList;
    int position;

    ImageView rtIvSdPhotoShowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rt_activity_file_sdimage_show);


        localViewPager = (HackyViewPager) findViewById(R.id.local_view_pager);
        localNumPageTv = (TextView) findViewById(R.id.local_numPage_tv);
        localFilenameTv = (TextView) findViewById(R.id.local_filename_tv);
        rtIvSdPhotoShowBack = (ImageView) findViewById(R.id.iv_sd_photo_show_back);

        rtIvSdPhotoShowBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fileArrayList = (ArrayList<String>) getIntent().getSerializableExtra("list");
        position = getIntent().getIntExtra("position", 0);
        adapter = new RtFileSDImageShowAdapter();
        // The adapter is attached and filled before setCurrentItem, so the requested index exists
        // when the pager moves to it.
        localViewPager.setAdapter(adapter);
        adapter.setFileArrayList(fileArrayList);
        adapter.notifyDataSetChanged();
        presenter = new RtFileSDImageShowPresenter(this);
        if (fileArrayList != null) {
            // Converts the zero-based index to a one-based counter; index 2 in a list of 7 shows
            // "3/7".
            localNumPageTv.setText((position + 1) + "/" + fileArrayList.size());
            String temFileName = fileArrayList.get(position);
            // For entries containing "http", only the text after the last slash is shown; an entry
            // ending in "/dir/c.jpg" shows "c.jpg". Other entries are shown whole.
            if (temFileName.contains("http")) {
                localFilenameTv.setText(temFileName.substring(temFileName.lastIndexOf("/") + 1));
            } else {
                localFilenameTv.setText(temFileName);
            }

        }
        localViewPager.setCurrentItem(position);
        // The listener is set after setCurrentItem, so the starting page triggers no download
        // here; that first request comes from OnServiceConnected.
        localViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (fileArrayList != null) {
                    localNumPageTv.setText((position + 1) + "/" + fileArrayList.size());
                    String temFileName = fileArrayList.get(position);
                    if (temFileName.contains("http")) {
                        localFilenameTv.setText(temFileName.substring(temFileName.lastIndexOf("/") + 1));
                    } else {
                        localFilenameTv.setText(temFileName);
                    }
                    // The selected page's image is requested each time it becomes current,
                    // including pages seen before.
                    presenter.downLoadImage(fileArrayList.get(position));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        doBund();
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        // The first image is requested 500 ms after connecting and reads the list without a null
        // check, so it needs the list extra to be present; a viewer closed by then asks nothing.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isDestroyed()) presenter.downLoadImage(fileArrayList.get(position));
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared list is emptied after super.onDestroy. A delayed download firing after this
        // is stopped by the isDestroyed check in OnServiceConnected.
        fileArrayList.clear();
        presenter.dettach();
    }

    @Override
    public void callBack_downLoadImage(boolean isDownLoadSuccess) {
        // On success the whole adapter is refreshed so the pager redraws with the fetched image;
        // on failure a long toast is shown.
        if (isDownLoadSuccess) {
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "预览失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
