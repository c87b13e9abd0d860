/*
 * Shows received chat files in an expandable list, with one group per age bucket and one child row
 * per file message, and lets the user tick up to ten of them. The caller supplies parallel lists:
 * groupList holds the header labels, and fileList holds the messages for each group at the same
 * index. Each child row picks an icon or thumbnail from the file type and shows the file's name,
 * size, sender and send time. Its tick mirrors the app-wide SelectFilesHodler singleton, which is
 * the shared store of ticked files. Tapping a row toggles it in that store, and tapping the icon
 * goes to an optional OnItemClickListener.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * These default labels are for today, yesterday, three, seven and thirty days ago. The
     * constructor replaces this list with its argument, so the headers show the caller's labels.
     */
    private List<String> groupList = new ArrayList<>(Arrays.asList("今天", "昨天", "三天前", "七天前", "30天前"));
    /**
     * Indexed like groupList: fileList.get(g) holds the file messages under header g, and children
     * are addressed by their position in that inner list.
     */
    List<List<QBChatMessage>> fileList = new ArrayList<>();
    /**
     * Each getChildView call overwrites this with the message being bound, so it only describes
     * the current row during that call.
     */
    private QBChatMessage fileMessage;
    /**
     * Optional. It is read at bind time, so only rows bound after it is set get an icon click
     * handler.
     */
    OnItemClickListener mOnItemClickListener;

    public FileExpandableListAdapter(Context context, List<String> groupList, List<List<QBChatMessage>> fileList) {
        this.context = context;
        this.groupList = groupList;
        this.fileList = fileList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when fileList is null or empty or the group's inner list is null, so a header
        // can show with no children.
        if (fileList != null && fileList.size() > 0 && fileList.get(groupPosition) != null) {
            return fileList.get(groupPosition).size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fileList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
        // to keep rows across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A recycled header view is reused, and its GroupHolder is read from the tag instead of
        // looking up the child views again.
        GroupHolder holder = null;
        if (convertView == null) {

            holder = new GroupHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.file_list_fragment_group, null);

            holder.groupName = (TextView) convertView.findViewById(R.id.tv_file_list_time);
            holder.arrow = (ImageView) convertView.findViewById(R.id.file_list_left_arrow);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // The arrow drawable is set on every bind, because a recycled header may last have been
        // shown in the other state.
        if (isExpanded) {
            holder.arrow.setBackgroundResource(R.drawable.ic_file_arrow_down);
        } else {
            holder.arrow.setBackgroundResource(R.drawable.ic_file_arrow_right);
        }

        holder.groupName.setText(groupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Everything below reads fileMessage, so setting it from the positions must stay the first
        // step.
        fileMessage = fileList.get(groupPosition).get(childPosition);
        final ChildHolder holder;
        // Same holder pattern as the header: views are looked up once per inflated row and cached
        // in the tag.
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_select_file, null);
            holder.checkBoxFile = (LinearLayout) convertView.findViewById(R.id.checkbox_file);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.vFileAvatar = (RelativeLayout) convertView.findViewById(R.id.layout_file_avatar);
            holder.imgFileAvatar = (ImageView) convertView.findViewById(R.id.image_file);
            holder.fileName = (TextView) convertView.findViewById(R.id.text_file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.fileSender = (TextView) convertView.findViewById(R.id.file_sender);
            holder.fileTime = (TextView) convertView.findViewById(R.id.file_time);

            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // An empty or missing type becomes "unknown", which matches no case and gets the generic
        // icon. Other types are lowercased, so "JPG" and "jpg" both take the image branch.
        String fileType = "";
        if (TextUtils.isEmpty(fileMessage.getExtra().getFileType())) {
            fileType = "unknown";
        } else {
            fileType = fileMessage.getExtra().getFileType().toLowerCase();
        }
        // Cancels any Glide load still pending on a recycled icon view, so an image requested for
        // an earlier row cannot land over the icon chosen below.
        Glide.with(context).clear(holder.imgFileAvatar);
        switch (fileType) {
            case "txt":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_txt);
                break;
            case "text":
            case "doc":
            case "docx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_word);
                break;
            case "ppt":
            case "pptx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_ppt);
                break;
            case "excel":
            case "xlsx":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_excel);
                break;
            case "pdf":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_pdf);
                break;
            case "zip":
            case "rar":
            case "7z":
                holder.imgFileAvatar.setImageResource(R.drawable.icon_message_file);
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
                // Images prefer the base64 thumbnail carried in the message extra. Without one,
                // the full file is loaded from the receive folder if it is there, and otherwise a
                // placeholder icon is shown.
                if (fileMessage.getExtra() != null &&
                        !TextUtils.isEmpty(fileMessage.getExtra().getThumb())) {
                    Bitmap bitmap = FileUtils.base64ToBitmap(fileMessage.getExtra().getThumb());
                    holder.imgFileAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.imgFileAvatar.setImageBitmap(bitmap);
                } else {
                    // The local path is the receive folder plus the file name from the extra. A
                    // file not yet present there falls through to the unknown-image icon.
                    String filePath = FileUtils.getFileRecvPath() + fileMessage.getExtra().getName();
                    if (FileUtils.isFileExist(filePath)) {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.fitCenter();
                        Glide.with(context).load(filePath).apply(requestOptions).into(holder.imgFileAvatar);
                    } else {
                        holder.imgFileAvatar.setImageResource(R.drawable.icon_file_img_unknown);
                    }
                }

                break;
            case "mp4":
            case "avi":
            case "mkv":
            case "rmvb":
            case "wvm":
                // Videos follow the same three steps as images: the embedded thumbnail, then a
                // local copy through Glide, then a generic video icon.
                if (fileMessage.getExtra() != null &&
                        !TextUtils.isEmpty(fileMessage.getExtra().getThumb())) {
                    Log.d("file_thumb", "do this---------3");
                    Bitmap bitmap = FileUtils.base64ToBitmap(fileMessage.getExtra().getThumb());
                    holder.imgFileAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.imgFileAvatar.setImageBitmap(bitmap);
                } else {
                    String filePath = FileUtils.getFileRecvPath() + fileMessage.getExtra().getName();
                    if (FileUtils.isFileExist(filePath)) {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.fitCenter();
                        Glide.with(context).load(filePath).apply(requestOptions).into(holder.imgFileAvatar);
                    } else {
                        holder.imgFileAvatar.setImageResource(R.drawable.icon_file_video);
                    }
                }


                break;
            default:
                holder.imgFileAvatar.setImageResource(R.drawable.icon_file_unknown);
                break;
        }


        Log.d("check1", String.valueOf(fileMessage.getExtra().getSize()));
        holder.fileName.setText(fileMessage.getExtra().getName());
        // The size stored in the extra is formatted for display by FileUtils.
        holder.fileSize.setText(FileUtils.FormetFileSize(fileMessage.getExtra().getSize()));
        // The sender name is only shown when the user is found locally and has a full name.
        if (QbUsersDbManager.getInstance(context).getUserById(fileMessage.getSenderId()) != null &&
                QbUsersDbManager.getInstance(context).getUserById(fileMessage.getSenderId())
                        .getFullName() != null)
            holder.fileSender.setText(QbUsersDbManager.getInstance(context)
                    .getUserById(fileMessage.getSenderId()).getFullName());
        else
            holder.fileSender.setText("");
        holder.fileTime.setText(TimeUtils.formatLongDate(fileMessage.getDateSent()));

        // The tick is restored from the shared selection store on every bind, because a recycled
        // row would otherwise keep the previous file's state.
        if (SelectFilesHodler.getInstance().contains(fileMessage)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // A new listener is set on every bind and captures this row's positions, so a recycled
        // view acts on the file it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Caps the selection at ten. With ten files held, tapping an unticked row only
                // shows a toast, but unticking a ticked row is still allowed (10 becomes 9).
                if (SelectFilesHodler.getInstance().size() >= 10 && !holder.checkBox.isChecked()) {
                    Toaster.shortToast("文件数不能超过10个！");
                } else {
                    // The checkbox is flipped first, and its new state decides whether the file is
                    // added or removed, keeping the box and the store in step.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        // Looks the message up by position rather than reading fileMessage, which
                        // later bindings will have replaced by the time the row is tapped.
                        SelectFilesHodler.getInstance().putFile(fileList.get(groupPosition).get(childPosition));
                    } else {
                        SelectFilesHodler.getInstance().removeFile(fileList.get(groupPosition).get(childPosition));
                    }
                }

            }
        });

        if (mOnItemClickListener != null) {
            // Icon taps go to the listener along with the tapped view and the row's group and
            // child positions.
            holder.imgFileAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(holder.imgFileAvatar, groupPosition, childPosition);
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable; ticking is handled by each row's own click listener
        // and the selection store.
        return false;
    }

    /**
     * Cached header views, stored as the tag of each inflated group row.
     */
    class GroupHolder {

        public TextView groupName;
        public ImageView arrow;
    }

    /**
     * Cached child-row views, stored as the tag of each inflated file row.
     */
    class ChildHolder {
        LinearLayout checkBoxFile;
        CheckBox checkBox;
        RelativeLayout vFileAvatar;
        ImageView imgFileAvatar;
        TextView fileName, fileSize, fileSender, fileTime;
    }

    /**
     * Receives icon taps; the positions index into groupList and fileList.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int groupPosition, int childPosition);
    }

    // 设置Item点击监听
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Must be called before rows are bound, because getChildView only attaches the icon click
        // handler when a listener is present.
        this.mOnItemClickListener = listener;
    }
}
