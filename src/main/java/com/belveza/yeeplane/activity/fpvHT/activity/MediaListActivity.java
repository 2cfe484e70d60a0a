/*
 * Shows a grid of photos or videos from FileUtil, chosen by the "type" extra, in either browse or
 * edit mode. In browse mode a tap opens PreviewActivity for photos or ReplayActivity for videos,
 * passing the file path. In edit mode taps toggle entries in select, and confirming the delete
 * dialog removes the selected files, reloads the list and flips the mode. files, select, thumbnail
 * and videoLength are parallel arrays that refreshFileList rebuilds together. selectedNum and the
 * "n/total" label are recomputed by countSelected, selectAll and unselectAll. Video frames and
 * durations are read up front by refreshFileList, while photos are loaded per cell by Picasso.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.activity.fpvHT.util.TransformUtil;
import com.belveza.yeeplane.activity.fpvHT.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaListActivity extends Activity implements View.OnClickListener {
    /**
     * Also sizes each cell: the screen width divided by 6, so a 1920 px wide screen gives 320 px
     * square images.
     */
    private static final int GRID_COLUMNS = 6;
    private static final int BROWSE = 0;
    private static final int EDIT = 1;

    private LayoutInflater inflater;
    // 0 = photos, 1 = videos
    private int mediaType = 0;
    private int imageWidth;

    /**
     * Number of true entries in select, shown as "selected/total" in the selected label.
     */
    private int selectedNum;
    private TextView selected, edit;
    /**
     * Index i in files matches index i in select and, for videos, in thumbnail and videoLength.
     */
    private String[] files;
    private boolean[] select;
    private AlertDialog deleteWarning;
    private Bitmap[] thumbnail;
    private String[] videoLength;

    private View editBar;
    private GridView gridHolder;
    private MyGridViewAdapter adapter;

    private FFmpegMediaMetadataRetriever metadataRetriever;

    /**
     * Starts in browse mode; switchOperationMode is the only place that changes it.
     */
    private int operationMode = BROWSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_list_layout);
        init();

    }

    private void init() {
        // A missing extra defaults to 0, so photos are shown.
        mediaType = getIntent().getIntExtra("type", 0);

        if (mediaType == 1)
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.videos));

        inflater = LayoutInflater.from(this);
        imageWidth = UIUtil.getScreenSize(this)[0] / GRID_COLUMNS;
        editBar = findViewById(R.id.edit_bar);
        selected = (TextView) findViewById(R.id.selected);
        edit = (TextView) findViewById(R.id.edit);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);

        // One listener serves both dialog buttons. The negative button only dismisses.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                if (button == DialogInterface.BUTTON_NEGATIVE)
                    dialogInterface.dismiss();
                else if (button == DialogInterface.BUTTON_POSITIVE) {
                    // With nothing selected, confirming just dismisses the dialog and leaves the
                    // mode unchanged. Otherwise each selected file that exists is deleted, and the
                    // result of delete is ignored.
                    if (selectedNum > 0) {
                        for (int i = 0; i != select.length; i++) {
                            if (select[i]) {
                                File file = new File(files[i]);
                                if (file.exists())
                                    file.delete();
                            }
                        }
                        // The list is reloaded before the mode flips, so the adapter redraws from
                        // arrays that match the files still on disk.
                        refreshFileList();
                        switchOperationMode();
                    }

                    dialogInterface.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.hint_delete_files);
        builder.setPositiveButton(R.string.confirm, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        deleteWarning = builder.create();

        // Created before refreshFileList because that method uses it to read video frames and
        // durations.
        metadataRetriever = new FFmpegMediaMetadataRetriever();

        refreshFileList();

        // The adapter is created after the first refresh, so files is already filled when getCount
        // is first called.
        adapter = new MyGridViewAdapter();
        gridHolder = (GridView) findViewById(R.id.list_holder);
        gridHolder.setAdapter(adapter);
        gridHolder.setOnItemClickListener(new MyOnItemClickListener());
    }

    /**
     * Entering edit mode always clears all selections. Leaving it keeps select as it is but hides
     * the overlays. notifyDataSetChanged redraws every visible cell for the new mode.
     */
    private void switchOperationMode() {
        if (operationMode == BROWSE) {
            operationMode = EDIT;
            unselectAll();
            selected.setText(selectedNum + "/" + files.length);
            editBar.setVisibility(View.VISIBLE);
            edit.setText(R.string.cancel);
        } else {
            operationMode = BROWSE;
            editBar.setVisibility(View.INVISIBLE);
            edit.setText(R.string.edit);
        }

        adapter.notifyDataSetChanged();
    }

    private void unselectAll() {
        selectedNum = 0;
        for (int i = 0; i != select.length; i++)
            select[i] = false;

        selected.setText(selectedNum + "/" + select.length);
    }

    private void selectAll() {
        selectedNum = select.length;
        for (int i = 0; i != select.length; i++)
            select[i] = true;

        selected.setText(selectedNum + "/" + select.length);
    }

    /**
     * Recounts from scratch, so it stays correct after a single toggle or after select is rebuilt.
     */
    private void countSelected() {
        selectedNum = 0;
        for (int i = 0; i != select.length; i++) {
            if (select[i])
                selectedNum++;
        }

        selected.setText(selectedNum + "/" + select.length);
    }

    /**
     * Replaces select with a new all-false array, so the count drops to 0. For videos, each file
     * gets setDataSource, then one frame and the duration (converted by ms2sec) are read, all on
     * the calling thread, so the time taken grows with the number of videos. For photos, thumbnail
     * and videoLength are left as they were.
     */
    private void refreshFileList() {
        files = FileUtil.getFilesInFolder(mediaType);
        select = new boolean[files.length];
        countSelected();
        if (mediaType == 1) {
            thumbnail = new Bitmap[files.length];
            videoLength = new String[files.length];
            for (int i = 0; i != files.length; i++) {
                metadataRetriever.setDataSource(files[i]);
                thumbnail[i] = metadataRetriever.getFrameAtTime();
                String metadata = metadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                videoLength[i] = TransformUtil.ms2sec(metadata);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit:
                switchOperationMode();
                break;
            case R.id.delete:
                deleteWarning.show();
                break;
            case R.id.select_all:
                // Acts as a toggle: with 3 of 5 selected it selects all 5; with 5 of 5 it clears
                // them all.
                if (selectedNum < files.length) {
                    selectAll();
                    adapter.notifyDataSetChanged();
                } else {
                    unselectAll();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // The tapped cell's checkbox and shadow are updated directly instead of redrawing the
            // whole grid.
            if (operationMode == EDIT) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                cb.setChecked(!select[pos]);
                select[pos] = !select[pos];
                view.findViewById(R.id.shadow_selected).setVisibility(select[pos] ? View.VISIBLE : View.INVISIBLE);
                countSelected();
            } else {
                Intent intent;
                if (mediaType == 0)
                    intent = new Intent(MediaListActivity.this, PreviewActivity.class);
                else
                    intent = new Intent(MediaListActivity.this, ReplayActivity.class);
                intent.putExtra("path", files[pos]);
                startActivity(intent);
            }

        }
    }

    private class MyGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int pos) {
            return files[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // Cells are recycled. mediaType is fixed for the activity, so a reused view never
            // switches between the photo and video layouts.
            if (view == null)
                view = inflater.inflate(R.layout.media_item, null);
            // Picasso scales each photo to an imageWidth square and center-crops it, loading it
            // into this cell's image.
            if (mediaType == 0)
                Picasso.with(MediaListActivity.this).load(new File(files[pos]))
                        .resize(imageWidth, imageWidth).centerCrop().into((ImageView) view.findViewById(R.id.image));
            else {
                // The video thumbnail and length come from the arrays filled in refreshFileList,
                // looked up by the same position.
                view.findViewById(R.id.video_entry).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.image)).setImageBitmap(thumbnail[pos]);
                ((TextView) view.findViewById(R.id.video_length)).setText(videoLength[pos]);
            }

            // Both branches set the overlay, because a recycled view may still show the other
            // mode's state.
            if (operationMode == EDIT) {
                view.findViewById(R.id.select_layer).setVisibility(View.VISIBLE);
                ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(select[pos]);
                view.findViewById(R.id.shadow_selected).setVisibility(select[pos] ? View.VISIBLE : View.INVISIBLE);
            } else
                view.findViewById(R.id.select_layer).setVisibility(View.INVISIBLE);

            return view;
        }
    }
}
