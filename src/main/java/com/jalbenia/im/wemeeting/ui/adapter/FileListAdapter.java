/*
 * Binds a list of file-carrying chat messages into rows that show an icon chosen by file
 * extension, plus the name, size, sender, send time and a download/pause control. In edit mode,
 * onBindViewHolder reads the static flag on MyAllFilesActivity and the shared SelectFilesHodler
 * singleton to show checkboxes and record the selection. A row counts as downloaded only when the
 * file exists under the receive directory and the stored copy of the message is marked downloaded.
 * Otherwise the button's own text holds the row state: "下载" calls startDownloadNoToken, which asks
 * IMManager for the file before handing the URL to DownloadManager, and "暂停" pauses it. Both
 * download paths report progress to ObserverManager, write the status to the message and file
 * databases on success, and call notifyDataSetChanged so every row is rebound.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.DownLoadFileEntity;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.FilesDbManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.ui_demo.activity.MyAllFilesActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.MyToast;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.wemeeting.utils.download.DownloadListner;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.File;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileHolder> {

    /**
     * Incremented at the start of each download method and decremented only in the success
     * callbacks, on the UI thread.
     */
    int DownLoadCout = 0;
    /**
     * Used for inflation, Glide and the database managers. It must be an Activity whenever a
     * download runs, because every download callback casts it to Activity to call runOnUiThread.
     */
    Context context;
    OnItemClickListener mOnItemClickListener;
    /**
     * Held by reference, not copied. getItemCount and onBindViewHolder read it directly, so
     * changes the caller makes appear only after a notify call.
     */
    private List<QBChatMessage> fileMessages;

    public FileListAdapter(Context context, List<QBChatMessage> fileMessages) {
        this.context = context;
        this.fileMessages = fileMessages;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot is required because RecyclerView attaches the row view
        // itself.
        return new FileHolder(LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final FileHolder holder, int position) {
        final QBChatMessage message = fileMessages.get(position);

        // Edit mode is a static flag read at bind time, so switching it changes the visible rows
        // only after they are rebound.
        if (MyAllFilesActivity.EDIT_MODE) {
            holder.vCheckBox.setVisibility(View.VISIBLE);
            // The checked state is restored from the shared selection on every bind. Holders are
            // recycled, and without this a row would keep the check of the message it showed
            // before.
            if (SelectFilesHodler.getInstance().contains(message)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // A tap anywhere on the row flips the box first, then adds or removes the message
            // based on the new state, so the selection and the box stay in step.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        SelectFilesHodler.getInstance().putFile(message);
                    } else {
                        SelectFilesHodler.getInstance().removeFile(message);
                    }
                }
            });
        } else {
            holder.vCheckBox.setVisibility(View.GONE);
            // Clearing the listener stops a recycled holder from toggling the selection after edit
            // mode ends.
            holder.itemView.setOnClickListener(null);
        }

        // When the message has no extra, only the checkbox state is refreshed. The icon, texts and
        // listeners keep whatever the recycled holder showed last.
        if (message.getExtra() != null) {
            //根据文件类型设置图标
            Glide.with(context).clear(holder.fileImage);
            // The extension is lower-cased before matching, so "JPG" takes the image branch. Any
            // extension not listed gets the unknown-file icon, and "text" and "excel" share icons
            // with doc and xls.
            switch (message.getExtra().getFileType().toLowerCase()) {
                case "mp3":
                case "amr":
                case "aac":
                case "wav":
                case "wma":
                    holder.fileImage.setImageResource(R.drawable.icon_file_audio);
                    break;
                case "text":
                case "doc":
                case "docx":
                    holder.fileImage.setImageResource(R.drawable.icon_file_word);
                    break;
                case "ppt":
                case "pptx":
                    holder.fileImage.setImageResource(R.drawable.icon_file_ppt);
                    break;
                case "excel":
                case "xls":
                case "xlsx":
                    holder.fileImage.setImageResource(R.drawable.icon_file_excel);
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                    //get thumb
                    if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra().getThumb())) {
                        Log.d("file_thumb", "do this---------3");
                        Bitmap bitmap = FileUtils.base64ToBitmap(message.getExtra().getThumb());
                        // FIT_CENTER is set on the view only on the bitmap path. The Glide path
                        // gets the same fitting from the request option instead.
                        holder.fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.fileImage.setImageBitmap(bitmap);
                    } else {
                        // The local path is the receive directory plus the last segment of the
                        // extra's name. For example, a name of "a/b/c.jpg" is looked up at
                        // getFileRecvPath() + "c.jpg".
                        String filePath = FileUtils.getFileRecvPath() + localFileName(message.getExtra().getName());
                        if (FileUtils.isFileExist(filePath)) {
                            RequestOptions options = new RequestOptions();
                            options.fitCenter();
                            Glide.with(context).load(filePath).apply(options).into(holder.fileImage);
                        } else {
                            holder.fileImage.setImageResource(R.drawable.icon_file_img_unknown);
                        }
                    }
                    break;
                case "mp4":
                case "avi":
                case "mkv":
                case "rmvb":
                case "wvm":
                    //get thumb
                    if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra().getThumb())) {
                        Log.d("file_thumb", "do this---------3");
                        Bitmap bitmap = FileUtils.base64ToBitmap(message.getExtra().getThumb());
                        holder.fileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.fileImage.setImageBitmap(bitmap);
                    } else {
                        String filePath = FileUtils.getFileRecvPath() + localFileName(message.getExtra().getName());
                        if (FileUtils.isFileExist(filePath)) {
                            RequestOptions options = new RequestOptions();
                            options.fitCenter();
                            Glide.with(context).load(filePath).apply(options).into(holder.fileImage);
                        } else {
                            holder.fileImage.setImageResource(R.drawable.icon_file_video);
                        }
                    }
                    break;
                case "pdf":
                    holder.fileImage.setImageResource(R.drawable.icon_file_pdf);
                    break;
                case "zip":
                case "rar":
                case "7z":
                    holder.fileImage.setImageResource(R.drawable.icon_message_file);
                    break;
                case "txt":
                    holder.fileImage.setImageResource(R.drawable.icon_file_txt);
                    break;
                default:
                    holder.fileImage.setImageResource(R.drawable.icon_file_unknown);
                    break;
            }

            holder.fileName.setText(message.getExtra().getName());
            holder.fileSize.setText(FileUtils.getFileSize(message.getExtra().getSize()));
            // The sender id is looked up in the local user database. "来自：" labels the sender, and
            // both an unknown user and a null full name show the unknown-user text.
            if (QbUsersDbManager.getInstance(context).getUserById(message.getSenderId()) != null) {
                if (QbUsersDbManager.getInstance(context).getUserById(message.getSenderId()).getFullName() != null) {
                    holder.fileSender.setText("来自：" + QbUsersDbManager.getInstance(context).getUserById(message.getSenderId()).getFullName());
                } else {
                    holder.fileSender.setText("来自：未知用户");
                }
            } else {
                holder.fileSender.setText("来自：未知用户");
            }


            holder.fileDateSent.setText(TimeUtils.formatLongDate(message.getDateSent()));
            // The downloaded flag comes from the stored copy of the message, not the bound one. A
            // file on disk counts only when that flag is 1, so a file left by an unfinished
            // download still shows the button.
            QBChatMessage saveMessage = MessageDbManager.getInstance(context).getFileMessageByMessageId(message.getId());
            String filePath = FileUtils.getFileRecvPath() + localFileName(message.getExtra().getName());
            File file = new File(filePath);
            if (file.exists() && file.isFile() && saveMessage.isDownLoad() == 1) {
                holder.imageFileExist.setVisibility(View.VISIBLE);
                holder.btnAction.setVisibility(View.GONE);

            } else {
                holder.imageFileExist.setVisibility(View.GONE);
                holder.btnAction.setVisibility(View.VISIBLE);
                // The message body is the download URL and serves as DownloadManager's key. If a
                // transfer for it is already running, for example one started before the row
                // scrolled away, startDownLoad attaches a new listener so this holder receives
                // progress.
                if (DownloadManager.getInstance().isDownloading(message.getBody())) {
                    holder.btnAction.setText("暂停");
                    startDownLoad(holder, message);
                    holder.fileDateSent.setVisibility(View.GONE);
                    holder.fileProgress.setVisibility(View.VISIBLE);
                } else {
                    holder.btnAction.setText("下载");
                    holder.fileDateSent.setVisibility(View.VISIBLE);
                    holder.fileProgress.setVisibility(View.GONE);
                }
            }

            // The button's visible text is its only state. The listener compares it exactly
            // against "下载" and "暂停", so the texts set here, in onBindViewHolder and in the
            // download callbacks must stay identical.
            holder.btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.btnAction.getText().equals("下载")) {
                        // An empty body means there is no URL. The failure is shown and the button
                        // stays in its download state.
                        if (TextUtils.isEmpty(message.getBody())) {
                            MyToast.makeText(context, "下载失败", 2000, R.drawable.icon_fail).show();
                            Toaster.shortToast("无效的链接");
                            return;
                        }
                        // The row switches to its progress look before the network call. The
                        // failure and error callbacks switch it back.
                        holder.btnAction.setText("暂停");
                        holder.fileDateSent.setVisibility(View.GONE);
                        holder.fileProgress.setVisibility(View.VISIBLE);

                        startDownloadNoToken(holder, message);
                    } else if (holder.btnAction.getText().equals("暂停")) {
                        // Pausing only resets the label and asks DownloadManager to pause by URL.
                        // The listeners' onPause callbacks are empty, so nothing else in the row
                        // changes here.
                        holder.btnAction.setText("下载");
                        DownloadManager.getInstance().pause(message.getBody());
                    }
                }
            });

            // Icon listeners are installed only when a listener was set before this bind.
            if (mOnItemClickListener != null) {
                //为文件图标设置监听器
                holder.fileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position is read at click time rather than captured at bind,
                        // so it stays correct after items are inserted or removed.
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.fileImage, position);
                    }
                });
                holder.fileImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.fileImage, position);
                        // Returning false leaves the long press unconsumed, so Android also
                        // delivers the normal click when the finger lifts.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * 开始下载文件
     */
    final void startDownloadNoToken(final FileHolder holder, final QBChatMessage message) {
        DownLoadCout++;
        String fileId = "";
        if (message != null && !TextUtils.isEmpty(message.getBody())) {
            String fileUrl = message.getBody();
            // The file id is the URL's last path segment, so a URL ending in "/files/abc123" gives
            // "abc123". With no slash, lastIndexOf returns -1 and the whole string is kept.
            fileId = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            Log.e("---fileId：", fileId);
        }
        if (TextUtils.isEmpty(message.getBody())) {
            Toaster.shortToast("下载链接出错");
            return;
        }
        // downloadFile is called with the sender id as well as the file id, so both must be
        // present.
        if (TextUtils.isEmpty(message.getSenderId())) {
            Toaster.shortToast("发送者id为空");
            return;
        }
        // A final copy is needed so the anonymous callbacks below can capture it.
        final String finalFileId = fileId;
        IMManager.getInstance().downloadFile(fileId, message.getSenderId(), new QBEntityCallback<DownLoadFileEntity>() {
            @Override
            public void onSuccess(DownLoadFileEntity downLoadFileEntity, Bundle bundle) {
                // Only a response code of 200 starts the transfer. Any other code restores the row
                // and shows the server's message, or a generic failure text when that message is
                // empty.
                if (downLoadFileEntity.getCode() == 200) {
                    // The file is saved under the same receive directory and localFileName that
                    // onBindViewHolder checks, so the next bind finds it.
                    DownloadManager.getInstance().add(message.getBody(), FileUtils.getFileRecvPath(), localFileName(message.getExtra().getName()), new DownloadListner() {
                        @Override
                        public void onDownloadSuccess() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DownLoadCout--;
                                    //更改消息下载状态为已下载
                                    message.setDownLoad(1);
                                    //存入db
                                    MessageDbManager.getInstance(context).updateFileDownloadStatus(message.getId(), true, 1, null);
                                    // Here the file database is updated by the id taken from the
                                    // URL, whereas startDownLoad uses the file token stored in the
                                    // extra.
                                    FilesDbManager.getInstance(context).updateFileDownLoadStatus(finalFileId, 1);
                                    holder.btnAction.setVisibility(View.GONE);
                                    holder.fileDateSent.setVisibility(View.VISIBLE);
                                    holder.fileProgress.setVisibility(View.GONE);
                                    holder.imageFileExist.setVisibility(View.VISIBLE);
                                    // The holder may already show a different message after
                                    // recycling. Rebinding every row lets each one recompute its
                                    // state from the database and disk.
                                    notifyDataSetChanged();
                                }
                            });
                            //更新observer 进度
                            ObserverManager.getInstance().notifyObserver(message.getId(), 100, true);
                            MyToast.makeText(context, "下载成功", 2000, R.drawable.icon_success).show();
                        }

                        @Override
                        public void onDownloading(final float progress) {
                            //更新observer 进度
                            ObserverManager.getInstance().notifyObserver(message.getId(), (int) (progress * 100), true);

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.fileProgress.setVisibility(View.VISIBLE);
                                    holder.fileProgress.setProgress((int) (progress * 100));
                                }
                            });
                        }

                        @Override
                        public void onDownloadFailed() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.btnAction.setText("下载");
                                    holder.fileDateSent.setVisibility(View.VISIBLE);
                                    holder.fileProgress.setVisibility(View.GONE);
                                    notifyDataSetChanged();
                                }
                            });
                            MyToast.makeText(context, "下载失败", 2000, R.drawable.icon_fail).show();
                        }

                        // Cancel and pause need no handling here. The pause label is already set
                        // by the button click.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onPause() {
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.btnAction.setText("下载");
                            holder.fileDateSent.setVisibility(View.VISIBLE);
                            holder.fileProgress.setVisibility(View.GONE);
                            notifyDataSetChanged();
                        }
                    });
                    if (!TextUtils.isEmpty(downLoadFileEntity.getMessage())) {
                        MyToast.makeText(context, downLoadFileEntity.getMessage(), 2000, R.drawable.icon_fail).show();
                    } else {
                        MyToast.makeText(context, "下载失败", 2000, R.drawable.icon_fail).show();
                    }

                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.btnAction.setText("下载");
                        holder.fileDateSent.setVisibility(View.VISIBLE);
                        holder.fileProgress.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
                Toaster.shortToast(e.getMessage());

            }
        });


    }

    /**
     * Attaches a listener to a transfer already running for this URL, without asking IMManager
     * first. Unlike startDownloadNoToken, its success handling depends on the dialog type and on
     * who sent the message.
     */
    private void startDownLoad(final FileHolder holder, final QBChatMessage message) {

        DownLoadCout++;
        DownloadManager.getInstance().add(message.getBody(), FileUtils.getFileRecvPath(), localFileName(message.getExtra().getName()), new DownloadListner() {
            @Override
            public void onDownloadSuccess() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownLoadCout--;
                        //更改消息下载状态为已下载
                        message.setDownLoad(1);
                        //存入db
                        //如果是群组聊天的别人发送的消息需要存FileMessageModel
                        if (!TextUtils.isEmpty(message.getDialogId()) && QbDialogDbManager.getInstance(context).getDialogById(message.getDialogId()).getType().equals(QBDialogType.GROUP) && !message.getSenderId().equals(IMManager.getCurrentUser().getId())) {
                            // For a group dialog where another user sent the message, the extra is
                            // passed along so the message database can keep the file details.
                            MessageDbManager.getInstance(context).updateFileDownloadStatus(message.getId(), true, 1, message.getExtra());
                        } else {
                            // Every other case updates only the status. A private message from
                            // another user also copies the friend's token into the own-token field
                            // below.
                            MessageDbManager.getInstance(context).updateFileDownloadStatus(message.getId(), true, 1, null);

                            //更改文件token
                            if (!TextUtils.isEmpty(message.getDialogId()) && QbDialogDbManager.getInstance(context).getDialogById(message.getDialogId()).getType().equals(QBDialogType.PRIVATE) && !message.getSenderId().equals(IMManager.getCurrentUser().getId())) {
                                // The copy must happen before the file-database update below,
                                // which is keyed by the own token.
                                message.getExtra().setFileToken_own(message.getExtra().getFileToken_friend());
                            }
                        }
                        // The key is the own token, which for private messages from others was
                        // just set from the friend's token.
                        FilesDbManager.getInstance(context).updateFileDownLoadStatus(message.getExtra().getFileToken_own(), 1);
                        holder.btnAction.setVisibility(View.GONE);
                        holder.fileDateSent.setVisibility(View.VISIBLE);
                        holder.fileProgress.setVisibility(View.GONE);
                        holder.imageFileExist.setVisibility(View.VISIBLE);
                        // A full rebind corrects rows whose holder was recycled while the transfer
                        // ran.
                        notifyDataSetChanged();
                    }
                });
                //更新observer 进度
                ObserverManager.getInstance().notifyObserver(message.getId(), 100, true);
                MyToast.makeText(context, "下载成功", 2000, R.drawable.icon_success).show();
            }

            @Override
            public void onDownloading(final float progress) {
                //更新observer 进度
                ObserverManager.getInstance().notifyObserver(message.getId(), (int) (progress * 100), true);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.fileProgress.setVisibility(View.VISIBLE);
                        holder.fileProgress.setProgress((int) (progress * 100));
                    }
                });
            }

            @Override
            public void onDownloadFailed() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.btnAction.setText("下载");
                        holder.fileDateSent.setVisibility(View.VISIBLE);
                        holder.fileProgress.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
                // Failure restores the download label. The toast runs outside the posted runnable,
                // on whatever thread called the listener.
                MyToast.makeText(context, "下载失败", 2000, R.drawable.icon_fail).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPause() {
            }
        });
    }

    /**
     * Reduces a possibly path-like name to its last component, for example "docs/report.pdf" to
     * "report.pdf". A null name returns null.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    @Override
    public int getItemCount() {
        // Follows the shared list's current size, so any change to the list must be followed by a
        // notify call.
        return fileMessages.size();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }


    /**
     * Receives taps and long presses on a row's file icon, with the row's layout position at the
     * moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Caches a row's views once per inflation. vCheckBox is the container shown in edit mode,
     * while checkBox holds the checked state.
     */
    class FileHolder extends RecyclerView.ViewHolder {
        ImageView imageFileExist;
        ImageView fileImage;
        ProgressBar fileProgress;
        TextView fileName, fileSize, fileSender, fileDateSent, btnAction;
        View vCheckBox;
        CheckBox checkBox;

        public FileHolder(View itemView) {
            super(itemView);
            this.fileName = (TextView) itemView.findViewById(R.id.text_file_name);
            this.fileSize = (TextView) itemView.findViewById(R.id.file_size);
            this.fileSender = (TextView) itemView.findViewById(R.id.file_sender);
            this.fileDateSent = (TextView) itemView.findViewById(R.id.file_time);
            // A TextView used as a button, whose text doubles as the row's download state.
            this.btnAction = (TextView) itemView.findViewById(R.id.btn_action);
            this.fileImage = (ImageView) itemView.findViewById(R.id.image_file);
            this.imageFileExist = (ImageView) itemView.findViewById(R.id.image_file_exist);
            this.fileProgress = (ProgressBar) itemView.findViewById(R.id.progress_file);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            this.vCheckBox = itemView.findViewById(R.id.checkbox_file);
        }
    }

}
