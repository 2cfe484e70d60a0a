/*
 * Shows the video files a presenter finds as a grid, and lets the user play, share, save to the
 * album or delete them. onStart asks the presenter to load videos, and the presenter answers
 * through callBack_videoFolder and callBack_loadVideos; the second hands the new list to the
 * adapter on the UI thread. A tap plays the file, either straight through playVideo or after a
 * choice dialog, and a long press opens a custom dialog that acts on the file chosen when it
 * opened. The adapter's list is the shared state: item handlers index it by grid position, and
 * delete handlers remove the file from it and refresh the grid.
 */
package com.dormenix.ui.fileui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.dormenix.adapter.RtFilePhoneVideoAdapter;
import com.dormenix.other.ScreenUtils;
import com.dormenix.presenter.RtFilePhoneVideoPresenter;
import com.dormenix.presenter.inter.RtFilePhoneVideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地视频回看，包括显示
 */
public class RtFilePhoneVideoActivity extends AppCompatActivity implements RtFilePhoneVideoView {
    public GridView rtGridView;//视频显示gridView
    public TextView rtTvFolder;
    public ImageView rtIvVideoBack;
    public RtFilePhoneVideoAdapter rtMyAdapter;//网格适配器
    public RtFilePhoneVideoPresenter rtPresenter;
    public boolean isUseSysPlayer=false;//判断是否使用系统播放器
    int curentSelectPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_phone_video);
        rtGridView = (GridView)findViewById(R.id.rt_gridView);

        rtTvFolder = (TextView)findViewById(R.id.tv_folder);//视频地址;
        rtIvVideoBack = (ImageView)findViewById(R.id.iv_video_back);//返回
        rtIvVideoBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                RtFilePhoneVideoActivity.this.finish();
            }
        });

        // The presenter reports back to this activity through the view interface, and it must
        // exist before onStart calls loadVideos.
        rtPresenter = new RtFilePhoneVideoPresenter(this);
        //初始化适配器
        rtMyAdapter = new RtFilePhoneVideoAdapter(this);
        // The adapter is attached before the listeners are set, and both listeners read
        // adapter.getList() by the clicked grid position.
        rtGridView.setAdapter(rtMyAdapter);
        rtGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The list may be older than the disk contents, so the file is checked before it
                // is used; a missing file only shows a toast.
                final File file = rtMyAdapter.getList().get(position);
                if (file.exists()) {
                    if (isUseSysPlayer){
                        playVideo(file.getAbsolutePath());
                    }else {
                        // The dialog can only be closed by its buttons. Positive opens the
                        // built-in player activity, neutral hands the file to an outside app, and
                        // negative dismisses the dialog.
                        new AlertDialog.Builder(getMyContext()).setTitle(R.string.select_mode_title).setMessage("").setPositiveButton(R.string.localPlay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(getMyContext(), RtFilePhoneVideoPlayActivity.class);
                                // The key "filename" must match the extra that
                                // RtFilePhoneVideoPlayActivity reads in its onCreate.
                                intent.putExtra("filename", file.getAbsolutePath());
                                startActivity(intent);
                            }
                        }).setNeutralButton(R.string.systemPlay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //启动系统视频播放器
                                playVideo(file.getAbsolutePath());
                            }
                        }).setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //取消
                                dialog.dismiss();
                            }
                        }).show().setCanceledOnTouchOutside(false);;
                    }
                }else{
                    Toast.makeText(getApplication(), R.string.rt_fileError, Toast.LENGTH_SHORT).show();
                }

            }
        });

        rtGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is stored before the dialog opens; the dialog itself works on the
                // file at the index passed to it.
                curentSelectPosition = position;
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                CustomOpenOptionDialog(position);
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        // Because the list is loaded here and not in onCreate, it is reloaded each time the screen
        // comes back into view, for example after playback or sharing.
        super.onStart();

        //加载视频列表
        rtPresenter.loadVideos();
        Log.d("test", "start loadVideo");
    }

    @Override
    public void callBack_videoFolder(String videoFolderStr) {
        rtTvFolder.setText(videoFolderStr);
    }

    @Override
    public void callBack_loadVideos(final ArrayList<File> videoFiles) {
        // A null list leaves the grid as it is.
        if (videoFiles==null){
            return;
        }
        if(rtMyAdapter!=null){
            // The adapter is changed only inside runOnUiThread, so this callback works whichever
            // thread the presenter calls it from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result only shows a toast and does not clear the adapter, so any
                    // files shown before stay in the grid.
                    if(videoFiles.size()==0){
                        Toast.makeText(getApplicationContext(), R.string.rt_nodata, Toast.LENGTH_SHORT).show();
                    }else{
                        rtMyAdapter.setFileArrayList(videoFiles);
                        rtMyAdapter.notifyDataSetChanged();
                    }
                }
            });
        }


    }
    private void playVideo(String videoPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //适配android7.0 禁止对外暴露file:// Uri
            uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".android7.fileprovider", new File(videoPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "video/*");
        } else {
            uri = Uri.parse("file://" + videoPath);
            intent.setDataAndType(uri, "video/*");
        }

        startActivity(intent);


    }

    /**
     * Share and delete dialog for a grid position. Unlike CustomOpenOptionDialog, each button
     * looks up the file at that position when it is pressed, not when the dialog opens.
     */
    public void openOptionDialog(final int position){

        new AlertDialog.Builder(RtFilePhoneVideoActivity.this).setTitle(R.string.select_mode_title).setMessage("").setPositiveButton(R.string.rt_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final File file = rtMyAdapter.getList().get(position);
                shareVideo(file.getAbsolutePath());

            }
        }).setNeutralButton(R.string.rt_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final File file = rtMyAdapter.getList().get(position);

                // If the file is already gone, nothing is deleted and its entry stays in the list.
                if (file.exists()) {
                    file.delete();
                    // The scan broadcast lets the media store notice that the file no longer
                    // exists.
                    getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

                    //删除相应的缩略图
                    String path=String.valueOf(file);
                    // Takes the name after the last "/", so "/x/y/MOV_0001.mp4" gives
                    // "MOV_0001.mp4".
                    String videoname=path.substring(path.lastIndexOf("/") + 1);

                    // A thumbnail is removed only for names that contain "MOV_". "MOV_0001.mp4"
                    // becomes "MOV_0001.jpg" in the thumbnail folder, and replace changes every
                    // ".mp4" in the name.
                    if (videoname.indexOf("MOV_")!=-1){//删除MOV_格式的缩略图文件
                        videoname = videoname.replace(".mp4",".jpg");

                        File videoNameFile = new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH + "/" + videoname);
                        videoNameFile.delete();
                        getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoNameFile.getAbsolutePath())));
                    }



                    //更新列表
                    rtMyAdapter.getList().remove(file);
                    rtMyAdapter.notifyDataSetChanged();
                }

            }
        }).setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                //取消
                dialog.dismiss();


            }
        }).show().setCanceledOnTouchOutside(false);;
    }

    /**
    自定义分享下载删除对话框
     * */
    private void CustomOpenOptionDialog(final int position){
        // The file is taken now: onStart may reload the list while the dialog is open
        final File selected = rtMyAdapter.getList().get(position);
        // The null root is fine here because the dialog supplies the parent once setView is
        // called.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_open_option_dialog,null);
        final AlertDialog alertDialog=new AlertDialog.Builder(RtFilePhoneVideoActivity.this).create();
        alertDialog.setView(view);
        TextView deleteTv = view.findViewById(R.id.custom_dialog_delete);
        TextView downloadTv = view.findViewById(R.id.custom_dialog_download_to_album);
        TextView cancelTv = view.findViewById(R.id.custom_dialog_cancel);
        TextView shareTv = view.findViewById(R.id.custom_dialog_share);
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final File file = selected;

                // Same deletion steps as in openOptionDialog, but applied to the file captured
                // when this dialog opened.
                if (file.exists()) {
                    file.delete();
                    getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

                    //删除相应的缩略图
                    String path=String.valueOf(file);
                    String videoname=path.substring(path.lastIndexOf("/") + 1);

                    if (videoname.indexOf("MOV_")!=-1){//删除MOV_格式的缩略图文件
                        videoname = videoname.replace(".mp4",".jpg");

                        File videoNameFile = new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH + "/" + videoname);
                        videoNameFile.delete();
                        getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoNameFile.getAbsolutePath())));
                    }



                    //更新列表
                    rtMyAdapter.getList().remove(file);
                    rtMyAdapter.notifyDataSetChanged();
                }
                // The dialog closes whether or not the file still existed.
                alertDialog.dismiss();
            }
        });
        downloadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final File file = selected;

                // Copies the app-private file out to public storage, always with MIME type
                // video/mp4 whatever the file's extension.
                Const.PrivateCopyToPublic(RtFilePhoneVideoActivity.this,file.getAbsolutePath(),file.getName(),"video/mp4","_video");

                alertDialog.dismiss();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final File file = selected;
                shareVideo(file.getAbsolutePath());
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        // The size is set after show() because the dialog window only applies a layout once it is
        // shown. On a 1080×2340 screen this gives 1080/4*3 = 810 by 2340/2 = 1170; the integer
        // division happens before the multiplication.
        alertDialog.getWindow().setLayout(ScreenUtils.getScreenWidth(this)/4*3,ScreenUtils.getScreenHeight(this)/2);
    }

    /**
     * 分享视频
     * @param videoPath 视频路径
     * */
    public void shareVideo(String videoPath){
        File videoFile = new File(videoPath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // These grants let the receiving app open the content URI without its own storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 由文件得到uri
        Uri imageUri;
        if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(videoFile);
        } else {
            imageUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".android7.fileprovider", videoFile);
        }
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

        intent.setType("video/*");
        // Added to the read and write grant flags above, which stay.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // createChooser shows the app picker every time, with rt_share as its title.
        startActivity(Intent.createChooser(intent, getString(R.string.rt_share)));

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called after super.onDestroy; this pairs with the presenter created in onCreate.
        rtPresenter.dettach();

    }

    @Override
    public Context getMyContext() {
        // Returns the activity itself. The presenter uses it, and so do the dialogs and broadcasts
        // above.
        return this;
    }
    public boolean isUseSysPlayer() {
        return isUseSysPlayer;
    }

    /**
     * When this is true, a tap skips the choice dialog and goes straight to playVideo.
     */
    public void setUseSysPlayer(boolean useSysPlayer) {
        isUseSysPlayer = useSysPlayer;
    }
}
