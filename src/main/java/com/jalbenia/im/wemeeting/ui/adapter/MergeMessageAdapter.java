/*
 * Renders the messages of one chat record, hosted by a MergeMessageDetailActivity, as rows of a
 * sticky-header list grouped under date headers. getView reuses or inflates a ViewHolder and sizes
 * several content panels from the screen width. It then decides from the previous row's sender
 * whether to draw the avatar, calls setMessageBody, setMessageInfo and setMessageAuthor, and
 * installs click listeners. setMessageBody and the click handler classify a message through the
 * same chain of type predicates, so the order of those checks decides both its panel and its click
 * action. updateProgerssBar lets a caller push transfer progress straight into a visible row.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBAttachment;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.location.activity.LocationActivity2;
import com.jalbenia.im.wemeeting.ui.activity.AttachmentImageActivity;
import com.jalbenia.im.wemeeting.ui.activity.MergeMessageDetailActivity;
import com.jalbenia.im.wemeeting.ui.util.MergeMessageOpenHodler;
import com.jalbenia.im.wemeeting.ui.widget.MaskedImageView;
import com.jalbenia.im.wemeeting.ui_demo.activity.CommonWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.ImageSizeUtil;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.jalbenia.im.wemeeting.utils.qb.PaginationHistoryListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.devspark.robototextview.widget.RobotoTextView;
import com.luck.picture.lib.PictureSelector;
import com.melink.bqmmsdk.widget.BQMMMessageText;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import android.support.annotation.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Messages come through the base class's getItem and getCount, and rows are inflated with its
 * inflater. The StickyListHeadersAdapter side adds getHeaderView and getHeaderId, which place one
 * date header above each run of rows that share a header id.
 */
