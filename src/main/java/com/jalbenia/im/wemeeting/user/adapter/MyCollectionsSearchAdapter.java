/*
 * Binds the rows of a sticky-header list of saved favorites, where each WMUserFavorites item wraps
 * one QBChatMessage whose integer type decides how the row is drawn and what a tap opens. getView
 * reuses a ViewHolder per row and fills it through setMessageBody, setMessageInfo and
 * setMessageAuthor. It then attaches a click listener that checks the same types, in the same
 * order, and starts a viewer activity. getHeaderId and getHeaderView both read the message's sent
 * date, so rows whose dates give one id share a header. The type checks near the end are shared by
 * binding and clicking, and their order decides where a type-4 image or video file goes.
 */
package com.jalbenia.im.wemeeting.user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBAttachment;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.wemeeting.App;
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
import com.jalbenia.im.wemeeting.user.activity.CollectionSearchActivity;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.ImageSizeUtil;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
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
import com.luck.picture.lib.PictureSelector;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyCollectionsSearchAdapter extends BaseListAdapter<WMUserFavorites> implements StickyListHeadersAdapter {
    /**
     * Passed to UserManager.logout when the dialog fetch in setMessageAuthor fails with error code
     * 10004.
     */
    static final String TAG = "MyCollectionsSearchAdapter";
    /**
     * Held as the concrete activity type. It starts the viewer activities from the click listener
     * and serves as the Glide context and the context for most database lookups during binding.
     */
    CollectionSearchActivity context;
    private PaginationHistoryListener paginationListener;
    private int previousGetCount = 0;
    private boolean ifShowAvatar = true;
    /**
     * Starts true and gates the file paths in the click listener: when false, tapping an image
     * file or a plain file only shows a toast. It is also passed on to MergeMessageDetailActivity.
     */
    boolean ifSendSuccess = true;
    private List<WMUserFavorites> qbUserFavoritesList = new ArrayList<>();
    String dialogId;
    private View divider;
    private View divider2;
    private View divider3;
    private PopupWindow popupWindow;
    private TextView tvActionForward;
    private TextView tvDelete;
    private TextView tvEdit;
    private TextView tvMore;
    /**
     * Holds the body text view's text size in pixels. The call branch of setMessageBody writes it
     * just before passing it to ExpressionUtil.
     */
    private int size;
    private String mergerMessageSenderId;


    public void setPaginationHistoryListener(PaginationHistoryListener paginationListener) {
        this.paginationListener = paginationListener;
    }

    /**
     * The list is handed to the base adapter, and rows read their items through the inherited
     * getItem.
     */
    public MyCollectionsSearchAdapter(CollectionSearchActivity context, List<WMUserFavorites> qbUserFavoritesList) {
        super(context, qbUserFavoritesList);
        this.context = context;

    }

    /**
     * A recycled row reuses the ViewHolder stored in its tag, so the findViewById lookups run only
     * once per inflated row. A holder may still show a previous item, so each bind helper sets the
     * visibility of every sub-view it owns instead of relying on layout defaults. Binding fills
     * body, info and author, then replaces the click listener.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_collection_message, parent, false);
            holder.messageSelectorCheckBox = (CheckBox) view.findViewById(R.id.v_message_selector);
            holder.tvMessageTime = (TextView) view.findViewById(R.id.tv_message_time);
            holder.messageBodyTextView = (TextView) view.findViewById(R.id.text_image_message);
            holder.messageAuthorTextView = (RobotoTextView) view.findViewById(R.id.text_message_author);
            holder.authorParentLayout = (LinearLayout) view.findViewById(R.id.layout_author_parent);
            holder.messageContainerLayout = (LinearLayout) view.findViewById(R.id.layout_chat_message_container);
            holder.messageBodyContainerLayout = (RelativeLayout) view.findViewById(R.id.layout_message_content_container);
            holder.messageInfoTextView = (TextView) view.findViewById(R.id.text_message_info);
            holder.attachmentImageView = (MaskedImageView) view.findViewById(R.id.image_message_attachment);
            holder.messageVoice = (LinearLayout) view.findViewById(R.id.message_voice);
            holder.incomingAvatarImageView = (ImageView) view.findViewById(R.id.image_incoming_avatar);
            holder.layoutIncomingAvatar = view.findViewById(R.id.layout_incoming_avatar);
            holder.incomingAvatarTextView = (TextView) view.findViewById(R.id.default_incoming_avatar);
            holder.parentMessageLocation = view.findViewById(R.id.message_location);
            holder.textLocation = (TextView) view.findViewById(R.id.message_location_address);
            holder.parentMessageFile = view.findViewById(R.id.parent_message_file);
            holder.textMessageFileName = (TextView) view.findViewById(R.id.message_file_name);
            holder.textMessageFileSize = (TextView) view.findViewById(R.id.message_file_size);
            holder.imageFileType = (ImageView) view.findViewById(R.id.image_file_type);
            holder.viewShortVideo = view.findViewById(R.id.layout_short_video);
            holder.imgFiv = (MaskedImageView) view.findViewById(R.id.fiv);
            holder.imageVideoPlay = (ImageView) view.findViewById(R.id.video_play);
            holder.parentMessageArticle = view.findViewById(R.id.parent_message_article);
            holder.tvArticleTitle = (TextView) view.findViewById(R.id.article_title);
            holder.imageArticle = (ImageView) view.findViewById(R.id.article_image);
            holder.parentMergeMessage = (LinearLayout) view.findViewById(R.id.message_merge_forward);
            holder.tvMergeMessageContent = (LinearLayout) view.findViewById(R.id.merge_message_content);
            holder.layoutMessageBody = (LinearLayout) view.findViewById(R.id.layout_message_body);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // Both locals are final because the anonymous click listener captures them. Each bind
        // installs a new listener, so a tap on a recycled row always uses the message bound at
        // this position.
        final WMUserFavorites item = getItem(position);
        final QBChatMessage dataBean = item.getDataBean();
        // The selection checkbox in the shared row layout is not used in search results and is
        // hidden on every bind.
        holder.messageSelectorCheckBox.setVisibility(View.GONE);
        setMessageBody(holder, item);
        setMessageInfo(item, holder);
        setMessageAuthor(holder, item);
        // The branch order matches setMessageBody. Attachments come first, and isImage is tested
        // before isShortVideo and isFile because a type-4 message with a png, jpg or jpeg file
        // type counts as an image. A type-4 mp4 file therefore reaches the short-video branch, and
        // only the remaining type-4 files reach the plain file branch.
        holder.messageBodyContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAttachments(dataBean)) {
                    // Only the first attachment is opened, which matches setMessageBody, where
                    // only the first one is drawn.
                    QBAttachment attachment = dataBean.getAttachments().iterator().next();
                    AttachmentImageActivity.start(context, attachment.getUrl());
                } else if(isImage(dataBean)){

                        // Here isFile picks out image files sent as type-4 files. A failed upload
                        // of such a file shows a toast instead of the pager, while type-3 images
                        // always open.
                        if (isFile(dataBean)) {
                                if (!ifSendSuccess) {
                                    Toaster.shortToast("上传失败的文件！");
                                } else {
                                    jumpImage(dataBean);
                                }
                        } else {
                            jumpImage(dataBean);
                        }
                } else if (isVoice(dataBean)) {
                    // voice messages are not opened from here
                } else if(isCall(dataBean) && !isSystem(dataBean)){
                    // call records are not opened from here

                } else if (isShortVideo(dataBean)) { //判断是否是视频，是视频就跳转
                        if (context instanceof CollectionSearchActivity) {
                            // The path to play is settled by later overrides. A body starting with
                            // http is the first choice, an existing local body file replaces it,
                            // and an existing extra file path replaces both. For example, a remote
                            // body plus a local body file on disk and no extra path plays the
                            // local body file. With none of the three, an empty path is passed to
                            // the picture selector.
                            String localUrl = "";
                            if (dataBean.getBody() != null) {
                                if (dataBean.getBody().startsWith("http")) {
                                    localUrl = dataBean.getBody();
                                }
                            }
                            String originalUrl = dataBean.getLocalBody();
                            if (!TextUtils.isEmpty(originalUrl)) {
                                File file1 = new File(originalUrl);
                                if (file1.exists()) {
                                    localUrl = originalUrl;
                                }
                            }
                            String filePath = dataBean.getExtra().getFilePath();
                            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                                localUrl = filePath;
                            }
                            PictureSelector.create(context).externalPictureVideo(localUrl);
                        }
                } else if (isFile(dataBean)) {
                        if (!ifSendSuccess) {
                            Toaster.shortToast("上传失败的文件");
                        } else {
                            // For a plain file nothing opens; the tap only logs the two file
                            // tokens from the extra.
                            Log.d("privateDownLoadFile", dataBean.getExtra().getFileToken_own() + "--" + dataBean.getExtra().getFileToken_friend());
                        }
                } else if (isArticle(dataBean)) {
                        // The read report does not wait for a result: both callbacks are empty,
                        // and the web page opens right after the call.
                        IMManager.getInstance().readArticle(dataBean.getBody(), dataBean.getDialogId(), new QBEntityCallback() {
                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {

                            }

                            @Override
                            public void onSuccess(Object o, Bundle bundle) {

                            }
                        });
                        CommonWebActivity.start(context, dataBean);
                } else if (isLocation(dataBean)) {
                        // The location screen opens only when both latitude and longitude are
                        // present; otherwise the tap does nothing.
                        if (context instanceof CollectionSearchActivity
                                && dataBean.getExtra().getLat() != null
                                && dataBean.getExtra().getLng() != null) {
                            LocationActivity2.start(context, dataBean);
                        }
                } else if (isBusinessCard(dataBean)) {
                        // A card without a recommended user id is ignored.
                        if (context instanceof CollectionSearchActivity
                                && dataBean.getExtra().getRecommend_user_id() != null) {
                            UserInfoActivity.start(context, dataBean.getExtra().getRecommend_user_id());
                        }
                } else if (isMergeMessage(dataBean)) {

                        // Opens the merged-message detail by the favorite's own id, not the
                        // message id, along with dialogId and ifSendSuccess.
                        if (context instanceof CollectionSearchActivity
                                && dataBean.getExtra().getMergeMessageList() != null) {
                            MergeMessageDetailActivity.start(context, item.getId(), dialogId, ifSendSuccess, true);
                        }
                }
            }
        });

        // Hidden after setMessageInfo has filled it, so this list shows no sent-date line under
        // the body. The date shows in the sticky header, and the collection time in the time view
        // set by setMessageAuthor.
        holder.messageInfoTextView.setVisibility(View.GONE);


        return view;
    }

    /**
     * Headers are recycled like rows, through a HeaderViewHolder tag. The date text is set only
     * when the sent date is non-zero. The top margin is set on both paths, so a recycled header
     * that was first at position 0 does not keep the extra margin elsewhere.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        MyCollectionsSearchAdapter.HeaderViewHolder holder;
        if (convertView == null) {
            holder = new MyCollectionsSearchAdapter.HeaderViewHolder();
            convertView = inflater.inflate(R.layout.view_chat_message_header, parent, false);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.header_date_textview);
            convertView.setTag(holder);
        } else {
            holder = (MyCollectionsSearchAdapter.HeaderViewHolder) convertView.getTag();
        }
        QBChatMessage chatMessage = getItem(position).getDataBean();
        if (chatMessage.getDateSent() != 0)
            holder.dateTextView.setText(TimeUtils.formatLongDate(chatMessage.getDateSent()));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dateTextView.getLayoutParams();
        if (position == 0) {
            params.topMargin = ResourceUtils.getDimen(R.dimen.chat_date_header_top_margin);
        } else {
            params.topMargin = 0;
        }
        holder.dateTextView.setLayoutParams(params);
        return convertView;
    }

    /**
     * Rows with equal ids share one header, so every message meant to sit under one header must
     * give the same value here. The date id is multiplied by 10000 and the other value added,
     * which keeps the two parts apart while the first stays below 10000: for example 1430 with a
     * date id of 5 gives 51430. A row with a null message gets id 0.
     */
    @Override
    public long getHeaderId(int position) {
        QBChatMessage chatMessage = getItem(position).getDataBean();
        long seconds = chatMessage != null ?
                TimeUtils.getHHmm(chatMessage.getDateSent()) : 0L;

        long dateId = chatMessage != null ?
                TimeUtils.getDateAsHeaderId(chatMessage.getDateSent()) : 0L;
        return seconds + dateId * 10000 ;
    }

    /**
     * Caches the date text view of a recycled header.
     */
    private static class HeaderViewHolder {

        public TextView dateTextView;
    }

    /**
     * Caches every sub-view of a message row so recycled rows skip findViewById. Any group may
     * still be visible from the previous item, so each bind sets the visibility of the groups it
     * uses.
     */
    public static class ViewHolder {

        public CheckBox messageSelectorCheckBox;
        public TextView tvMessageTime;
        public TextView messageBodyTextView;
        public RobotoTextView messageAuthorTextView;
        public LinearLayout messageVoice, authorParentLayout;
        public LinearLayout messageContainerLayout;
        public RelativeLayout messageBodyContainerLayout;
        public TextView messageInfoTextView;
        public MaskedImageView attachmentImageView;
        public ImageView incomingAvatarImageView;
        public View layoutIncomingAvatar;
        public TextView incomingAvatarTextView;
        public View parentMessageLocation;
        public TextView textLocation;
        public View parentMessageFile;
        public TextView textMessageFileName;
        public TextView textMessageFileSize;
        public ImageView imageFileType;

        public View viewShortVideo;
        public MaskedImageView imgFiv;
        public ImageView imageVideoPlay;

        public View parentMessageArticle;
        public TextView tvArticleTitle;
        public ImageView imageArticle;


        public LinearLayout parentMergeMessage;
        public LinearLayout tvMergeMessageContent;
        public LinearLayout layoutMessageBody;
    }

    /**
     * Rebuilds the preview rows from scratch on every bind. The container is emptied first,
     * because a recycled holder would otherwise keep the previous item's rows and append more. The
     * merged list is copied before MergeMessageComparator sorts it, so the message's own list
     * keeps its order. Each preview row is a vertical pair of sender name and content, built in
     * code.
     */
    private void setMergeMessageContent(ViewHolder holder, QBChatMessage dataBean) {
        holder.tvMergeMessageContent.removeAllViewsInLayout();
        List<QBChatMessage> tempList = new ArrayList<>();
        tempList.addAll(dataBean.getExtra().getMergeMessageList());
        Collections.sort(tempList, new MergeMessageComparator());
        // An empty merged list adds no rows and leaves the container empty.
        if (tempList != null && tempList.size() > 0) {
            for (int i = 0; i < tempList.size(); i++) {

                // only the first four merged messages are previewed
                if (i == 4) {
                    break;
                }

                // With six merged messages, indices 0 to 3 are shown and the loop stops at index
                // 4.
                QBChatMessage mergeMessage = tempList.get(i);
                mergeMessage.setBody(tempList.get(i).getBody());
                String senderName = mergeMessage.getExtra().getSenderName();
                String content = "";
                // Type 1 and any unlisted type, such as 6, show the raw body. The other listed
                // types show a fixed bracketed label instead of their content.
                switch (mergeMessage.getType()) {
                    case 1:
                        content = mergeMessage.getBody();
                        break;
                    case 2:
                        content = "[语音]";
                        break;
                    case 3:
                        content = "[图片]";
                        break;
                    case 4:
                        content = "[文件]";
                        break;
                    case 5:
                        content = "[视频]";
                        break;
                    case 7:
                        content = "[名片]";
                        break;
                    case 8:
                        content = "[聊天记录]";
                        break;
                    case 9:
                        content = "[位置]";
                        break;
                    case 10:
                        content = "[链接]";
                        break;
                    default:
                        content = mergeMessage.getBody();
                        break;
                }

                LinearLayout linearLayout = new LinearLayout(this.context);
                LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(titleParam);

                // TextView.setTextSize with a float uses sp. Both texts are single-line and
                // ellipsized at the end, so a long name or body cannot make the preview taller.
                TextView tvUserName = new TextView(this.context);
                tvUserName.setTextSize(14);
                LinearLayout.LayoutParams tvUserNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvUserName.setLayoutParams(tvUserNameParam);
                tvUserName.setSingleLine();
                tvUserName.setEllipsize(TextUtils.TruncateAt.END);
                tvUserName.setText(senderName + ":");

                TextView tvContent = new TextView(this.context);
                tvContent.setTextSize(16);
                tvContent.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams tvContentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvContent.setLayoutParams(tvContentParam);
                tvContent.setSingleLine();
                tvContent.setEllipsize(TextUtils.TruncateAt.END);
                tvContent.setText(content);

                linearLayout.addView(tvUserName);
                linearLayout.addView(tvContent);
                holder.tvMergeMessageContent.addView(linearLayout);
            }
        }

    }

    /**
     * Picks one view group per message type and hides the rest. The else-if chain follows the same
     * order as the click listener, so a type-4 image file takes the image branch and a type-4
     * video file the short-video branch, both ahead of the plain file branch. Each branch sets
     * every group's visibility, because the holder may come from a row of another type.
     */
    private void setMessageBody(final MyCollectionsSearchAdapter.ViewHolder holder, WMUserFavorites item) {
        final QBChatMessage dataBean = item.getDataBean();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The short-video container is hidden up front and only the short-video branch shows it
        // again, so other branches need not touch it.
        holder.viewShortVideo.setVisibility(View.GONE);
        if (hasAttachments(dataBean)) {
            final QBAttachment attachment = dataBean.getAttachments().iterator().next();
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // dontTransform keeps Glide from cropping or fitting the bitmap itself; the listener
            // sets the scale type instead.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.ic_error);
            options.dontTransform();
            Glide.with(context).load(attachment.getUrl()).
                    listener(new RequestListener<Drawable>() {
                        // On failure the error drawable is centered rather than cropped. Both
                        // callbacks return false, so Glide still puts the loaded or error drawable
                        // into the view.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            ThrowableExtension.printStackTrace(e);
                            holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The masked view is sized to the target's size once Glide reports it,
                            // and the image is then cropped to fill it.
                            target.getSize(new SizeReadyCallback() {
                                @Override
                                public void onSizeReady(int width, int height) {
                                    holder.attachmentImageView.setLayoutParam(width, height);
                                }
                            });
                            holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            return false;
                        }
                    }).
                    apply(options).
                    into(holder.attachmentImageView);
        } else if (isImage(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Image files with an inline base64 thumbnail are drawn from that thumbnail, with no
            // network load. If the thumbnail fails to decode, the view is still sized to 100 by
            // 100 and gets a null bitmap.
            if (isFile(dataBean) && !TextUtils.isEmpty(dataBean.getExtra().getThumb())) {
                Log.d("file_thumb", "do this---------1");
                Bitmap bitmap = FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
                int[] arr = {100, 100};
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    arr = ImageSizeUtil.getFinalWidthAndHeight(this.context, width, height);
                }
                holder.attachmentImageView.setLayoutParam(arr[0], arr[1]);
                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.attachmentImageView.setImageBitmap(bitmap);
            } else {

                // Picks the load source. A remote non-file image gets a fixed image-processing
                // query appended to its http body. A file image prefers the copy in the receive
                // folder, named after the extra's name, and any other image prefers an existing
                // local body file. If no local file exists, the raw body is loaded as it is.
                String imageUrl = dataBean.getBody();
                if (!isFile(dataBean) && dataBean.getBody() != null && dataBean.getBody().startsWith("http")) {
                    imageUrl = dataBean.getBody() + "?imageView2/2/w/480/h/480";
                } else {
                    // prefer a local copy when it exists
                    Log.d("imageUrl", "getLocalBody");
                    if (isFile(dataBean)) {
                        String filePath = FileUtils.getFileRecvPath()+dataBean.getExtra().getName();
                        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                            imageUrl = filePath;
                        }
                    } else {
                        String localPath = dataBean.getLocalBody();
                        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                            imageUrl = localPath;
                        }
                    }
                }
                float width, height;

                // Without an extra, the size helper gets a width and height of 1.
                if (dataBean.getExtra() != null) {
                    width = dataBean.getExtra().getWidth();
                    height = dataBean.getExtra().getHeight();
                } else {
                    width = 1;
                    height = 1;
                }

                int[] arr = ImageSizeUtil.getFinalWidthAndHeight(this.context, width, height);
                Log.w("ChatAdapter", "imageUrl = "+imageUrl);
                // The body layout's tag holds the last source loaded into this holder. A different
                // value only logs that the recycled row is changing images, and the tag is updated
                // after the new load starts.
                if(holder.layoutMessageBody.getTag()!=null&&!holder.layoutMessageBody.getTag().equals(imageUrl)){
                    Log.w("ChatAdapter", "imageUrl不同:" + holder.layoutMessageBody.getTag());
                }
                final int[] finalArr = arr;
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.ic_error);
                options.dontTransform();
                Glide.with(context)
                        .load(imageUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                ThrowableExtension.printStackTrace(e);
                                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The size worked out from the message's stated dimensions is
                                // applied only once a resource is ready, so a failed load leaves
                                // the view at its previous size.
                                holder.attachmentImageView.setLayoutParam(finalArr[0], finalArr[1]);
                                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                return false;
                            }
                        })
                        .apply(options)
                        .into(holder.attachmentImageView);
                holder.layoutMessageBody.setTag(imageUrl);
            }

        } else if (isVoice(dataBean)) {
            // Voice rows only show the voice layout; nothing is bound into it here.
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isShortVideo(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.viewShortVideo.setVisibility(View.VISIBLE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // The thumbnail comes from the extra's base64 thumb, or else from the local body file.
            // With neither source, or a failed decode, the default 300 by 400 size is used with a
            // null bitmap.
            Bitmap bitmap = null;
            int[] arr = {300, 400};
            if (dataBean.getExtra() != null && !TextUtils.isEmpty(dataBean.getExtra().getThumb())) {
                bitmap = FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
            } else if (!TextUtils.isEmpty(dataBean.getLocalBody())) {
                Log.e("ChatAdapter", "getLocalBody = " + dataBean.getLocalBody());
                bitmap = BitmapUtils.getBitmap(dataBean.getLocalBody());
            }
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                arr = ImageSizeUtil.getFinalWidthAndHeight(this.context, width, height);
            }
            // The container gets new RelativeLayout params copied from its current ones, and the
            // masked image gets the same size, so the cover and its container line up.
            RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(holder.viewShortVideo.getLayoutParams());
            pm.width = arr[0];
            pm.height = arr[1];
            holder.viewShortVideo.setLayoutParams(pm);
            holder.imgFiv.setLayoutParam(arr[0], arr[1]);
            holder.imgFiv.setImageBitmap(bitmap);
        } else if (isFile(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Name and size are filled only when the extra exists. getFileSize renders the byte
            // count, so for example 1536 shows as 1.5K.
            if (dataBean.getExtra() != null) {
                holder.textMessageFileName.setText(dataBean.getExtra().getName());
                holder.textMessageFileSize.setText(getFileSize(dataBean.getExtra().getSize()));
            }
            String filePath = FileUtils.getFileRecvPath() + dataBean.getExtra().getName();
            Log.d("isDownLoad", dataBean.isDownLoad() + "------" + dataBean.isAboutMe());
            // The download flag is read again from MessageDbManager by message id on each bind;
            // the log line above prints the value from before this refresh.
            dataBean.setDownLoad(MessageDbManager.getInstance(context).getIsDownLoadByMessageId(dataBean.getId()));
            String fileType = dataBean.getExtra().getFileType();
            if (TextUtils.isEmpty(fileType)) {
                holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
            } else {
                // The lower-cased file type picks an icon. Png, jpg, jpeg, mp4, rmvb and wmv never
                // reach this switch, because the image and short-video branches take them first.
                // Unlisted types get the unknown-file icon, as does an empty type above.
                switch (fileType.toLowerCase()) {
                    case "txt":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_txt);
                        break;
                    case "text":
                    case "doc":
                    case "docx":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_word);
                        break;
                    case "excel":
                    case "xlsx":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_excel);
                        break;
                    case "ppt":
                    case "pptx":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_ppt);
                        break;
                    case "pdf":
                        holder.imageFileType.setImageResource(R.drawable.icon_file_pdf);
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
        } else if (isCall(dataBean) && !isSystem(dataBean)) {
            // Call records render the body through ExpressionUtil at the current text size, then
            // add a call icon beside the text.
            size = (int) holder.messageBodyTextView.getTextSize();
            holder.messageBodyTextView.setText(ExpressionUtil.
                    getExpressionString(context, dataBean.getBody(), holder.messageBodyTextView, size));
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            Drawable drable;
            // A call type of "1" picks the video-call icon; any other value picks the audio-call
            // one.
            if (dataBean.getExtra().getCallType().equals("1")) {
                drable = context.getResources().getDrawable(R.drawable.icon_video_call);
            } else {
                drable = context.getResources().getDrawable(R.drawable.icon_audio_call);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; a drawable with empty bounds would not show.
            drable.setBounds(0, 0, drable.getMinimumWidth(), drable.getMinimumHeight());
            // isIncoming returns true for every message, so the icon goes on the left.
            if (isIncoming(dataBean)) {
                holder.messageBodyTextView.setCompoundDrawables(drable, null, null, null);
            } else {
                holder.messageBodyTextView.setCompoundDrawables(null, null, drable, null);
            }
            holder.messageBodyTextView.setCompoundDrawablePadding(24);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);

        } else if (isSticker(dataBean)) {
            // A sticker is a type-1 message with sticker data, so this branch must come before the
            // text branch. It shows a fixed label, and the compound drawables are cleared because
            // a recycled call row may have left its icon.
            holder.messageBodyTextView.setText("[表情]");
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isLocation(dataBean)) {
            // The body is the address text shown in the location layout.
            String content = dataBean.getBody();
            if (dataBean.getExtra() != null) {
                FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
            }

            holder.textLocation.setText(content);
            holder.parentMessageLocation.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isBusinessCard(dataBean)) {
            // Business cards only make the body layout visible, with every type-specific group
            // hidden; no card fields are bound here.
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isArticle(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.VISIBLE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // The title is written only when it is non-empty. The image URL is used only when the
            // extra has one, and the unknown-file icon serves as both placeholder and error
            // drawable.
            if (dataBean.getExtra() != null) {
                if (!TextUtils.isEmpty(dataBean.getExtra().getArticleTitle())) {
                    holder.tvArticleTitle.setText(dataBean.getExtra().getArticleTitle());
                }
            }

            String imageUrl = "";
            if (dataBean.getExtra() != null) {
                if (!TextUtils.isEmpty(dataBean.getExtra().getArticleImageUrl())) {
                    imageUrl = dataBean.getExtra().getArticleImageUrl();
                }
            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_file_unknown);
            options.error(R.drawable.icon_file_unknown);
            Glide.with(context)
                    .load(imageUrl)
                    .apply(options)
                    .into(holder.imageArticle);

        } else if (isMergeMessage(dataBean)) {

            // MergeMessageOpenHodler's open count decides the view. At 3 or below the merged
            // preview is built; above 3, a fixed label is shown in the plain text view instead.
            if (MergeMessageOpenHodler.getInstance().getOpenNum() <= 3) {
                holder.parentMessageLocation.setVisibility(View.GONE);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.layoutMessageBody.setVisibility(View.VISIBLE);
                holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
                holder.attachmentImageView.setVisibility(View.GONE);
                holder.messageVoice.setVisibility(View.GONE);
                holder.parentMessageFile.setVisibility(View.GONE);
                holder.parentMessageArticle.setVisibility(View.GONE);
                holder.parentMergeMessage.setVisibility(View.VISIBLE);
                setMergeMessageContent(holder, dataBean);
            } else {
                holder.parentMessageLocation.setVisibility(View.GONE);
                holder.messageBodyTextView.setVisibility(View.VISIBLE);
                holder.layoutMessageBody.setVisibility(View.VISIBLE);
                holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
                holder.attachmentImageView.setVisibility(View.GONE);
                holder.messageVoice.setVisibility(View.GONE);
                holder.parentMessageFile.setVisibility(View.GONE);
                holder.parentMessageArticle.setVisibility(View.GONE);
                holder.parentMergeMessage.setVisibility(View.GONE);
                holder.messageBodyTextView.setText("[该消息类型暂不支持展示]");
            }

        } else {
            // Default branch for text and any unmatched type. A non-empty body first goes through
            // dealAtExpression, then getExpressionString2 with the extra's at-list, or null when
            // there is no extra. A null result becomes an empty string before it is passed on.
            size = (int) holder.messageBodyTextView.getTextSize();
            String text = dataBean.getBody();
            if (!TextUtils.isEmpty(text)) {
                text = ExpressionUtil.dealAtExpression(context, dataBean.getBody(), dataBean.getDialogId(),
                        0, holder.messageBodyTextView);
            }
            if (text == null) {
                text = "";
            }
            holder.messageBodyTextView.setText(ExpressionUtil.getExpressionString2(context, text,
                    dataBean.getDialogId(), holder.messageBodyTextView, dataBean.getExtra() != null ?
                            dataBean.getExtra().getAtList() : null));
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // link mobile phone numbers for dialing
            Pattern pattern3 = Pattern.compile("1\\d{10}");
            // The pattern is not anchored, so it also links an 11-digit run inside a longer
            // number.
            Linkify.addLinks(holder.messageBodyTextView, pattern3, "tel:");
        }
    }


    /**
     * Fills the collection time, author line and dialog avatar from locally cached users and
     * dialogs. The time shown is the favorite's updated time, not the message's sent time. The
     * author line depends on the dialog type and the sender. The avatar comes from the dialog: the
     * group photo, or the private opponent's avatar.
     */
    private void setMessageAuthor(final MyCollectionsSearchAdapter.ViewHolder holder, final WMUserFavorites item) {
        final QBChatMessage dataBean = item.getDataBean();
        // The time, author and avatar of a recycled row are cleared first, so a row that returns
        // early below (system message, sender or dialog not cached) keeps none of the previous
        // item's values.
        holder.tvMessageTime.setText("");
        holder.messageAuthorTextView.setVisibility(View.GONE);
        holder.incomingAvatarImageView.setVisibility(View.GONE);
        holder.incomingAvatarTextView.setVisibility(View.GONE);
        if (isSystem(dataBean)) {
            return;
        }
        // The updated time is kept as a string and parsed with Long.valueOf, which throws
        // NumberFormatException for a non-numeric value.
        holder.tvMessageTime.setText(TimeUtils.formatCollectionLongDate(Long.valueOf(item.getUpdatedTime())));
        QBUser sender = QbUsersDbManager.getInstance(context).getUserInfoById(dataBean.getSenderId());
        QBChatDialog dialog = QbDialogDbManager.getInstance(context).getDialogById(dataBean.getDialogId());
        // Without a cached sender the method stops here, with the author and avatar cleared above.
        if (sender == null) {
            return;
        }
        if (dialog == null) {
            // The remote result is only saved to the database. The re-read below sees it only if
            // the callback has already run; otherwise this bind stops there, and a later bind
            // finds the saved dialog.
            WeMeetingDialogManager.getInstance().getDialogById(dataBean.getDialogId(), new QBEntityCallback<ArrayList<QBChatDialog>>() {
                @Override
                public void onSuccess(final ArrayList<QBChatDialog> fetchedDialogs, Bundle params) {
                    if (fetchedDialogs.size() > 0) {
                        QBChatDialog fetchedDialog = fetchedDialogs.get(0);
                        QbDialogDbManager.getInstance(context).saveDialog(fetchedDialog);
                    } else {
                        Log.e("getChatDialogById", "dialog is size = 0 in void getChatDialogById");
                    }
                }

                @Override
                public void onError(QBResponseException error, Bundle params) {
                    if (error.getErrorCode() == 10004) {
                        UserManager.logout(App.context, TAG);
                    }
                }
            });
            dialog = QbDialogDbManager.getInstance(context).getDialogById(dataBean.getDialogId());
            if (dialog == null) {
                return;
            }
        }
        // For private dialogs the author name falls back in order: the sender's memo, then the
        // per-dialog nickname from NickNameDbHelper, then the full name.
        String shortCutName = NickNameDbHelper.getInstance(context).queryNickName(dataBean.getDialogId(), dataBean.getSenderId());
        if (isIncoming(dataBean)) {
            // In a group, the author line shows the dialog name built by QbDialogUtils rather than
            // the sender's name.
            if (dialog.getType().equals(QBDialogType.GROUP)) {
                holder.messageAuthorTextView.setText(QbDialogUtils.getDialogNameExceptSelf(dialog));
            } else {
                if (!TextUtils.isEmpty(sender.getMemo())) {
                    holder.messageAuthorTextView.setText(sender.getMemo());
                } else if (!TextUtils.isEmpty(shortCutName)) {
                    holder.messageAuthorTextView.setText(shortCutName);
                } else {
                    holder.messageAuthorTextView.setText(sender.getFullName());
                }
            }
            holder.messageAuthorTextView.setGravity(Gravity.LEFT);
            // The left padding of 16 is in pixels.
            holder.messageAuthorTextView.setPadding(16, 0, 0, 0);
            holder.messageAuthorTextView.setVisibility(View.VISIBLE);
            holder.messageAuthorTextView.setTextColor(ResourceUtils.getColor(R.color.black));
        } else {
            holder.messageAuthorTextView.setVisibility(View.GONE);
        }

        // The avatar belongs to the dialog, not the sender: a group shows its photo, or the group
        // icon when it has none.
        if (dialog.getType().equals(QBDialogType.GROUP)) {
            holder.incomingAvatarImageView.setBackgroundResource(R.drawable.ic_chat_group);

            // Emptiness is checked on the full photo, but the small photo is the one loaded.
            if (TextUtils.isEmpty(dialog.getPhoto())) {
                holder.incomingAvatarImageView.setImageResource(R.drawable.ic_chat_group);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                holder.incomingAvatarTextView.setVisibility(View.GONE);
            } else {
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.ic_chat_group);
                options.placeholder(R.drawable.ic_chat_group);
                Glide.with(context)
                        .load(dialog.getSmallPhoto())
                        .apply(options)
                        .into(holder.incomingAvatarImageView);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                holder.incomingAvatarTextView.setVisibility(View.GONE);
            }
        } else {
            holder.incomingAvatarImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);
            // A private dialog shows the opponent found through QbDialogUtils' opponent id.
            String oppId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
            QBUser oppUser = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(oppId);
            // If the opponent is not cached, the avatar views stay hidden.
            if (oppUser != null) {
                if (TextUtils.isEmpty(oppUser.getAvatar())) {
                    // no avatar: show the last two characters of the name on a colored circle
                    String name = "未知用户";
                    if (!TextUtils.isEmpty(oppUser.getFullName())) {
                        name = oppUser.getFullName();
                    } else if (!TextUtils.isEmpty(oppUser.getId())) {
                        name = oppUser.getId();
                    }
                    // Only the last two characters are kept, so a name of abcdef shows ef; a name
                    // of one or two characters is used whole.
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }
                    // The circle color is derived from the hash code of the shortened name.
                    int color = UiUtils.getCircleColor(name.hashCode());
                    // mutate gives this view its own drawable state, so setting the color does not
                    // change other views that share the same background drawable.
                    GradientDrawable myGrad = (GradientDrawable) holder.incomingAvatarTextView.getBackground().mutate();
                    myGrad.setColor(color);
                    holder.incomingAvatarTextView.setVisibility(View.VISIBLE);
                    holder.incomingAvatarImageView.setVisibility(View.GONE);
                    holder.incomingAvatarTextView.setText(name);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.icon_dialog_1v1);
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(context).
                            load(oppUser.getSmallAvatar()).
                            apply(options).
                            into(holder.incomingAvatarImageView);
                    holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                    holder.incomingAvatarTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Writes the formatted sent date into the info text, except for calls, whose info text is left
     * as it was; getView hides this view right after.
     */
    private void setMessageInfo(final WMUserFavorites item, MyCollectionsSearchAdapter.ViewHolder holder) {
        final QBChatMessage dataBean = item.getDataBean();

        if (isCall(dataBean)) {
            return;
        }

        holder.messageInfoTextView.setText(TimeUtils.formatLongDate(dataBean.getDateSent()));
    }

    /**
     * Applies styling that depends on direction: gravity, the avatar column, bubble backgrounds
     * and masks per type, and an 8dp side margin. Because isIncoming always returns true, every
     * message takes the incoming side, with left gravity, a visible avatar and the white bubble.
     */
    @SuppressLint("RtlHardcoded")
    private void setIncomingOrOutgoingMessageAttributes(ViewHolder holder, QBChatMessage chatMessage) {
        boolean incoming = isIncoming(chatMessage);

        int layoutGravity = incoming ? Gravity.LEFT : Gravity.RIGHT;
        holder.messageContainerLayout.setGravity(layoutGravity);
        holder.layoutMessageBody.setGravity(layoutGravity);
        holder.messageInfoTextView.setGravity(layoutGravity);
        holder.layoutIncomingAvatar.setVisibility(incoming ? View.VISIBLE : View.GONE);

        int backgroundBubble;
        int backgroundBubbleNoRadio = R.drawable.final_white;
        if (incoming) {
            backgroundBubble = R.drawable.final_white;
        } else {
            backgroundBubble = R.drawable.final_blue;
        }
        // Media types drop the container's background and padding, so the masked image forms the
        // bubble shape by itself.
        if (hasAttachments(chatMessage)) {
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);
        } else if(isImage(chatMessage)){
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);
        } else if(isVoice(chatMessage)){
            // voice messages keep their current background
        } else if(isShortVideo(chatMessage)){
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            holder.imgFiv.setMaskResourceId(backgroundBubble);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(holder.imageVideoPlay.getLayoutParams());
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.imageVideoPlay.setLayoutParams(param);
        } else if(isFile(chatMessage)){
            // Outgoing files use their own white drawable; incoming files use the plain white
            // bubble with 20 pixels of left padding.
            int fileBubble = !incoming ? R.drawable.right_final_white : backgroundBubbleNoRadio;
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            holder.messageBodyContainerLayout.setBackgroundResource(fileBubble);
            if (incoming) {
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
            } else {
                holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            }

        } else if(isLocation(chatMessage)){
            holder.messageBodyContainerLayout.setBackgroundResource(backgroundBubble);
            holder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);

            // The address label is pinned to the bottom of the container, with a 15-pixel left
            // margin for incoming messages.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(holder.textLocation.getLayoutParams());
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (incoming) {
                param.setMargins(15, 0, 0, 0);
            }
            holder.textLocation.setLayoutParams(param);

        } else if(isBusinessCard(chatMessage)){
            if (incoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(backgroundBubble);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if(isArticle(chatMessage)){
            if (incoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(backgroundBubble);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if(isMergeMessage(chatMessage)) {
            if (incoming) {
                holder.messageBodyContainerLayout.setBackgroundResource(backgroundBubble);
                holder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            } else {
                holder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                holder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                holder.messageBodyTextView.setVisibility(View.GONE);
                holder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else {
            holder.attachmentImageView.setMaskResourceId(backgroundBubble);
            holder.messageBodyContainerLayout.setBackgroundResource(0);
            holder.messageBodyTextView.setBackgroundResource(backgroundBubble);
        }
        // Only one side's margin is set for each direction: the left for incoming, the right for
        // outgoing.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.messageBodyContainerLayout.getLayoutParams();
        if (incoming) {
            param.leftMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        } else {
            param.rightMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
        }
        holder.messageBodyContainerLayout.setLayoutParams(param);
        holder.messageBodyTextView.setTextColor(ResourceUtils.getColor(R.color.black));
    }




    /**
     * True only for a non-null, non-empty attachment collection; binding and clicking both test
     * this first.
     */
    final boolean hasAttachments(QBChatMessage chatMessage) {
        Collection<QBAttachment> attachments = chatMessage.getAttachments();
        return attachments != null && !attachments.isEmpty();
    }

    /**
     * 是否是文本消息
     */
    private boolean isText(QBChatMessage chatMessage) {
        // Type 1. A sticker is also type 1, so isSticker must be checked before a message is
        // treated as text.
        return chatMessage.getType() != 0 && chatMessage.getType() == 1;
    }

    /**
     * False when the message has no extra.
     */
    private boolean isWelcome(QBChatMessage chatMessage) {
        return chatMessage.getExtra() != null && chatMessage.getExtra().isWelcome();
    }

    private boolean isSticker(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 1
                && chatMessage.getExtra() != null && chatMessage.getExtra().getStickerData() != null;
    }

    /**
     * Also true for type-4 files whose type is png, jpg or jpeg in any letter case, so a type-4
     * message can pass both isImage and isFile; callers test isImage first.
     */
    final boolean isImage(QBChatMessage chatMessage) {
        // image files sent as file messages count as images too
        if (chatMessage.getType() != 0 && chatMessage.getType() == 4) {
            if (chatMessage.getExtra().getFileType() != null) {
                String type = chatMessage.getExtra().getFileType().toLowerCase();
                if (type.equals("png") || type.equals("jpg") || type.equals("jpeg")) {
                    return true;
                }
            }
        }
        boolean isImage = chatMessage.getType() != 0 && chatMessage.getType() == 3;
        return isImage;
    }

    final boolean isVoice(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 2;
    }

    final boolean isFile(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 4;
    }

    /**
     * As with isImage, a type-4 file of type mp4, rmvb or wmv counts, so this must be tested
     * before isFile to send such files to the video player.
     */
    final boolean isShortVideo(QBChatMessage chatMessage) {
        // video files sent as file messages count as short videos too
        if (chatMessage.getType() != 0 && chatMessage.getType() == 4) {
            if (chatMessage.getExtra().getFileType() != null) {
                String type = chatMessage.getExtra().getFileType().toLowerCase();
                if (type.equals("mp4") || type.equals("rmvb") || type.equals("wmv")) {
                    return true;
                }
            }
        }
        boolean isShortVideo = chatMessage.getType() != 0 && chatMessage.getType() == 5;
        return isShortVideo;
    }

    final boolean isCall(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 6;
    }

    final boolean isLocation(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 9;
    }

    final boolean isBusinessCard(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 7;
    }

    final boolean isArticle(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 10;
    }

    final boolean isMergeMessage(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 8;
    }

    /**
     * A message counts as system when its sender id is empty or null, the literal text "null", or
     * "system". Such rows get no time, author or avatar in setMessageAuthor.
     */
    final boolean isSystem(QBChatMessage chatMessage) {
        return TextUtils.isEmpty(chatMessage.getSenderId()) || chatMessage.getSenderId().equals("null") || chatMessage.getSenderId().equals("system");
    }


    /**
     * A message counts as read when its read-id list is as long as its recipient list; only the
     * sizes are compared, not the members.
     */
    private boolean isRead(QBChatMessage chatMessage) {
        return chatMessage.getReadIds().size() == chatMessage.getRecipientIds().size();
    }

    /**
     * Units step by 1024, and below 1024 bytes the raw count is shown, for example 500 gives 500B.
     * Larger units are rounded to two decimals by roundHalfUp and printed as a double, so exactly
     * 2097152 bytes prints 2.0M.
     */
    private String getFileSize(long fileLength) {
        String fileSize = "";
        if (fileLength < 1024) {
            fileSize = String.valueOf(fileLength) + "B";
        } else if (1024 <= fileLength && fileLength < 1024 * 1024) {
            // The division is on double before rounding, so the fraction survives. For example,
            // 1536 bytes gives 1536 / 1024 = 1.5 and shows as "1.5K", and 1048575 bytes shows as
            // "1024.0K".
            fileSize = roundHalfUp((double) fileLength / 1024) + "K";
        } else if (1024 * 1024 <= fileLength && fileLength < 1024 * 1024 * 1024) {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so these bounds do not
            // overflow.
            fileSize = roundHalfUp((double) fileLength / 1024 / 1024) + "M";
        } else {
            // Covers one gigabyte and up; for example 3221225472 bytes gives 3.0 and shows as
            // 3.0G.
            fileSize = roundHalfUp((double) fileLength / 1024 / 1024 / 1024) + "G";
        }
        return fileSize;
    }

    private String getShortVideoSize(long fileLength) {
        String fileSize = "";
        // Like getFileSize this divides as double, so the fraction survives. For example,
        // 1572864 bytes gives 1.5 and shows as "1.5M".
        fileSize = roundHalfUp(fileLength / 1024.0 / 1024.0) + "M";
        return fileSize;
    }

    /**
     * Rounds half up to two decimals through a BigDecimal built from the exact binary double. The
     * double for 1.005 lies slightly below 1.005, so it rounds to 1.0, while 1.5 stays 1.5.
     */
    private double roundHalfUp(double d) {
        BigDecimal bd = new BigDecimal(d);
        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Scans every item; with duplicate ids the last match wins, and -1 means no item has that id.
     */
    private int getPositionById(String id) {
        int position = -1;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId().equals(id)) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Opens the image pager over every image in the message's dialog, read from MessageDbManager
     * from date 0, with the tapped image selected. Each image adds its body, or its local body
     * when the body is empty, and is skipped when both are empty. index counts only added images,
     * so position matches the list: images A, then B with no source, then tapped C give [A, C] and
     * position 1. If the tapped message is not found, the pager starts at 0.
     */
    final void jumpImage(QBChatMessage chatMessage) {
        ArrayList<String> imageUrls = new ArrayList<>();
        Iterator<QBChatMessage> iterator = MessageDbManager.getInstance(context)
                .getMessageByDateSent(chatMessage.getDialogId(), 0L).iterator();
        int index = -1;
        int position = 0;
        while (iterator.hasNext()) {
            QBChatMessage message = iterator.next();
            if (isImage(message)) {
                if (TextUtils.isEmpty(message.getBody())) {
                    if (TextUtils.isEmpty(message.getLocalBody())) {
                        continue;
                    }
                    imageUrls.add(message.getLocalBody());
                } else {
                    imageUrls.add(message.getBody());
                }
                index++;
                if (message.getId().equals(chatMessage.getId())) {
                    position = index;
                }
            }
        }
        ShowImagePagerActivity.start(context, position, imageUrls);
    }

    /**
     * Always true, so every row is laid out and labeled as incoming.
     */
    private boolean isIncoming(QBChatMessage chatMessage){
        return true;
    }

    /**
     * Declares a callback that receives the adapter position of a row whose info was expanded.
     */
    public interface OnItemInfoExpandedListener {

        void onItemInfoExpanded(final int position);
    }
    /**
     * Clickable span that opens SayHelloActivity with the message extra's oppcant id and memo.
     */
    private class TextClick extends ClickableSpan {
        private QBChatMessage chatMessage;
        public TextClick(QBChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        @Override
        public void onClick(View view) {
            SayHelloActivity.start(context, chatMessage.getExtra().getOppcantId(),chatMessage.getExtra().getMemo());
        }
    }

    /**
     * Adds a ClickableSpan over the same range, with the same flags, as the given URLSpan; the
     * URLSpan itself stays in the builder.
     */
    private void setLinkClickable(SpannableStringBuilder strBuilder, URLSpan urlSpan)
    {
        int start = strBuilder.getSpanStart(urlSpan);
        int end = strBuilder.getSpanEnd(urlSpan);
        int flags = strBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget) {
            }
        };
        strBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Parses the HTML into spans, copies them into a mutable builder, and calls setLinkClickable
     * for each URLSpan found across the whole text; text without links comes back unchanged.
     */
    private CharSequence getClickableHtml(String html)
    {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for(URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }
}
