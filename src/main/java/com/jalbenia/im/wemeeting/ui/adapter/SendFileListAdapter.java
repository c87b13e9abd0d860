/*
 * Lists a chat's file messages so the user can pick files to send, choosing each row's icon or
 * thumbnail from the message's extra file metadata. The picked set is held in the
 * SelectFilesHodler singleton rather than in this adapter; getView reads it to restore checkbox
 * state, and row taps update it, with at most 10 files allowed. A separate tap on the file icon
 * goes to the OnItemClickListener set through setOnItemClickListener. That listener must be set
 * before rows are bound, because getView attaches the icon handler only when one is present.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class SendFileListAdapter extends BaseListAdapter<QBChatMessage> {
    /**
     * The Activity used as the Glide context, so image loads follow this activity's lifecycle; it
     * is also used to reach the local user database.
     */
    private Activity context;
    /**
     * The list backing the base adapter; click handlers read from it by position instead of from
     * the fileMessage field.
     */
    List<QBChatMessage> fileMessages;
    /**
     * Overwritten on every getView call, so it holds whichever row was bound last and is valid
     * only during the current bind; the click handler therefore uses fileMessages.get(position).
     */
    private QBChatMessage fileMessage;

    public SendFileListAdapter(Activity context, List<QBChatMessage> fileMessages) {
        super(context, fileMessages);
        this.context = context;
        this.fileMessages = fileMessages;

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        fileMessage = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_select_file, null);
            holder = new ViewHolder();
            holder.checkBoxFile = (LinearLayout) view.findViewById(R.id.checkbox_file);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.vFileAvatar = (RelativeLayout) view.findViewById(R.id.layout_file_avatar);
            holder.imgFileAvatar = (ImageView) view.findViewById(R.id.image_file);
            holder.fileName = (TextView) view.findViewById(R.id.text_file_name);
            holder.fileSize = (TextView) view.findViewById(R.id.file_size);
            holder.fileSender = (TextView) view.findViewById(R.id.file_sender);
            holder.fileTime = (TextView) view.findViewById(R.id.file_time);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A missing or empty file type becomes unknown, which matches no case and falls through to
        // the generic icon. Types are lowercased, so PDF and pdf pick the same icon.
        String type;
        if (TextUtils.isEmpty( fileMessage.getExtra().getFileType())) {
            type = "unknown";
        }else {
            type = fileMessage.getExtra().getFileType().toLowerCase();
        }

        // Cancels any Glide load still pending on this recycled image view, so a slow earlier
        // request cannot overwrite the icon set below.
        Glide.with(context).clear(holder.imgFileAvatar);
        switch (type) {
            case "excel":
            case "xls":
            case "xlsx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_excel);
                break;
            case "text":
            case "doc":
            case "docx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_word);
                break;
            case "zip":
            case "rar":
            case "7z":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_message_file);
                break;
            case "pdf":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_pdf);
                break;
            case "ppt":
            case "pptx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_ppt);
                break;
            case "txt":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_txt);
                break;
            case "mp3":
            case "amr":
            case "aac":
            case "wav":
            case "wma":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_audio);
                break;
            case "png":
            case "jpg":
            case "jpeg":
                // Image thumbnails are tried in this order: the embedded base64 thumbnail from the
                // message extra, then the received copy at the receive folder path plus the file
                // name, then whatever the message body holds loaded through Glide, and last a
                // fixed unknown-image icon.
                if (fileMessage.getExtra()!=null&&!TextUtils.isEmpty(fileMessage.getExtra().getThumb())) {
                    Bitmap bitmap = FileUtils.base64ToBitmap(fileMessage.getExtra().getThumb());
                    holder.imgFileAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.imgFileAvatar.setImageBitmap(bitmap);
                } else {
                    String fFilePath = FileUtils.getFileRecvPath() + fileMessage.getExtra().getName();
                    if (FileUtils.isFileExist(fFilePath)) {
                        RequestOptions options = new RequestOptions();
                        options.fitCenter();
                        Glide.with(context).load(fFilePath).apply(options).into(holder.imgFileAvatar);
                    } else {
                        if (!TextUtils.isEmpty(fileMessage.getBody())) {
                            RequestOptions options = new RequestOptions();
                            options.fitCenter();
                            Glide.with(context).load(fileMessage.getBody()).apply(options).into(holder.imgFileAvatar);
                        } else {
                            holder.imgFileAvatar.setImageResource(R.drawable.icon_file_img_unknown);
                        }
                    }
                }
                break;
            case "mp4":
            case "avi":
            case "mkv":
            case "rmvb":
            case "wvm":
                // Videos use the same order without the body step: the embedded thumbnail, then
                // the local received file, then a generic video icon.
                if (fileMessage.getExtra()!=null&&!TextUtils.isEmpty(fileMessage.getExtra().getThumb())) {
                    Log.d("file_thumb", "do this---------3");
                    Bitmap bitmap = FileUtils.base64ToBitmap(fileMessage.getExtra().getThumb());
                    holder.imgFileAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.imgFileAvatar.setImageBitmap(bitmap);
                } else {
                    String fFilePath = FileUtils.getFileRecvPath() + fileMessage.getExtra().getName();
                    if (FileUtils.isFileExist(fFilePath)) {


                        RequestOptions options = new RequestOptions();
                        options.fitCenter();
                        Glide.with(context).load(fFilePath).apply(options).into(holder.imgFileAvatar);
                    } else {
                        holder.imgFileAvatar.setImageResource(R.drawable.icon_file_video);
                    }
                }
                break;
            default:
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_unknown);
                break;
        }
        Log.d("check1",String.valueOf(fileMessage.getExtra().getSize()));
        // Name and size come from the message extra, with the size formatted by
        // FileUtils.FormetFileSize; the send time is formatted by TimeUtils.formatLongDate.
        holder.fileName.setText(fileMessage.getExtra().getName());
        holder.fileSize.setText(FileUtils.FormetFileSize(fileMessage.getExtra().getSize()));
        // The sender name is set only when the sender is in the local user database with a full
        // name. Otherwise the text view is cleared.
        if (QbUsersDbManager.getInstance(context).getUserById(fileMessage.getSenderId()) !=null&&QbUsersDbManager.getInstance(context).getUserById(fileMessage.getSenderId()).getFullName() !=null){
            holder.fileSender.setText(QbUsersDbManager.getInstance(context).getUserById(fileMessage.getSenderId()).getFullName());
        } else {
            holder.fileSender.setText("");
        }
        holder.fileTime.setText(com.jalbenia.im.wemeeting.utils.TimeUtils.formatLongDate(fileMessage.getDateSent()));

        // The checked state comes from the shared selection on every bind, so a recycled row shows
        // whether its own message is picked.
        if (SelectFilesHodler.getInstance().contains(fileMessage)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // Row taps edit the shared selection. Example: with 10 files picked, tapping an unchecked
        // row only shows a short toast and changes nothing. Tapping a checked row unchecks it and
        // removes its message, which leaves 9.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SelectFilesHodler.getInstance().size()>=10&&!holder.checkBox.isChecked()){
                    Toaster.shortToast("文件数不能超过10个！");
                }else {
                    Log.d("check",String.valueOf(fileMessages.get(position).getExtra().getSize()));
                    // The checkbox is flipped first, and its new state decides whether the message
                    // is added to or removed from the selection.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        SelectFilesHodler.getInstance().putFile(fileMessages.get(position));
                    } else {
                        SelectFilesHodler.getInstance().removeFile(fileMessages.get(position));
                    }
                }
            }
        });

        // The handler reads the field only when tapped, but it is attached only to rows bound
        // while a listener was set.
        if (mOnItemClickListener!=null) {
            holder.imgFileAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(holder.imgFileAvatar, position);
                }
            });
        }
        return view;
    }
    //点击监听器的封装回调接口
    public interface OnItemClickListener{
        /**
         * Receives the tapped icon view and the row's position in the list.
         */
        void onItemClick(View view, int position);
    }

    //定义点击监听器成员变量
    OnItemClickListener mOnItemClickListener;
    /**
     * Replaces the icon-tap listener; rows already bound without a listener get a handler only
     * when they are bound again.
     */
    public void setOnItemClickListener(OnItemClickListener l){
        mOnItemClickListener=l;
    }

    public static class ViewHolder {
        LinearLayout checkBoxFile;
        CheckBox checkBox;
        RelativeLayout vFileAvatar;
        ImageView imgFileAvatar;
        TextView fileName;
        TextView fileSize;
        TextView fileSender;
        TextView fileTime;
    }
}