public class MergeMessageAdapter extends BaseListAdapter<QBChatMessage>
        implements StickyListHeadersAdapter {

    /**
     * Set through setPaginationHistoryListener. downloadMore calls it without a null check, so the
     * setter has to run before downloadMore is reached.
     */
    private PaginationHistoryListener paginationListener;
    /**
     * Item count at the last page request. downloadMore compares against it, so one list size
     * triggers at most one request.
     */
    private int previousGetCount = 0;
    /**
     * Scratch value holding the body text view's current text size in pixels, truncated to int.
     * The call and plain-text branches of setMessageBody write it just before building their text.
     */
    private int size;
    /**
     * Written by getView for the current row and read by setMessageAuthor in the same call. It is
     * only meaningful between those two steps and is not per-row state.
     */
    private boolean ifShowAvatar = true;
    /**
     * Decides whether clicking a file message shows the upload-failure toast. It is passed on
     * unchanged when a nested record is opened in a new detail activity.
     */
    boolean ifSendSuccess = true;
    private String mergerMessageSenderId;
    /**
     * The hosting activity. It is the Android context for system services and Glide requests, and
     * the start argument for every activity opened on click.
     */
    MergeMessageDetailActivity context;

    /**
     * Callback contract taking the position of the row whose info was expanded.
     */
    public interface OnItemInfoExpandedListener {
        void onItemInfoExpanded(int position);
    }

    /**
     * Dialog the shown record belongs to; forwarded to MergeMessageDetailActivity.start when a
     * nested record is clicked.
     */
    String dialogId;

    /**
     * The list is handed to the base class, which serves it through getItem and getCount. The
     * other arguments are kept in fields for click handling and nested navigation.
     */
    public MergeMessageAdapter(MergeMessageDetailActivity context, List<QBChatMessage> chatMessages, String mergerMessageSenderId, String dialogId, boolean ifSendSuccess) {
        super(context, chatMessages);
        this.context = context;
        this.mergerMessageSenderId = mergerMessageSenderId;
        this.dialogId = dialogId;
        this.ifSendSuccess = ifSendSuccess;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View v;

        // First use of a row: inflate it and look up every child once, storing them in the holder
        // kept as the view tag, so later rebinds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();

            v = inflater.inflate(R.layout.list_item_merge_message, parent, false);
            holder.tvMessageTime = (TextView) v.findViewById(R.id.tv_message_time);
            holder.messageBodyTextView = (BQMMMessageText) v.findViewById(R.id.text_image_message);
            holder.messageAuthorTextView = (RobotoTextView) v.findViewById(R.id.text_message_author);
            holder.authorParentLayout = (LinearLayout) v.findViewById(R.id.layout_author_parent);
            holder.messageContainerLayout = (LinearLayout) v
                    .findViewById(R.id.layout_chat_message_container);
            holder.messageBodyContainerLayout = (RelativeLayout) v
                    .findViewById(R.id.layout_message_content_container);
            holder.messageInfoTextView = (TextView) v.findViewById(R.id.text_message_info);
            holder.attachmentImageView = (MaskedImageView) v.findViewById(R.id.image_message_attachment);
            holder.messageVoice = (LinearLayout) v.findViewById(R.id.message_voice);
            holder.incomingAvatarImageView = (ImageView) v.findViewById(R.id.image_incoming_avatar);
            holder.layoutIncomingAvatar = v.findViewById(R.id.layout_incoming_avatar);
            holder.incomingAvatarTextView = (TextView) v.findViewById(R.id.default_incoming_avatar);

            //location
            holder.parentMessageLocation = v.findViewById(R.id.message_location);
            holder.textLocation = (TextView) v.findViewById(R.id.message_location_address);
            holder.imageLocationMap = (MaskedImageView) v.findViewById(R.id.message_location_map);

            //business card
            holder.parentMessageCard = v.findViewById(R.id.message_business_card);
            holder.textCardUserName = (TextView) v.findViewById(R.id.message_card_name);
            holder.imageCardUserAvatar = (ImageView) v.findViewById(R.id.message_card_avatar);

            //file
            holder.parentMessageFile = v.findViewById(R.id.parent_message_file);
            holder.layoutDownloadProgress = v.findViewById(R.id.layout_file_download_progress);
            holder.fileProgressBar = (ProgressBar) v.findViewById(R.id.progress_download);
            holder.textMessageFileName = (TextView) v.findViewById(R.id.message_file_name);
            holder.textMessageFileSize = (TextView) v.findViewById(R.id.message_file_size);
            holder.tvFileStatus = (TextView) v.findViewById(R.id.tv_file_status);
            holder.imageFileType = (ImageView) v.findViewById(R.id.image_file_type);

            //short_video
            holder.viewShortVideo = v.findViewById(R.id.layout_short_video);
            holder.imgFiv = (MaskedImageView) v.findViewById(R.id.fiv);
            holder.tvVideoDuration = (TextView) v.findViewById(R.id.tv_duration);
            holder.tvVideoSize = (TextView) v.findViewById(R.id.tv_video_size);
            holder.gifVideoSending = (ImageView) v.findViewById(R.id.video_send);
            holder.imageVideoPlay = (ImageView) v.findViewById(R.id.video_play);

            //article
            holder.parentMessageArticle = v.findViewById(R.id.parent_message_article);
            holder.tvArticleTitle = (TextView) v.findViewById(R.id.article_title);
            holder.tvAeticleUrl = (TextView) v.findViewById(R.id.article_url);
            holder.imageArticle = (ImageView) v.findViewById(R.id.article_image);

            //merge_message
            holder.parentMergeMessage = (LinearLayout) v.findViewById(R.id.message_merge_forward);
            holder.tvMergeMessageTitle = (TextView) v.findViewById(R.id.merge_message_title);
            holder.tvMergeMessageContent = (LinearLayout) v.findViewById(R.id.merge_message_content);


            holder.layoutMessageBody = (LinearLayout) v.findViewById(R.id.layout_message_body);

            v.setTag(holder);
        } else {
            // Recycled row: the holder still points at views showing an earlier message, which is
            // why each body branch below sets the visibility of the panels explicitly.
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        // Screen metrics are read again for every row; the panel widths below are fractions of
        // dm.widthPixels.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Integer division happens first: on a 1080-pixel-wide screen this is (1080 / 20) * 11 =
        // 54 * 11 = 594 pixels.
        holder.messageBodyTextView.setMaxWidth((dm.widthPixels / 20) * 11);//设置聊天气泡的最大宽度为手机宽度的11/20
        // Half the screen width minus 15 pixels; with 1080 this is 540 - 15 = 525.
        holder.textLocation.setWidth(dm.widthPixels / 2 * 1 - 15);//设置位置名称宽度

        //设置位置地图大小
        ViewGroup.LayoutParams lp = holder.parentMessageLocation.getLayoutParams();
        // The location panel is half the screen wide and a quarter high, giving 540 by 270 pixels
        // on a 1080-pixel screen.
        lp.width = dm.widthPixels / 2 * 1;
        lp.height = dm.widthPixels / 4 * 1;
        holder.parentMessageLocation.setLayoutParams(lp);

        //设置名片消息宽度
        ViewGroup.LayoutParams lpCard = holder.parentMessageCard.getLayoutParams();
        lpCard.width = dm.widthPixels / 2 * 1;
        holder.parentMessageCard.setLayoutParams(lpCard);

        //设置合并转发消息宽度
        ViewGroup.LayoutParams llMergeMessage = holder.parentMergeMessage.getLayoutParams();
        llMergeMessage.width = dm.widthPixels / 2 * 1;
        holder.parentMergeMessage.setLayoutParams(llMergeMessage);

        //设置文章消息宽度
        ViewGroup.LayoutParams lpArticle = holder.parentMessageArticle.getLayoutParams();
        lpArticle.width = dm.widthPixels / 2 * 1;
        holder.parentMessageArticle.setLayoutParams(lpArticle);

        //设置聊天文件名最大宽度
        holder.textMessageFileName.setMaxWidth((dm.widthPixels / 20) * 11 - DensityUtils.dp2px(context, 51));

        //设置文件消息宽度
        ViewGroup.LayoutParams params = holder.parentMessageFile.getLayoutParams();
        params.width = dm.widthPixels / 2 * 1;
        holder.parentMessageFile.setLayoutParams(params);

        final QBChatMessage item = getItem(position);

        // A row shows the avatar unless it and the row above have the same non-empty sender id.
        // With senders A, A, B at positions 0 to 2, the avatar shows, hides, then shows again. An
        // empty id on either row forces it to show.
        if (position >= 1 && !TextUtils.isEmpty(item.getSenderId()) && !TextUtils.isEmpty(getItem(position - 1).getSenderId())) {

            if (item.getSenderId().equals(getItem(position - 1).getSenderId())) {
                ifShowAvatar = false;
            } else {
                ifShowAvatar = true;
            }

        } else {
            ifShowAvatar = true;
        }

        // setMessageAuthor reads the ifShowAvatar value computed just above, so this order must
        // hold. setMessageInfo fills the info text, which is hidden again before the row is
        // returned.
        setMessageBody(holder, item);
        setMessageInfo(item, holder);
        setMessageAuthor(holder, item);

        //---------item的点击事件------------------
        holder.layoutIncomingAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.start(context, item.getSenderId());
            }
        });
        //消息内容的点击事件
        holder.messageBodyContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Checked in the same order as setMessageBody. A message with attachments opens
                // the attachment viewer whatever its type, and type 4 image files are caught by
                // isImage before the later isFile test.
                if (hasAttachments(item)) {
                    // Only the first attachment is used, matching the image setMessageBody loads
                    // for the row.
                    QBAttachment attachment = item.getAttachments().iterator().next();
                    AttachmentImageActivity.start(context, attachment.getUrl());
                } else if (isImage(item)) {
                    // Type 4 messages with png, jpg or jpeg extensions land here. They never open
                    // the image pager and only show a toast when ifSendSuccess is false; type 3
                    // images open the pager.
                    if (isFile(item)) {
                        if (!ifSendSuccess) {
                            Toaster.shortToast("上传失败的文件！");
                        }
                    } else {
                        jumpImage(item);
                    }

                } else if (isVoice(item)) {
                    // 语音消息不处理点击
                } else if (isCall(item) && !isSystem(item)) {
                    // 通话消息不处理点击
                } else if (isShortVideo(item)) {
                    if (context instanceof MergeMessageDetailActivity) {
                        // The play source is chosen in rising priority: first a body starting with
                        // "http", then an existing local body file, then an existing extra file
                        // path. A message with a remote body and an existing extra file plays the
                        // file.
                        String play_url = "";
                        if (item.getBody() != null && item.getBody().startsWith("http")) {
                            play_url = item.getBody();
                        }
                        String localPath = item.getLocalBody();
                        if (!TextUtils.isEmpty(localPath)) {
                            File file = new File(localPath);
                            //判断本地是否存在此文件
                            if (file.exists()) {
                                play_url = localPath;
                            }
                        }
                        // getExtra() is dereferenced without a null test here, so short-video
                        // messages reaching this branch need their extra set.
                        String filePath = item.getExtra().getFilePath();
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            //判断本地是否存在此文件
                            if (file.exists()) {
                                play_url = filePath;
                            }
                        }
                        // When neither the body nor either local path qualifies, the empty string
                        // is what gets passed to the player.
                        PictureSelector.create(context).externalPictureVideo(play_url);
                    }
                } else if (isFile(item)) {
                    if (!ifSendSuccess) {
                        Toaster.shortToast("上传失败的文件");
                    }
                } else if (isArticle(item)) {
                    CommonWebActivity.start(context, item);
                } else if (isLocation(item)) {
                    // Opens the map only when both coordinates are present; otherwise the click
                    // does nothing.
                    if (context instanceof MergeMessageDetailActivity && item.getExtra().getLat() != null && item.getExtra().getLng() != null) {
                        LocationActivity2.start(context, item);
                    }
                } else if (isBusinessCard(item)) {
                    // Opens the profile of the recommended user stored in extra, not of the
                    // sender.
                    if (context instanceof MergeMessageDetailActivity && item.getExtra().getRecommend_user_id() != null) {
                        UserInfoActivity.start(context, item.getExtra().getRecommend_user_id());
                    }
                } else if (isMergeMessage(item)) {
                    // A nested record opens another detail screen keyed by this message's id,
                    // carrying the same dialog id and send flag.
                    if (context instanceof MergeMessageDetailActivity && item.getExtra().getMergeMessageList() != null) {
                        MergeMessageDetailActivity.start(context, item.getId(), dialogId, ifSendSuccess);
                    }
                }
            }
        });
        // The info line that setMessageInfo fills is hidden here for every row of this adapter.
        holder.messageInfoTextView.setVisibility(View.GONE);

        return v;
    }

    /**
     * Requests older history only when the top row is bound and the count has changed since the
     * last request. With 20 items, the first bind of row 0 requests and stores 20, and rebinding
     * row 0 at 20 does nothing. Once the list grows to 40, the next bind of row 0 requests again.
     */
    private void downloadMore(int position) {
        if (position == 0 && getCount() != previousGetCount) {
            paginationListener.downloadMore();
            previousGetCount = getCount();
        }
    }

    public void setPaginationHistoryListener(PaginationHistoryListener listener) {
        paginationListener = listener;
    }

    /**
     * Caches every child the row layout may need. setMessageBody chooses which content panel is
     * visible for the current message.
     */
    public static class ViewHolder {

        public TextView tvMessageTime;
        public BQMMMessageText messageBodyTextView;
        public RobotoTextView messageAuthorTextView;
        public TextView messageInfoTextView;
        public MaskedImageView attachmentImageView;
        public LinearLayout authorParentLayout, messageContainerLayout;
        public RelativeLayout messageBodyContainerLayout;
        public LinearLayout layoutMessageBody;
        public LinearLayout messageVoice;
        public ImageView incomingAvatarImageView;
        public TextView incomingAvatarTextView;
        public View layoutIncomingAvatar;

        //-----------location------------
        public View parentMessageLocation;
        public TextView textLocation;
        public MaskedImageView imageLocationMap;

        //------------card------------
        public View parentMessageCard;
        public TextView textCardUserName;
        public ImageView imageCardUserAvatar;

        //----------file-------------
        public View layoutDownloadProgress;
        public ProgressBar fileProgressBar;
        public TextView textMessageFileName, textMessageFileSize, tvFileStatus;
        public ImageView imageFileType, imageDownloadCancel;
        public View parentMessageFile;

        public View viewShortVideo;
        public MaskedImageView imgFiv;
        public TextView tvVideoDuration, tvVideoSize;
        public ImageView imageVideoPlay, gifVideoSending;

        //-------article---------
        public View parentMessageArticle;
        public TextView tvArticleTitle, tvAeticleUrl;
        public ImageView imageArticle;

        //--------merge_message-------
        public LinearLayout parentMergeMessage;
        public TextView tvMergeMessageTitle;
        public LinearLayout tvMergeMessageContent;
    }

    /**
     * Header row cache holding only the date text view.
     */
    private static class HeaderViewHolder {

        public TextView dateTextView;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;

        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.view_chat_message_header, viewGroup, false);

            holder.dateTextView = (TextView) view.findViewById(R.id.header_date_textview);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        final QBChatMessage item = getItem(i);
        // A zero send time leaves the text view's current text unchanged.
        if (item.getDateSent() != 0) {
            holder.dateTextView.setText(TimeUtils.formatLongDate(item.getDateSent()));
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dateTextView
                .getLayoutParams();
        // Only the first header gets the extra top margin. Every other header is reset to 0
        // because header views are recycled between positions.
        if (i == 0) {
            params.topMargin = ResourceUtils.getDimen(R.dimen.chat_date_header_top_margin);
        } else {
            params.topMargin = 0;
        }
        holder.dateTextView.setLayoutParams(params);
        return view;
    }

    @Override
    public long getHeaderId(int i) {
        QBChatMessage item = getItem(i);

        long hhmm = item != null ? TimeUtils.getHHmm(item.getDateSent()) : 0;
        long headerId = item != null ? TimeUtils.getDateAsHeaderId(item.getDateSent()) : 0;

        if (i == 0) {
            return headerId * 10000 + hhmm;
        }
        return headerId * 10000 + hhmm;
    }

    //合并消息详情内容的展示
    private void setMergeMessageContent(ViewHolder holder, QBChatMessage messageEntity) {
        // Rows are recycled, so the previous record's preview lines are removed before new ones
        // are added; without this the lines would pile up.
        holder.tvMergeMessageContent.removeAllViewsInLayout();
        //将原始数据复制一份
        List<QBChatMessage> mList = new ArrayList<>();
        // Sorting works on this new list, so the order of the message's own list is left
        // untouched. getExtra() and getMergeMessageList() must be non-null here.
        mList.addAll(messageEntity.getExtra().getMergeMessageList());
        //将消息内容按时间排序,最多展示四条数据
        Collections.sort(mList, new MergeMessageComparator());
        if (mList != null && mList.size() > 0) {
            for (int i = 0; i < mList.size(); i++) {
                // Stops after indexes 0 to 3, so at most four lines are shown even for longer
                // records.
                if (i == 4) break;
                Log.e("SelectMessagesHodler--", mList.get(i).toString());
                QBChatMessage messageInfo = mList.get(i);

                messageInfo.setBody(mList.get(i).getBody());
                String nickName = messageInfo.getExtra().getSenderName();
                String messageContent = "";
                // Type 1 and any unlisted type, such as 6, show their body text. Each other listed
                // type shows a fixed bracketed label in place of its content.
                switch (messageInfo.getType()) {
                    case 1:
                        messageContent = messageInfo.getBody();
                        break;
                    case 2:
                        messageContent = "[语音]";
                        break;
                    case 3:
                        messageContent = "[图片]";
                        break;
                    case 4:
                        messageContent = "[文件]";
                        break;
                    case 5:
                        messageContent = "[视频]";
                        break;
                    case 7:
                        messageContent = "[名片]";
                        break;
                    case 8:
                        messageContent = "[聊天记录]";
                        break;
                    case 9:
                        messageContent = "[位置]";
                        break;
                    case 10:
                        messageContent = "[链接]";
                        break;
                    default:
                        messageContent = messageInfo.getBody();
                        break;
                }
                // Each preview line is a single-line, 16sp, wrap-content text view holding the
                // sender name, a colon and the content.
                TextView tv = new TextView(context);
                tv.setTextSize(16);//设置字体大小
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setSingleLine();
                tv.setText(nickName + ":" + messageContent);
                holder.tvMergeMessageContent.addView(tv);
            }
        }
    }

    /**
     * Picks one content panel for the message through an if-else chain and hides the others it
     * sets. The order matters: attachments, images (type 3, or type 4 with an image extension),
     * voice, short video (type 5, or type 4 with a video extension), remaining type 4 files,
     * calls, type 1 stickers, location, card, article, nested record, then plain text for the
     * rest.
     */
    private void setMessageBody(ViewHolder holder, QBChatMessage qbChatMessage) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // The video panel is hidden up front and only the short-video branch turns it back on,
        // since the other branches do not touch it.
        holder.viewShortVideo.setVisibility(View.GONE);
        if (hasAttachments(qbChatMessage)) {
            QBAttachment attachment = qbChatMessage.getAttachments().iterator().next();

            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

            RequestOptions options = new RequestOptions();
            options.error(R.drawable.ic_error);
            options.dontTransform();
            // No transform is applied, so the image reaches the masked view in its own
            // proportions; the scale type set in the listener decides the cropping.
            Glide
                    .with(context)
                    .load(attachment.getUrl())
                    .listener(new RequestListener<Drawable>() {
                        // On failure the error drawable is centered inside rather than cropped.
                        // Returning false lets Glide still place the error drawable.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            e.printStackTrace();
                            holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return false;
                        }

                        // Once loaded, the masked view is resized to the size the target reports.
                        // Returning false leaves setting the drawable to Glide.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            SizeReadyCallback cb = new SizeReadyCallback() {
                                @Override
                                public void onSizeReady(int width, int height) {
                                    holder.attachmentImageView.setLayoutParam(width, height);
                                }
                            };
                            target.getSize(cb);
                            holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            return false;
                        }
                    }).apply(options)
                    .into(holder.attachmentImageView);

        } else if (isImage(qbChatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Type 4 image files that carry a thumbnail string are drawn from that decoded
            // thumbnail instead of loading the full file.
            if (isFile(qbChatMessage) && !TextUtils.isEmpty(qbChatMessage.getExtra().getThumb())) {
                Log.d("file_thumb", "do this---------1");

                Bitmap bitmap = FileUtils.base64ToBitmap(qbChatMessage.getExtra().getThumb());
                // Fallback 100 by 100 size when the thumbnail cannot be decoded; a decoded
                // bitmap's own width and height are passed through ImageSizeUtil instead.
                int[] areaImage = new int[]{100, 100};
                if (bitmap != null) {
                    areaImage = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
                }
                holder.attachmentImageView.setLayoutParam(areaImage[0], areaImage[1]);
                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.attachmentImageView.setImageBitmap(bitmap);

            } else {
                // Starts from the body. A remote body on a non-file message gets a fixed query
                // suffix appended; otherwise a local copy replaces the body only if that path
                // exists on disk.
                String imageUrl = qbChatMessage.getBody();
                if (!isFile(qbChatMessage) && qbChatMessage.getBody() != null && qbChatMessage.getBody().startsWith("http")) {
                    imageUrl = qbChatMessage.getBody() + "?imageView2/2/w/480/h/480";
                } else {
                    Log.d("imageUrl", "getLocalBody");
                    String localPath;
                    if (isFile(qbChatMessage)) {
                        localPath = FileUtils.getFileRecvPath() + qbChatMessage.getExtra().getName();
                    } else {
                        localPath = qbChatMessage.getLocalBody();
                    }
                    //判断本地是否存在此文件
                    if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                        imageUrl = localPath;
                    }
                }

                // Without an extra, a width and height of 1 are passed in. The result is final
                // because the load listener reads it later.
                final int[] finalWidthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context, qbChatMessage.getExtra() != null ? qbChatMessage.getExtra().getWidth() : 1, qbChatMessage.getExtra() != null ? qbChatMessage.getExtra().getHeight() : 1);

                Log.w("ChatAdapter", "imageUrl = " + imageUrl);
                // The layout tag holds the last URL bound to this recycled row. A different URL is
                // only logged, and the load still proceeds.
                if (holder.layoutMessageBody.getTag() != null && !holder.layoutMessageBody.getTag().equals(imageUrl)) {
                    Log.w("ChatAdapter", "imageUrl不同:" + holder.layoutMessageBody.getTag());
                }
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.ic_error);
                options.dontTransform();
                Glide.with(context).load(imageUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        e.printStackTrace();
                        holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.attachmentImageView.setLayoutParam(finalWidthAndHeight[0], finalWidthAndHeight[1]);
                        holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        return false;
                    }
                })
                        .apply(options)
                        .into(holder.attachmentImageView);
                // Stored after starting the load so the next rebind of this row can compare
                // against it.
                holder.layoutMessageBody.setTag(imageUrl);
            }
        } else if (isVoice(qbChatMessage)) {

            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

        } else if (isShortVideo(qbChatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.viewShortVideo.setVisibility(View.VISIBLE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

            if (qbChatMessage.getExtra() != null) {
                // The extra stores seconds; multiplying by 1000 gives the milliseconds passed to
                // timeParse.
                holder.tvVideoDuration.setText(TimeUtils.timeParse(qbChatMessage.getExtra().getSeconds() * 1000));
                holder.tvVideoSize.setText(getShortVideoSize(qbChatMessage.getExtra().getSize()));
            }
            Bitmap bitmap = null;
            // Default 300 by 400 pixel frame when no bitmap is available. A base64 thumbnail in
            // extra is preferred over the local body file.
            int areaImage[] = new int[]{300, 400};
            if (qbChatMessage.getExtra() != null && !TextUtils.isEmpty(qbChatMessage.getExtra().getThumb())) {
                bitmap = FileUtils.base64ToBitmap(qbChatMessage.getExtra().getThumb());
            } else if (!TextUtils.isEmpty(qbChatMessage.getLocalBody())) {
                Log.e("ChatAdapter", "getLocalBody = " + qbChatMessage.getLocalBody());
                bitmap = BitmapUtils.getBitmap(qbChatMessage.getLocalBody());
            }
            if (bitmap != null) {
                areaImage = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
            }
            // New params are copied from the current ones so the existing layout rules are kept
            // while width and height change.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.viewShortVideo.getLayoutParams());
            params.width = areaImage[0];
            params.height = areaImage[1];
            holder.viewShortVideo.setLayoutParams(params);
            holder.imgFiv.setLayoutParam(areaImage[0], areaImage[1]);
            holder.imgFiv.setImageBitmap(bitmap);
        } else if (isFile(qbChatMessage)) {

            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

            if (qbChatMessage.getExtra() != null) {
                holder.textMessageFileName.setText(qbChatMessage.getExtra().getName());
                holder.textMessageFileSize.setText(getFileSize(qbChatMessage.getExtra().getSize()));
            }
            // Expected location of a received file: the receive directory joined with the file
            // name from extra.
            final String path = FileUtils.getFileRecvPath() + qbChatMessage.getExtra().getName();
            Log.d("isDownLoad", qbChatMessage.isDownLoad() + "------" + qbChatMessage.isAboutMe());
            // The download flag is reloaded from the message database on every bind, so the label
            // follows the stored state rather than the in-memory copy.
            qbChatMessage.setDownLoad(MessageDbManager.getInstance(context)
                    .getIsDownLoadByMessageId(qbChatMessage.getId()));

            // isIncoming returns true for every message, so this branch labels the file rows. A
            // flag of 1 reads as downloaded, 2 as cancelled and any other value as not downloaded,
            // and the progress views are hidden.
            if (isIncoming(qbChatMessage)) {
                if (qbChatMessage.isDownLoad() == 1) {
                    holder.tvFileStatus.setText("已下载");
                } else if (qbChatMessage.isDownLoad() == 2) {
                    holder.tvFileStatus.setText("已取消");
                } else {
                    holder.tvFileStatus.setText("未下载");
                }
                holder.layoutDownloadProgress.setVisibility(View.GONE);
                holder.fileProgressBar.setVisibility(View.GONE);
            } else {
                // For outgoing rows, success and the two failure states hide the progress. Any
                // other state shows the percentage from ObserverManager, or 0% when it has no
                // instance.
                if (qbChatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
                    holder.tvFileStatus.setText("已发送");
                    holder.layoutDownloadProgress.setVisibility(View.GONE);
                    holder.fileProgressBar.setVisibility(View.GONE);
                } else if (qbChatMessage.getSendState().equals(QBMessageState.FAILURE) || qbChatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    holder.tvFileStatus.setText("已取消");
                    holder.layoutDownloadProgress.setVisibility(View.GONE);
                    holder.fileProgressBar.setVisibility(View.GONE);
                } else {

                    holder.layoutDownloadProgress.setVisibility(View.VISIBLE);
                    holder.fileProgressBar.setVisibility(View.VISIBLE);
                    if (ObserverManager.getInstance() != null) {
                        holder.fileProgressBar.setProgress(ObserverManager.getInstance().getCurrentProgress(qbChatMessage.getId()));
                        holder.tvFileStatus.setText(ObserverManager.getInstance().getCurrentProgress(qbChatMessage.getId()) + "%");
                    } else {
                        holder.fileProgressBar.setProgress(0);
                        holder.tvFileStatus.setText("0%");
                    }
                }
            }

            String fileType = qbChatMessage.getExtra().getFileType();
            if (TextUtils.isEmpty(fileType)) {
                holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
            } else {
                // Lowercased first, so "PDF" and "pdf" match the same case. Archive extensions
                // share one icon, and unknown or empty types get the unknown-file icon.
                switch (fileType.toLowerCase()) {
                    case "pdf":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_pdf);
                        break;
                    case "doc":
                    case "docx":
                    case "text":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_word);
                        break;
                    case "ppt":
                    case "pptx":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_ppt);
                        break;
                    case "txt":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_txt);
                        break;
                    case "excel":
                    case "xls":
                    case "xlsx":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_excel);
                        break;
                    case "zip":
                    case "rar":
                    case "7z":
                        holder.imageFileType.setImageResource(R.drawable.icon_message_file);
                        break;
                    case "mp3":
                    case "amr":
                    case "aac":
                    case "wav":
                    case "wma":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_audio);
                        break;
                    default:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                        break;
                }
            }

        } else if (isCall(qbChatMessage) && !isSystem(qbChatMessage)) {
            // The text size is read before building the expression string because
            // getExpressionString takes it as an argument.
            size = (int) holder.messageBodyTextView.getTextSize();
            holder.messageBodyTextView.setText(ExpressionUtil.getExpressionString(context, qbChatMessage.getBody(), holder.messageBodyTextView, size));
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);

            Drawable drawable;
            // A call type of "1" shows the video icon and anything else the audio icon.
            // getCallType() must not be null here.
            if (qbChatMessage.getExtra().getCallType().equals("1")) {
                drawable = context.getResources().getDrawable(R.drawable.icon_video_call);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.icon_audio_call);
            }
            // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
            // minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Incoming calls put the icon left of the text, outgoing ones right of it.
            if (isIncoming(qbChatMessage)) {
                holder.messageBodyTextView.setCompoundDrawables(drawable, null, null, null);
            } else {
                holder.messageBodyTextView.setCompoundDrawables(null, null, drawable, null);
            }
            holder.messageBodyTextView.setCompoundDrawablePadding(24);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

        } else if (isSticker(qbChatMessage)) {
            // Plain text goes in first, then showSticker renders the sticker data. If the JSON
            // cannot be parsed, the row keeps the plain body.
            holder.messageBodyTextView.setText(qbChatMessage.getBody());

            try {
                JSONArray stickerJSONArray = new JSONArray(qbChatMessage.getExtra().getStickerData());
                holder.messageBodyTextView.showSticker(stickerJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            // Clearing the compound drawables removes a call icon left on this recycled text view
            // by an earlier bind.
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isLocation(qbChatMessage)) {
            String address = qbChatMessage.getBody();
            if (qbChatMessage.getExtra() != null) {
                // The map image comes from the base64 thumbnail in extra, while the address text
                // comes from the body.
                Bitmap bitmap = FileUtils.base64ToBitmap(qbChatMessage.getExtra().getThumb());
                holder.imageLocationMap.setImageBitmap(bitmap);
            }
            holder.textLocation.setText(address);

            holder.parentMessageLocation.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isBusinessCard(qbChatMessage)) {
            // The card avatar uses the generic dialog icon both while loading and on failure; the
            // body holds the shown name.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_dialog_1v1);
            options.error(R.drawable.icon_dialog_1v1);
            Glide.with(context)
                    .load(qbChatMessage.getExtra().getRecommend_user_avatar())
                    .apply(options)
                    .into(holder.imageCardUserAvatar);
            holder.textCardUserName.setText(qbChatMessage.getBody());
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.VISIBLE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isArticle(qbChatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.VISIBLE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // The title is only set when extra has one. The body is shown as the URL line.
            if (qbChatMessage.getExtra() != null && !TextUtils.isEmpty(qbChatMessage.getExtra().getArticleTitle())) {
                holder.tvArticleTitle.setText(qbChatMessage.getExtra().getArticleTitle());
            }
            holder.tvAeticleUrl.setText(qbChatMessage.getBody());

            // An empty URL is handed to Glide when extra has no image. The error drawable is the
            // same unknown-file icon as the placeholder.
            String imageUrl = "";
            if (qbChatMessage.getExtra() != null && !TextUtils.isEmpty(qbChatMessage.getExtra().getArticleImageUrl())) {
                imageUrl = qbChatMessage.getExtra().getArticleImageUrl();
            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_file_unknown);
            options.error(R.drawable.icon_file_unknown);
            Glide.with(context).load(imageUrl).apply(options).into(holder.imageArticle);

        } else if (isMergeMessage(qbChatMessage)) {
            // The preview is drawn only while the counter kept by MergeMessageOpenHodler is at
            // most 3. Above that, the row shows a fixed text in the plain body view instead.
            if (MergeMessageOpenHodler.getInstance().getOpenNum() <= 3) {
                holder.parentMessageLocation.setVisibility(View.GONE);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.layoutMessageBody.setVisibility(View.VISIBLE);
                holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);

                holder.attachmentImageView.setVisibility(View.GONE);
                holder.messageVoice.setVisibility(View.GONE);
                holder.parentMessageFile.setVisibility(View.GONE);
                holder.parentMessageCard.setVisibility(View.GONE);
                holder.parentMessageArticle.setVisibility(View.GONE);

                holder.parentMergeMessage.setVisibility(View.VISIBLE);
                holder.tvMergeMessageTitle.setText(qbChatMessage.getBody());
                setMergeMessageContent(holder, qbChatMessage);
            } else {
                holder.parentMessageLocation.setVisibility(View.GONE);
                holder.messageBodyTextView.setVisibility(View.VISIBLE);
                holder.layoutMessageBody.setVisibility(View.VISIBLE);
                holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);

                holder.attachmentImageView.setVisibility(View.GONE);
                holder.messageVoice.setVisibility(View.GONE);
                holder.parentMessageFile.setVisibility(View.GONE);
                holder.parentMessageCard.setVisibility(View.GONE);
                holder.parentMessageArticle.setVisibility(View.GONE);
                holder.parentMergeMessage.setVisibility(View.GONE);
                holder.messageBodyTextView.setText("[该消息类型暂不支持展示]");
            }
        } else {
            // Text path: @-mentions are processed only for non-empty bodies, and a null body
            // becomes an empty string. getExpressionString2 then builds the final text with the
            // extra's at-list, or with null when there is no extra.
            size = (int) holder.messageBodyTextView.getTextSize();
            String msg = qbChatMessage.getBody();

            if (!TextUtils.isEmpty(msg)) {
                msg = ExpressionUtil.dealAtExpression(context, qbChatMessage.getBody(), qbChatMessage.getDialogId(), 0, holder.messageBodyTextView);
            }

            if (msg == null) {
                msg = "";
            }

            holder.messageBodyTextView.setText(ExpressionUtil.getExpressionString2(context, msg, qbChatMessage.getDialogId(), holder.messageBodyTextView, qbChatMessage.getExtra() != null ? qbChatMessage.getExtra().getAtList() : null));

            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Each run of 1 followed by ten more digits, anywhere in the text, gets a tel: link.
            String phoneRex = "1\\d{10}";
            Pattern pattern = Pattern.compile(phoneRex);
            // Linkify prefixes each match with the "tel:" scheme, so a run such as 10000000000
            // links to tel:10000000000.
            Linkify.addLinks(holder.messageBodyTextView, pattern, "tel:");
        }
    }

    /**
     * Click span bound to one message that opens SayHelloActivity with the extra's applicant id
     * and memo.
     */
    private class TextClick extends ClickableSpan {
        private QBChatMessage chatMessage1;

        public TextClick(QBChatMessage chatMessage) {
            this.chatMessage1 = chatMessage;
        }

        @Override
        public void onClick(View widget) {
            SayHelloActivity.start(context, chatMessage1.getExtra().getOppcantId(), chatMessage1.getExtra().getMemo());
        }
    }

    /**
     * Skips system messages entirely, then sets the time and looks up the sender in the local user
     * table. An unknown sender returns before name and avatar are set.
     */
    private void setMessageAuthor(ViewHolder holder, QBChatMessage chatMessage) {
        //系统消息

        if (isSystem(chatMessage)) {
            return;
        }

        holder.tvMessageTime.setText(TimeUtils.formatMessageLongDate(chatMessage.getDateSent()));

        QBUser user = QbUsersDbManager.getInstance(context).getUserInfoById(chatMessage.getSenderId());

        if (user == null) {
            return;
        }
        // The group nickname is looked up per dialog and sender. It is used only when the user has
        // no memo.
        final String nickName = NickNameDbHelper.getInstance(context).queryNickName(chatMessage.getDialogId(), chatMessage.getSenderId());

        // Name priority for the author line: memo first, then group nickname, then full name.
        if (isIncoming(chatMessage)) {
            //判断是否有备注信息
            if (!TextUtils.isEmpty(user.getMemo())) {
                holder.messageAuthorTextView.setText(user.getMemo());
            } else {
                //若用户不是好友，则显示群昵称
                if (!TextUtils.isEmpty(nickName)) {
                    holder.messageAuthorTextView.setText(nickName);
                } else {
                    //若无群昵称则显示用户名
                    holder.messageAuthorTextView.setText(user.getFullName());
                }
            }

            holder.messageAuthorTextView.setGravity(Gravity.LEFT);
            holder.messageAuthorTextView.setPadding(16, 0, 0, 0);
            holder.messageAuthorTextView.setVisibility(View.VISIBLE);
            holder.messageAuthorTextView.setTextColor(ResourceUtils
                    .getColor(R.color.text_9d9d9d));
        } else {
            holder.messageAuthorTextView.setVisibility(View.GONE);
        }

        if (ifShowAvatar) {
            // Without an avatar URL, a text avatar is drawn from the full name, falling back to
            // the id and then to a fixed label.
            if (TextUtils.isEmpty(user.getAvatar())) {
                String userName = "";

                if (!TextUtils.isEmpty(user.getFullName())) {
                    userName = user.getFullName();
                } else if (!TextUtils.isEmpty(user.getId())) {
                    userName = user.getId();
                } else {
                    userName = "未知用户";
                }
                // Keeps the last two characters: "Alexander" becomes "er", while a name of two
                // characters or fewer is used whole.
                if (userName.length() > 2) {
                    userName = userName.substring(userName.length() - 2, userName.length());
                }

                // The circle colour is derived from the hash of the shortened text, not from the
                // user id.
                int color = UiUtils.getCircleColor(userName.hashCode());
                // mutate() gives this view its own drawable state, so recolouring does not change
                // other views that share the same background resource.
                GradientDrawable cd = (GradientDrawable) holder.incomingAvatarTextView.getBackground().mutate();
                cd.setColor(color);

                holder.incomingAvatarTextView.setText(userName);
                holder.incomingAvatarTextView.setVisibility(View.VISIBLE);
                holder.incomingAvatarImageView.setVisibility(View.GONE);

            } else {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.icon_dialog_1v1);
                options.error(R.drawable.icon_dialog_1v1);
                Glide.with(context).load(user.getSmallAvatar()).apply(options).into(holder.incomingAvatarImageView);

                holder.incomingAvatarTextView.setVisibility(View.GONE);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
            }
        } else {
            // The image is made INVISIBLE rather than GONE, so it keeps its space and the bubble
            // stays in the same column as the rows above.
            holder.incomingAvatarTextView.setVisibility(View.GONE);
            holder.incomingAvatarImageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Call messages keep whatever info text they had; every other message gets its formatted send
     * date.
     */
    private void setMessageInfo(QBChatMessage qbChatMessage, ViewHolder holder) {
        if (isCall(qbChatMessage)) {
            return;
        }

        // set date
        holder.messageInfoTextView.setText(TimeUtils.formatLongDate(qbChatMessage.getDateSent()));
    }

    /**
     * Aligns the row left for incoming and right for outgoing, and sets per-type backgrounds,
     * masks and padding. Since isIncoming returns true for every message, only the incoming values
     * apply.
     */
    @SuppressLint("RtlHardcoded")
    private void setIncomingOrOutgoingMessageAttributes(ViewHolder holder, QBChatMessage item) {
        // set message & message body container aligning

        boolean isIncoming = isIncoming(item);
        int gravity = isIncoming ? Gravity.LEFT : Gravity.RIGHT;
        holder.messageContainerLayout.setGravity(gravity);
        holder.layoutMessageBody.setGravity(gravity);
        holder.messageInfoTextView.setGravity(gravity);

        holder.layoutIncomingAvatar.setVisibility(isIncoming ? View.VISIBLE : View.GONE);

        // Both ids choose between the same two drawables. They are defaults that several branches
        // below override.
        int attachmentMaskId = isIncoming ? R.drawable.final_white : R.drawable.final_blue;
        int bodyBackgroundId = isIncoming ? R.drawable.final_white : R.drawable.final_blue;

        if (hasAttachments(item)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
        } else if (isImage(item)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
        } else if (isVoice(item)) {


        } else if (isShortVideo(item)) {
            // Short videos get no bubble background. Their size, duration and play button get a
            // 7.5dp margin on the avatar side.
            bodyBackgroundId = 0;
            holder.messageBodyContainerLayout.setBackgroundResource(bodyBackgroundId);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
            holder.imgFiv.setMaskResourceId(attachmentMaskId);


            int margin = DensityUtils.dp2px(context, 7.5f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.tvVideoSize.getLayoutParams());
            params.setMargins(isIncoming ? margin : 0, 0, isIncoming ? 0 : margin, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.tvVideoSize.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(holder.tvVideoDuration.getLayoutParams());
            params1.setMargins(isIncoming ? margin : 0, 0, isIncoming ? 0 : margin, 0);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.tvVideoDuration.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(holder.imageVideoPlay.getLayoutParams());
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            params2.setMargins(isIncoming ? margin : 0, 0, isIncoming ? 0 : margin, 0);
            holder.imageVideoPlay.setLayoutParams(params2);
        } else if (isFile(item)) {
            // Files use a separate right-side drawable when outgoing and 20px of left padding when
            // incoming.
            bodyBackgroundId = isIncoming ? R.drawable.final_white : R.drawable.right_final_white;
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
            holder.messageBodyContainerLayout.setBackgroundResource(bodyBackgroundId);

            if (isIncoming) {
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
            } else {
                holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            }
        } else if (isLocation(item)) {
            holder.messageBodyContainerLayout.setBackgroundResource(bodyBackgroundId);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
            holder.imageLocationMap.setMaskResourceId(attachmentMaskId);
            // The address text is pinned to the bottom of the map, with a 15px left margin for
            // incoming rows.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.textLocation.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isIncoming) {
                params.setMargins(15, 0, 0, 0);
            }
            holder.textLocation.setLayoutParams(params);
        } else if (isBusinessCard(item)) {
            // Cards, articles and nested records share the same styling. Incoming rows get a white
            // bubble with 20px left padding; outgoing rows get the card background with 20px right
            // padding.
            if (isIncoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.final_white);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.final_white);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if (isArticle(item)) {
            if (isIncoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.final_white);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.final_white);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if (isMergeMessage(item)) {
            if (isIncoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.final_white);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.final_white);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else {
            // Text and stickers draw the bubble on the text view itself, with the container
            // background cleared.
            holder.attachmentImageView.setMaskResourceId(attachmentMaskId);
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyTextView.setBackgroundResource(bodyBackgroundId);
        }

        // Sets the 8dp margin on the avatar side only: left for incoming, right for outgoing.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.messageBodyContainerLayout
                .getLayoutParams();
        if (isIncoming) {
            params.leftMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        } else {
            params.rightMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        }
        holder.messageBodyContainerLayout.setLayoutParams(params);

        holder.messageBodyTextView.setTextColor(ResourceUtils.getColor(R.color.black));
    }

    /**
     * A null collection and an empty one both count as having no attachments.
     */
    final boolean hasAttachments(QBChatMessage chatMessage) {
        Collection<QBAttachment> attachments = chatMessage.getAttachments();
        return attachments != null && !attachments.isEmpty();
    }

    /**
     * The non-zero test is implied by the equality test. It is true only for type 1, which also
     * covers sticker messages.
     */
    private boolean isText(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && (chatMessage.getType() == 1);
    }

    /**
     * True only when extra exists and flags the message as a welcome.
     */
    private boolean isWelcome(QBChatMessage chatMessage) {
        return chatMessage.getExtra() != null && chatMessage.getExtra().isWelcome();
    }

    //表情消息
    private boolean isSticker(QBChatMessage chatMessage) {
        // Type 1 with non-null sticker data; an empty sticker string still counts here.
        return chatMessage.getType() != 0
                && (chatMessage.getType() == 1)
                && (chatMessage.getExtra() != null)
                && (chatMessage.getExtra().getStickerData() != null);
    }

    /**
     * Type 3 counts as an image outright. Type 4 counts only with a png, jpg or jpeg extension in
     * any letter case, and then needs a non-null extra.
     */
    final boolean isImage(QBChatMessage item) {
        boolean imageFile = item.getType() != 0 && (item.getType() == 4)
                && (item.getExtra().getFileType() != null
                && (item.getExtra().getFileType().toLowerCase().equals("png")
                || item.getExtra().getFileType().toLowerCase().equals("jpg")
                || item.getExtra().getFileType().toLowerCase().equals("jpeg")));
        boolean sendImage = item.getType() != 0 && (item.getType() == 3);

        return imageFile || sendImage;
    }

    final boolean isVoice(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 2);
    }

    /**
     * Matches any type 4 message, image and video files included, so callers test isImage and
     * isShortVideo before it.
     */
    final boolean isFile(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 4);
    }

    /**
     * Type 5 is always a short video. Type 4 counts only with an mp4, rmvb or wmv extension. For
     * type 4, extra must be non-null.
     */
    final boolean isShortVideo(QBChatMessage item) {
        boolean isShortVideo = item.getType() != 0 && (item.getType() == 4)
                && (item.getExtra().getFileType() != null
                && (item.getExtra().getFileType().toLowerCase().equals("mp4")
                || item.getExtra().getFileType().toLowerCase().equals("rmvb")
                || item.getExtra().getFileType().toLowerCase().equals("wmv")));
        boolean sendShortVideo = item.getType() != 0 && (item.getType() == 5);

        return isShortVideo || sendShortVideo;
    }

    /**
     * Type 6 marks a call; setMessageBody and the click handler also exclude system senders.
     */
    final boolean isCall(QBChatMessage qbChatMessage) {
        return qbChatMessage.getType() != 0 && qbChatMessage.getType() == 6;
    }

    final boolean isLocation(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 9);
    }

    final boolean isBusinessCard(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 7);
    }

    final boolean isArticle(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 10);
    }

    final boolean isMergeMessage(QBChatMessage item) {
        return item.getType() != 0 && (item.getType() == 8);
    }

    /**
     * An empty id, the literal string "null" and "system" all count as system senders.
     */
    final boolean isSystem(QBChatMessage item) {
        return TextUtils.isEmpty(item.getSenderId()) || item.getSenderId().equals("null") || item.getSenderId().equals("system");
    }

    /**
     * Returns true for every message, so each incoming-or-outgoing choice in this class takes the
     * incoming side.
     */
    private boolean isIncoming(QBChatMessage chatMessage) {
        return true;
    }

    /**
     * Compares only the sizes of the two id lists, not their contents.
     */
    private boolean isRead(QBChatMessage item) {
        return item.getReadIds().size() == item.getRecipientIds().size();
    }


    /**
     * Returns the size with a B, K, M or G suffix: 500 gives "500B", 2097152 gives "2.0M", and a
     * negative value falls into the byte case.
     */
    private String getFileSize(long fileSize) {
        // Thresholds are 1024, 1024² and 1024³ bytes. The division is on double, so fractions
        // survive before rounding: 1536 bytes gives 1.5 and prints "1.5K".
        if (fileSize < 1024)
            return fileSize + "B";
        if (fileSize < 1048576)
            return roundHalfUp((double) fileSize / 1024) + "K";
        if (fileSize < 1073741824)
            return roundHalfUp(((double) fileSize / 1024) / 1024) + "M";
        return roundHalfUp(((double) fileSize / 1024) / 1024 / 1024) + "G";
    }

    /**
     * Reports megabytes whatever the size, so 512000 bytes gives 0.48828… rounded to "0.49M".
     */
    private String getShortVideoSize(long fileSize) {
        // Like getFileSize, this casts to double first, so fractions survive: 1572864 bytes
        // gives 1.5, printed "1.5M", and 5000000 gives 4.77M.
        return roundHalfUp(((double) fileSize / 1024) / 1024) + "M";
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a halfway value that is not exact in
     * binary can round down: 1.005 becomes 1.0.
     */
    private double roundHalfUp(double fileSize) {
        BigDecimal decimal = new BigDecimal(fileSize);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Scans every item and keeps the last match, returning -1 when no id matches. getId() must be
     * non-null for each item.
     */
    private int getPositionById(String messageId) {
        int position = -1;
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (getItem(i).getId().equals(messageId)) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Pushes a progress value into the row for messageId without rebinding the list. Only rows at
     * or after the first visible position are touched, and an unknown id gives -1, which fails
     * that check. A progress of -1 marks a pause or cancellation.
     */
    public void updateProgerssBar(String messageId, StickyListHeadersListView chatMessagesListView, int progress) {
        int visiblePosition = getPositionById(messageId);
        //得到第一个可显示控件的位置
        int firstVisiblePosition = chatMessagesListView.getFirstVisiblePosition();
        int lastVisiblePosition = chatMessagesListView.getLastVisiblePosition();

        //只有当要更新的view在可见的位置时才更新，不可见时，跳过不更新
        if (visiblePosition - firstVisiblePosition >= 0) {
            //得到要更新的item的view
            View view = chatMessagesListView.getListChildAt(visiblePosition - firstVisiblePosition);
            // A null child, as for a row beyond the ones currently attached, ends the update.
            if (view == null) {
                Log.e("updateView", "view == null");
                return;
            }

            // These ids are looked up in the row view. The failure icon is hidden first and shown
            // again only on cancellation.
            final View sendingImageView = view.findViewById(R.id.image_message_sending);
            final View failureImageView = view.findViewById(R.id.image_message_failure);
            failureImageView.setVisibility(View.GONE);

            final View layoutDownloadProgress = view.findViewById(R.id.layout_file_download_progress);
            final ProgressBar fileProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
            final TextView statusTextView = (TextView) view.findViewById(R.id.tv_file_status);

            // For a sent message, progress is treated as a download. At 100 the downloaded label
            // shows and the bar hides, -1 shows the paused label, and other values show the
            // percentage.
            if (getItem(visiblePosition).getSendState().equals(QBMessageState.SUCCESS)) {
                layoutDownloadProgress.setVisibility(View.VISIBLE);
                fileProgressBar.setVisibility(View.VISIBLE);
                fileProgressBar.setProgress(progress);
                statusTextView.setText(progress + "%");

                if (progress == 100) {
                    statusTextView.setText("已下载");
                    layoutDownloadProgress.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                } else if (progress == -1) {
                    statusTextView.setText("已暂停");
                }

            } else {
                // For an unsent message, -1 stops the spinner, shows the failure icon and sets the
                // cancelled label.
                if (progress == -1) {
                    Log.d("updateProgerssBar", "do this");
                    statusTextView.setText("已取消");
                    sendingImageView.clearAnimation();
                    sendingImageView.setVisibility(View.GONE);

                    failureImageView.setVisibility(View.VISIBLE);
                    layoutDownloadProgress.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                } else {
                    Log.d("updateProgerssBar---2", "do this");
                    // A new infinite one-second rotation around the view's centre starts only when
                    // none has started, so repeated progress updates do not restart the spin.
                    if ((sendingImageView.getAnimation() == null) || (sendingImageView.getAnimation() != null && !sendingImageView.getAnimation().hasStarted())) {
                        Animation rotateAnimation = new RotateAnimation(0f, 360f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(1000L);
                        rotateAnimation.setRepeatCount(Animation.INFINITE);
                        sendingImageView.startAnimation(rotateAnimation);
                    }

                    sendingImageView.setVisibility(View.VISIBLE);
                    failureImageView.setVisibility(View.GONE);
                    layoutDownloadProgress.setVisibility(View.VISIBLE);
                    fileProgressBar.setVisibility(View.VISIBLE);
                    fileProgressBar.setProgress(progress);
                    statusTextView.setText(progress + "%");
                }
            }
        }
    }

    /**
     * Builds the pager list from all image messages in the adapter, using the body or, when it is
     * empty, the local body, and skipping images with neither. With image A, a text, image B
     * (clicked) and an image with no paths, the list is [A, B] and the start index is 1.
     */
    final void jumpImage(QBChatMessage item) {
        ArrayList<String> images = new ArrayList<>();
        // Every message shown in this merged list is used to build the pager list.
        List<QBChatMessage> tempList = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            tempList.add(getItem(i));
        }
        int tempPosition = 0;
        int flag = -1;
        // flag is the index of the last added image. tempPosition stays 0 when the clicked message
        // was not added.
        for (QBChatMessage tem : tempList) {
            if (isImage(tem)) {
                if (TextUtils.isEmpty(tem.getBody())) {
                    if (!TextUtils.isEmpty(tem.getLocalBody())) {
                        images.add(tem.getLocalBody());
                        flag = flag + 1;
                        if (tem.getId().equals(item.getId())) {
                            tempPosition = flag;
                        }
                    }
                } else {
                    images.add(tem.getBody());
                    flag = flag + 1;
                    if (tem.getId().equals(item.getId())) {
                        tempPosition = flag;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, tempPosition, images);
    }

    /**
     * Adds a ClickableSpan whose onClick does nothing over the same range and with the same flags
     * as the given URL span. The URL span itself stays in place.
     */
    private void setLinkClickable(
            final SpannableStringBuilder clickableHtmlBuilder,
            final URLSpan urlSpan
    ) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Parses the HTML into spans, then wraps the range of every URL span found with an extra no-op
     * clickable span through setLinkClickable.
     */
    private CharSequence getClickableHtml(String html) {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }
}
