/*
 * Lists phone images in a grid that a presenter reloads on every onStart and reports back through
 * callBack_loadImages and callBack_imageFolder. A tap opens RtFilePhoneImageShowAcitivty with the
 * tapped position and the adapter's list. A long press opens a custom dialog that can share the
 * file, copy it to the public album or delete it. Deleting removes the file from disk, asks the
 * media scanner to rescan its path and drops it from the adapter's list, so the grid updates
 * without a reload.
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
import com.dormenix.adapter.RtFilePhoneImageAdapter;
import com.dormenix.other.ScreenUtils;
import com.dormenix.presenter.RtFilePhoneImagePresenter;
import com.dormenix.presenter.inter.RtFilePhoneImageView;

import java.io.File;
import java.util.ArrayList;

public class RtFilePhoneImageActivity extends AppCompatActivity implements RtFilePhoneImageView{

    public GridView rtGridView;
    public RtFilePhoneImageAdapter rtMyAdapter;
    public RtFilePhoneImagePresenter rtPresenter;
    public TextView rtTvFolder;
    public ImageView rtIvPhotoBack;
    int curentSelectPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_phone_image);
        rtGridView = findViewById(R.id.rt_gridView);
        rtTvFolder = findViewById(R.id.tv_folder);
        rtIvPhotoBack = findViewById(R.id.iv_photo_back);
        //返回
        rtIvPhotoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The presenter gets this activity as its view. Both the presenter and the adapter exist
        // before onStart's first loadImages, which callBack_loadImages relies on.
        rtPresenter = new RtFilePhoneImagePresenter( this);
        rtMyAdapter = new RtFilePhoneImageAdapter( this);
        rtGridView.setAdapter(rtMyAdapter);
        //短按
        rtGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RtFilePhoneImageActivity.this.getApplication(), RtFilePhoneImageShowAcitivty.class);
                intent.putExtra("position", position);
                // The viewer reads this back with getSerializableExtra under the same key and
                // opens at position.
                intent.putExtra("list", rtMyAdapter.getList());
                startActivity(intent);
            }
        });
        //长按
        rtGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each dialog keeps the file at the position of the long press.
                curentSelectPosition = position;
                RtFilePhoneImageActivity.this.CustomOpenOptionDialog(position);
                return true;// true：不会弹出选项菜单   false：弹出
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Loading on each start refreshes the grid after returning from the viewer or another app.
        rtPresenter.loadImages();
        Log.d("test","start loadImages");
    }

    public void openOptionDialog(final int position){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_mode_title)
                .setMessage("")
                .setPositiveButton(R.string.rt_share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File item = rtMyAdapter.getList().get(position);
                        shareSingleImage(item.getAbsolutePath());
                    }
                })
                .setNeutralButton(R.string.rt_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File item = rtMyAdapter.getList().get(position);
                        if (item.exists()){
                            item.delete();
                            getMyContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + item.getAbsolutePath())));
                            rtMyAdapter.getList().remove(item);
                            rtMyAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }


    private void CustomOpenOptionDialog(final int position){
        // The file is taken now: onStart may reload the list while the dialog is open
        final File selected = rtMyAdapter.getList().get(position);
        View customView = LayoutInflater.from(RtFilePhoneImageActivity.this).inflate(R.layout.custom_open_option_dialog, null);
        //1、创建构造器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //2、创建dialog
        AlertDialog dialog = builder.create();
        //3、把自定义布局放进来
        dialog.setView(customView);
        //4、处理控件的点击事件
        TextView rt_customShare = customView.findViewById(R.id.custom_dialog_share);
        TextView rt_customDownload = customView.findViewById(R.id.custom_dialog_download_to_album);
        TextView rt_customDelete = customView.findViewById(R.id.custom_dialog_delete);
        TextView rt_customCancel = customView.findViewById(R.id.custom_dialog_cancel);

        rt_customDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete acts only if the file still exists; otherwise the list is left unchanged
                // and the dialog just closes.
                File item = selected;
                Log.d("RtFilePhoneVideo", "onClick: position = " + position + ", file = " + item);
                if (item.exists()){
                    item.delete();
                    // The scan broadcast for a path that no longer exists lets the media store
                    // drop its entry. The same File object is then removed from the adapter's list
                    // and the grid is redrawn.
                    getMyContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + item.getAbsolutePath())));
                    rtMyAdapter.getList().remove(item);
                    rtMyAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        rt_customDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File item = selected;
                // Passes the file's path and name, with the image/jpeg type, to
                // Const.PrivateCopyToPublic; the dialog closes after that call returns.
                Const.PrivateCopyToPublic(RtFilePhoneImageActivity.this,item.getAbsolutePath(), item.getName(), "image/jpeg", "_image");
                dialog.dismiss();
            }
        });
        rt_customCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rt_customShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File item = selected;
                shareSingleImage(item.getAbsolutePath());

                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is set after show. Width uses integer division first, so a 1080-pixel-wide
        // screen gives 1080/4*3 = 810 and a 1081-pixel one also gives 810; height is half the
        // screen height.
        dialog.getWindow().setLayout(ScreenUtils.getScreenWidth(this)/4*3, ScreenUtils.getScreenHeight(this)/2);
    }

    public void shareSingleImage(String selectedItemTemp){
        File file = new File(selectedItemTemp);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The read and write grants let the receiving app open the content URI built below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 判断是否是AndroidN以及更高的版本
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        Uri imageUri;
        Log.d("RtFilePhotoImage", "shareVideo: file = " + file + ", targetSDK = " + targetSdkVersion);
        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this.getApplicationContext(), getApplicationContext().getPackageName() + ".android7.fileprovider", file);
            Log.d("RtFilePhotoImage", "shareVideo: android10以上图片和视频分享 imageUri = " + imageUri);
        } else {
            imageUri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/*");
        // Added to the read/write grant flags above, which stay.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // createChooser lets the user pick the receiving app each time, under the rt_share title.
        startActivity(Intent.createChooser(intent, getString(R.string.rt_share)));
    }

    @Override
    public Context getMyContext() {
        // The activity itself serves as the context, including for the delete broadcasts.
        return this;
    }

    @Override
    public void callBack_imageFolder(String folderName) {
        rtTvFolder.setText(folderName);
    }

    @Override
    public void callBack_loadImages(final ArrayList<File> files) {
        // A null result is ignored; an empty one shows rt_nodata and leaves the adapter's current
        // list in place.
        if (files == null) {
            return;
        }
        if (rtMyAdapter != null) {
            // runOnUiThread runs at once on the UI thread and otherwise posts there, so the
            // presenter may call back from any thread before the adapter is touched.
            RtFilePhoneImageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (files.size() == 0){
                        Toast.makeText( getApplicationContext(), R.string.rt_nodata, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //callBack之后添加fileArrayList
                    rtMyAdapter.setFileArrayList(files);
                    //通知其数据源发生了变化
                    rtMyAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rtPresenter.dettach();
    }
}
