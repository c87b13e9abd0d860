/*
 * Renders a user's saved favorites, each wrapping one chat message, as rows in a sticky-header
 * list, choosing one body layout per message type and filling in the author name, avatar and saved
 * time from the local user, dialog and nickname databases. The static
 * MyCollectionsActivity.EDIT_MODE flag decides how a row reacts to taps. In edit mode a tap
 * toggles the row's checkbox and keeps the SelectMessagesHodler and SelectCollectionsHodler
 * singletons in step. Otherwise a tap on the body opens a screen chosen by message type, and a
 * long press opens a popup with forward, delete and more actions. Headers group rows by a key
 * built from each message's send day and hour-minute.
 */
package com.jalbenia.im.wemeeting.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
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
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.location.activity.LocationActivity2;
import com.jalbenia.im.wemeeting.ui.activity.AttachmentImageActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui.activity.MergeMessageDetailActivity;
import com.jalbenia.im.wemeeting.ui.util.MergeMessageOpenHodler;
import com.jalbenia.im.wemeeting.ui.util.SelectCollectionsHodler;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.widget.MaskedImageView;
import com.jalbenia.im.wemeeting.ui_demo.activity.CommonWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.user.activity.CollectionDetailActivity;
import com.jalbenia.im.wemeeting.user.activity.MyCollectionsActivity;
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
import com.luck.picture.lib.PictureSelector;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Extends the shared list adapter over WMUserFavorites items. StickyListHeadersAdapter adds the
 * getHeaderView and getHeaderId pair: the list draws one header for each run of rows whose ids are
 * equal.
 */
public class MyCollectionsAdapter extends BaseListAdapter<WMUserFavorites> implements StickyListHeadersAdapter {
    /**
     * Also passed as the source tag to UserManager.logout when a dialog fetch fails with error
     * code 10004.
     */
    static final String TAG = "MyCollectionsAdapter";

    private String dialogId;
    /**
     * Set through setPaginationHistoryListener and null until then; only downloadMore reads it.
     */
    private PaginationHistoryListener paginationListener;
    /**
     * Item count when more history was last requested; downloadMore compares against it so each
     * count triggers at most one request.
     */
    private int previousGetCount = 0;
    private String mergerMessageSenderId;
    private boolean ifShowAvatar = true;
    /**
     * Pixel text size of the body view, captured just before it is handed to ExpressionUtil in the
     * call branch and the default text branch.
     */
    private int size;
    /**
     * Starts true and is only read here. When false, taps on images that are files and on plain
     * files show a failure toast instead of opening. The value is also handed to the merge-message
     * detail screen.
     */
    boolean ifSendSuccess = true;

    /**
     * The activity typed as MyCollectionsActivity, so the adapter can call
     * getFirstVisiblePosition, delete and setEditMode on it. It also serves as the Context for
     * inflating, Glide and starting screens.
     */
    MyCollectionsActivity context;
    /**
     * The popup and its views are reassigned on every long press. The click handlers read these
     * fields, so they always act on the popup built most recently.
     */
    PopupWindow popupWindow;
    TextView tvActionForward;
    TextView tvEdit;
    TextView tvDelete;
    TextView tvMore;
    View divider;
    View divider2;
    View divider3;

    /**
     * My Collection
     */
    private List<WMUserFavorites> qbUserFavoritesList = new ArrayList<>();

    /**
     * The list goes to BaseListAdapter, which backs getItem and getCount. This class keeps only
     * the activity reference.
     */
    public MyCollectionsAdapter(MyCollectionsActivity context, List<WMUserFavorites> chatMessages) {
        super(context, chatMessages);
        this.context = context;
    }

