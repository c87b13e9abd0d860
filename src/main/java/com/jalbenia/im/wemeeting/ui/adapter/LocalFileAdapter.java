/*
 * Shows the folders and files of a local directory as rows built from maps keyed fImg, fType,
 * fPath, fName, fInfo and fIsDir. A folder row shows a next arrow, and tapping it asks the
 * activity to load that folder's list. A file row shows a checkbox and builds a type-4
 * QBChatMessage whose ChatMessageExtra carries the file's name, size, type and path. The
 * SelectFilesHodler singleton holds the selection: each bind sets the checkbox from it, and each
 * tap adds or removes the message. Image rows get their thumbnail from Glide, and video rows from
 * FileUtils.getVideoThumbnail.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.activity.LocalFileActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LocalFileAdapter extends BaseListAdapter<Map<String,Object>> {
    /**
     * This is the same list handed to the base class, not a copy. The click handlers look up
     * fIsDir in it by position.
     */
    List<Map<String, Object>> localFile;
    /**
     * Kept as the concrete activity type because folder taps call its setTitleBackText and
     * loadFolderList.
     */
    LocalFileActivity context;


    public static class ViewHolder {


        ImageView imgFileAvatar,imgNext;
        TextView fileName,fileInfo;
        CheckBox checkBox;
        LinearLayout checkBoxFile;

    }

    public LocalFileAdapter(LocalFileActivity context, List<Map<String, Object>> fileItem) {
        super(context, fileItem);
        this.context = context;
        this.localFile = fileItem;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final Map<String, Object> item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_floder, null);
            holder = new ViewHolder();
            holder.checkBox=(CheckBox)convertView.findViewById(R.id.checkbox);
            holder.imgNext=(ImageView)convertView.findViewById(R.id.next_folder);
            holder.imgFileAvatar=(ImageView)convertView.findViewById(R.id.floder_img);
            holder.fileName=(TextView)convertView.findViewById(R.id.floder_name);
            holder.fileInfo=(TextView)convertView.findViewById(R.id.floder_info);
            convertView.setTag(holder);

        } else {
            holder=(ViewHolder)convertView.getTag();
            // Clearing the recycled view's pending Glide request stops an image started for an
            // earlier row from landing in this one.
            Glide.with(context).clear(holder.imgFileAvatar);
            holder.imgFileAvatar.setImageBitmap(null);
        }

            Log.d("file_position",String.valueOf(position));
            // The (int) cast unboxes the value, so every item needs an Integer resource id under
            // fImg. Image and video rows then replace this default icon.
            holder.imgFileAvatar.setImageResource((int)item.get("fImg"));
            // The extension match is exact and case-sensitive, so "PNG" or "JPG" keeps the default
            // icon.
            if (item.get("fType").equals("png") || item.get("fType").equals("jpg")||item.get("fType").equals("jpeg")) {

                RequestOptions options = new RequestOptions();
                options.fitCenter();
                Glide.with(context).load(new File(item.get("fPath").toString())).apply(options).into(holder.imgFileAvatar);
                }

            if (item.get("fType").equals("mp4")||item.get("fType").equals("rmvb")||item.get("fType").equals("wvm")||item.get("fType").equals("mov")){

                Log.d("file_thumb","do this---------3");
                // The frame is decoded on the UI thread at each bind, and again below for file
                // rows.
                Bitmap vidioThumb=FileUtils.getVideoThumbnail(item.get("fPath").toString());
                holder.imgFileAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imgFileAvatar.setImageBitmap(vidioThumb);


            }

        holder.fileName.setText(item.get("fName").toString());
        final QBChatMessage message=new QBChatMessage();
        // equals(true) compares against Boolean.TRUE, so only a Boolean true marks a folder. A
        // string "true" counts as a file.
        if (localFile.get(position).get("fIsDir").equals(true)) {
            holder.fileInfo.setText(item.get("fInfo").toString());
            holder.imgNext.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }else{

            holder.imgNext.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // fInfo holds a byte count for files, in any numeric or string form, because it goes
            // through String.valueOf and Double.parseDouble. The label reads "file size:" followed
            // by FileUtils.FormetFileSize's output.
            holder.fileInfo.setText("文件大小:"+ FileUtils.FormetFileSize(Double.parseDouble(String.valueOf(item.get("fInfo")))));

            message.setType(4);
            message.setSenderId(IMManager.getCurrentUser().getId());
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setName(item.get("fName").toString());
            // Parsing a value such as "2048.0" to a double and then to a long stores the size as
            // 2048.
            extra.setSize(Double.valueOf(String.valueOf(item.get("fInfo"))).longValue());
            extra.setFileType(item.get("fType").toString());
            extra.setFilePath(item.get("fPath").toString());
            if (item.get("fType").equals("png")  || item.get("fType").equals("jpg") || item.get("fType").equals("jpeg")) {
                       // The returned array is read as width at index 0 and height at index 1.
                       int[] wh = BitmapUtils.getImageWidthHeight(item.get("fPath").toString());
                       extra.setWidth(wh[0]);
                       extra.setHeight(wh[1]);
                       // For an image, the local body is the file itself. For a video, it is a
                       // saved thumbnail.
                       message.setLocalBody(item.get("fPath").toString());
            }
            message.setExtra(extra);

            if (item.get("fType").equals("mp4")||item.get("fType").equals("rmvb")||item.get("fType").equals("wvm")||item.get("fType").equals("mov")){

                Bitmap vidioThumb=FileUtils.getVideoThumbnail(item.get("fPath").toString());

                // Save the video thumbnail so it can be used as the message's local body; a video
                // with no readable frame has none.
                if (vidioThumb != null) {
                    // Naming the file with the current milliseconds means each bind of a video row
                    // writes a new jpg.
                    String path= FileUtils.getImgPath()+System.currentTimeMillis()+".jpg";
                    try {
                        BitmapUtils.saveBitmap(vidioThumb,path);
                        message.setLocalBody(path);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The id joins the prefix, name, type and position. For example, name "a", type "png"
            // at position 3 gives "wemeetingapng3", so rebinding the same row yields the same id.
            message.setId("wemeeting"+item.get("fName").toString()+item.get("fType").toString()+position);

            // The checkbox reflects the holder's state at every bind, so recycled rows do not
            // carry over another row's check.
            if (SelectFilesHodler.getInstance().contains(message)){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }

        }

        // The listener captures this bind's message, so a tap adds or removes the message with the
        // id built above.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (localFile.get(position).get("fIsDir").equals(true)) {
                        context.setTitleBackText("上一级");
                        context.loadFolderList(item.get("fPath").toString());

                    } else if (SelectFilesHodler.getInstance().size()>=10&&!holder.checkBox.isChecked()){

                        // This branch runs only when ten or more files are held and the box is
                        // unchecked. Unchecking a file stays possible at the limit.
                        Toaster.shortToast("文件数不能超过10个！");

                    }else{
                        // The box is toggled first, and its new state decides whether to add or
                        // remove the file.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        if (holder.checkBox.isChecked()) {
                            // A zero-byte file is rejected after the toggle, so the box is set
                            // back to unchecked and nothing is added.
                            if (Double.parseDouble(String.valueOf(item.get("fInfo"))) == 0) {
                                Toaster.shortToast("不能发送文件大小为0的文件！");
                                holder.checkBox.setChecked(false);

                            } else {
                                Log.d("file_position1", String.valueOf(position));
                                SelectFilesHodler.getInstance().putFile(message);

                            }
                        } else {
                            Log.d("file_position2", String.valueOf(position));
                            SelectFilesHodler.getInstance().removeFile(message);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The avatar listener is attached only when one was set before this row was bound.
        if (mOnAvatarClickListener != null) {
            holder.imgFileAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAvatarClickListener.onAvatarClick(holder.imgFileAvatar, position);
                }
            });
        }

        return convertView;
    }

    OnAvatarClickListener mOnAvatarClickListener;

    public void setOnAvatarClickListener(OnAvatarClickListener l) {
        mOnAvatarClickListener = l;
    }

    public interface OnAvatarClickListener {

        void onAvatarClick(View view, int position);
    }
}
