/*
 * Binds a list of QBUserFile records to rows of the file list, one MyFileHolder per row. On each
 * bind it looks up the file's chat message by token and the sender by user id, then checks the
 * receive folder to decide whether to show the "downloaded" mark or the action button. A static
 * edit flag on MyAllFilesActivity switches rows into selection mode, where taps add files to or
 * remove them from the shared DelectFilesHodler. The row icon comes from the file extension, and
 * images and videos prefer an embedded base64 thumbnail. Icon clicks go to an optional
 * OnItemClickListener.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.db.FilesDbManager;
import com.jalbenia.im.db.MessageDbManager;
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

import java.io.File;
import java.util.List;

public class MyFileListSearchAdapter extends RecyclerView.Adapter<MyFileListSearchAdapter.MyFileHolder> {
    /**
     * Optional. It is read only inside onBindViewHolder, so rows bound before it is set get no
     * icon click handler until they are bound again.
     */
    OnItemClickListener mOnItemClickListener;
    Context context;
    /**
     * The caller's list is kept by reference, so changes to it show only after the adapter is
     * notified.
     */
    private List<QBUserFile> myFiles;

    public MyFileListSearchAdapter(Context context, List<QBUserFile> mFriendItems) {
        this.context = context;
        this.myFiles = mFriendItems;
    }


    @Override
    public MyFileListSearchAdapter.MyFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params resolve against the
        // RecyclerView while RecyclerView attaches the view itself.
        return new MyFileListSearchAdapter.MyFileHolder(LayoutInflater.from(context).inflate(R.layout.list_item_my_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyFileListSearchAdapter.MyFileHolder holder, int position) {
        final QBUserFile file = myFiles.get(position);
        // The message may be null or have a null id when no chat message matches the token, and
        // the download-status branches below handle both cases.
        final QBChatMessage message = MessageDbManager.getInstance(context).getFileMessageByToken(file.getFileToken());
        // The flag is read at bind time, so switching it has no effect on visible rows until they
        // are bound again.
        if (MyAllFilesActivity.EDIT_MODE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Holders are recycled, so the checkbox state is rebuilt from the selection holder on
            // every bind instead of being trusted from the previous row.
            if (DelectFilesHodler.getInstance().contains(file))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox is flipped first and its new state decides whether the file is
                    // added to or removed from the selection, keeping the two in step.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        DelectFilesHodler.getInstance().putFile(file);
                    } else {
                        DelectFilesHodler.getInstance().removeFile(file);
                    }
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        Log.d("fileName", file.getFileName());
        holder.fileName.setText(file.getFileName());
        holder.fileSize.setText(FileUtils.getFileSize(file.getFileSize()));
        // If there is no user record or the record has no full name, the sender line falls back to
        // a fixed "unknown user" label.
        if (QbUsersDbManager.getInstance(context).getUserById(file.getUserId()) == null || QbUsersDbManager.getInstance(context).getUserById(file.getUserId()).getFullName() == null) {
            holder.fileSender.setText("来自：未知用户");
        } else {
            holder.fileSender.setText("来自：" + QbUsersDbManager.getInstance(context).getUserById(file.getUserId()).getFullName());
        }
        holder.fileDateSent.setText(TimeUtils.formatLongDate(file.getCreatedTime()));
        // The local copy is found purely by file name in the receive folder, so two records with
        // the same name resolve to the same file.
        final String path = FileUtils.getFileRecvPath() + file.getFileName();
        final File mFile = new File(path);
        // Fast path. The file record itself says downloaded (status 1) and the file is really on
        // disk.
        if (file.isDownLoad() == 1 && mFile.exists() && mFile.isFile()) {
            Log.d("isDownLoad----", file.getFileName());
            holder.imageFileExist.setVisibility(View.VISIBLE);
            holder.btnAction.setVisibility(View.GONE);
        } else {
            // With no linked message there is nothing else to check, so the action button is
            // shown.
            if (message == null || message.getId() == null) {
                // 没下载过
                holder.imageFileExist.setVisibility(View.GONE);
                holder.btnAction.setVisibility(View.VISIBLE);
            } else if (message.isDownLoad() == 1 && mFile.isFile() && mFile.exists()) {
                file.setDownLoad(1);
                Log.d("isDownLoad2----", file.getFileName());
                FilesDbManager.getInstance(context).updateFileDownLoadStatus(file.getFileToken(), 1);
                holder.imageFileExist.setVisibility(View.VISIBLE);
                holder.btnAction.setVisibility(View.GONE);
            } else {
                holder.imageFileExist.setVisibility(View.GONE);
                holder.btnAction.setVisibility(View.VISIBLE);
            }
        }
        // Cancels any Glide load still bound to this recycled ImageView so a late image from an
        // earlier row cannot overwrite the icon set below.
        Glide.with(context).clear(holder.fileImage);
        // The icon is chosen from the extension string returned for the name, and any value not
        // listed falls to the unknown-file icon.
        switch (GetPhoneFileUtils.getFileType(file.getFileName())) {
            case "txt":
                holder.fileImage.setImageResource(R.drawable.icon_file_txt);
                break;
            case "text":
            case "doc":
            case "docx":
                holder.fileImage.setImageResource(R.drawable.icon_file_word);
                break;
            case "pptx":
            case "ppt":
                holder.fileImage.setImageResource(R.drawable.icon_file_ppt);
                break;
            case "excel":
            case "xls":
            case "xlsx":
                holder.fileImage.setImageResource(R.drawable.icon_file_excel);
                break;
            case "pdf":
                holder.fileImage.setImageResource(R.drawable.icon_file_pdf);
                break;
            case "zip":
            case "rar":
            case "7z":
                holder.fileImage.setImageResource(R.drawable.icon_message_file);
                break;
            case "mp3":
            case "amr":
            case "aac":
            case "wav":
            case "wma":
                holder.fileImage.setImageResource(R.drawable.icon_file_audio);
                break;
            case "png":
            case "jpg":
            case "jpeg":
                // Thumbnail order: the embedded base64 thumb if params has one, otherwise the
                // received file loaded through Glide, otherwise a placeholder icon.
                if (file.getParams() == null || TextUtils.isEmpty(file.getParams().getThumb())) {
                    String realFilePath = FileUtils.getFileRecvPath() + file.getFileName();// 本地文件名称
                    if (FileUtils.isFileExist(realFilePath)) {
                        RequestOptions options = new RequestOptions();
                        options.fitCenter();
                        Glide.with(context)
                                .load(realFilePath)
                                .apply(options)
                                .into(holder.fileImage);
                    } else {
                        holder.fileImage.setImageResource(R.drawable.icon_file_img_unknown);
                    }
                } else {
                    Log.d("file_thumb", "do this---------3");
                    Bitmap bitmap = FileUtils.base64ToBitmap(file.getParams().getThumb());
                    // The scale type is set only in this branch. The Glide branch uses fitCenter
                    // through RequestOptions instead.
                    holder.fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.fileImage.setImageBitmap(bitmap);
                }
                break;
            case "mp4":
            case "avi":
            case "mkv":
            case "rmvb":
            case "wvm":
                // Same order as for images, except the fallback is the video icon.
                if (file.getParams() == null || TextUtils.isEmpty(file.getParams().getThumb())) {
                    String realFilePath = FileUtils.getFileRecvPath() + file.getFileName();// 本地文件名称
                    if (FileUtils.isFileExist(realFilePath)) {
                        RequestOptions options = new RequestOptions();
                        options.fitCenter();
                        Glide.with(context)
                                .load(realFilePath)
                                .apply(options)
                                .into(holder.fileImage);
                    } else {
                        holder.fileImage.setImageResource(R.drawable.icon_file_video);
                    }
                } else {
                    Log.d("file_thumb", "do this---------3");
                    Bitmap bitmap = FileUtils.base64ToBitmap(file.getParams().getThumb());
                    holder.fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.fileImage.setImageBitmap(bitmap);
                }
                break;
            default:
                holder.fileImage.setImageResource(R.drawable.icon_file_unknown);
                break;
        }
        // The reaction depends on the button's current text. When it shows the pause label, the
        // button switches to the download label, status 2 is stored on the record and in the
        // database, and the download for the file URL is paused.
        holder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.btnAction.getText().equals("下载")) {
                    TextUtils.isEmpty(file.getFileUrl());
                } else if (holder.btnAction.getText().equals("暂停")) {
                    holder.btnAction.setText("下载");
                    file.setDownLoad(2);
                    FilesDbManager.getInstance(context).updateFileDownLoadStatus(file.getFileToken(), 2);
                    DownloadManager.getInstance().pause(file.getFileUrl());
                }
            }
        });
        // The position is read with getLayoutPosition at click time rather than captured at bind,
        // so it stays correct after items move without a rebind.
        if (mOnItemClickListener != null) {
            holder.fileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.fileImage, pos);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Logs on every call, and RecyclerView calls this often during layout.
        Log.d("getItemCount", String.valueOf(myFiles.size()));
        return myFiles.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Receives the clicked icon view and its layout position in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * Caches the row's child views once per inflated row so binds avoid repeated findViewById
     * lookups.
     */
    class MyFileHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        ProgressBar fileProgress;
        TextView fileSize;
        TextView fileSender;
        TextView fileDateSent;
        TextView btnAction;
        ImageView fileImage, imageFileExist;
        CheckBox checkBox;

        public MyFileHolder(View view) {
            super(view);
            fileName = view.findViewById(R.id.text_file_name);
            fileSize = view.findViewById(R.id.file_size);
            fileSender = view.findViewById(R.id.file_sender);
            fileDateSent = view.findViewById(R.id.file_time);
            btnAction = view.findViewById(R.id.btn_action);
            fileImage = view.findViewById(R.id.image_file);
            imageFileExist = view.findViewById(R.id.image_file_exist);
            fileProgress = view.findViewById(R.id.progress_file);
            checkBox = view.findViewById(R.id.checkbox);

        }
    }
}