    /**
     * Reuses a recycled row through its ViewHolder tag and sets the selection checkbox from edit
     * mode and the shared selection. It then fills body, info and author, and attaches fresh
     * listeners that capture this position's favorite and message. Every listener is set again on
     * each bind, so a recycled row never keeps handlers that point at an earlier item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Views are looked up only when a new row is inflated. The holder stored in the tag spares
        // later binds the findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.list_item_collection_message, parent, false);
            holder.messageSelectorCheckBox = (CheckBox) convertView.findViewById(R.id.v_message_selector);
            holder.tvMessageTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.messageBodyTextView = (TextView) convertView.findViewById(R.id.text_image_message);
            holder.messageAuthorTextView = (RobotoTextView) convertView.findViewById(R.id.text_message_author);
            holder.authorParentLayout = (LinearLayout) convertView.findViewById(R.id.layout_author_parent);
            holder.messageContainerLayout = (LinearLayout) convertView.findViewById(R.id.layout_chat_message_container);
            holder.messageBodyContainerLayout = (RelativeLayout) convertView.findViewById(R.id.layout_message_content_container);
            holder.messageInfoTextView = (TextView) convertView.findViewById(R.id.text_message_info);
            holder.attachmentImageView = (MaskedImageView) convertView.findViewById(R.id.image_message_attachment);
            holder.messageVoiceTimeLeft = (TextView) convertView.findViewById(R.id.time_message_voice_left);
            holder.messageVoice = (LinearLayout) convertView.findViewById(R.id.message_voice);
            holder.incomingAvatarImageView = (ImageView) convertView.findViewById(R.id.image_incoming_avatar);
            holder.layoutIncomingAvatar = (View) convertView.findViewById(R.id.layout_incoming_avatar);
            holder.incomingAvatarTextView = (TextView) convertView.findViewById(R.id.default_incoming_avatar);
            holder.parentMessageLocation = convertView.findViewById(R.id.message_location);
            holder.textLocation = (TextView) convertView.findViewById(R.id.message_location_address);
            holder.parentMessageFile = convertView.findViewById(R.id.parent_message_file);
            holder.textMessageFileName = (TextView) convertView.findViewById(R.id.message_file_name);
            holder.textMessageFileSize = (TextView) convertView.findViewById(R.id.message_file_size);
            holder.imageFileType = (ImageView) convertView.findViewById(R.id.image_file_type);
            holder.viewShortVideo = convertView.findViewById(R.id.layout_short_video);
            holder.imgFiv = (MaskedImageView) convertView.findViewById(R.id.fiv);
            holder.imageVideoPlay = (ImageView) convertView.findViewById(R.id.video_play);
            holder.parentMessageArticle = convertView.findViewById(R.id.parent_message_article);
            holder.tvArticleTitle = (TextView) convertView.findViewById(R.id.article_title);
            holder.imageArticle = (ImageView) convertView.findViewById(R.id.article_image);
            holder.parentMergeMessage = (LinearLayout) convertView.findViewById(R.id.message_merge_forward);
            holder.tvMergeMessageContent = (LinearLayout) convertView.findViewById(R.id.merge_message_content);
            holder.layoutMessageBody = (LinearLayout) convertView.findViewById(R.id.layout_message_body);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WMUserFavorites wmUserFavorites = getItem(position);
        // Every branch below works on the wrapped chat message; the favorite itself supplies only
        // its id and updated time.
        final QBChatMessage dataBean = wmUserFavorites.getDataBean();

        // Checked state is recomputed from SelectMessagesHodler on every bind, because a recycled
        // checkbox still carries the state of the item it showed before.
        if (MyCollectionsActivity.EDIT_MODE) {
            holder.messageSelectorCheckBox.setVisibility(View.VISIBLE);
            if (SelectMessagesHodler.getInstance().containsMessage(dataBean)) {
                holder.messageSelectorCheckBox.setChecked(true);
            } else {
                holder.messageSelectorCheckBox.setChecked(false);
            }
        } else {
            holder.messageSelectorCheckBox.setVisibility(View.GONE);
        }
        // setMessageInfo writes the info text, but the last step of getView hides that view again,
        // so only the body and author are visible.
        setMessageBody(holder, wmUserFavorites);


        setMessageInfo(wmUserFavorites, holder);
        setMessageAuthor(holder, wmUserFavorites);
        // By the time onClick runs, the checkbox has already flipped itself, so isChecked is the
        // new state. Both holders are updated together so the message and its favorite stay
        // selected or unselected as a pair.
        holder.messageSelectorCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.messageSelectorCheckBox.isChecked()) {
                    Log.e("SelectMessagesHodler--", String.valueOf(dataBean.getBody()));
                    SelectMessagesHodler.getInstance().putMessage(dataBean);
                    SelectCollectionsHodler.getInstance().putCollection(wmUserFavorites);
                } else {
                    SelectMessagesHodler.getInstance().removeMessage(dataBean);
                    SelectCollectionsHodler.getInstance().removeCollection(wmUserFavorites);
                }
            }
        });

        // Returning true consumes the long press, so the click listener set later on the same body
        // container does not also fire for that gesture.
        holder.messageBodyContainerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.w("长按了", "长按了======2");
                showDialog(v);
                return true;
            }


            // Builds a new popup from the collection_long_click layout on every long press. Edit
            // and the second divider are always hidden, and forward is hidden for type 2.
            private void showDialog(View convertView) {
                // When this row is the first visible one, there may be no room above it. The popup
                // then goes below the row, using the opposite background.
                int firstVisiblePosition = context.getFirstVisiblePosition();
                boolean isFirstVisibleFlag = false;
                if (firstVisiblePosition == position)
                    isFirstVisibleFlag = true;
                View contentView = LayoutInflater.from(context).inflate(R.layout.collection_long_click, null);
                // Measuring with two zero (UNSPECIFIED) specs gives the content a measured height
                // before it is shown; the placement above the row depends on it.
                contentView.measure(0, 0);
                View viewCopyParent = (View) contentView.findViewById(R.id.view_copy_parent);
                tvActionForward = (TextView) contentView.findViewById(R.id.tv_transmit);
                tvEdit = (TextView) contentView.findViewById(R.id.tv_edit);
                tvEdit.setVisibility(View.GONE);
                tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
                tvMore = (TextView) contentView.findViewById(R.id.tv_more);
                divider = (View) contentView.findViewById(R.id.divider);
                divider2 = (View) contentView.findViewById(R.id.divider2);
                divider2.setVisibility(View.GONE);
                divider3 = (View) contentView.findViewById(R.id.divider3);
                viewCopyParent.setBackgroundResource(isFirstVisibleFlag ? R.drawable.bg_dialog_long_click_opposite : R.drawable.bg_dialog_long_click);

                // Type 2 is what isVoice matches, so voice favorites get no forward action, and
                // the divider before it goes too.
                if (dataBean.getType() == 2) {
                    tvActionForward.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                } else {
                    tvActionForward.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                }

                int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                popupWindow = new PopupWindow(contentView, width, height);
                popupWindow.setOutsideTouchable(true);
                // With setOutsideTouchable, a non-null background is what lets a touch outside
                // close the popup on older platform versions.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                tvEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                tvActionForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("startCollectionForward", "1===============" + wmUserFavorites.getId());
                        // Forwarding is keyed by the favorite id, not the message id. The true and
                        // 0 arguments are passed through to ForwardMessageActivity as they are.
                        ForwardMessageActivity.startCollectionForward(context, true, wmUserFavorites.getId(), 0);
                        popupWindow.dismiss();
                    }

                });
                // Sends a one-element id list to the server and dismisses the popup at once
                // without waiting. The activity removes the same list from its data only when the
                // server reports success. A failure shows a toast and leaves the row in place.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final List<String> list = new ArrayList<>();
                        list.add(wmUserFavorites.getId());
                        WMUser.deleteUserFavorites(list, new WMEntityCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid, Bundle bundle) {
                                context.delete(list);
                            }

                            @Override
                            public void onError(WMResponseException e, Bundle bundle) {
                                Toaster.shortToast("删除失败！");
                            }
                        });
                        popupWindow.dismiss();
                    }
                });
                // Closes the popup and switches the activity into edit mode, where rows show
                // checkboxes and taps select them.
                tvMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        context.setEditMode(true);
                    }
                });
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // Screen coordinates of the long-pressed container. Below: a row at y=800 with
                // measured height 120 puts the popup top at 800+120-50=870, 50 px over the row's
                // bottom. Above: a popup 150 high is placed at 800-150+50=700, so its bottom
                // overlaps the row's top by 50 px.
                int[] location = new int[2];
                convertView.getLocationOnScreen(location);
                if (isFirstVisibleFlag)
                    popupWindow.showAtLocation(convertView, Gravity.NO_GRAVITY, location[0], location[1] + convertView.getMeasuredHeight() - 50);
                else
                    popupWindow.showAtLocation(convertView, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getContentView().getMeasuredHeight() + 50);
            }
        });

        // Outside edit mode this outer container ignores taps; only the body container opens
        // content.
        holder.messageContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CollectionDetail", "=======messageContainerLayout==" + dataBean.getType());
                if (MyCollectionsActivity.EDIT_MODE) {
                    Log.e("SelectMessagesHodler--", String.valueOf(dataBean.getBody()));
                    // Here the code flips the checkbox itself, since the tap did not land on it,
                    // then mirrors the new state into both selection holders.
                    if (holder.messageSelectorCheckBox.isChecked()) {
                        holder.messageSelectorCheckBox.setChecked(false);
                        SelectMessagesHodler.getInstance().removeMessage(dataBean);
                        SelectCollectionsHodler.getInstance().removeCollection(wmUserFavorites);
                    } else {
                        holder.messageSelectorCheckBox.setChecked(true);
                        SelectMessagesHodler.getInstance().putMessage(dataBean);
                        SelectCollectionsHodler.getInstance().putCollection(wmUserFavorites);
                    }
                }
            }
        });

        // In edit mode this repeats the toggle done by the outer container. Otherwise it
        // dispatches on message type, and the first matching check wins. Attachments come first.
        // Image-extension files then match as images, and video-extension files match as short
        // video before the plain-file check.
        holder.messageBodyContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CollectionDetail", "=======messageBodyContainerLayout==" + dataBean.getType());
                if (MyCollectionsActivity.EDIT_MODE) {
                    Log.e("SelectMessagesHodler--", String.valueOf(dataBean.getBody()));
                    if (holder.messageSelectorCheckBox.isChecked()) {
                        holder.messageSelectorCheckBox.setChecked(false);
                        SelectMessagesHodler.getInstance().removeMessage(dataBean);
                        SelectCollectionsHodler.getInstance().removeCollection(wmUserFavorites);
                    } else {
                        holder.messageSelectorCheckBox.setChecked(true);
                        SelectMessagesHodler.getInstance().putMessage(dataBean);
                        SelectCollectionsHodler.getInstance().putCollection(wmUserFavorites);
                    }
                } else {
                    if (hasAttachments(dataBean)) {
                        Collection<QBAttachment> attachments = dataBean.getAttachments();
                        // Only the first attachment is opened, matching the single thumbnail drawn
                        // in setMessageBody.
                        QBAttachment attachment = attachments.iterator().next();
                        AttachmentImageActivity.start(context, attachment.getUrl());
                    } else if (isImage(dataBean)) {
                        // Image-typed files open the image viewer once uploaded.
                        if (isFile(dataBean)) {
                            if (!ifSendSuccess) {
                                Toaster.shortToast("上传失败的文件！");
                            } else {
                                jumpImage(dataBean);
                            }

                        } else
                            jumpImage(dataBean);

                    } else if (isVoice(dataBean)) {
                        // Voice favorites open the collection detail screen by favorite id, the
                        // same screen used for plain text.
                        CollectionDetailActivity.start(context, wmUserFavorites.getId());
                    } else if (isCall(dataBean) && !isSystem(dataBean)) {
                        // call records open nothing
                    } else if (isShortVideo(dataBean)) {
                        if (context instanceof MyCollectionsActivity) {
                            String url = "";
                            if (dataBean.getBody() != null && dataBean.getBody().startsWith("http")) {
                                url = dataBean.getBody();
                            }
                            String localUrl = dataBean.getLocalBody();
                            if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
                                url = localUrl;
                            }

                            String url2 = "";
                            String filePath = dataBean.getExtra().getFilePath();
                            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                                url2 = filePath;
                            }
                            PictureSelector.create(context)
                                    .externalPictureVideo(TextUtils.isEmpty(url2) ? url : url2);
                        }
                    } else if (isFile(dataBean)) {
                        if (ifSendSuccess) {

                        } else {
                            Toaster.shortToast("上传失败的文件");
                        }
                    } else if (isArticle(dataBean)) {
                        // Reports the article as read with its body and dialog id and ignores the
                        // outcome. The web page opens right away without waiting for the call.
                        IMManager.getInstance().readArticle(dataBean.getBody(), dataBean.getDialogId(), new QBEntityCallback<Void>() {
                            @Override
                            public void onSuccess(Void result, Bundle bundle) {

                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {

                            }

                        });
                        CommonWebActivity.start(context, dataBean);
                    } else if (isLocation(dataBean)) {
                        // A location opens only when both latitude and longitude are present in
                        // the extra.
                        if (context instanceof MyCollectionsActivity&&dataBean.getExtra().getLat()!=null&&dataBean.getExtra().getLng()!=null) {
                            LocationActivity2.start(context, dataBean);
                        }
                    }else if (isBusinessCard(dataBean)) {
                        // A business card opens the profile of the recommended user; without that
                        // id the tap does nothing.
                        if (context instanceof MyCollectionsActivity &&dataBean.getExtra().getRecommend_user_id()!=null ) {

                            UserInfoActivity.start(
                                    context,
                                    dataBean.getExtra().getRecommend_user_id()
                            );
                        }
                    }else if (isMergeMessage(dataBean)) {
                        // Needs the merged message list in the extra. The detail screen gets the
                        // favorite id, the dialog id, ifSendSuccess and true.
                        if (context instanceof MyCollectionsActivity && dataBean.getExtra().getMergeMessageList()!=null) {

                            MergeMessageDetailActivity.start(context,wmUserFavorites.getId(),dataBean.getDialogId(),ifSendSuccess,true);
                        }
                    } else if (isText(dataBean)) {
                        Log.e("CollectionDetail", "=======do this");
                        // Plain text (type 1) opens the collection detail screen. Any other type
                        // only logs.
                        CollectionDetailActivity.start(context, wmUserFavorites.getId());
                    } else {
                        Log.e("CollectionDetail", "=======do this==" + dataBean.getType());
                    }
                }
            }
        });
        // Runs after setMessageInfo, so the info text is written but never shown in this list.
        holder.messageInfoTextView.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Asks for more only when position 0 is bound and the item count differs from the last
     * request. Example: at 20 items the first bind of row 0 fires and stores 20. Re-binding row 0
     * at 20 does nothing. After the list grows to 40, it fires again. paginationListener must be
     * set before this can fire.
     */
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
     * Shows the send date of the row's message in a reused header view. Only the header for
     * position 0 gets the dimension-based top margin; every other header gets zero.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        if (convertView == null) {

            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.view_chat_message_header, parent, false);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.header_date_textview);

            convertView.setTag(holder);
        } else {

            holder = (HeaderViewHolder) convertView.getTag();
        }
        WMUserFavorites wmUserFavorites = getItem(position);
        QBChatMessage chatMessage = wmUserFavorites.getDataBean();
        // A zero send time leaves the date text unchanged.
        if (chatMessage.getDateSent() != 0)
            holder.dateTextView.setText(TimeUtils.formatLongDate(chatMessage.getDateSent()));

        // The cast requires the date view to sit inside a LinearLayout in
        // view_chat_message_header.
        LinearLayout.LayoutParams dateTextViewLayoutParams = (LinearLayout.LayoutParams) holder.dateTextView.getLayoutParams();
        if (position == 0) {
            dateTextViewLayoutParams.topMargin = ResourceUtils.getDimen(R.dimen.chat_date_header_top_margin);

        } else {
            dateTextViewLayoutParams.topMargin = 0;
        }
        holder.dateTextView.setLayoutParams(dateTextViewLayoutParams);

        return convertView;
    }

    /**
     * Builds the grouping key as getDateAsHeaderId(dateSent) * 10000 + getHHmm(dateSent); a null
     * message yields 0. Example: a day id D and time value 1435 give D*10000+1435. While getHHmm
     * stays below 10000, different day and time pairs never collide. Rows with equal keys share
     * one header.
     */
    @Override
    public long getHeaderId(int position) {
        WMUserFavorites wmUserFavorites = getItem(position);
        QBChatMessage chatMessage = wmUserFavorites.getDataBean();
        long lhhmm = chatMessage != null ? TimeUtils.getHHmm(chatMessage.getDateSent()) : 0;
        long ldayhhmm = (chatMessage != null ? TimeUtils.getDateAsHeaderId(chatMessage.getDateSent()) : 0) * 10000;
        long lret = ldayhhmm + lhhmm;
        if (position == 0) {
            return lret;
        } else {
            return lret;
        }
    }

    /**
     * Caches the date view of a recycled header.
     */
    private static class HeaderViewHolder {

        public TextView dateTextView;
    }


    /**
     * Caches every sub-view of list_item_collection_message so each body branch can show its own
     * view and hide the others.
     */
    public static class ViewHolder {
        public CheckBox messageSelectorCheckBox;
        public TextView tvMessageTime;
        public TextView messageBodyTextView;
        public RobotoTextView messageAuthorTextView;
        public LinearLayout authorParentLayout;
        public LinearLayout messageContainerLayout;
        public LinearLayout layoutMessageBody;
        public RelativeLayout messageBodyContainerLayout;
        public TextView messageInfoTextView;
        public MaskedImageView attachmentImageView;
        public TextView messageVoiceTimeLeft;
        public LinearLayout messageVoice;
        public ImageView incomingAvatarImageView;
        public View layoutIncomingAvatar;
        public TextView incomingAvatarTextView;
        public View parentMessageLocation;
        public TextView textLocation;
        public View parentMessageFile;
        public View viewShortVideo;
        public TextView textMessageFileName;
        public TextView textMessageFileSize;
        public ImageView imageFileType;
        public ImageView imageVideoPlay;
        public MaskedImageView imgFiv;
        public View parentMessageArticle;
        public ImageView imageArticle;
        public TextView tvArticleTitle;
        public LinearLayout parentMergeMessage;
        public LinearLayout tvMergeMessageContent;
    }

    /**
     * Fills the merge preview with up to four entries, each a sender-name line and a one-line
     * summary of that message. Existing children are removed first, because a recycled row would
     * otherwise stack old entries under new ones.
     */
    private void setMergeMessageContent(final ViewHolder holder, QBChatMessage qbChatMessage) {
        String body = "";
        holder.tvMergeMessageContent.removeAllViewsInLayout();
        // Sorting a new list leaves the order of the message's own merged list untouched.
        List<QBChatMessage> qbChatMessages = new ArrayList<>();
        qbChatMessages.addAll(qbChatMessage.getExtra().getMergeMessageList());
        Collections.sort(qbChatMessages, new MergeMessageComparator());
        if (qbChatMessages != null && qbChatMessages.size() > 0) {
            for (int i = 0; i < qbChatMessages.size(); i++) {
                // Breaking at index 4 shows entries 0 to 3, so at most four messages.
                if (i == 4) break;
                QBChatMessage qbChatMessage1 = qbChatMessages.get(i);
                String sendId = qbChatMessages.get(i).getBody();
                qbChatMessage1.setBody(sendId);
                // The label comes from the merged message's extra sender name, not from the user
                // database.
                String senderID = qbChatMessage1.getExtra().getSenderName();

                // Type 1 shows the real text. Types 2, 3, 4, 5, 7, 8, 9 and 10 show a bracketed
                // placeholder. Types 0 and 6 and any unknown type fall back to the raw body.
                switch(qbChatMessage1.getType()){
                    case 1:
                        body = qbChatMessage1.getBody();
                        break;
                    case 2:
                        body = "[语音]";
                        break;
                    case 3:
                        body = "[图片]";
                        break;
                    case 4:
                        body = "[文件]";
                        break;
                    case 5:
                        body = "[视频]";
                        break;
                    case 7:
                        body = "[名片]";
                        break;
                    case 8:
                        body = "[聊天记录]";
                        break;
                    case 9:
                        body = "[位置]";
                        break;
                    case 10:
                        body = "[链接]";
                        break;
                    case 0:
                    case 6:
                    default:
                        body = qbChatMessage1.getBody();
                }

                // Each entry is a vertical layout holding a 14sp name and a 16sp black body. Both
                // are single-line and cut with an ellipsis at the end, so long bodies never grow
                // the row.
                LinearLayout childLayout = new LinearLayout(context);
                LinearLayout.LayoutParams parentLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childLayout.setOrientation(LinearLayout.VERTICAL);
                childLayout.setLayoutParams(parentLayoutParam);
                TextView tvMessageName = new TextView(context);
                tvMessageName.setTextSize(14);
                LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvMessageName.setLayoutParams(nameLayout);
                tvMessageName.setSingleLine();
                tvMessageName.setEllipsize(TextUtils.TruncateAt.END);
                tvMessageName.setText(senderID + ":");
                TextView tvMessageBody = new TextView(context);
                tvMessageBody.setTextSize(16);
                tvMessageBody.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvMessageBody.setLayoutParams(bodyLayout);
                tvMessageBody.setSingleLine();
                tvMessageBody.setEllipsize(TextUtils.TruncateAt.END);
                tvMessageBody.setText(body);
                childLayout.addView(tvMessageName);
                childLayout.addView(tvMessageBody);
                holder.tvMergeMessageContent.addView(childLayout);
            }
        }
    }

    /**
     * Picks exactly one body presentation by testing the message in a fixed order, where the first
     * match wins. Each branch sets the visibility of every content view it touches, because the
     * row may have been recycled from another type. Text and sticker branches also clear compound
     * drawables that a call row could have left behind.
     */
    private void setMessageBody(final ViewHolder holder, WMUserFavorites wmUserFavorites) {
        final QBChatMessage dataBean = wmUserFavorites.getDataBean();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        // Only the short video branch turns this view back on.
        holder.viewShortVideo.setVisibility(View.GONE);
        // Attachment image loaded by Glide from the first attachment URL. When it is ready, the
        // view is sized to the target's reported size and center-cropped. On failure the error
        // drawable is centered inside. Both callbacks return false, so Glide still applies the
        // resource itself.
        if (hasAttachments(dataBean)) {
            QBAttachment attachment = dataBean.getAttachments().iterator().next();
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            RequestOptions options = new RequestOptions().error(R.drawable.ic_error);
            options.dontTransform();
            Glide.with(context).load(attachment.getUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            e.printStackTrace();
                            holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                                dataSource, boolean isFirstResource) {
                            // getSize calls back once the target knows its dimensions, which can
                            // be after onResourceReady returns.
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
                    .apply(options)
                    .into(holder.attachmentImageView);
        } else if (isImage(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.VISIBLE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Image-type files with a base64 thumbnail show the decoded thumbnail directly,
            // without Glide. Its size comes from ImageSizeUtil; if decoding gives null, a 100x100
            // box is used and the image is cleared.
            if (isFile(dataBean) && !TextUtils.isEmpty(dataBean.getExtra().getThumb())) {
                Log.d("file_thumb", "do this---------1");
                Bitmap bitmap = FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
                int[] widthAndHeight = {100, 100};
                if (bitmap != null) {
                    widthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
                }
                holder.attachmentImageView.setLayoutParam(widthAndHeight[0], widthAndHeight[1]);
                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.attachmentImageView.setImageBitmap(bitmap);

            } else {
                // Non-file images with an http body get the fixed query suffix shown appended. For
                // files, the receive folder plus the file name replaces the body when that file
                // exists. For other images, an existing local body file replaces it. Otherwise the
                // raw body stays as the URL.
                String url = dataBean.getBody();
                if (!isFile(dataBean) && dataBean.getBody() != null && dataBean.getBody().startsWith("http")) {
                    url = dataBean.getBody() + "?imageView2/2/w/480/h/480";
                } else {
                    Log.d("imageUrl", "getLocalBody");
                    if (isFile(dataBean)) {
                        String localUrl = FileUtils.getFileRecvPath() + dataBean.getExtra().getName();
                        if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
                            url = localUrl;
                        }
                    } else {
                        String localUrl = dataBean.getLocalBody();
                        if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
                            url = localUrl;
                        }
                    }
                }

                // The final size comes from the width and height in the extra, or from 1 by 1 when
                // there is no extra, and is applied only after the image loads.
                int[] widthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context,
                        ((dataBean.getExtra() != null)) ? dataBean.getExtra().getWidth() : 1,
                        ((dataBean.getExtra() != null)) ? dataBean.getExtra().getHeight() : 1);

                Log.w("ChatAdapter", "imageUrl = " + url);
                // The tag holds the URL from this row's previous bind; a different URL is only
                // logged.
                if (holder.layoutMessageBody.getTag() != null)
                    if (!holder.layoutMessageBody.getTag().equals(url)) {
                        Log.w("ChatAdapter", "imageUrl不同:" + holder.layoutMessageBody.getTag());
                    }
                RequestOptions options = new RequestOptions().error(R.drawable.ic_error);
                options.dontTransform();
                Glide.with(context).load(url)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                e.printStackTrace();
                                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                                    dataSource, boolean isFirstResource) {
                                holder.attachmentImageView.setLayoutParam(widthAndHeight[0], widthAndHeight[1]);
                                holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                return false;
                            }
                        })
                        .apply(options)
                        .into(holder.attachmentImageView);
                // Stored after the request starts, for the comparison on the next bind.
                holder.layoutMessageBody.setTag(url);
            }
        } else if (isVoice(dataBean)) {
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.VISIBLE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
            // Duration in seconds from the extra, shown with a "秒" suffix, e.g. 12 becomes "12秒".
            holder.messageVoiceTimeLeft.setText(String.valueOf(dataBean.getExtra().getSeconds()) + "秒");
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
            // The thumbnail comes from the base64 thumb if there is one, otherwise from the local
            // body file. With no bitmap the box keeps its 300x400 default and the image is
            // cleared.
            int[] widthAndHeight = {300, 400};
            Bitmap bitmap = null;
            if (dataBean.getExtra() != null && !TextUtils.isEmpty(dataBean.getExtra().getThumb())) {
                bitmap = FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
            } else if (!TextUtils.isEmpty(dataBean.getLocalBody())) {
                Log.e("ChatAdapter", "getLocalBody = " + dataBean.getLocalBody());
                bitmap = BitmapUtils.getBitmap(dataBean.getLocalBody());
            }

            if (bitmap != null) {
                widthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
            }
            // Copying the current params keeps the view's existing margins while the width and
            // height are replaced.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.viewShortVideo.getLayoutParams());
            layoutParams.width = widthAndHeight[0];
            layoutParams.height = widthAndHeight[1];
            holder.viewShortVideo.setLayoutParams(layoutParams);
            holder.imgFiv.setLayoutParam(widthAndHeight[0], widthAndHeight[1]);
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
            // Shows the file name and a readable size, e.g. 1536 bytes becomes "1.5K", both read
            // from the extra.
            if (dataBean.getExtra() != null) {
                holder.textMessageFileName.setText(dataBean.getExtra().getName());
                holder.textMessageFileSize.setText(getFileSize(dataBean.getExtra().getSize()));
            }
            Log.d("isDownLoad", dataBean.isDownLoad() + "------" + dataBean.isAboutMe());
            // The downloaded flag is reloaded from the message database by message id on each
            // bind; the log line before it shows the value before that reload.
            dataBean.setDownLoad(MessageDbManager.getInstance(context).getIsDownLoadByMessageId(dataBean.getId()));

            if (dataBean.getExtra() != null) {
                String fileType = dataBean.getExtra().getFileType();
                if (TextUtils.isEmpty(fileType)) {
                    holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                } else {
                    // The extension is lowercased before matching, so "PDF" and "pdf" both get the
                    // pdf icon. "text", "doc" and "docx" share the word icon, audio and archive
                    // extensions have their own icons, and anything else or an empty type gets the
                    // unknown icon.
                    switch (fileType.toLowerCase()) {
                        case "txt":
                            holder.imageFileType.setImageResource(R.drawable.icon_file_txt);
                            break;
                        case "pdf":
                            holder.imageFileType.setImageResource(R.drawable.icon_file_pdf);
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
                        case "amr":
                        case "mp3":
                        case "wav":
                        case "aac":
                        case "wma":
                            holder.imageFileType.setImageResource(R.drawable.icon_file_audio);
                            break;
                        case "rar":
                        case "zip":
                        case "7z":
                            holder.imageFileType.setImageResource(R.drawable.icon_message_file);
                            break;
                        default:
                            holder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                            break;
                    }
                }
            }

        } else if (isCall(dataBean) && !isSystem(dataBean)) {
            // Call records show their body through the expression formatter. Call type "1" gets
            // the video icon and any other value the audio icon.
            size = (int) holder.messageBodyTextView.getTextSize();
            holder.messageBodyTextView.setText(ExpressionUtil.getExpressionString(context, dataBean.getBody(), holder.messageBodyTextView, size));
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            Drawable drawable = null;
            if (dataBean.getExtra().getCallType().equals("1")) {
                drawable = context.getResources().getDrawable(R.drawable.icon_video_call);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.icon_audio_call);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so bounds must be set
            // first or the icon has no size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // isIncoming returns true for every message, so the icon is always placed on the left.
            if (isIncoming(dataBean)) {
                holder.messageBodyTextView.setCompoundDrawables(drawable, null, null, null);
            } else {
                holder.messageBodyTextView.setCompoundDrawables(null, null, drawable, null);
            }
            holder.messageBodyTextView.setCompoundDrawablePadding(24);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        } else if (isSticker(dataBean)) {
            // Type-1 messages that carry sticker data show this placeholder instead of their body.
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
            // The location row shows the message body as its address text.
            String messageName = dataBean.getBody();
            Bitmap bitmap = null;
            if (dataBean.getExtra() != null) {
                bitmap = FileUtils.base64ToBitmap(dataBean.getExtra().getThumb());
            }
            holder.textLocation.setText(messageName);
            holder.parentMessageLocation.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setVisibility(View.GONE);
            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        }else if (isBusinessCard(dataBean)) {
            // Business cards only hide the other views and show the body layout; this branch fills
            // no view of its own.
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
            // The title is set only when it is non-empty. The image URL stays empty when there is
            // none, and the unknown-file icon serves as both placeholder and error drawable.
            if (dataBean.getExtra() != null && !TextUtils.isEmpty(dataBean.getExtra().getArticleTitle())) {
                holder.tvArticleTitle.setText(dataBean.getExtra().getArticleTitle());
            }
            String url = "";
            if (dataBean.getExtra() != null && !TextUtils.isEmpty(dataBean.getExtra().getArticleImageUrl())) {
                url = dataBean.getExtra().getArticleImageUrl();
            }
            RequestOptions options = new RequestOptions().placeholder(R.drawable.icon_file_unknown).error(R.drawable.icon_file_unknown);
            Glide.with(context).load(url).apply(options).into(holder.imageArticle);
        } else if (isMergeMessage(dataBean)) {
            // The merge preview is drawn only while the open count from MergeMessageOpenHodler is
            // 3 or less. Above that, the row shows a fixed text saying the type cannot be
            // displayed.
            if (MergeMessageOpenHodler.getInstance().getOpenNum()<=3){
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
            }else {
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
            // Default text path. A non-empty body goes through dealAtExpression, and a null result
            // becomes an empty string, so setText never receives null.
            size = (int) holder.messageBodyTextView.getTextSize();
            Log.e("CollectionDetail", "=======messageBodyTextView==" + dataBean.getType());

            /*处理@表情*/
            String body = dataBean.getBody();
            if (!TextUtils.isEmpty(body)) {
                body = ExpressionUtil.dealAtExpression(context, dataBean.getBody(), dataBean.getDialogId(), 0, holder.messageBodyTextView);
            }
            if (null == body)
                body = "";
            holder.messageBodyTextView.setText(body);
            Log.e("CollectionDetail", "=======messageBodyTextView==" + ExpressionUtil.getExpressionString2(context, body, dataBean.getDialogId(), holder.messageBodyTextView, dataBean.getExtra() != null ? dataBean.getExtra().getAtList() : null));
            // Clears any link movement method left by an earlier bind. Linkify below puts one back
            // only if it finds a match.
            holder.messageBodyTextView.setMovementMethod(null);

            holder.layoutMessageBody.setVisibility(View.VISIBLE);
            holder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            holder.messageBodyTextView.setVisibility(View.VISIBLE);
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.messageVoice.setVisibility(View.GONE);
            holder.parentMessageFile.setVisibility(View.GONE);
            holder.parentMessageLocation.setVisibility(View.GONE);
            holder.parentMessageArticle.setVisibility(View.GONE);
            holder.parentMergeMessage.setVisibility(View.GONE);
        /*链接显示手机号*/
            String regex = "1\\d{10}";
            Pattern pattern = Pattern.compile(regex);
            Linkify.addLinks(holder.messageBodyTextView, pattern, "tel:");
        }
    }

    /**
     * Clears time, name and both avatars, then stops early for system messages. The saved time
     * comes from the favorite's updated time. Name and avatar need the sender in the users
     * database and the dialog in the dialogs database, and the row stops with blank author fields
     * if either is missing.
     */
    private void setMessageAuthor(ViewHolder holder, WMUserFavorites wmUserFavorites3) {
        final QBChatMessage dataBean3 = wmUserFavorites3.getDataBean();
        holder.tvMessageTime.setText("");
        holder.messageAuthorTextView.setText("");
        holder.incomingAvatarImageView.setVisibility(View.GONE);
        holder.incomingAvatarTextView.setVisibility(View.GONE);
        if (isSystem(dataBean3)) {
            return;
        }
        // getUpdatedTime must be a numeric string; Long.valueOf throws NumberFormatException
        // otherwise.
        holder.tvMessageTime.setText(TimeUtils.formatCollectionLongDate(Long.valueOf(wmUserFavorites3.getUpdatedTime())));

        QBUser userInfo = QbUsersDbManager.getInstance(context).getUserInfoById(dataBean3.getSenderId());
        QBChatDialog dialog = QbDialogDbManager.getInstance(context).getDialogById(dataBean3.getDialogId());
        // An unknown sender keeps the time but leaves name and avatars blank.
        if (userInfo == null) {
            return;
        }
        String name = null;
        // A missing dialog is fetched in the background and saved to the database on success. The
        // re-read right after the fetch starts finds the dialog only if it has already been saved.
        // Otherwise this bind returns early, and the saved dialog serves later binds.
        if (dialog == null) {
            WeMeetingDialogManager.getInstance().getDialogById(dataBean3.getDialogId(), new QBEntityCallback<ArrayList<QBChatDialog>>() {
                @Override
                public void onSuccess(ArrayList<QBChatDialog> dialogs, Bundle args) {
                    if (dialogs.size() > 0) {
                        QBChatDialog qbChatDialog = dialogs.get(0);
                        QbDialogDbManager.getInstance(context).saveDialog(qbChatDialog);
                    } else {
                        Log.e("getChatDialogById", "dialog is size = 0 in void getChatDialogById");
                    }
                }

                @Override
                public void onError(QBResponseException errors, Bundle arg) {
                    {
                        // Error code 10004 logs the user out, with TAG as the reason source.
                        if (errors.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        }
                    }
                }
            });
            dialog = QbDialogDbManager.getInstance(context).getDialogById(dataBean3.getDialogId());
            if (dialog == null) {
                return;
            }
        }
        String cloneNickname = NickNameDbHelper.getInstance(context).queryNickName(dataBean3.getDialogId(), dataBean3.getSenderId());
        // Name priority: for a group, the dialog name without the current user. Otherwise the
        // sender's memo, then the nickname stored for this dialog and sender, then the sender's
        // full name.
        if (dialog.getType().equals(QBDialogType.GROUP)) {
            holder.messageAuthorTextView.setText(QbDialogUtils.getDialogNameExceptSelf(dialog));
        } else if (!TextUtils.isEmpty(userInfo.getMemo())) {
            holder.messageAuthorTextView.setText(userInfo.getMemo());
        } else {
            if (!TextUtils.isEmpty(cloneNickname)) {
                holder.messageAuthorTextView.setText(cloneNickname);

            } else {

                holder.messageAuthorTextView.setText(userInfo.getFullName());
            }
        }

        // The padding of 16 is in pixels, not dp.
        holder.messageAuthorTextView.setGravity(Gravity.LEFT);
        holder.messageAuthorTextView.setPadding(16, 0, 0, 0);
        holder.messageAuthorTextView.setVisibility(View.VISIBLE);
        holder.messageAuthorTextView.setTextColor(ResourceUtils.getColor(R.color.black));


        // Groups show the dialog's small photo, with the group icon as placeholder and error, or
        // just the group icon when there is no photo. Private dialogs show the opponent's small
        // avatar, or a coloured circle with text when the avatar is empty.
        if (dialog.getType().equals(QBDialogType.GROUP)) {
            holder.incomingAvatarImageView.setBackgroundResource(R.drawable.ic_chat_group);
            if (TextUtils.isEmpty(dialog.getPhoto())) {
                holder.incomingAvatarImageView.setImageResource(R.drawable.ic_chat_group);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                holder.incomingAvatarTextView.setVisibility(View.GONE);
            } else {
                RequestOptions options = new RequestOptions().error(R.drawable.ic_chat_group).placeholder(R.drawable.ic_chat_group);
                Glide.with(context)
                        .load(dialog.getSmallPhoto())
                        .apply(options)
                        .into(holder.incomingAvatarImageView);
                holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                holder.incomingAvatarTextView.setVisibility(View.GONE);
            }

        } else {
            holder.incomingAvatarImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);
            // The avatar belongs to the other party of the private dialog, read from the database.
            // If that user is not stored, both avatar views stay hidden from the reset at the top.
            final String opponentId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
            final QBUser cloneUser8 = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(opponentId);
            if (cloneUser8 != null) {
                if (TextUtils.isEmpty(cloneUser8.getAvatar())) {

                    if (!TextUtils.isEmpty(cloneUser8.getFullName())) {
                        name = cloneUser8.getFullName();
                    } else if (!TextUtils.isEmpty(cloneUser8.getId())) {

                        name = cloneUser8.getId();
                    } else {
                        name = "未知用户";
                    }
                    // Keeps the last two characters: "Alexander" becomes "er", and the fallback
                    // "未知用户" becomes "用户". Names of one or two characters are kept whole.
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }

                    // The circle colour comes from the hash of the shortened name, so the same two
                    // characters always get the same colour.
                    final int colorRound = UiUtils.getCircleColor(name.hashCode());
                    // mutate gives this view its own drawable state, so the colour change does not
                    // spread to other rows that share the background.
                    GradientDrawable gradientDrawable = (GradientDrawable) holder.incomingAvatarTextView.getBackground().mutate();
                    gradientDrawable.setColor(colorRound);

                    holder.incomingAvatarTextView.setVisibility(View.VISIBLE);
                    holder.incomingAvatarImageView.setVisibility(View.GONE);
                    holder.incomingAvatarTextView.setText(name);
                } else {
                    RequestOptions options = new RequestOptions().error(R.drawable.icon_dialog_1v1).placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(context)
                            .load(cloneUser8.getSmallAvatar())
                            .apply(options)
                            .into(holder.incomingAvatarImageView);
                    holder.incomingAvatarImageView.setVisibility(View.VISIBLE);
                    holder.incomingAvatarTextView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Writes the formatted send date into the info view for every type except calls; getView hides
     * that view afterwards.
     */
    private void setMessageInfo(WMUserFavorites wmUserFavorites1, ViewHolder holder) {
        QBChatMessage dataBean1 = wmUserFavorites1.getDataBean();
        if (isCall(dataBean1)) {
            return;
        }
        holder.messageInfoTextView.setText(TimeUtils.formatLongDate(dataBean1.getDateSent()));
    }


    /**
     * False for a null or empty attachment collection; setMessageBody and the body click use this
     * to choose the attachment path.
     */
    final boolean hasAttachments(QBChatMessage message) {
        Collection<QBAttachment> attachments = message.getAttachments();
        return attachments != null && !attachments.isEmpty();
    }

    /**
     * True only for type 1.
     */
    final boolean isText(QBChatMessage message) {
        return message.getType() == 1 && message.getType() != 0;
    }

    /**
     * Reads the welcome flag from the extra; a message without an extra is not a welcome.
     */
    private boolean isWelcome(QBChatMessage message) {
        return message.getExtra() != null && message.getExtra().isWelcome();
    }

    /**
     * A type-1 message counts as a sticker only when its extra holds sticker data.
     */
    private boolean isSticker(QBChatMessage message) {
        return message.getType() == 1 && message.getType() != 0
                && message.getExtra() != null && message.getExtra().getStickerData() != null;
    }

    /**
     * Type 3, or a type 4 file whose extension is png, jpg or jpeg in any case. A file named
     * "photo.JPG" with type "JPG" is treated as an image.
     */
    final boolean isImage(QBChatMessage message) {
        return (message.getType() == 3)
                || (message.getType() == 4 && message.getExtra() != null
                && message.getExtra().getFileType() != null
                && (message.getExtra().getFileType().toLowerCase().equals("png") ||
                message.getExtra().getFileType().toLowerCase().equals("jpg") ||
                message.getExtra().getFileType().toLowerCase().equals("jpeg")));
    }


    /**
     * Type 2, which also hides the forward action in the long-press popup.
     */
    final boolean isVoice(QBChatMessage message) {
        return message.getType() == 2;
    }

    final boolean isFile(QBChatMessage message) {
        return message.getType() == 4;
    }

    /**
     * Type 5, or a type 4 file whose extension is mp4, rmvb or wmv, matched case-insensitively.
     */
    final boolean isShortVideo(QBChatMessage message) {
        return (message.getType() == 5)
                || (message.getType() == 4 && message.getExtra() != null
                && message.getExtra().getFileType() != null
                && (message.getExtra().getFileType().toLowerCase().equals("mp4") ||
                message.getExtra().getFileType().toLowerCase().equals("rmvb") ||
                message.getExtra().getFileType().toLowerCase().equals("wmv")));
    }

    /**
     * Type 6; such rows get a call icon and no date in the info view.
     */
    final boolean isCall(QBChatMessage message) {
        return message.getType() == 6;
    }

    final boolean isLocation(QBChatMessage message) {
        return message.getType() == 9;
    }

    final boolean isBusinessCard(QBChatMessage message) {
        return message.getType() == 7;
    }

    final boolean isArticle(QBChatMessage message) {
        return message.getType() == 10;
    }

    final boolean isMergeMessage(QBChatMessage message) {
        return message.getType() == 8;
    }

    /**
     * A sender id that is empty, the literal string "null", or "system" marks a system message;
     * such rows skip the author block.
     */
    final boolean isSystem(QBChatMessage message) {
        return TextUtils.isEmpty(message.getSenderId()) || message.getSenderId().equals("null") || message.getSenderId().equals("system");
    }

    /**
     * Compares only the sizes of the read and recipient id collections, not their contents.
     */
    private boolean isRead(QBChatMessage message) {
        return message.getReadIds().size() == message.getRecipientIds().size();
    }

    private boolean isIncoming(QBChatMessage message) {
        return true;
    }

    /**
     * Binary units with two-decimal rounding. Example: 1023 gives "1023B", 1536 gives
     * 1536/1024=1.5 so "1.5K", and 2621440 gives "2.5M". Each limit is an int product that fits in
     * an int.
     */
    private String getFileSize(long lSize) {
        String sSize = null;
        if (lSize < 1024) {
            sSize = lSize + "B";
        } else if (lSize < (1024 * 1024)) {
            sSize = roundHalfUp((double) lSize / (1024)) + "K";
        } else if (lSize < (1024 * 1024 * 1024)) {
            sSize = roundHalfUp((double) lSize / (1024 * 1024)) + "M";
        } else {
            sSize = roundHalfUp((double) lSize / (1024 * 1024 * 1024)) + "G";
        }
        return sSize;

    }

    /**
     * Bytes to megabytes in two decimals, e.g. 5242880 gives 5.0 and so "5.0M".
     */
    private String getShortVideoSize(long cb) {
        return roundHalfUp(cb / 1024.0 / 1024.0) + "M";
    }

    /**
     * Rounds half up to two decimals through BigDecimal. Returning a double drops trailing zeros,
     * so 1.50 prints as 1.5.
     */
    private double roundHalfUp(double d) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Linear scan matching favorite ids. It returns the last matching position, or -1 when no
     * favorite has that id.
     */
    private int getPositionById(String messageId) {
        int targetPosition = -1;
        for (int i = 0; i < getCount(); i++) {
            WMUserFavorites wmUserFavorites2 = getItem(i);
            if (wmUserFavorites2.getId().equals(messageId)) {
                targetPosition = i;
            }
        }

        return targetPosition;
    }

    /**
     * Builds the image pager list from all stored messages of the tapped message's dialog, as
     * getMessageByDateSent returns them with 0L. Each image contributes its body, or its local
     * body when the body is empty, and images with neither are skipped. Example: [image A, text,
     * image B with only a local path, image C with neither], tapping B opens the list [A, B-local]
     * at index 1. If the tapped id is not found, the pager starts at 0.
     */
    final void jumpImage(QBChatMessage dataBean) {
        ArrayList<String> mDatas = new ArrayList<>();
        int targetPosition = 0;
        int imageIndex = -1;
        List<QBChatMessage> messages = MessageDbManager.getInstance(context).getMessageByDateSent(dataBean.getDialogId(), 0L);
        for (QBChatMessage message : messages) {
            if (isImage(message)) {
                if (TextUtils.isEmpty(message.getBody())) {
                    if (!TextUtils.isEmpty(message.getLocalBody())) {
                        mDatas.add(message.getLocalBody());
                        imageIndex++;
                        if (message.getId().equals(dataBean.getId())) {
                            targetPosition = imageIndex;
                        }
                    }
                } else {
                    mDatas.add(message.getBody());
                    imageIndex++;
                    if (message.getId().equals(dataBean.getId())) {
                        targetPosition = imageIndex;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, targetPosition, mDatas);
    }

    /**
     * Covers the URLSpan's range with a ClickableSpan that has an empty onClick, using the same
     * start, end and flags. The URLSpan itself stays in the text.
     */
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Parses the HTML and applies setLinkClickable to every URLSpan across the whole text. The
     * result is a mutable SpannableStringBuilder.
     */
    private CharSequence getClickableHtml(String spannedText) {
        Spanned spannedHtml = Html.fromHtml(spannedText);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    /**
     * Callback that receives the adapter position of a row whose info was expanded.
     */
    public interface OnItemInfoExpandedListener {

        void onItemInfoExpanded(int position);
    }

}
