/*
 * Lists the video files reported by the presenter in a grid and lets the user delete or download
 * each one, showing download progress and the result. Setup in onCreate builds the presenter and
 * adapter and calls doBund; the presenter only gets the device command object in
 * OnServiceConnected, which is also where the first list request is made. Presenter callbacks then
 * fill or extend the adapter, toggle the spinner, and drive a download sequence: spinner on,
 * spinner off with a progress dialog, percent updates, and then dismissal with a success or
 * failure message. Once hideUI has set isHideUI, the list callbacks stop touching the views.
 */
package com.dormenix.ui.fileui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.dormenix.adapter.RtFileSDVideoAdapter;
import com.dormenix.presenter.RtFileSDVideoPresenter;
import com.dormenix.presenter.inter.RtFileSDVideoView;
import com.dormenix.ui.RtBaseActivity;

import java.util.ArrayList;

public class RtFileSDVideoActivity extends RtBaseActivity implements RtFileSDVideoView {

    public GridView rtGridView;
    public ProgressBar rtProgressBar;
    public RtFileSDVideoAdapter rtMyAdapter;
    public RtFileSDVideoPresenter rtPresenter;
    public ImageView rtIvSdVideoBack;
    /**
     * Created fresh by each openDownloadProgressDialog call; the percent and finish callbacks act
     * on the most recent one.
     */
    public ProgressDialog pDialog;
    /**
     * When true, the list callbacks skip the spinner and adapter updates and OnServiceConnected
     * does not show the spinner.
     */
    public boolean isHideUI = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_sdvideo);
        rtGridView = (GridView) findViewById(R.id.rt_gridView);
        rtProgressBar = (ProgressBar) findViewById(R.id.rt_progressBar);
        rtIvSdVideoBack = (ImageView) findViewById(R.id.iv_sd_video_back);
        rtIvSdVideoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rtPresenter = new RtFileSDVideoPresenter(this);
        rtMyAdapter = new RtFileSDVideoAdapter(this);
        rtGridView.setAdapter(rtMyAdapter);

        // Listeners go on after the adapter is set, so the first scroll and click events already
        // see the adapter.
        initListener();
        doBund();
    }

    /**
     * One-way switch: nothing in this class sets isHideUI back to false, so the hidden grid stays
     * hidden until the activity is recreated.
     */
    public void hideUI() {
        isHideUI = true;
        rtGridView.setVisibility(View.GONE);
        rtProgressBar.setVisibility(View.GONE);
    }

    private void initListener() {
        rtGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openOptionDialog(position);
            }
        });

        rtGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the positions from the last onScroll call before scrolling stops reach the
                // presenter, not every intermediate position.
                if (scrollState == SCROLL_STATE_IDLE) {
                    rtPresenter.setResetStack(gfirstVisibleItem, gvisibleItemCount, gtotalItemCount);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gfirstVisibleItem = firstVisibleItem;
                gvisibleItemCount = visibleItemCount;
                gtotalItemCount = totalItemCount;
            }
        });
    }

    /**
     * These hold the values from the most recent onScroll call and stay 0 until the grid first
     * reports a scroll.
     */
    int gfirstVisibleItem;
    int gvisibleItemCount;
    int gtotalItemCount;

    /**
     * The position indexes the adapter's current list, so the name acted on is the one in the list
     * when the dialog button is pressed, not when the dialog opened.
     */
    public void openOptionDialog(final int position) {
        Log.d("devlog", "openOptionDialog: filename = " + rtMyAdapter.getList().get(position) + ", SD卡路径 = " + Const.FILE_FOLDER + "/" + rtMyAdapter.getList().get(position));
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_mode_title)
                .setMessage("")
                .setNeutralButton(R.string.rt_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An exception from the list lookup or the presenter is printed instead of
                        // closing the activity.
                        try {
                            String fileName = rtMyAdapter.getList().get(position);
                            rtPresenter.deleteFile(fileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.rt_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Free space is measured on the internal data partition, not on the
                        // device's card.
                        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                        long blockSize = stat.getBlockSizeLong();
                        long totalBlocks = stat.getBlockCountLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        long totalSpace = totalBlocks * blockSize / 1024 / 1024;
                        // Blocks are converted to MiB. For example, 300,000 free blocks of 4096
                        // bytes make 1,228,800,000 bytes, which gives 1171 and allows the
                        // download.
                        long leftSpace = availableBlocks * blockSize / 1024 / 1024;
                        Log.d("Manager", "手机内部存储空间: " + totalSpace + "M" + ", 可用内存：" + leftSpace + "M");
                        // download only with at least 1000 MB of free internal storage
                        if (leftSpace >= 1000) {
                            String fileName = rtMyAdapter.getList().get(position);
                            rtPresenter.downLoadVideo(fileName);
                        } else {
                            Toast.makeText(RtFileSDVideoActivity.this, R.string.rt_insufficient_space, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);
    }

    public void openDownloadProgressDialog(String fileName) {
        // 创建ProgressDialog对象
        pDialog = new ProgressDialog(this);


        pDialog.setTitle(fileName + " " + getString(R.string.downloading));
        // 设置ProgressDialog 的进度条是否不明确
        pDialog.setIndeterminate(false);
        // 设置ProgressDialog 是否可以按退回按键取消
        pDialog.setCancelable(false);
        // The horizontal style with a max of 100 matches the percent values later passed to
        // setProgress.
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        // Null removes the "current/max" text, so only the bar and its percentage show.
        pDialog.setProgressNumberFormat(null);
        pDialog.setCanceledOnTouchOutside(false);
        // 让ProgressDialog显示
        pDialog.show();
    }

    @Override
    public void OnServiceConnected() {
        // The command object must reach the presenter before any list request, so the request is
        // made only here.
        rtPresenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        // When the presenter reports that it did not start a request, the spinner is left hidden.
        if (rtPresenter.getSDVideoList() == false) {
            return;
        }
        if (!isHideUI) {
            rtProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void callBack_getVideoListBegin() {
        if (!isHideUI) {
            rtProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void callBack_getVideoList(ArrayList<String> list) {
        if (!isHideUI) {
            rtProgressBar.setVisibility(View.GONE);

            if (list.size() == 0) {
                Toast.makeText(getApplication(), R.string.rt_nodata, Toast.LENGTH_SHORT).show();
            }

            if (rtMyAdapter != null) {
                rtMyAdapter.clearData();
                rtMyAdapter.setFileArrayList(list, true);
                rtMyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void callBack_loadMoreVideoList(ArrayList<String> list) {
        if (!isHideUI) {
            rtProgressBar.setVisibility(View.GONE);

            if (list != null && list.size() != 0) {
                if (rtMyAdapter != null) {
                    rtMyAdapter.addFileArrayList(list);
                    rtMyAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(getApplication(), R.string.rt_nodata, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void callBack_downLoadReadyEnd(String fileUrl) {
        final String finalFilename;
        if (fileUrl.contains("http")) {
            finalFilename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        } else {
            finalFilename = fileUrl;
        }
        // Posted to the main thread so the view changes are safe whatever thread delivers this
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rtProgressBar.setVisibility(View.GONE);
                openDownloadProgressDialog(finalFilename);
            }
        });

    }

    @Override
    public void callback_deleteingFile() {
        Toast.makeText(this, R.string.deleteingfile, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void callback_downFileStatus(boolean status) {
        Toast.makeText(this, R.string.rt_download_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void callback_deleteFileStatus(boolean status) {
        if (status == true) {
            Toast.makeText(this, R.string.rt_delete_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.rt_delete_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void callBack_downLoadReadyBegin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rtProgressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void callBack_getVideoListNoSDCard() {
        rtProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.please_input_sdcard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void callBack_getVideoListReadSDCard() {
        rtProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.sdcard_is_reading, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void callBack_downLoadVideo(boolean status) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (status) {
            openOptionDialog2(0);
        } else {
            Toast.makeText(this, R.string.rt_download_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void openOptionDialog2(final int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rt_download_success)
                .setMessage("")
                .setNeutralButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.show_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leads to the activity that lists videos stored on the phone.
                        startActivity(new Intent(getMyContext(), RtFilePhoneVideoActivity.class));
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);
    }

    /**
     * Expects openDownloadProgressDialog to have run first, because pDialog is assigned only
     * there.
     */
    @Override
    public void callBack_downLoadPercent(int percent) {
        pDialog.setProgress(percent);
    }

    @Override
    public void callBack_downLoadVideoThumbnail(boolean status) {
        // Redraws the grid so the adapter can show a thumbnail after a thumbnail download.
        rtMyAdapter.notifyDataSetChanged();
    }

    @Override
    public void callBack_getDataTimeOut() {
        Toast.makeText(this, R.string.rt_overtime, Toast.LENGTH_SHORT).show();
        rtProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void callBack_loadVideoMore(ArrayList<String> list) {
        if (!isHideUI) {
            rtProgressBar.setVisibility(View.GONE);

            if (list.size() == 0) {
                Toast.makeText(getApplication(), R.string.rt_nodata, Toast.LENGTH_SHORT).show();
            }

            if (rtMyAdapter != null) {
                rtMyAdapter.addFileArrayList(list);
                rtMyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding comes before detaching the presenter, so the presenter is still attached while
        // unBund runs.
        unBund();
        rtPresenter.dettach();
    }

    @Override
    public Context getMyContext() {
        return this;
    }

}
