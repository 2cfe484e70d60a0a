/*
 * Lists the images on the device's SD card in a grid and lets the user preview, delete or download
 * each one through an option dialog. The presenter fetches the list and does the file work once
 * the service connection is handed over, and it reports back through the callBack_ methods. Those
 * callbacks refresh the adapter and progress bar unless hideUI has run. The last resting scroll
 * window is passed to the presenter whenever the grid stops scrolling.
 */
package com.dormenix.ui.fileui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.rt_ufo_together.R;
import com.dormenix.adapter.RtFileSDImageAdapter;
import com.dormenix.presenter.RtFileSDImagePresenter;
import com.dormenix.presenter.inter.RtFileSDImageView;
import com.dormenix.ui.RtBaseActivity;

import java.util.ArrayList;

public class RtFileSDImageActivity extends RtBaseActivity implements
        RtFileSDImageView {
    /**
     * The three g fields hold the most recent onScroll values, so that onScrollStateChanged, which
     * gets no positions of its own, can report the window the grid came to rest on.
     */
    int gfirstVisibleItem;
    int gtotalItemCount;
    int gvisibleItemCount;
    public GridView rtGridView;
    public RtFileSDImageAdapter rtMyAdapter;
    public ProgressBar rtProgressBar;
    public RtFileSDImagePresenter rtPresenter;
    public ImageView rtIvSdPhotoBack;
    // When set, the callbacks leave the views untouched
    public boolean isHideUI = false;

    /**
     * The presenter and adapter must exist before doBund and initListener run, because the scroll
     * listener and the service callback both reach rtPresenter.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_sdimage);
        rtGridView = (GridView) findViewById(R.id.rt_gridView);
        rtProgressBar = (ProgressBar) findViewById(R.id.rt_progressBar);
        rtIvSdPhotoBack = (ImageView) findViewById(R.id.iv_sd_photo_back);

        rtIvSdPhotoBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rtPresenter = new RtFileSDImagePresenter(this);
        rtMyAdapter = new RtFileSDImageAdapter(this);
        rtGridView.setAdapter(rtMyAdapter);
        doBund();
        initListener();
        isHideUI = false;
    }

    /**
     * Hides both views and sets isHideUI, so the list, download and thumbnail callbacks stop
     * touching them. The timeout callback still shows its toast.
     */
    public void hideUI() {
        isHideUI = true;
        rtGridView.setVisibility(View.GONE);
        rtProgressBar.setVisibility(View.GONE);
    }

    /**
     * An item tap opens the option dialog for that grid position.
     */
    public void initListener() {
        rtGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                openOptionDialog(position);
            }
        });

        rtGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is reported, so the presenter hears once per fling rather
                // than on every scroll frame. For example, resting with items 12 to 20 of 40 on
                // screen sends (12, 9, 40).
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    rtPresenter.setResetStack(gfirstVisibleItem,
                            gvisibleItemCount, gtotalItemCount);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                gfirstVisibleItem = firstVisibleItem;
                gvisibleItemCount = visibleItemCount;
                gtotalItemCount = totalItemCount;
            }
        });

    }

    /**
     * The adapter is redrawn on each return to the foreground, so cells pick up any data loaded
     * while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        rtPresenter.onStart();
        if (rtMyAdapter != null) {
            rtMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        rtPresenter.onStop();
    }

    /**
     * 打开操作窗口
     *
     * @param position
     */
    public void openOptionDialog(final int position) {

        // The positive, neutral and negative buttons map to preview, delete and download. Each
        // reads the path at the tapped position from the adapter's current list, so a list
        // replaced in between changes which file is affected.
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_mode_title)
                .setMessage("")
                .setPositiveButton(R.string.rt_preview,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent r2pIntent = new Intent(
                                        getApplication(),
                                        RtFileSDImageShowActivity.class);
                                // The viewer gets the whole list plus the index so it can page
                                // through every image, not just the tapped one.
                                r2pIntent.putExtra("list",
                                        rtMyAdapter.getList());
                                r2pIntent.putExtra("position", position);
                                startActivity(r2pIntent);
                            }
                        })
                .setNeutralButton(R.string.rt_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The lookup and the delete request sit in the try, so an
                                // exception from either is only printed and the dialog closes with
                                // no message.
                                try {
                                    String fileStr = rtMyAdapter.getList().get(
                                            position);
                                    rtPresenter.deleteFile(fileStr);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                // 定义负面按钮的行为
                .setNegativeButton(R.string.rt_download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                final String fileStr = rtMyAdapter.getList()
                                        .get(position);
                                rtPresenter.downLoadImageFile(fileStr);
                            }
                        }).show().setCanceledOnTouchOutside(false);
    }

    @Override
    public void OnServiceConnected() {
        // rtDeviceCmdUtils comes from the base class and is only usable after the connection,
        // which is why the list request waits for this callback. A false return from
        // getSDImageList leaves the progress bar hidden.
        rtPresenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        if (!rtPresenter.getSDImageList()) {
            return;
        }
        rtProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void callBack_getVideoListBegin() {
        if (isHideUI == false) {
            rtProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void callBack_getImageList(final ArrayList<String> list) {
        if (isHideUI == false) {
            // The list can arrive off the main thread, so the view work is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rtProgressBar != null)
                        rtProgressBar.setVisibility(View.GONE);
                    // A null list leaves the grid as it was. An empty list shows the no-data toast
                    // and still clears the adapter, so stale entries disappear.
                    if (list != null) {
                        if (list.size() == 0) {
                            Toast.makeText(getApplication(),
                                    R.string.rt_nodata, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        if (rtMyAdapter != null) {
                            rtMyAdapter.clearData();
                            rtMyAdapter.setFileArrayList(list);
                            rtMyAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void callBack_downLoadImage(final boolean isDownLoadSuccess) {
        if (isHideUI == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A successful download offers to jump to the phone-side image list, and a
                    // failed one only shows a toast.
                    if (isDownLoadSuccess) {
                        openOptionDialog2();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.rt_download_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }
    }

    private void openOptionDialog2() {
        // The cancel button's listener is empty; AlertDialog buttons dismiss the dialog
        // themselves, so it just closes.
        new AlertDialog.Builder(this).setTitle(R.string.rt_download_success)
                .setMessage("").setNeutralButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .setNegativeButton(R.string.show_playlist,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(getMyContext(),
                                        RtFilePhoneImageActivity.class));
                            }
                        }).show().setCanceledOnTouchOutside(false);
    }

    @Override
    public void callBack_getDataTimeOut() {
        // The toast is outside the isHideUI check and always shows; only the progress bar is
        // guarded.
        Toast.makeText(this, R.string.rt_overtime, Toast.LENGTH_SHORT).show();
        if (isHideUI == false) {
            rtProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void callBack_downLoadImageThumbnail() {
        if (isHideUI == false) {
            // Each downloaded thumbnail triggers a full adapter refresh so the matching cell can
            // draw it.
            rtMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void callBack_deleteingFile() {
        Toast.makeText(this, R.string.deblocking, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void callBack_sdFull() {
        Toast.makeText(this, R.string.rt_sd_full, Toast.LENGTH_LONG).show();

    }

    @Override
    public void callBack_sd_noExist() {
        Toast.makeText(this, R.string.please_input_sdcard, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void callBack_deleteFileStatus(final boolean isDeleteSuccess) {
        if (isDeleteSuccess) {
            Toast.makeText(this, R.string.rt_delete_success, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this, R.string.rt_delete_fail, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unBund runs before dettach, so the presenter is detached after the base class has undone
        // what doBund set up.
        unBund();
        rtPresenter.dettach();
    }

    @Override
    public Context getMyContext() {
        return this;
    }

}
