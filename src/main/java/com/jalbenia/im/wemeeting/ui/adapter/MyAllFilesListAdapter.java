/*
 * Shows a paged list of a user's files in a RecyclerView, with one load-more row after the file
 * rows while more pages may exist. Callers feed pages through addData, and the size of each batch
 * decides whether that trailing row stays. Binding the load-more row calls the ILoadCallback. Each
 * file row is filled by MyFileHolder from the shared myFiles list: it looks up the sender name in
 * the user database and picks an icon or thumbnail from the file extension. In the activity's
 * static edit mode, tapping a row toggles its checkbox and records the file in the shared
 * selection holder; otherwise taps go to the registered OnItemClickListener.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.db.FilesDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.util.DelectFilesHodler;
import com.jalbenia.im.wemeeting.ui_demo.activity.MyAllFilesActivity;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class MyAllFilesListAdapter extends RecyclerView.Adapter {

    /**
     * Owned by the adapter: addData copies incoming elements into it, so the caller's own list is
     * not kept.
     */
    private List<QBUserFile> myFiles = new ArrayList<>();
    /**
     * When true, no load-more row is shown. It is set from the size of the most recent batch, not
     * from the total.
     */
    private boolean noData = false;
    protected boolean isScrolling = false;
    private Context context;
    private LayoutInflater mLayoutInflater;

    /**
     * Changes the end-of-data state without notifying the RecyclerView, so the row count only
     * changes on the next refresh.
     */
    public void setNoData(boolean noData){
        this.noData=noData;
    }
    /**
     * onLoad is called whenever the load-more row is bound, and onBindViewHolder calls it without
     * a null check, so set it before that row can appear.
     */
    private ILoadCallback mCallback;
    /**
     * The initial list goes through addData, so a first batch under 15 items starts with no
     * load-more row. A null or empty list leaves noData false, so the count is 1 and only the
     * load-more row shows.
     */
    public MyAllFilesListAdapter(Context context, List<QBUserFile> myFiles) {
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        if (myFiles != null && myFiles.size() > 0) {
            addData(myFiles);
        }
    }
    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // File rows bind from the whole list plus the position. Binding the load-more row triggers
        // onLoad, so it fires again each time that row is rebound.
        if (holder instanceof MyFileHolder) {
            if (myFiles != null && myFiles.size() > 0) ((MyFileHolder) holder).onBind(myFiles, position, context);
        } else if (holder instanceof LoadMoreVH) {
            mCallback.onLoad();
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the load-more row unless noData is set; e.g. 20 files with more
        // expected gives 21 items, and position 20 is the load-more row.
        return noData ? myFiles.size() : myFiles.size() + 1;
    }
    public void setLoadCallback(ILoadCallback callback) {
        mCallback = callback;
    }
    /**
     * Detaches the load callback so the adapter no longer holds a reference to it.
     */
    public void clearLocalCallback() {
        if (mCallback != null) {
            mCallback = null;
        }
    }
    /**
     * Appends a page and treats a batch under 15 items as the last one. E.g. 15 then 7 items:
     * after the first, noData is false (16 rows); after the second, it is true (22 rows, no
     * load-more row). A final page of exactly 15 keeps the row until a later, shorter batch
     * arrives.
     */
    public void addData(List<QBUserFile> list) {
        this.myFiles.addAll(list);
        if (list.size() < 15) {
            noData = true;
        } else {
            noData = false;
        }
        notifyDataSetChanged();
    }
    /**
     * Sets the stored download status of one item in place and redraws everything; position must
     * be a file index below myFiles.size().
     */
    public void changeData(int downLoadStatus, int position){
        this.myFiles.get(position).setDownLoad(downLoadStatus);
        notifyDataSetChanged();
    }

    /**
     * Removes files matched by equals and turns the load-more row back on, so binding it calls
     * onLoad again.
     */
    public void removeData(List<QBUserFile> list){
        noData=false;
        this.myFiles.removeAll(list);
        notifyDataSetChanged();
    }
    /**
     * Empties the list and resets to expecting more data, so the single remaining row is the
     * load-more row, whose binding calls onLoad.
     */
    public void clearData(){
        noData=false;
        this.myFiles.clear();
        notifyDataSetChanged();
    }
    /**
     * Layout resource IDs double as view types, so onCreateViewHolder can inflate the type
     * directly. Only the position just past the last file, and only while noData is false, gets
     * the load-more layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == myFiles.size() && !noData) {
            return R.layout.load_more_layout;
        }
        return R.layout.list_item_my_file;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the load-more layout is inflated and treated as a file row.
        View friendView = mLayoutInflater.inflate(viewType, parent, false);
        if (viewType == R.layout.load_more_layout) {
            return new LoadMoreVH(friendView);
        } else {
            return new MyFileHolder(friendView);
        }
    }
    /**
     * Holder for the trailing row; its two sub-views are looked up here but never toggled in this
     * adapter.
     */
    static class LoadMoreVH extends RecyclerView.ViewHolder {
        LinearLayout vLoading;
        LinearLayout vNoMoreData;

        public LoadMoreVH(View itemView) {
            super(itemView);
            vLoading = (LinearLayout) itemView.findViewById(R.id.v_loading);
            vNoMoreData = (LinearLayout) itemView.findViewById(R.id.v_no_more_data);

        }

    }


    /**
     * Non-static so its click handler can reach the adapter's mOnItemClickListener.
     */
    public class MyFileHolder extends RecyclerView.ViewHolder {

        public TextView fileName;
        public TextView fileSize;
        public TextView fileSender;
        public TextView fileDateSent;
        public TextView btnAction;
        public ImageView fileImage;
        public ImageView imageFileExist;
        public ProgressBar fileProgress;
        public CheckBox checkBox;

        public MyFileHolder(View itemView) {
            super(itemView);

            fileName = (TextView) itemView.findViewById(R.id.text_file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            fileSender = (TextView) itemView.findViewById(R.id.file_sender);
            fileDateSent = (TextView) itemView.findViewById(R.id.file_time);
            btnAction = (TextView) itemView.findViewById(R.id.btn_action);
            fileImage = (ImageView) itemView.findViewById(R.id.image_file);
            imageFileExist = (ImageView) itemView.findViewById(R.id.image_file_exist);
            fileProgress = (ProgressBar) itemView.findViewById(R.id.progress_file);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

        }

        /**
         * Holders are recycled across positions, so every view and listener is reset on each bind,
         * and the listeners capture the file at this position.
         */
        public void onBind(List<QBUserFile> fileList, final int position, final Context context) {

            final QBUserFile file = fileList.get(position);

            // Edit mode is a static flag on the activity, read only at bind time, so switching it
            // shows or hides checkboxes only after rows are rebound.
            if (MyAllFilesActivity.EDIT_MODE) {

                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // The checked state comes from the shared selection holder, not from the view, so a
            // recycled holder shows the right state for its new file.
            if (DelectFilesHodler.getInstance().contains(file)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // In edit mode a tap flips the box and mirrors the change into the selection holder.
            // Outside edit mode this listener does nothing, and it is replaced further down when
            // an item listener is registered.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyAllFilesActivity.EDIT_MODE) {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (checkBox.isChecked()) {
                            DelectFilesHodler.getInstance().putFile(file);
                        } else {
                            DelectFilesHodler.getInstance()
                                    .removeFile(file);
                        }
                    }

                }
            });

            // The action button and the existence marker are hidden on every bind; the button's
            // click handler below still works if other code shows it.
            btnAction.setVisibility(View.GONE);
            imageFileExist.setVisibility(View.GONE);


            fileName.setText(file.getFileName());

            fileSize.setText(FileUtils.getFileSize(file.getFileSize()));

            // A missing user or a null full name falls back to the fixed unknown-sender text,
            // behind the same prefix as a real name.
            if (QbUsersDbManager.getInstance(context).getUserById(file.getSenderId()) != null && QbUsersDbManager.getInstance(context).getUserById(file.getSenderId()).getFullName() != null) {
                fileSender.setText("来自：" + QbUsersDbManager.getInstance(context).getUserById(file.getSenderId()).getFullName());
            }else {
                fileSender.setText("来自：" + "未知用户");
            }
            fileDateSent.setText(TimeUtils.formatLongDate(file.getCreatedTime()));

            String fileExt = GetPhoneFileUtils.getFileType(file.getFileName());
            int file_icon = 0;

            // Timestamp logs bracket icon selection, with another pair around thumbnail decoding.
            Log.d("fileImage", String.valueOf(System.currentTimeMillis()));
            // Map the file extension to an icon category; -1 means unknown
            switch (fileExt) {
                case "txt":
                    file_icon = 0;
                    break;
                case "text":
                    file_icon = 1;
                    break;
                case "doc":
                    file_icon = 2;
                    break;
                case "docx":
                    file_icon = 3;
                    break;
                case "ppt":
                    file_icon = 4;
                    break;
                case "pptx":
                    file_icon = 5;
                    break;
                case "excel":
                    file_icon = 6;
                    break;
                case "xls":
                case "xlsx":
                    file_icon = 7;
                    break;
                case "pdf":
                    file_icon = 8;
                    break;
                case "zip":
                    file_icon = 9;
                    break;
                case "rar":
                    file_icon = 10;
                    break;
                case "7z":
                    file_icon = 11;
                    break;
                case "mp3":
                    file_icon = 12;
                    break;
                case "amr":
                    file_icon = 13;
                    break;
                case "aac":
                    file_icon = 14;
                    break;
                case "wav":
                    file_icon = 15;
                    break;
                case "wma":
                    file_icon = 16;
                    break;
                case "png":
                    file_icon = 17;
                    break;
                case "jpg":
                    file_icon = 18;
                    break;
                case "jpeg":
                    file_icon = 19;
                    break;
                case "mp4":
                    file_icon = 20;
                    break;
                case "avi":
                    file_icon = 21;
                    break;
                case "mkv":
                    file_icon = 22;
                    break;
                case "rmvb":
                    file_icon = 23;
                    break;
                case "wvm":
                    file_icon = 24;
                    break;
                default:
                    file_icon = -1;
                    break;
            }

            // Cancels any pending Glide load on this recycled view first, so an image from a
            // previous row cannot land here after a plain resource is set.
            Glide.with(context).clear(fileImage);
            // Several codes share one icon: e.g. "doc" gives 2 and "docx" gives 3, and both show
            // the word icon. "xls" and "xlsx" both give 7, and the three archive types share the
            // generic file icon.
            switch (file_icon) {
                case 0:
                    fileImage.setImageResource(R.drawable.icon_file_txt);
                    break;
                case 10:
                case 11:
                case 9:
                    fileImage.setImageResource(R.drawable.icon_message_file);
                    break;
                case 1:
                case 2:
                case 3:
                    fileImage.setImageResource(R.drawable.icon_file_word);
                    break;

                case 8:
                    fileImage.setImageResource(R.drawable.icon_file_pdf);
                    break;

                case 4:
                case 5:
                    fileImage.setImageResource(R.drawable.icon_file_ppt);
                    break;
                case 6:
                case 7:
                    fileImage.setImageResource(R.drawable.icon_file_excel);
                    break;
                // For video, a base64 thumbnail in the file params comes first. Otherwise a local
                // copy, at the receive folder plus the file name, is loaded through Glide. If
                // neither exists, the video placeholder shows.
                case 23:
                case 22:
                case 21:
                case 20:
                case 24:
                    if(file.getParams() != null && !TextUtils.isEmpty(file.getParams().getThumb())){
                        Bitmap bitmap = FileUtils.base64ToBitmap(file.getParams().getThumb());
                        fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        fileImage.setImageBitmap(bitmap);
                    }else {
                        String path = FileUtils.getFileRecvPath() + file.getFileName();
                        if (FileUtils.isFileExist(path)) {

                            RequestOptions options = new RequestOptions();
                            options.fitCenter();
                            Glide
                                    .with(context)
                                    .load(path)
                                    .apply(options)
                                    .into(fileImage);
                        }else {
                            fileImage.setImageResource(R.drawable.icon_file_video);
                        }
                    }
                    break;
                // Images follow the same order as video but fall back to the unknown-image
                // placeholder.
                case 17:
                case 18:
                case 19:
                    if(file.getParams() != null && !TextUtils.isEmpty(file.getParams().getThumb())){
                        Log.d("base64ToBitmap",String.valueOf(System.currentTimeMillis()));
                        Bitmap bitmap = FileUtils.base64ToBitmap(file.getParams().getThumb());
                        Log.d("base64ToBitmap1",String.valueOf(System.currentTimeMillis()));
                        fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        fileImage.setImageBitmap(bitmap);
                    }else {
                        String path = FileUtils.getFileRecvPath() + file.getFileName();
                        if (FileUtils.isFileExist(path)) {

                            RequestOptions options = new RequestOptions();
                            options.fitCenter();
                            Glide
                                    .with(context)
                                    .load(path)
                                    .apply(options)
                                    .into(fileImage);
                        }else {
                            fileImage.setImageResource(R.drawable.icon_file_img_unknown);
                        }
                    }
                    break;
                case 14:
                case 12:
                case 13:
                case 15:
                case 16:
                    fileImage.setImageResource(R.drawable.icon_file_audio);
                    break;
                // Reached for code -1, i.e. any extension not listed above.
                default:
                    fileImage.setImageResource(R.drawable.icon_file_unknown);
            }
            Log.d("fileImage2", String.valueOf(System.currentTimeMillis()));

            // Pausing sets the label back to the download text. Status 2 is written to the item
            // and to the file database by token, and the download manager is paused by URL, so all
            // three agree.
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnAction.getText().equals("下载")) {
                        TextUtils.isEmpty(file.getFileUrl());

                    } else if (btnAction.getText().equals("暂停")) {
                        btnAction.setText("下载");
                        file.setDownLoad(2);
                        FilesDbManager.getInstance(context).updateFileDownLoadStatus(file.getFileToken(), 2);
                        DownloadManager.getInstance().pause(file.getFileUrl());
                    }
                }
            });


            // Set only outside edit mode, and it replaces the earlier row listener. The position
            // is read with getLayoutPosition at click time, not bind time, and the file image view
            // is passed as the clicked view.
            if (mOnItemClickListener != null && !MyAllFilesActivity.EDIT_MODE) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getLayoutPosition();
                        mOnItemClickListener.onItemClick(fileImage, pos);
                    }
                });
            }


        }

    }
    /**
     * Read by each holder at bind time, so setting it after rows are bound affects them only once
     * they rebind.
     */
    OnItemClickListener mOnItemClickListener;


    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void updateDownLoadStatus(boolean isScrolling){

    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }
    /**
     * A call to addData from onLoad with a batch under 15 items removes the load-more row and ends
     * the cycle.
     */
    public interface ILoadCallback {
        void onLoad();
    }
}
