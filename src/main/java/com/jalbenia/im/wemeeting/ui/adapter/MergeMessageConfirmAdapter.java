/*
 * Binds chat messages to the rows of a sticky-header list. getView inflates or reuses a row, sizes
 * its content boxes from the screen width, and then calls three methods in order: setMessageBody
 * picks one content view by message type, setMessageInfo fills the info text, and setMessageAuthor
 * fills the time, name and avatar. Header views show a formatted send date, and getHeaderId folds
 * each message's day value and clock value into one id, so rows that share both values share one
 * header. The ifShowAvatar field carries state between calls: getView sets it for the current row
 * before setMessageAuthor reads it. Apart from binding, updateProgerssBar writes transfer progress
 * straight into the visible row of a message, and a set of type predicates maps the numeric
 * message type to the view to show.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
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
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.ui.util.MergeMessageOpenHodler;
import com.jalbenia.im.wemeeting.ui.widget.MaskedImageView;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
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
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Row views are recycled, so each bind path sets the visibility of every content view it does not
 * use; otherwise a row could still show the previous message's view.
 */
public class MergeMessageConfirmAdapter extends BaseListAdapter<QBChatMessage>
        implements StickyListHeadersAdapter {
    private PaginationHistoryListener paginationListener;
    private int size;
    private int previousGetCount = 0;
    /**
     * 是否显示头像
     */
    private boolean ifShowAvatar = true;
    /**
     * Used for system services, Glide loads, database helpers and creating preview TextViews in
     * the bind methods.
     */
    private Context context;
    /**
     * 合并消息的发送者id
     */
    private String mergerMessageSenderId;
    /**
     * 对话id
     */
    private String dialogId;

    /**
     * Hands the message list to BaseListAdapter, which backs the getItem and getCount calls used
     * throughout.
     */
    public MergeMessageConfirmAdapter(Context context, List<QBChatMessage> objects, String mergerMessageSenderId, String dialogId) {
        super(context, objects);
        this.context = context;
        this.mergerMessageSenderId = mergerMessageSenderId;
        this.dialogId = dialogId;
    }

    /**
     * Holds the date label of a sticky header, so a recycled header view can skip findViewById.
     */
    private static class HeaderViewHolder {
        public TextView dateTextView;
    }

    /**
     * Caches the child views of list_item_merge_confirm_message. getView fills it once for each
     * inflated row and stores it as the row's tag, and the bind methods then switch its views on
     * or off by message type.
     */
    public static class ViewHolder {
        public TextView tvMessageTime;
        public View layoutIncomingAvatar;
        public ImageView incomingAvatarImageView;
        public TextView incomingAvatarTextView;
        public LinearLayout messageContainerLayout;
        public RelativeLayout messageBodyContainerLayout;
        public LinearLayout layoutMessageBody;
        public BQMMMessageText messageBodyTextView;
        public MaskedImageView attachmentImageView;
        public LinearLayout messageVoice;
        public TextView messageInfoTextView;
        public ImageView imageDownloadCancel;
        public ProgressBar fileProgressBar;
        public RobotoTextView messageAuthorTextView;
        public LinearLayout authorParentLayout;
        public View parentMessageLocation;
        public TextView textLocation;
        public TextView textAddress;
        public View parentMessageCard;
        public View parentMessageFile;
        public View layoutDownloadProgress;
        public TextView textMessageFileName;
        public TextView textMessageFileSize;
        public TextView tvFileStatus;
        public ImageView imageFileType;
        public View viewShortVideo;
        public MaskedImageView imgFiv;
        public TextView tvVideoDuration;
        public TextView tvVideoSize;
        public ImageView gifVideoSending;
        public ImageView imageVideoPlay;
        public View parentMessageArticle;
        public TextView tvArticleTitle;
        public TextView tvAeticleUrl;
        public ImageView imageArticle;
        public LinearLayout parentMergeMessage;
        public TextView tvMergeMessageTitle;
        public LinearLayout tvMergeMessageContent;//合并消息内容
    }




    /**
     * Reuses convertView and its tagged ViewHolder when one is given. Otherwise it inflates a new
     * row and looks up each child once. It then resizes the content boxes, decides whether the
     * avatar shows, and binds the body, info and author in that order.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        View view = convertView;

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the list view adds the row itself.
            view = inflater.inflate(R.layout.list_item_merge_confirm_message, parent, false);
            holder.tvMessageTime = (TextView) view.findViewById(R.id.tv_message_time);
            holder.messageBodyTextView = (BQMMMessageText) view.findViewById(R.id.text_image_message);
            holder.messageAuthorTextView = (RobotoTextView) view.findViewById(R.id.text_message_author);
            holder.authorParentLayout = (LinearLayout) view.findViewById(R.id.layout_author_parent);
            holder.messageContainerLayout
                    = (LinearLayout) view.findViewById(R.id.layout_chat_message_container);
            holder.messageBodyContainerLayout
                    = (RelativeLayout) view.findViewById(R.id.layout_message_content_container);
            holder.messageInfoTextView = (TextView) view.findViewById(R.id.text_message_info);
            holder.attachmentImageView = (MaskedImageView) view.findViewById(R.id.image_message_attachment);
            holder.messageVoice = (LinearLayout) view.findViewById(R.id.message_voice);
            holder.incomingAvatarImageView = (ImageView) view.findViewById(R.id.image_incoming_avatar);
            holder.layoutIncomingAvatar = view.findViewById(R.id.layout_incoming_avatar);
            holder.incomingAvatarTextView = (TextView) view.findViewById(R.id.default_incoming_avatar);
            holder.parentMessageLocation = view.findViewById(R.id.message_location);
            holder.textLocation = (TextView) view.findViewById(R.id.merge_message_location);
            holder.textAddress = (TextView) view.findViewById(R.id.merge_message_address);
            holder.parentMessageCard = view.findViewById(R.id.message_business_card);
            holder.parentMessageFile = view.findViewById(R.id.parent_message_file);
            holder.layoutDownloadProgress = view.findViewById(R.id.layout_file_download_progress);
            holder.fileProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
            holder.textMessageFileName = (TextView) view.findViewById(R.id.message_file_name);
            holder.textMessageFileSize = (TextView) view.findViewById(R.id.message_file_size);
            holder.tvFileStatus = (TextView) view.findViewById(R.id.tv_file_status);
            holder.imageFileType = (ImageView) view.findViewById(R.id.image_file_type);
            holder.viewShortVideo = view.findViewById(R.id.layout_short_video);
            holder.imgFiv = (MaskedImageView) view.findViewById(R.id.fiv);
            holder.tvVideoDuration = (TextView) view.findViewById(R.id.tv_duration);
            holder.tvVideoSize = (TextView) view.findViewById(R.id.tv_video_size);
            holder.gifVideoSending = (ImageView) view.findViewById(R.id.video_send);
            holder.imageVideoPlay = (ImageView) view.findViewById(R.id.video_play);
            holder.parentMessageArticle = view.findViewById(R.id.parent_message_article);
            holder.tvArticleTitle = (TextView) view.findViewById(R.id.article_title);
            holder.tvAeticleUrl = (TextView) view.findViewById(R.id.article_url);
            holder.imageArticle = (ImageView) view.findViewById(R.id.article_image);
            holder.parentMergeMessage = (LinearLayout) view.findViewById(R.id.message_merge_forward);
            holder.tvMergeMessageTitle = (TextView) view.findViewById(R.id.merge_message_title);
            holder.tvMergeMessageContent = (LinearLayout) view.findViewById(R.id.merge_message_content);
            holder.layoutMessageBody = (LinearLayout) view.findViewById(R.id.layout_message_body);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The display metrics are read on every bind. All widths below come from
        // outMetrics.widthPixels through integer division.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Text bubbles may grow to 11/20 of the screen width. The division runs first and
        // truncates: for 1080 px, 1080 / 20 = 54, and 54 * 11 = 594 px.
        holder.messageBodyTextView.setMaxWidth(outMetrics.widthPixels / 20 * 11);
        // Half the screen width minus 15 px, so the location title fits inside its half-width box.
        // For 1080 px this is 540 - 15 = 525.
        holder.textLocation.setWidth(outMetrics.widthPixels / 2 * 1 - 15);


        // The location box is half the screen wide and one sixth of it high, which is 540 by 180
        // px on a 1080 px screen.
        ViewGroup.LayoutParams params = holder.parentMessageLocation.getLayoutParams();
        params.width = outMetrics.widthPixels / 2 * 1;
        params.height = outMetrics.widthPixels / 6 * 1;
        holder.parentMessageLocation.setLayoutParams(params);

        // The card, merged-record, article and file boxes all get the same half-width value, 540
        // px on a 1080 px screen.
        ViewGroup.LayoutParams params1 = holder.parentMessageCard.getLayoutParams();
        params1.width = outMetrics.widthPixels / 2 * 1;
        holder.parentMessageCard.setLayoutParams(params1);

        ViewGroup.LayoutParams params2 = holder.parentMergeMessage.getLayoutParams();
        params2.width = outMetrics.widthPixels / 2 * 1;
        holder.parentMergeMessage.setLayoutParams(params2);

        ViewGroup.LayoutParams params3 = holder.parentMessageArticle.getLayoutParams();
        params3.width = outMetrics.widthPixels / 2 * 1;
        holder.parentMessageArticle.setLayoutParams(params3);

        // File names get the 11/20 bubble width minus 27 + 24 dp, which DensityUtils converts to
        // pixels.
        holder.textMessageFileName.setMaxWidth(outMetrics.widthPixels / 20 * 11 - DensityUtils.dp2px(context, 27 + 24));
        ViewGroup.LayoutParams params4 = holder.parentMessageFile.getLayoutParams();
        params4.width = outMetrics.widthPixels / 2 * 1;
        holder.parentMessageFile.setLayoutParams(params4);
        final QBChatMessage chatMessage = getItem(position);
        // The avatar shows only on the first of consecutive messages from one sender. Row 0 always
        // shows it, and row n hides it when its sender id equals the sender id of row n-1. The
        // result goes into the ifShowAvatar field, which setMessageAuthor reads, so this step must
        // run before that call.
        if(position>=1 && chatMessage.getSenderId().equals(getItem(position - 1).getSenderId())){
            ifShowAvatar = false;
        }else{
            ifShowAvatar = true;
        }
        // setMessageBody picks the content view first. setMessageInfo and setMessageAuthor then
        // fill the parts that every message type shares.
        setMessageBody(holder, chatMessage);
        setMessageInfo(chatMessage, holder);
        setMessageAuthor(holder, chatMessage);//显示左侧头像
        // The info line is hidden on every row, after setMessageInfo has already filled it.
        holder.messageInfoTextView.setVisibility(View.GONE);
        return view;
    }

    private void downloadMore(int position) {
        if (position == 0 && getCount() != previousGetCount) {
            paginationListener.downloadMore();
            previousGetCount = getCount();
        }
    }

    public void setPaginationHistoryListener(PaginationHistoryListener paginationListener) {
        this.paginationListener = paginationListener;
    }

    /**
     * Inflates or reuses a date header. When the message's send time is 0, the date text is not
     * changed, so a recycled header keeps the text it showed before. Only the header at position 0
     * gets the top margin; every other header resets the margin to 0, because a recycled view may
     * still carry it.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        View view = convertView;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.view_chat_message_header, parent, false);

            holder.dateTextView = (TextView) view.findViewById(R.id.header_date_textview);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        final QBChatMessage chatMessage = getItem(position);
        if (chatMessage.getDateSent() != 0) {
            holder.dateTextView.setText(TimeUtils.formatLongDate(chatMessage.getDateSent()));
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dateTextView.getLayoutParams();
        if (position == 0) {
            params.topMargin = ResourceUtils.getDimen(R.dimen.chat_date_header_top_margin);
        } else {
            params.topMargin = 0;
        }

        holder.dateTextView.setLayoutParams(params);
        return view;
    }

    /**
     * Builds one id from two values: the clock value from TimeUtils.getHHmm plus 10000 times the
     * date value from getDateAsHeaderId. A date value of 3 and a clock value of 1430 give 31430.
     * As long as the clock value stays below 10000, different pairs give different ids, and
     * consecutive rows with equal ids share one sticky header. A null item adds 0 for both parts.
     */
    @Override
    public long getHeaderId(int position) {
        QBChatMessage chatMessage = getItem(position);
        long headerId = chatMessage != null ? TimeUtils.getHHmm(chatMessage.getDateSent()) : 0;

        headerId += 10000L * (chatMessage != null ? TimeUtils.getDateAsHeaderId(chatMessage.getDateSent()) : 0);
        if (position == 0) {
            return headerId;
        } else {
            return headerId;
        }
    }


    /**
     * 设置合并消息的内容
     */
    private void setMergeMessageContent(ViewHolder holder, QBChatMessage chatMessage) {
        // Removes the preview lines left over from whatever message this recycled row showed
        // before.
        holder.tvMergeMessageContent.removeAllViewsInLayout();
        // Sorting a new list leaves the message's own merge list in its original order.
        // MergeMessageComparator decides the order of the previews.
        List<QBChatMessage> mergeMessages = new ArrayList<>();
        mergeMessages.addAll(chatMessage.getExtra().getMergeMessageList());
        Collections.sort(mergeMessages, new MergeMessageComparator());
        if (mergeMessages != null && mergeMessages.size() > 0) {
            for (int i = 0; i < mergeMessages.size(); i++) {
                // The loop stops when i reaches 4, so at most four entries are shown, indexes 0 to
                // 3.
                if(i==4)
                    break;
                Log.e("SelectMessagesHodler--", mergeMessages.get(i).toString());
                String preview = null;
                final QBChatMessage qbChatMessage = mergeMessages.get(i);
                qbChatMessage.setBody(mergeMessages.get(i).getBody());
                // The preview takes the sender name carried in each entry's extra data; no user
                // lookup is made.
                String sender = qbChatMessage.getExtra().getSenderName();
                // Type 1, and any type not listed (6 among them), shows the raw body. Types 2, 3,
                // 4, 5, 7, 8, 9 and 10 show a fixed bracketed label for voice, image, file, video,
                // card, chat record, location and link.
                switch (qbChatMessage.getType()) {
                    case 1:{
                        preview = qbChatMessage.getBody();
                    }break;
                    case 2:{
                        preview = "[语音]";
                    }break;
                    case 3:{
                        preview = "[图片]";
                    }break;
                    case 4:{
                        preview = "[文件]";
                    }break;
                    case 5:{
                        preview = "[视频]";
                    }break;
                    case 7:{
                        preview = "[名片]";
                    }break;
                    case 8: {
                        preview = "[聊天记录]";
                    }
                    break;
                    case 9: {
                        preview = "[位置]";
                    }
                    break;
                    case 10: {
                        preview = "[链接]";
                    }
                    break;
                    default: {
                        preview = qbChatMessage.getBody();
                    }
                    break;
                }
                TextView textView = new TextView(context);
                // setTextSize with a single float uses scaled pixels, so 16 follows the user's
                // font scale.
                textView.setTextSize(16);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);
                // Each entry is one line in the form "sender:preview", so a long body is cut off
                // instead of wrapping.
                textView.setSingleLine();
                textView.setText(sender+":"+preview);
                holder.tvMergeMessageContent.addView(textView);
            }
        }
    }



    /**
     * 设置消息内容
     *
     * @param holder
     * @param chatMessage
     */

    private void setMessageBody(final ViewHolder holder, final QBChatMessage chatMessage) {


        // Chooses the content view by testing the message in a fixed order: attachments, image,
        // voice, short video, file, call, sticker, location, business card, article, merged
        // record, and plain text last. isImage and isShortVideo also match type 4, so a type-4
        // message reaches the file branch only when its extension is neither an image nor a video
        // extension. Each branch hides the sibling views it does not use, because a recycled row
        // may still show another type's view.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The video box is hidden first; only the short-video branch shows it again.
        holder.viewShortVideo.setVisibility(View.GONE);
        if (hasAttachments(chatMessage)) {
            // Only the first attachment is shown. It is loaded from its URL into the masked image
            // view.
            final QBAttachment attachment = chatMessage.getAttachments().iterator().next();
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.error(R.drawable.ic_error);
            requestOptions.dontTransform();
            Glide.with(context)
                 .load(attachment.getUrl())
                 .listener(new RequestListener<Drawable>() {
                     @Override
                     public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                         ThrowableExtension.printStackTrace(e);
                         // When the load fails, the error drawable is centred without scaling.
                         // Returning false lets Glide show the error drawable itself.
                         holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                         return false;
                     }

                     @Override
                     public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                         // Once Glide knows the target size, the masked view is resized to match.
                         // Returning false lets Glide still set the drawable on the view.
                         target.getSize(new SizeReadyCallback() {
                             @Override
                             public void onSizeReady(int width, int height) {
                                 holder.attachmentImageView.setLayoutParam(width, height);
                             }
                         });
                         holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                         return false;
                     }
                 })
                 .apply(requestOptions)
                 .into(holder.attachmentImageView);

        } else if (isImage(chatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // A type-4 image file with a base64 thumbnail skips the network: the thumbnail is
            // decoded and drawn directly. If decoding returns null, the view is sized to 100 by
            // 100 and shows no image.
            if (isFile(chatMessage) && !TextUtils.isEmpty(chatMessage.getExtra().getThumb())) {
                Log.d("file_thumb", "do this---------1");
                Bitmap bitmap = FileUtils.base64ToBitmap(chatMessage.getExtra().getThumb());
                int[] fSize = new int[]{100, 100};
                if (bitmap != null)
                    fSize = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
                holder.attachmentImageView.setLayoutParam(fSize[0], fSize[1]);
                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.attachmentImageView.setImageBitmap(bitmap);
            } else {
                String imageUrl = chatMessage.getBody();
                // A remote image (not a file, body starting with http) is requested with a query
                // that asks for a width and height of 480.
                if (!isFile(chatMessage) && chatMessage.getBody() != null && chatMessage.getBody().startsWith("http")) {
                    imageUrl = chatMessage.getBody() + "?imageView2/2/w/" + 480 + "/h/" + 480;
                } else {
                    // Local fallback: a file uses the receive folder plus its name, and any other
                    // image uses its local path. Either path replaces imageUrl only when that file
                    // exists; otherwise imageUrl stays the raw body.
                    Log.d("imageUrl", "getLocalBody");
                    String tempUrl = null;
                    if (isFile(chatMessage)) {
                        tempUrl = FileUtils.getFileRecvPath() + chatMessage.getExtra().getName();
                        if (!TextUtils.isEmpty(tempUrl)) {
                            File tempFile = new File(tempUrl);
                            if (tempFile != null && tempFile.exists()) {
                                imageUrl = tempUrl;
                            }
                        }
                    } else {
                        tempUrl = chatMessage.getLocalBody();
                        if (!TextUtils.isEmpty(tempUrl)) {
                            File tempFile = new File(tempUrl);
                            if (tempFile != null && tempFile.exists()) {
                                imageUrl = tempUrl;
                            }
                        }
                    }
                }

                // Without extra data the size handed on is 1 by 1. Otherwise it is the width and
                // height stored in the extra data, which ImageSizeUtil turns into the final view
                // size.
                float w = 1;
                float h = 1;
                if (chatMessage.getExtra() != null) {
                    w = chatMessage.getExtra().getWidth();
                    h = chatMessage.getExtra().getHeight();
                }
                final int[] fSize = ImageSizeUtil.getFinalWidthAndHeight(context, w, h);
                Log.w("ChatAdapter", "imageUrl = " + imageUrl);
                // A tag that differs from the new URL means the row was recycled from another
                // image. This case is only logged.
                if (holder.layoutMessageBody.getTag() != null && !holder.layoutMessageBody.getTag().equals(imageUrl)) {
                    Log.w("ChatAdapter", "imageUrl不同:" + holder.layoutMessageBody.getTag());
                }

                RequestOptions requestOptions = new RequestOptions();
                requestOptions.error(R.drawable.ic_error);
                requestOptions.dontTransform();
                final String finalImageUrl = imageUrl;
                Glide.with(context)
                     .load(finalImageUrl)
                     .listener(new RequestListener<Drawable>() {
                         @Override
                         public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                             ThrowableExtension.printStackTrace(e);
                             holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                             return false;
                         }

                         @Override
                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                             // The view is resized only after the image arrives, using the size
                             // computed before the load started.
                             holder.attachmentImageView.setLayoutParam(fSize[0], fSize[1]);
                             holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                             return false;
                         }
                     })
                     .apply(requestOptions)
                     .into(holder.attachmentImageView);


                // Stores the URL on the row so the next bind of this row can compare against it.
                holder.layoutMessageBody.setTag(imageUrl);
            }
        } else if (isVoice(chatMessage)) {
            // A voice message only switches to the voice layout; nothing inside that layout is
            // filled here.
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isShortVideo(chatMessage)) {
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
            if (chatMessage.getExtra() != null) {
                // The duration is stored in seconds and multiplied by 1000 to give milliseconds
                // for TimeUtils.timeParse. getShortVideoSize shows the size in megabytes.
                holder.tvVideoDuration.setText(TimeUtils.timeParse(1000 * chatMessage.getExtra().getSeconds()));
                holder.tvVideoSize.setText(getShortVideoSize(chatMessage.getExtra().getSize()));
            }
            // The cover defaults to 300 by 400 px. A base64 thumbnail in the extra data is used
            // before the local video path. When both are missing, the bitmap stays null and the
            // default size is kept.
            int[] fSize = new int[]{300, 400};
            Bitmap bitmap = null;
            if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getThumb())) {
                bitmap = FileUtils.base64ToBitmap(chatMessage.getExtra().getThumb());
            } else {
                if (!TextUtils.isEmpty(chatMessage.getLocalBody())) {
                    Log.e("ChatAdapter", "getLocalBody = " + chatMessage.getLocalBody());
                    bitmap = BitmapUtils.getBitmap(chatMessage.getLocalBody());
                }
            }
            if (bitmap != null)
                fSize = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());

            // The new params are copied from the current ones so the box's other attributes
            // survive; only the width and height are replaced.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.viewShortVideo.getLayoutParams());
            params.width = fSize[0];
            params.height = fSize[1];
            holder.viewShortVideo.setLayoutParams(params);
            holder.imgFiv.setLayoutParam(fSize[0], fSize[1]);

            holder.imgFiv.setImageBitmap(bitmap);
        } else if (isFile(chatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // The name and size come from the extra data, and getFileSize formats the size.
            if (chatMessage.getExtra() != null) {
                holder.textMessageFileName.setText(chatMessage.getExtra().getName());
                holder.textMessageFileSize.setText(getFileSize(chatMessage.getExtra().getSize()));
            }
            // getExtra() is used here without a null check, so a file message must carry extra
            // data.
            final String filePath = FileUtils.getFileRecvPath() + chatMessage.getExtra().getName();
            Log.d("isDownLoad", chatMessage.isDownLoad() + "------" + chatMessage.isAboutMe());
            // The download state is read from MessageDbManager again on every bind, so the label
            // follows the database and not the copy in the message. A value of 1 shows downloaded,
            // 2 shows cancelled, and anything else shows not downloaded.
            chatMessage.setDownLoad(MessageDbManager.getInstance(context).getIsDownLoadByMessageId(chatMessage.getId()));
            // isIncoming returns true for every message, so this branch always runs and the
            // progress views stay hidden.
            if (isIncoming(chatMessage)) {
                if (chatMessage.isDownLoad() == 1) {
                    holder.tvFileStatus.setText("已下载");
                } else if (chatMessage.isDownLoad() == 2) {
                    holder.tvFileStatus.setText("已取消");
                } else {
                    holder.tvFileStatus.setText("未下载");
                }
                holder.layoutDownloadProgress.setVisibility(View.GONE);
                holder.fileProgressBar.setVisibility(View.GONE);
            } else {
                if (chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
                    holder.tvFileStatus.setText("已发送");
                    holder.layoutDownloadProgress.setVisibility(View.GONE);
                    holder.fileProgressBar.setVisibility(View.GONE);
                } else if (chatMessage.getSendState().equals(QBMessageState.FAILURE) || chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    holder.tvFileStatus.setText("已取消");
                    holder.layoutDownloadProgress.setVisibility(View.GONE);
                    holder.fileProgressBar.setVisibility(View.GONE);
                } else {
                    holder.layoutDownloadProgress.setVisibility(View.VISIBLE);
                    holder.fileProgressBar.setVisibility(View.VISIBLE);
                    if(ObserverManager.getInstance() != null) {
                        holder.fileProgressBar.setProgress(ObserverManager.getInstance().getCurrentProgress(chatMessage.getId()));
                        holder.tvFileStatus.setText(ObserverManager.getInstance().getCurrentProgress(chatMessage.getId()) + "%");
                    }else {
                        holder.fileProgressBar.setProgress(0);
                        holder.tvFileStatus.setText("0%");
                    }
                }
            }


            // The icon is chosen in two steps: the lower-cased extension maps to a number, and the
            // number maps to an icon. "DOCX" gives 3 and the word icon. An extension not listed,
            // such as "mov", keeps -1 and gets the unknown icon, as does an empty extension.
            String fileType = chatMessage.getExtra().getFileType();
            if (TextUtils.isEmpty(fileType))
                holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
            else {
                int value = -1;
                fileType = fileType.toLowerCase();
                switch (fileType) {
                    case "txt":
                        value = 0;
                        break;
                    case "text":
                        value = 1;
                        break;
                    case "doc":
                        value = 2;
                        break;
                    case "docx":
                        value = 3;
                        break;
                    case "ppt":
                        value = 4;
                        break;
                    case "pptx":
                        value = 5;
                        break;
                    case "excel":
                        value = 6;
                        break;
                    case "xls":
                    case "xlsx":
                        value = 7;
                        break;
                    case "pdf":
                        value = 8;
                        break;
                    case "zip":
                        value = 9;
                        break;
                    case "rar":
                        value = 10;
                        break;
                    case "7z":
                        value = 11;
                        break;
                    case "mp3":
                        value = 12;
                        break;
                    case "amr":
                        value = 13;
                        break;
                    case "aac":
                        value = 14;
                        break;
                    case "wav":
                        value = 15;
                        break;
                    case "wma":
                        value = 16;
                        break;
                }

                switch (value) {
                    case 0:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_txt);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_word);
                        break;
                    case 4:
                    case 5:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_ppt);
                        break;
                    case 6:
                    case 7:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_excel);
                        break;
                    case 8:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_pdf);
                        break;
                    // zip, rar and 7z share the generic message-file icon.
                    case 9:
                    case 10:
                    case 11:
                        holder.imageFileType.setImageResource(R.drawable.icon_message_file);
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_audio);
                        break;

                    default:
                        holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                        break;
                }
            }

        } else if (isCall(chatMessage) && !isSystem(chatMessage)) {


            //set text
            size = (int) holder.messageBodyTextView.getTextSize();
            // The text size in pixels is stored in the size field and passed to
            // ExpressionUtil.getExpressionString together with the body.
            holder.messageBodyTextView.setText(ExpressionUtil.getExpressionString(context, chatMessage.getBody(), holder.messageBodyTextView, size));
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            //set drawable
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            Drawable drawableLeft;
            // Call type "1" gets the video-call icon; any other value gets the audio-call icon.
            if (chatMessage.getExtra().getCallType().equals("1")) {
                drawableLeft = context.getResources().getDrawable(R.drawable.icon_video_call);
            } else {
                drawableLeft = context.getResources().getDrawable(R.drawable.icon_audio_call);
            }
            // setCompoundDrawables draws nothing without bounds, so the bounds are first set to
            // the drawable's minimum size.
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
            // isIncoming is always true, so the icon always sits to the left of the text.
            if (isIncoming(chatMessage)) {
                holder.messageBodyTextView.setCompoundDrawables(drawableLeft, null, null, null);
            } else {
                holder.messageBodyTextView.setCompoundDrawables(null, null, drawableLeft, null);
            }
            // Puts 24 px between the icon and the text.
            holder.messageBodyTextView.setCompoundDrawablePadding(6 * 4);

            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isSticker(chatMessage)) {
            // Stickers are type-1 messages that carry sticker data. They are tested after calls
            // and before plain text, which would otherwise take them. If the sticker JSON does not
            // parse, the body text set first stays on screen.
            holder.messageBodyTextView.setText(chatMessage.getBody());
            try {
                holder.messageBodyTextView.showSticker(new JSONArray(chatMessage.getExtra().getStickerData()));
            } catch (final JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            // Removes a call icon that a recycled row may still hold.
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isLocation(chatMessage)) {
            // The body holds the location title, and the extra data holds the detailed address.
            String location = chatMessage.getBody();
            holder.textLocation.setText(location);
            holder.textAddress.setText(chatMessage.getExtra().getAddressDetail());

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
        } else if (isBusinessCard(chatMessage)) {
            // Only the card box is shown; no card content is bound here.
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
        } else if (isArticle(chatMessage)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageCard.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.VISIBLE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // The title is set only when one is present; otherwise the recycled view keeps its
            // previous title.
            if(chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getArticleTitle()))
                holder.tvArticleTitle.setText(chatMessage.getExtra().getArticleTitle());
            holder.tvAeticleUrl.setText(chatMessage.getBody());
            // With no image URL an empty string is loaded, and the unknown-file icon serves as
            // both the placeholder and the error image.
            String imageUrl = "";
            if (chatMessage.getExtra() != null)
                if (!TextUtils.isEmpty(chatMessage.getExtra().getArticleImageUrl()))
                    imageUrl = chatMessage.getExtra().getArticleImageUrl();

            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_file_unknown);
            options.error(R.drawable.icon_file_unknown);
            Glide.with(context).load(imageUrl).apply(options).into(holder.imageArticle);
        } else if (isMergeMessage(chatMessage)) {
            // The full preview card is built only while MergeMessageOpenHodler reports an open
            // count of 3 or less. Above that, the row shows a fixed not-supported text in the
            // plain text view.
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
                // The body holds the record's title; setMergeMessageContent adds the entry lines.
                holder.tvMergeMessageTitle.setText(chatMessage.getBody());
                setMergeMessageContent(holder, chatMessage);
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
            // Plain text: a non-empty body first goes through ExpressionUtil.dealAtExpression, and
            // a null result becomes an empty string. getExpressionString2 then builds the shown
            // text from the dialog id and the extra data's at-list, or null when the message has
            // no extra data.
            size = (int) holder.messageBodyTextView.getTextSize();
            String content = chatMessage.getBody();
            if (!TextUtils.isEmpty(content)) {
                content = ExpressionUtil.dealAtExpression(context, chatMessage.getBody(), chatMessage.getDialogId(), 0, holder.messageBodyTextView);
            }
            if (content == null)
                content = "";
            holder.messageBodyTextView.setText(
                    ExpressionUtil.getExpressionString2(context, content, chatMessage.getDialogId(), holder.messageBodyTextView, chatMessage.getExtra() == null ? null : chatMessage.getExtra().getAtList()));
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
            // Linkify links each run of "1" plus ten more digits, anywhere in the text, with the
            // "tel:" scheme.
            Pattern pattern = Pattern.compile("1\\d{10}");
            Linkify.addLinks(holder.messageBodyTextView, pattern, "tel:");

        }

    }

    /**
     * 通过id获取position
     *
     * @param messageId 消息的id
     * @return 返回的位置
     */
    private int getPositionById(String messageId) {
        // Scans every item in order and keeps the last match, so a duplicate id resolves to its
        // last position. Returns -1 when no item has this id. Each item's id is compared with
        // equals, so every item needs a non-null id.
        int position = -1;
        for (int i = 0; i < getCount(); i++) {
            final QBChatMessage chatMessage = getItem(i);
            if (chatMessage.getId().equals(messageId))
                position = i;
        }
        return position;
    }

    /**
     * 更新进度条
     *
     * @param messageId 消息id
     * @param listView  显示消息的listview
     * @param progress  更新的进度
     */
    public void updateProgerssBar(String messageId, StickyListHeadersListView listView, int progress) {
        // Updates one row in place without rebinding the list. The child index is the item
        // position minus the first visible position: for position 12 with position 9 first
        // visible, child 3 is updated. An unknown id gives -1, and a row above the screen gives a
        // negative offset; both return early. A row with no child view returns at the null check.
        int position = getPositionById(messageId);
        int visiblePosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        int offset = position - visiblePosition;
        if (offset < 0) {
            return;
        }
        View view = listView.getListChildAt(offset);
        if (view == null) {
            Log.e("updateView", "view == null");
            return;
        }

        View sendingView = view.findViewById(R.id.image_message_sending);
        View failureView = view.findViewById(R.id.image_message_failure);
        failureView.setVisibility(View.GONE);
        View viewFileDownload = view.findViewById(R.id.layout_file_download_progress);
        ProgressBar fileProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
        TextView tvFileStatus = (TextView) view.findViewById(R.id.tv_file_status);
        // After a successful send, progress counts a download: 100 marks it done and hides the
        // bar, and -1 shows paused.
        if (getItem(position).getSendState().equals(QBMessageState.SUCCESS)) {
            viewFileDownload.setVisibility(View.VISIBLE);
            fileProgressBar.setVisibility(View.VISIBLE);
            fileProgressBar.setProgress(progress);
            tvFileStatus.setText(progress + "%");
            if (progress == 100) {
                tvFileStatus.setText("已下载");
                viewFileDownload.setVisibility(View.GONE);
                fileProgressBar.setVisibility(View.GONE);
            } else if(progress == -1){
                tvFileStatus.setText("已暂停");
            }
        } else {
            // Otherwise progress counts an upload. -1 stops the spinner and shows the failure icon
            // with a cancelled label; any other value shows the spinner and the percentage.
            if (progress == -1) {
                Log.d("updateProgerssBar", "do this");
                tvFileStatus.setText("已取消");
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
                viewFileDownload.setVisibility(View.GONE);
                fileProgressBar.setVisibility(View.GONE);
            } else {
                Log.d("updateProgerssBar---2", "do this");
                // The spin starts only when no animation is attached or the attached one has not
                // started, so repeated progress calls do not restart it.
                if(sendingView.getAnimation() == null || (sendingView.getAnimation()!=null && !sendingView.getAnimation().hasStarted())) {
                    // 0.5/0.5 relative to itself spins the view around its centre. One turn takes 1000 ms and repeats forever.
                    Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    sendingView.startAnimation(rotateAnimation);
                }

                sendingView.setVisibility(View.VISIBLE);
                failureView.setVisibility(View.GONE);
                viewFileDownload.setVisibility(View.VISIBLE);
                fileProgressBar.setVisibility(View.VISIBLE);
                fileProgressBar.setProgress(progress);
                tvFileStatus.setText(progress + "%");

            }
        }
    }

    private void jumpImage(QBChatMessage qbChatMessage) {
        int index = -1;
        int position = 0;
        ArrayList<String> list = new ArrayList<>();
        List<QBChatMessage> chatMessageList = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            chatMessageList.add(getItem(i));
        }
        for (QBChatMessage chatMessage : chatMessageList) {
            if (isImage(chatMessage)) {
                if (TextUtils.isEmpty(chatMessage.getBody())) {
                    if (!TextUtils.isEmpty(chatMessage.getLocalBody())) {
                        list.add(chatMessage.getLocalBody());
                        index += 1;
                        if (chatMessage.getId().equals(qbChatMessage.getId())) {
                            position = index;
                        }
                    }
                } else {
                    list.add(chatMessage.getBody());
                    index += 1;
                    if (chatMessage.getId().equals(qbChatMessage.getId())) {
                        position = index;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, position, list);
    }

    /**
     * Fills the time label, the author name and the avatar. A system message returns before any of
     * this. A sender not found in QbUsersDbManager returns after the time is set, so the name and
     * avatar views keep what the recycled row showed.
     */
    private void setMessageAuthor(ViewHolder holder, QBChatMessage chatMessage) {
        if (isSystem(chatMessage)) {
            return;
        }
        String dateStr = TimeUtils.formatMessageLongDate(chatMessage.getDateSent());
        holder.tvMessageTime.setText(dateStr);


        // set author
        QBUser sender = QbUsersDbManager.getInstance(context).getUserInfoById(chatMessage.getSenderId());
        if (sender == null) {
            return;
        }
        // Name priority: the user's memo first, then the nickname stored for this dialog and
        // sender, then the full name.
        String nickName = NickNameDbHelper.getInstance(context).queryNickName(chatMessage.getDialogId(), chatMessage.getSenderId());

        if (isIncoming(chatMessage)) {
            if (!TextUtils.isEmpty(sender.getMemo())) {
                holder.messageAuthorTextView.setText(sender.getMemo());
            } else if (!TextUtils.isEmpty(nickName)) {
                holder.messageAuthorTextView.setText(nickName);
            } else {
                holder.messageAuthorTextView.setText(sender.getFullName());
            }
            holder.messageAuthorTextView.setGravity(Gravity.LEFT);
            holder.messageAuthorTextView.setPadding(16,0,0, 0);
            holder.messageAuthorTextView.setVisibility(View.VISIBLE);
            holder.messageAuthorTextView.setTextColor(ResourceUtils.getColor(R.color.text_9d9d9d));
        } else {
            holder.messageAuthorTextView.setVisibility(View.GONE);
        }

        // Set avatar
        if(ifShowAvatar) {
            // Without an avatar URL, a text avatar is drawn from the last two characters of the
            // full name, or of the user id when there is no name, or of a fixed unknown-user
            // label. "Alice" gives "ce"; names of two characters or fewer are used whole.
            if (TextUtils.isEmpty(sender.getAvatar())) {
                String userName = "未知用户";
                if (!TextUtils.isEmpty(sender.getFullName())) {
                    userName = sender.getFullName();
                } else if (!TextUtils.isEmpty(sender.getId())) {
                    userName = sender.getId();
                }
                if (userName.length() > 2) {
                    userName = userName.substring(userName.length() - 2, userName.length());
                }
                // The circle colour comes from the hash of those characters, so the same text
                // always gets the same colour.
                int color = UiUtils.getCircleColor(userName.hashCode());
                // mutate() gives this view its own drawable state, so recolouring it does not
                // change other views that share the same background.
                GradientDrawable drawable = (GradientDrawable) holder.incomingAvatarTextView.getBackground().mutate();
                drawable.setColor(color);
                holder.incomingAvatarTextView.setText(userName);
                holder.incomingAvatarTextView.setVisibility(View.VISIBLE);
                holder.incomingAvatarImageView.setVisibility(View.GONE);
            } else {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.icon_dialog_1v1);
                requestOptions.error(R.drawable.icon_dialog_1v1);
                // Loads the small avatar URL. The default one-to-one dialog icon shows while
                // loading and on error.
                Glide.with(context).load(sender.getSmallAvatar()).apply(requestOptions).into(holder.incomingAvatarImageView);
                holder.incomingAvatarTextView.setVisibility(View.GONE);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
            }

        }else{
            // For a hidden avatar the image is INVISIBLE rather than GONE, so it keeps its space
            // and the content lines up with rows that show an avatar.
            holder.incomingAvatarTextView.setVisibility(View.GONE);
            holder.incomingAvatarImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Call messages skip this step, so their info text keeps whatever the recycled row held.
     */
    private void setMessageInfo(QBChatMessage chatMessage, ViewHolder holder) {
        if (isCall(chatMessage)) {
            return;
        }
        String dateStr = TimeUtils.formatLongDate(chatMessage.getDateSent());
        holder.messageInfoTextView.setText(dateStr);

    }

    @SuppressLint("RtlHardcoded")
    private void setIncomingOrOutgoingMessageAttributes(ViewHolder holder, QBChatMessage chatMessage) {
        boolean isIncomingMessage = isIncoming(chatMessage);
        int gravity = isIncomingMessage ? Gravity.LEFT : Gravity.RIGHT;
        holder.messageContainerLayout.setGravity(gravity);
        holder.layoutMessageBody.setGravity(gravity);
        holder.messageInfoTextView.setGravity(gravity);
        holder.layoutIncomingAvatar.setVisibility(isIncomingMessage ? View.VISIBLE : View.GONE);

        int maskDrawable = isIncomingMessage ? R.drawable.final_white : R.drawable.final_blue;
        int backgroundDrawable = isIncomingMessage
                ? R.drawable.final_white : R.drawable.final_blue;

        if (hasAttachments(chatMessage)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(maskDrawable);
        } else if (isImage(chatMessage)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(maskDrawable);
        } else if (isVoice(chatMessage)) {
            // voice messages keep their current background
        } else if (isShortVideo(chatMessage)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(maskDrawable);
            holder.imgFiv.setMaskResourceId(maskDrawable);
            int m = DensityUtils.dp2px(context, 7.5F);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(holder.tvVideoSize.getLayoutParams());
            rllp.setMargins(isIncomingMessage ? m : 0, 0, isIncomingMessage ? 0 : m, 0);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.tvVideoSize.setLayoutParams(rllp);

            RelativeLayout.LayoutParams rllp1 = new RelativeLayout.LayoutParams(holder.tvVideoDuration.getLayoutParams());
            rllp1.setMargins(isIncomingMessage ? m : 0, 0, isIncomingMessage ? 0 : m, 0);
            rllp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.tvVideoDuration.setLayoutParams(rllp1);

            RelativeLayout.LayoutParams rllpParams = new RelativeLayout.LayoutParams(holder.imageVideoPlay.getLayoutParams());
            rllpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rllpParams.setMargins(isIncomingMessage ? m : 0, 0, isIncomingMessage ? 0 : m, 0);
            holder.imageVideoPlay.setLayoutParams(rllpParams);
        } else if (isFile(chatMessage)) {
            int backDrawable = isIncomingMessage ? R.drawable.final_white : R.drawable.right_final_white;

            holder.attachmentImageView.setMaskResourceId(maskDrawable);
            holder.messageBodyContainerLayout.setBackgroundResource(backDrawable);
            if (isIncomingMessage) {
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
            } else {
                holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            }
        } else if (isLocation(chatMessage)) {
            holder.messageBodyContainerLayout.setBackgroundResource(maskDrawable);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setMaskResourceId(maskDrawable);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.textLocation.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isIncomingMessage)
                params.setMargins(15, 0, 0, 0);
            holder.textLocation.setLayoutParams(params);
        } else if (isBusinessCard(chatMessage)) {
            // business cards keep their current background
        } else if (isArticle(chatMessage)) {
            if (isIncomingMessage) {
                holder.messageBodyContainerLayout.setBackgroundResource(maskDrawable);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(maskDrawable);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0,0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if (isMergeMessage(chatMessage)) {
            if (isIncomingMessage) {
                holder.messageBodyContainerLayout.setBackgroundResource(maskDrawable);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(maskDrawable);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0,0,20,0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else {
            holder.attachmentImageView.setMaskResourceId(maskDrawable);
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyTextView.setBackgroundResource(backgroundDrawable);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageBodyContainerLayout.getLayoutParams();
        if (isIncomingMessage) {
            layoutParams.leftMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        } else {
            layoutParams.rightMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        }
        holder.messageBodyContainerLayout.setLayoutParams(layoutParams);
        //return new text color to default
        int textColorId = isIncomingMessage
                ? R.color.black : R.color.black;
        holder.messageBodyTextView.setTextColor(ResourceUtils.getColor(textColorId));
    }

    /**
     * False for a null or empty attachment collection. Any attachment sends the row to the first
     * branch of setMessageBody.
     */
    private boolean hasAttachments(QBChatMessage chatMessage) {
        Collection<QBAttachment> attachments = chatMessage.getAttachments();
        return attachments != null && !attachments.isEmpty();
    }

    private boolean isText(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 1;
    }

    private boolean isWelcome(QBChatMessage chatMessage) {
        return chatMessage.getExtra() != null
                && chatMessage.getExtra().isWelcome();
    }

    /**
     * Type 1 with non-null sticker data in the extra data; plain type-1 text has no sticker data.
     */
    private boolean isSticker(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 1
                && chatMessage.getExtra() != null
                && chatMessage.getExtra().getStickerData() != null;
    }

    /**
     * True for type 3, or for type 4 whose extension is png, jpg or jpeg in any letter case. A
     * type-4 message without an extension is not an image. Type-4 messages need extra data,
     * because getExtra() is called here without a check.
     */
    private boolean isImage(QBChatMessage chatMessage) {

        if (chatMessage.getType() != 0
                && chatMessage.getType() == 4
                && chatMessage.getExtra().getFileType() != null) {
            String temp = chatMessage.getExtra().getFileType().toLowerCase();
            return temp.equals("png") || temp.equals("jpg") || temp.equals("jpeg");
        } else {
            return chatMessage.getType() != 0 && chatMessage.getType() == 3;
        }
    }

    private boolean isVoice(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 2;
    }

    /**
     * True for any type-4 message, whatever its extension. setMessageBody tests isImage and
     * isShortVideo first, so this test only decides for the type-4 messages left after them.
     */
    private boolean isFile(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 4;
    }

    /**
     * Outside the type-4 case only type 5 counts as video. A type-4 message without an extension
     * is not a video.
     */
    private boolean isShortVideo(QBChatMessage chatMessage) {

        // Type-4 files with mp4, rmvb or wmv extensions count as short videos. setMessageBody
        // tests isImage before this and isFile after it. A type-4 message therefore picks the
        // image view, then the video view, and only then the file view.
        if (chatMessage.getType() != 0
                && chatMessage.getType() == 4
                && chatMessage.getExtra().getFileType() != null) {
            String temp = chatMessage.getExtra().getFileType().toLowerCase();
            return temp.equals("mp4") || temp.equals("rmvb") || temp.equals("wmv");
        } else {
            return chatMessage.getType() != 0 && chatMessage.getType() == 5;
        }
    }

    /**
     * The remaining predicates use type 6 for calls, 9 for location, 7 for cards, 10 for articles
     * and 8 for merged records. Types 7 to 10 match the labels in setMergeMessageContent.
     */
    private boolean isCall(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 6;
    }

    private boolean isLocation(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 9;
    }

    private boolean isBusinessCard(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 7;
    }

    private boolean isArticle(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 10;
    }

    private boolean isMergeMessage(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0
                && chatMessage.getType() == 8;
    }

    /**
     * A system message has an empty sender id or the literal sender id null or system.
     * setMessageAuthor skips these messages, and a system call message misses the call branch and
     * is shown as plain text.
     */
    private boolean isSystem(QBChatMessage chatMessage) {
        return TextUtils.isEmpty(chatMessage.getSenderId())
                || chatMessage.getSenderId().equals("null")
                || chatMessage.getSenderId().equals("system");
    }

    private boolean isIncoming(QBChatMessage message) {
        // Every message counts as incoming, so callers always take their incoming branch.
        return true;
    }

    private boolean isRead(QBChatMessage message) {
        return message.getReadIds().size() == message.getRecipientIds().size();
    }

    /**
     * Uses binary units with thresholds at 1024, 1024² and 1024³ bytes. 500 gives "500B", 1536
     * gives "1.5K" (1536 / 1024 = 1.5), and 3,145,728 gives "3.0M". The largest product,
     * 1,073,741,824, still fits in an int.
     */
    private String getFileSize(long length) {
        String size;
        if (length < 1024) {
            size = length + "B";
        } else if (length < 1024 * 1024) {
            size = roundHalfUp(length / 1024.0) + "K";
        } else if (length < 1024 * 1024 * 1024) {
            size = roundHalfUp(length / 1024.0 / 1024.0) + "M";
        } else {
            size = roundHalfUp(length / 1024.0 / 1024.0 / 1024.0) + "G";
        }
        return size;
    }

    /**
     * Always in megabytes: 1,500,000 bytes / 1,048,576 = 1.4305..., which rounds to "1.43M". A
     * 1000-byte video reads "0.0M".
     */
    private String getShortVideoSize(long length) {
        final double MB = 1024.0 * 1024.0;
        double mLength = length / MB;
        return roundHalfUp(mLength) + "M";
    }

    /**
     * new BigDecimal(double) keeps the exact binary value of the input, and half-up rounding then
     * keeps two decimal places. The double result drops trailing zeros, so 1.50 prints as 1.5 and
     * 3 prints as 3.0.
     */
    private double roundHalfUp(double length) {
        BigDecimal decimal = new BigDecimal(length);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {

            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    private CharSequence getClickableHtml(String html) {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    public interface OnItemInfoExpandedListener {
        void onItemInfoExpanded(final int position);
    }

    private class TextClick extends ClickableSpan {
        private QBChatMessage chatMessage;

        public TextClick(QBChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public void onClick(View widget) {
            SayHelloActivity.start(context, chatMessage.getExtra().getOppcantId(), chatMessage.getExtra().getMemo());
        }
    }


}
