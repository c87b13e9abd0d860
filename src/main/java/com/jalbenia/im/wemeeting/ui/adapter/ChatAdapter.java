/*
 * Turns a list of chat messages into rows of a sticky-header list and keeps those rows in step
 * with send, read and download state. getView reuses a cached ViewHolder, sizes several bubbles
 * from the screen width, and then runs four setters in a fixed order: side and bubble background,
 * body by message type, read and send indicators, then author and avatar. The message kind comes
 * from the numeric type plus fields of the message's extra data, tested through the is*
 * predicates, and the two type-driven setters check them in nearly the same order, so each message
 * takes one branch in each. Headers group rows by the minute a message was sent. Binding the top
 * row asks the pagination listener for older history, and updateProgerssBar patches a visible file
 * row's progress without rebinding the list.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenia.im.chat.IMManager;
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
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.widget.MaskedImageView;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.ImageSizeUtil;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.jalbenia.im.wemeeting.utils.qb.PaginationHistoryListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.devspark.robototextview.widget.RobotoTextView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.melink.bqmmsdk.widget.BQMMMessageText;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Extends BaseListAdapter, which supplies getItem, getCount and the inflater used below. It
 * implements StickyListHeadersAdapter, so the list calls getHeaderId to decide which rows share a
 * date header and getHeaderView to draw that header.
 */
public class ChatAdapter extends BaseListAdapter<QBChatMessage> implements StickyListHeadersAdapter {

    private OnItemInfoExpandedListener onItemInfoExpandedListener;

    View divider2;
    TextView tvDelete;
    TextView tvActionForward;
    TextView tvActionCopy;
    TextView tvMore;
    PopupWindow popupWindow;
    TextView tvRevoke;
    View divider3;
    View divider4;
    TextView tvCollect;
    View divider5;
    /**
     * 获取百度静态地图
     */
    private String baiduStaticApi = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&mcode=YOUR_SIGNING_SHA1;com.jalbenia.im.wemeeting&center=";
    private String baiduStaticApiset = "&width=300&height=150&zoom=15&scale=2&markers=";
    private String baiduStaticApiMarker = "&markerStyles=-1,http://api.map.baidu.com/images/marker_red.png";

    private PaginationHistoryListener paginationListener;

    /**
     * Item count at the moment of the last history request. downloadMore compares the current
     * count against it, so binding row 0 again and again produces one request per change in list
     * size rather than one per redraw.
     */
    private int previousGetCount = 0;
    /**
     * Pixel text size of the main body view, cast from float and refreshed by the call and
     * plain-text branches of setMessageBody before the text is built.
     */
    private int size;
    MediaPlayer player;
    ChatActivity context;

    private DownloadManager downloadManager;

    int clickVoicePosition = -1;
    View divider;

    /**
     * The adapter needs the concrete ChatActivity, not a plain Context, because row actions call
     * its methods (resend, revoke, delete, edit mode, reEditRevokeMessage, updatePosition).
     */
    public ChatAdapter(ChatActivity context, List<QBChatMessage> objectsList) {
        super(context, objectsList);
        this.context = context;
    }

    /**
     * Builds or reuses one row and binds it completely on every call, because a recycled row still
     * carries the views, listeners and visibility of whatever message it showed before. The type
     * predicates overlap, so the setters below rely on testing them in a fixed order; the first
     * branch that matches wins.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        View view = convertView;

        // Only a freshly inflated row looks its views up; the holder is stored as the view's tag,
        // so later binds of a recycled row read the tag and skip every findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();

            view = inflater.inflate(R.layout.list_item_chat_message, parent, false);
            viewHolder.messageSelectorCheckBox = (CheckBox) view.findViewById(R.id.v_message_selector);

            viewHolder.sendImageGif = (ImageView) view.findViewById(R.id.image_send);
            viewHolder.systemMessageTextView = (TextView) view.findViewById(R.id.text_system_message);
            viewHolder.systemMessageBelowTextView = (TextView) view.findViewById(R.id.text_system_message_below);


            viewHolder.messageBodyTextView = (BQMMMessageText) view.findViewById(R.id.text_image_message);
            viewHolder.messageBodyTextView2 = (BQMMMessageText) view.findViewById(R.id.text_image_message2);
            viewHolder.messageAuthorTextView = (RobotoTextView) view.findViewById(R.id.text_message_author);
            viewHolder.authorParentLayout = (LinearLayout) view.findViewById(R.id.layout_author_parent);

            viewHolder.messageContainerLayout = (LinearLayout) view.findViewById(R.id.layout_chat_message_container);
            viewHolder.messageBodyContainerLayout = (RelativeLayout) view.findViewById(R.id.layout_message_content_container);
            viewHolder.messageInfoTextView = (TextView) view.findViewById(R.id.text_message_info);

            // message body
            viewHolder.attachmentImageView = (MaskedImageView) view.findViewById(R.id.image_message_attachment);
            viewHolder.attachmentProgressBar = (ProgressBar) view.findViewById(R.id.progress_message_attachment);

            // message voice
            viewHolder.messageVoiceImageView = (ImageView) view.findViewById(R.id.iamge_message_voice);
            viewHolder.messageVoice = (LinearLayout) view.findViewById(R.id.message_voice);

            viewHolder.messageVoiceTimeRight = (TextView) view.findViewById(R.id.time_message_voice_right);
            viewHolder.messageVoiceTimeLeft = (TextView) view.findViewById(R.id.time_message_voice_left);
            viewHolder.messageVoiceUnread = view.findViewById(R.id.view_voice_unread);

            // message avatars
            viewHolder.incomingAvatarImageView = (ImageView) view.findViewById(R.id.image_incoming_avatar);
            viewHolder.outgoingAvatarImageView = (ImageView) view.findViewById(R.id.image_outgoing_avatar);
            viewHolder.layoutIncomingAvatar = view.findViewById(R.id.layout_incoming_avatar);
            viewHolder.layoutOutgoingAvatar = view.findViewById(R.id.layout_outgoing_avatar);
            viewHolder.incomingAvatarTextView = (TextView) view.findViewById(R.id.default_incoming_avatar);
            viewHolder.outgoingAvatarTextView = (TextView) view.findViewById(R.id.default_outgoing_avatar);

            // message location
            viewHolder.parentMessageLocation = view.findViewById(R.id.message_location);
            viewHolder.textLocation = (TextView) view.findViewById(R.id.message_location_address);
            viewHolder.imageLocationMap = (MaskedImageView) view.findViewById(R.id.message_location_map);

            // message card
            viewHolder.parentMessageCard = view.findViewById(R.id.message_business_card);
            viewHolder.textCardUserName = (TextView) view.findViewById(R.id.message_card_name);
            viewHolder.imageCardUserAvatar = (ImageView) view.findViewById(R.id.message_card_avatar);

            // message file
            viewHolder.parentMessageFile = view.findViewById(R.id.parent_message_file);
            viewHolder.layoutDownloadProgress = view.findViewById(R.id.layout_file_download_progress);
            viewHolder.fileProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
            viewHolder.textMessageFileName = (TextView) view.findViewById(R.id.message_file_name);
            viewHolder.textMessageFileSize = (TextView) view.findViewById(R.id.message_file_size);
            viewHolder.tvFileStatus = (TextView) view.findViewById(R.id.tv_file_status);
            viewHolder.imageFileType = (ImageView) view.findViewById(R.id.image_file_type);

            // message status
            viewHolder.textUnread = (TextView) view.findViewById(R.id.text_unread);

            // message short video
            viewHolder.viewShortVideo = view.findViewById(R.id.layout_short_video);
            viewHolder.imgFiv = (MaskedImageView) view.findViewById(R.id.fiv);
            viewHolder.tvVideoDuration = (TextView) view.findViewById(R.id.tv_duration);
            viewHolder.tvVideoSize = (TextView) view.findViewById(R.id.tv_video_size);
            viewHolder.gifVideoSending = (ImageView) view.findViewById(R.id.video_send);
            viewHolder.imageVideoPlay = (ImageView) view.findViewById(R.id.video_play);

            //message article
            viewHolder.parentMessageArticle = view.findViewById(R.id.parent_message_article);
            viewHolder.tvArticleTitle = (TextView) view.findViewById(R.id.article_title);
            viewHolder.tvArticleDescription = (TextView) view.findViewById(R.id.article_description);
            viewHolder.imageArticle = (ImageView) view.findViewById(R.id.article_image);


            //message merge forward
            viewHolder.parentMergeMessage = (LinearLayout) view.findViewById(R.id.message_merge_forward);
            viewHolder.tvMergeMessageTitle = (TextView) view.findViewById(R.id.merge_message_title);
            viewHolder.tvMergeMessageContent = (LinearLayout) view.findViewById(R.id.merge_message_content);
            // message error
            viewHolder.imageMessageFailure = (ImageView) view.findViewById(R.id.image_message_failure);
            viewHolder.imageMessageSending = (ImageView) view.findViewById(R.id.image_message_sending);
            viewHolder.layoutMessageState = (View) view.findViewById(R.id.layout_message_state);

            viewHolder.layoutMessageBody = (LinearLayout) view.findViewById(R.id.layout_message_body);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Screen width is read on each bind and the fractions below size bubbles against it, with
        // integer division done before the multiplication. At 1080 px wide: text max width
        // 1080/20*11 = 54*11 = 594 px, the location, card, merge, article and file boxes 1080/2 =
        // 540 px, the location box height 1080/4 = 270 px, and the address text 540 - 15 = 525 px.
        // At 1079 px the text width drops to 53*11 = 583 px because 1079/20 truncates to 53.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        viewHolder.messageBodyTextView.setMaxWidth(outMetrics.widthPixels / 20 * 11);
        viewHolder.textLocation.setWidth(outMetrics.widthPixels / 2 * 1 - 15);
        ViewGroup.LayoutParams layoutParams = viewHolder.parentMessageLocation.getLayoutParams();
        layoutParams.width = outMetrics.widthPixels / 2 * 1;
        layoutParams.height = outMetrics.widthPixels / 4 * 1;
        viewHolder.parentMessageLocation.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams1 = viewHolder.parentMessageCard.getLayoutParams();
        layoutParams1.width = outMetrics.widthPixels / 2 * 1;
        viewHolder.parentMessageCard.setLayoutParams(layoutParams1);
        ViewGroup.LayoutParams layoutParams2 = viewHolder.parentMergeMessage.getLayoutParams();
        layoutParams2.width = outMetrics.widthPixels / 2 * 1;
        viewHolder.parentMergeMessage.setLayoutParams(layoutParams2);
        ViewGroup.LayoutParams layoutParams5 = viewHolder.parentMessageArticle.getLayoutParams();
        layoutParams5.width = outMetrics.widthPixels / 2 * 1;
        viewHolder.parentMessageArticle.setLayoutParams(layoutParams5);
        // The file name gets the same 11/20 share as text bubbles minus 51 dp, converted to pixels
        // by DensityUtils, leaving room for the rest of the file box beside the name.
        viewHolder.textMessageFileName.setMaxWidth(outMetrics.widthPixels / 20 * 11 - DensityUtils.dp2px(context, 51));

        ViewGroup.LayoutParams layoutParams3 = viewHolder.parentMessageFile.getLayoutParams();
        layoutParams3.width = outMetrics.widthPixels / 2 * 1;
        viewHolder.parentMessageFile.setLayoutParams(layoutParams3);

        // The message is fetched after the sizing above so all per-message state that follows
        // replaces what the recycled holder showed.
        final QBChatMessage chatMessage = getItem(position);

        // The selection box appears only in edit mode, and never on system or call rows, since
        // both conditions must fail for it to show.
        if (ChatActivity.EDIT_MODE && !isSystem(chatMessage) && !isCall(chatMessage)) {
            viewHolder.messageSelectorCheckBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageSelectorCheckBox.setVisibility(View.GONE);
        }

        // Order matters here. The side setter hides messageBodyTextView for several types and
        // setMessageBody then decides its final visibility; the side setter sets textUnread by
        // direction and setMessageInfo then overrides it by type and send state. Swapping these
        // calls would let the earlier, coarser choice win.
        setIncomingOrOutgoingMessageAttributes(viewHolder, chatMessage);
        setMessageBody(viewHolder, chatMessage);
        setMessageInfo(chatMessage, viewHolder);
        setMessageAuthor(viewHolder, chatMessage);
        // Only messages whose send state is SUCCESS and that are not calls can be ticked. The
        // checked state is read from the shared SelectMessagesHodler rather than kept in the view,
        // so a recycled checkbox shows the right tick for its new message. Rows still sending or
        // failed get the disabled icon and cannot be toggled.
        if (chatMessage.getSendState() == QBMessageState.SUCCESS && !isCall(chatMessage)) {
            viewHolder.messageSelectorCheckBox.setEnabled(true);
            viewHolder.messageSelectorCheckBox.setBackgroundResource(R.drawable.selector_user);
            if (SelectMessagesHodler.getInstance().containsMessage(chatMessage)) {
                viewHolder.messageSelectorCheckBox.setChecked(true);
            } else {
                viewHolder.messageSelectorCheckBox.setChecked(false);
            }
        } else {
            viewHolder.messageSelectorCheckBox.setBackgroundResource(R.drawable.icon_cant_checked);
            viewHolder.messageSelectorCheckBox.setEnabled(false);
        }

        // Listeners are created on every bind with the current message and holder, replacing those
        // left by the row's previous message; each one receives this adapter so it can call back
        // into the predicates and jumpImage.
        viewHolder.messageSelectorCheckBox.setOnClickListener(new ChatAdapterSelectCheckBoxClickListener(this, viewHolder, chatMessage));
        // Both avatar areas open the sender's profile.
        viewHolder.layoutIncomingAvatar.setOnClickListener(new ChatAdapterIncomingAvatarClickListener(this, chatMessage));
        viewHolder.layoutOutgoingAvatar.setOnClickListener(new ChatAdapterOutgoingAvatarClickListener(this, chatMessage));
        viewHolder.imageMessageFailure.setOnClickListener(new ChatAdapterResendClickListener(this, chatMessage));
        // setMessageInfo enables the count only for group messages that are still unread.
        viewHolder.textUnread.setOnClickListener(new ChatAdapterRecipientsClickListener(this, chatMessage));
        // In edit mode a tap on the row or on the text toggles the selection.
        viewHolder.messageContainerLayout.setOnClickListener(new ChatAdapterRowSelectClickListener(this, chatMessage, viewHolder));
        viewHolder.messageBodyTextView.setOnClickListener(new ChatAdapterTextSelectClickListener(this, chatMessage, viewHolder));
        // A long press opens the action popup (delete, revoke, copy, forward, collect, more).
        viewHolder.messageBodyTextView2.setOnLongClickListener(new ChatAdapterStickerLongClickListener(this, position, chatMessage));
        viewHolder.messageBodyTextView.setOnLongClickListener(new ChatAdapterTextLongClickListener(this, position, chatMessage));
        viewHolder.messageBodyContainerLayout.setOnLongClickListener(new ChatAdapterContentLongClickListener(this, chatMessage, position));
        // A tap on the content toggles the selection in edit mode, otherwise opens or plays it.
        viewHolder.messageBodyContainerLayout.setOnClickListener(new ChatAdapterContentClickListener(this, chatMessage, viewHolder, position));

        // setMessageInfo writes the send time into this view, but it is hidden again here, so a
        // row shows its time only through the sticky date header.
        viewHolder.messageInfoTextView.setVisibility(View.GONE);


        // Binding row 0 means the oldest loaded message is on screen; downloadMore decides whether
        // that warrants a new history request.
        downloadMore(position);
        // For call rows a tap on the text calls again: "101" a video call, "201" a voice call.
        if (isCall(chatMessage) && !isSystem(chatMessage)) {
            // Setting this replaces the selection listener attached to the same text view a few
            // lines earlier, so a call row's text redials instead.
            viewHolder.messageBodyTextView.setOnClickListener(new ChatAdapterRedialClickListener(this, chatMessage));
        }
        // The sticker text is disabled in edit mode, so its long-press popup does not fire while
        // messages are being picked; leaving edit mode re-enables it on the next bind.
        if (ChatActivity.EDIT_MODE) {
            viewHolder.messageBodyTextView2.setEnabled(false);
        } else {
            viewHolder.messageBodyTextView2.setEnabled(true);
        }


        return view;
    }

    /**
     * Requests older history only when row 0 is bound and the item count differs from the count at
     * the previous request. Example: with 20 items, drawing row 0 requests and stores 20; drawing
     * row 0 again with 20 items does nothing; once older messages raise the count to 40, 40
     * differs from 20 and the next bind of row 0 requests again. setPaginationHistoryListener has
     * to be called before the list first draws row 0.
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
     * Draws the date label for a header group from the message at the given position. When the
     * message is null or its send time is 0 the text is left unchanged, so a reused header keeps
     * what it showed before. Only the header at position 0 gets the dimension-based top margin;
     * every other header has its margin reset to 0, which matters because header views are
     * recycled.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;


        if (convertView == null) {
            headerViewHolder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.view_chat_message_header, parent, false);
            headerViewHolder.dateTextView = (TextView) convertView.findViewById(R.id.header_date_textview);

            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }

        QBChatMessage chatMessage = getItem(position);
        if (chatMessage != null && chatMessage.getDateSent() != 0)
            headerViewHolder.dateTextView.setText(TimeUtils.formatLongDate(chatMessage.getDateSent()));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerViewHolder.dateTextView.getLayoutParams();

        if (position == 0) {
            params.topMargin = ResourceUtils.getDimen(R.dimen.chat_date_header_top_margin);

        } else {
            params.topMargin = 0;
        }
        headerViewHolder.dateTextView.setLayoutParams(params);
        return convertView;
    }

    /**
     * Rows share a header only when their header ids are equal, so grouping is by date and
     * hour-minute together. The date id is multiplied by 10000, leaving four low decimal digits
     * for the HHmm value: with a time value of 1405 and a date id D the id is D*10000 + 1405. A
     * position past the end, or a null message, gives 0 for both parts and so header id 0.
     */
    @Override
    public long getHeaderId(int position) {
        QBChatMessage chatMessage = position < getCount() ? getItem(position) : null;
        long hhmm = chatMessage != null ? TimeUtils.getHHmm(chatMessage.getDateSent()) : 0;
        long dateId = chatMessage != null ? TimeUtils.getDateAsHeaderId(chatMessage.getDateSent()) : 0;
        long headerId = dateId * 10000 + hhmm;
        if (position == 0) {
            return headerId;
        }
        return headerId;

    }

    /**
     * Fills the forwarded-record preview with at most four lines, one TextView per inner message,
     * each reading the sender name, a colon, and the content. The container is emptied first
     * because rows are recycled; without that, lines from earlier records would pile up under the
     * new title. Example: a record with six inner messages produces lines for indices 0 to 3 only,
     * since the loop breaks when i reaches 4; a record with two produces two lines.
     */
    private void setMergeMessageContent(ViewHolder viewHolder, QBChatMessage chatMessage) {
        viewHolder.tvMergeMessageContent.removeAllViewsInLayout();
        List list = new ArrayList<QBChatMessage>();
        list.addAll(chatMessage.getExtra().getMergeMessageList());
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i == 4) {
                    break;
                }
                Log.e("SelectMessagesHodler--", ((QBChatMessage) list.get(i)).toString());
                QBChatMessage oldChatMessage = (QBChatMessage) list.get(i);
                oldChatMessage.setBody(((QBChatMessage) list.get(i)).getBody());
                String sentName = oldChatMessage.getExtra().getSenderName();
                String oldContent = "";
                // Type codes follow the table above isText: type 1 and any unmatched type show the
                // raw body, every other listed type shows a fixed bracketed label instead of its
                // content.
                switch (oldChatMessage.getType()) {
                    case 1:
                        oldContent = oldChatMessage.getBody();
                        break;
                    case 9:
                        oldContent = "[位置]";
                        break;
                    case 5:
                        oldContent = "[视频]";
                        break;
                    case 2:
                        oldContent = "[语音]";
                        break;
                    case 4:
                        oldContent = "[文件]";
                        break;
                    case 3:
                        oldContent = "[图片]";
                        break;
                    case 7:
                        oldContent = "[名片]";
                        break;
                    case 8:
                        oldContent = "[聊天记录]";
                        break;
                    case 10:
                        oldContent = "[链接]";
                        break;
                    default:
                        oldContent = oldChatMessage.getBody();
                        break;
                }
                // Lines are built in code at 16 sp and forced to a single line, so a long inner
                // message is cut to one line rather than wrapping the preview.
                TextView textView = new TextView(context);
                textView.setTextSize(16);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams);
                textView.setSingleLine();
                textView.setText(sentName + ":" + oldContent);
                viewHolder.tvMergeMessageContent.addView(textView);
            }
        }
    }

    /**
     * Shows one body view for the message and fills it from the message's body and extra data.
     * Branches are tried in order and the first match wins, which matters because the predicates
     * overlap: a type-4 png passes isImage and isFile, a type-4 mp4 passes isShortVideo and
     * isFile, and a type-1 message with sticker data passes isText and isSticker. Most branches
     * set the visibility of each body view themselves, so a recycled row drops the previous
     * message's layout.
     */
    private void setMessageBody(final ViewHolder viewHolder, final QBChatMessage chatMessage) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // These three are hidden before branching because most branches below never mention them;
        // only the video branch shows viewShortVideo, only the text and call branches show
        // messageBodyTextView, and only the sticker branch shows messageBodyTextView2.
        viewHolder.viewShortVideo.setVisibility(View.GONE);
        viewHolder.messageBodyTextView.setVisibility(View.GONE);
        viewHolder.messageBodyTextView2.setVisibility(View.GONE);
        // Any message with a non-empty attachment collection is drawn from its first attachment's
        // URL, whatever its type code, with the progress bar visible until Glide reports back.
        if (hasAttachments(chatMessage)) {
            QBAttachment attachment = chatMessage.getAttachments().iterator().next();
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.VISIBLE);
            viewHolder.attachmentProgressBar.setVisibility(View.VISIBLE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);


            // dontTransform stops Glide from applying its default fit or crop transformation, and
            // the error option shows ic_error when the load fails.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.ic_error);
            options.dontTransform();
            Glide.with(context)
                    .load(attachment.getUrl())
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .apply(options)
                    .into(viewHolder.attachmentImageView);

        } else if (isImage(chatMessage)) {
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.VISIBLE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);

            // The image source is chosen in three steps. A type-4 image file with a base64
            // thumbnail is decoded and shown at once, returning before any network load. A
            // non-file body starting with http is loaded with fixed width and height parameters of
            // 480 appended. Otherwise the local path is used when it names an existing file,
            // falling back to the body.
            String imageUrl = null;
            if (isFile(chatMessage) && !TextUtils.isEmpty(chatMessage.getExtra().getThumb())) {
                Log.d("file_thumb", "do this---------1");
                Bitmap bitmap = FileUtils.base64ToBitmap(chatMessage.getExtra().getThumb());
                // A 100 by 100 box is the default when the thumbnail does not decode to a bitmap;
                // otherwise ImageSizeUtil derives the box from the bitmap's own width and height.
                int[] wh = new int[]{100, 100};
                if (bitmap != null) {
                    wh = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
                }
                viewHolder.attachmentImageView.setLayoutParam(wh[0], wh[1]);
                viewHolder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setImageBitmap(bitmap);
                // Returning here skips the Glide load and also the tag update at the end of this
                // branch, so the layout keeps its previous tag.
                return;

            } else if (!isFile(chatMessage) && (chatMessage.getBody() != null && chatMessage.getBody().startsWith("http"))) {
                imageUrl = chatMessage.getBody() + "?width=480&height=480";
            } else {
                Log.d("imageUrl", "getLocalBody");
                imageUrl = chatMessage.getLocalBody();
                if (TextUtils.isEmpty(imageUrl) || !new File(imageUrl).exists()) {
                    imageUrl = chatMessage.getBody();
                }
            }
            // The display box comes from the width and height recorded in the extra data, or 1 by
            // 1 without extra data. It is applied only in onResourceReady, so during loading the
            // masked view keeps the size left from its previous bind.
            final int[] widthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context,
                    chatMessage.getExtra() != null ? chatMessage.getExtra().getWidth() : 1,
                    chatMessage.getExtra() != null ? chatMessage.getExtra().getHeight() : 1);
            Log.w("ChatAdapter", "imageUrl = " + imageUrl);
            // The previous image source is kept as the body layout's tag; a different source is
            // only logged, and the tag is rewritten after the new load is started.
            if (viewHolder.layoutMessageBody.getTag() != null && !viewHolder.layoutMessageBody.getTag().equals(imageUrl)) {
                Log.w("ChatAdapter", "imageUrl不同:" + viewHolder.layoutMessageBody.getTag());
            }

            RequestOptions options = new RequestOptions();
            options.error(R.drawable.ic_error);
            options.dontTransform();
            Glide.with(context)
                    .load(imageUrl)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.attachmentImageView.setLayoutParam(widthAndHeight[0], widthAndHeight[1]);
                            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                    })
                    .apply(options)
                    .into(viewHolder.attachmentImageView);

            viewHolder.layoutMessageBody.setTag(imageUrl);

        } else if (isVoice(chatMessage)) {
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.VISIBLE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);


            // Voice bubbles grow with duration through padding beside the time text. Under 10
            // seconds the padding is seconds/10 of the maximum widthPixels/30*6; from 10 seconds
            // on it is the maximum. At 1080 px the maximum is 36*6 = 216 px, so a 4 second clip
            // gets round(0.4 * 216) = 86 px and a 25 second clip gets 216 px. Incoming messages
            // use the right-hand time view padded on its right, outgoing messages the left-hand
            // one padded on its left, each with its own static speaker image.
            if (isIncoming(chatMessage)) {
                if (chatMessage.getExtra() != null) {
                    viewHolder.messageVoiceTimeRight.setText("  " + String.valueOf(chatMessage.getExtra().getSeconds()) + "''");
                    if (chatMessage.getExtra().getSeconds() < 10) {
                        viewHolder.messageVoiceTimeRight.setPadding(0, 0, Math.round(chatMessage.getExtra().getSeconds() / 10.0f * (outMetrics.widthPixels / 30 * 6)), 0);
                    } else {
                        viewHolder.messageVoiceTimeRight.setPadding(0, 0, (outMetrics.widthPixels / 30 * 6), 0);
                    }
                }
                viewHolder.messageVoiceTimeLeft.setVisibility(View.GONE);
                viewHolder.messageVoiceTimeRight.setVisibility(View.VISIBLE);
                viewHolder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_left_3);

            } else {
                if (chatMessage.getExtra() != null) {
                    viewHolder.messageVoiceTimeLeft.setText(String.valueOf(chatMessage.getExtra().getSeconds()) + "''  ");
                    if (chatMessage.getExtra().getSeconds() < 10) {
                        viewHolder.messageVoiceTimeLeft.setPadding(Math.round(chatMessage.getExtra().getSeconds() / 10.0f * (outMetrics.widthPixels / 30 * 6)), 0, 0, 0);
                    } else {
                        viewHolder.messageVoiceTimeLeft.setPadding(outMetrics.widthPixels / 30 * 6, 0, 0, 0);
                    }
                }
                viewHolder.messageVoiceTimeLeft.setVisibility(View.VISIBLE);
                viewHolder.messageVoiceTimeRight.setVisibility(View.GONE);
                viewHolder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_right_3);

            }
        } else if (isShortVideo(chatMessage)) {
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.viewShortVideo.setVisibility(View.VISIBLE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);

            if (chatMessage.getExtra() != null) {
                // Duration is stored in seconds and converted to milliseconds for
                // TimeUtils.timeParse; the size is shown in megabytes through getShortVideoSize.
                viewHolder.tvVideoDuration.setText(TimeUtils.timeParse(chatMessage.getExtra().getSeconds() * 1000));
                viewHolder.tvVideoSize.setText(getShortVideoSize(chatMessage.getExtra().getSize()));
            }
            // The thumbnail is taken from the base64 thumb in the extra data, else read from the
            // local file path. With neither, the default 300 by 400 box is kept and the image is
            // set to null, which clears whatever the recycled view showed.
            int[] widthAndHeight = {300, 400};
            Bitmap bitmap = null;
            if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getThumb())) {
                bitmap = FileUtils.base64ToBitmap(chatMessage.getExtra().getThumb());
            } else if (!TextUtils.isEmpty(chatMessage.getLocalBody())) {
                Log.e("ChatAdapter", "getLocalBody = " + chatMessage.getLocalBody());
                bitmap = BitmapUtils.getBitmap(chatMessage.getLocalBody());
            }
            if (bitmap != null) {
                widthAndHeight = ImageSizeUtil.getFinalWidthAndHeight(context, bitmap.getWidth(), bitmap.getHeight());
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewHolder.viewShortVideo.getLayoutParams());
            layoutParams.width = widthAndHeight[0];
            layoutParams.height = widthAndHeight[1];
            viewHolder.viewShortVideo.setLayoutParams(layoutParams);
            viewHolder.imgFiv.setLayoutParam(widthAndHeight[0], widthAndHeight[1]);
            viewHolder.imgFiv.setImageBitmap(bitmap);
        } else if (isFile(chatMessage)) {
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.VISIBLE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);

            if (chatMessage.getExtra() != null) {
                viewHolder.textMessageFileName.setText(chatMessage.getExtra().getName());
                viewHolder.textMessageFileSize.setText(getFileSize(chatMessage.getExtra().getSize()));
            }
            Log.d("isDownLoad", chatMessage.isDownLoad() + "------" + chatMessage.isAboutMe());
            // The download flag is read from the message database on each bind and written into
            // the message, so it replaces whatever the in-memory copy held. Incoming files show a
            // status from it: 1 downloaded, 2 cancelled, any other value not downloaded, and never
            // show the progress bar.
            chatMessage.setDownLoad(MessageDbManager.getInstance(context).getIsDownLoadByMessageId(chatMessage.getId()));
            if (isIncoming(chatMessage)) {

                if (chatMessage.isDownLoad() == 1) {
                    viewHolder.tvFileStatus.setText("已下载");
                } else if (chatMessage.isDownLoad() == 2) {
                    viewHolder.tvFileStatus.setText("已取消");
                } else {
                    viewHolder.tvFileStatus.setText("未下载");
                }
                viewHolder.layoutDownloadProgress.setVisibility(View.GONE);
                viewHolder.fileProgressBar.setVisibility(View.GONE);
            } else {
                // Outgoing files map send state to the status text: SUCCESS and both failure
                // states show fixed text and hide the bar, any other state shows the bar with the
                // percentage ObserverManager holds for this message id, or 0 when no manager
                // instance exists.
                if (chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
                    viewHolder.tvFileStatus.setText("已发送");
                    viewHolder.layoutDownloadProgress.setVisibility(View.GONE);
                    viewHolder.fileProgressBar.setVisibility(View.GONE);
                } else if (chatMessage.getSendState().equals(QBMessageState.FAILURE) || chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    viewHolder.tvFileStatus.setText("已取消");
                    viewHolder.layoutDownloadProgress.setVisibility(View.GONE);
                    viewHolder.fileProgressBar.setVisibility(View.GONE);
                } else {
                    viewHolder.layoutDownloadProgress.setVisibility(View.VISIBLE);
                    viewHolder.fileProgressBar.setVisibility(View.VISIBLE);
                    if (ObserverManager.getInstance() != null) {
                        viewHolder.fileProgressBar.setProgress(ObserverManager.getInstance().getCurrentProgress(chatMessage.getId()));
                        viewHolder.tvFileStatus.setText(ObserverManager.getInstance().getCurrentProgress(chatMessage.getId()) + "%");
                    } else {
                        viewHolder.fileProgressBar.setProgress(0);
                        viewHolder.tvFileStatus.setText("0%");
                    }
                }
            }

            // The file type is compared in lower case, so PDF and pdf both match. Archives share
            // the generic file icon, and an empty or unlisted type gets the unknown-file icon.
            if (chatMessage.getExtra() != null) {
                String fileType = chatMessage.getExtra().getFileType();
                if (TextUtils.isEmpty(fileType)) {
                    viewHolder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                } else {
                    fileType = fileType.toLowerCase();
                    switch (fileType) {
                        case "txt":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_txt);
                            break;
                        case "excel":
                        case "xls":
                        case "xlsx":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_excel);
                            break;
                        case "pdf":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_pdf);
                            break;
                        case "ppt":
                        case "pptx":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_ppt);
                            break;
                        case "text":
                        case "doc":
                        case "docx":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_word);
                            break;
                        case "rar":
                        case "zip":
                        case "7z":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_message_file);
                            break;
                        case "mp3":
                        case "amr":
                        case "aac":
                        case "wav":
                        case "wma":
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_audio);
                            break;
                        default:
                            viewHolder.imageFileType.setImageResource(R.drawable.icon_file_unknown);
                            break;
                    }
                }
            }

        } else if (isCall(chatMessage) && !isSystem(chatMessage)) {
            // Call records are drawn as text followed by a call icon. The sending spinner, failure
            // icon and read text are hidden here because setMessageInfo returns early for calls
            // and would otherwise leave them as the recycled row had them.
            size = (int) viewHolder.messageBodyTextView.getTextSize();
            viewHolder.messageBodyTextView.setText(ExpressionUtil.getExpressionString(context, chatMessage.getBody(), viewHolder.messageBodyTextView, size));
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.VISIBLE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.textUnread.setVisibility(View.GONE);
            viewHolder.imageMessageSending.clearAnimation();
            viewHolder.imageMessageSending.setVisibility(View.GONE);
            viewHolder.imageMessageFailure.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);


            Drawable drawable = null;
            // Call type 101 selects the video-call icon and any other call type the audio-call
            // icon; isCall has already limited calls to 101 and 201.
            if (chatMessage.getExtra().getCallType().equals("101")) {

                drawable = context.getResources().getDrawable(R.drawable.icon_video_call);

            } else {
                drawable = context.getResources().getDrawable(R.drawable.icon_audio_call);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//必须设置图片大小，否则不显示
            // The icon sits to the left of the text for incoming calls and to the right for
            // outgoing ones, with 24 px between icon and text.
            if (isIncoming(chatMessage)) {
                viewHolder.messageBodyTextView.setCompoundDrawables(drawable, null, null, null);

            } else {
                viewHolder.messageBodyTextView.setCompoundDrawables(null, null, drawable, null);

            }
            viewHolder.messageBodyTextView.setCompoundDrawablePadding(24);

        } else if (isSystem(chatMessage)) {

            String systemBody = chatMessage.getBody();
            if (!TextUtils.isEmpty(systemBody)) {


                // A system body containing the marker gets it coloured blue from its first
                // occurrence, and a TextClick span over the last four characters of the body. The
                // two ranges coincide only when the four-character marker ends the body, which is
                // the form this code relies on. LinkMovementMethod is needed for the span's
                // onClick to receive taps.
                if (systemBody.contains("立即添加")) {
                    int start = systemBody.indexOf("立即添加");
                    String highLightStr = "立即添加";
                    int end = start + highLightStr.length();
                    SpannableStringBuilder style = new SpannableStringBuilder(systemBody);
                    ForegroundColorSpan span = new ForegroundColorSpan(ResourceUtils.getColor(R.color.text_blue));

                    style.setSpan(span, start, end,

                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    viewHolder.systemMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Code 0 makes a tap open SayHelloActivity with the opposite user's id and
                    // memo from the extra data.
                    TextClick textClick = new TextClick(chatMessage, 0);

                    style.setSpan(textClick, systemBody.length() - 4, systemBody.length(),

                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.systemMessageTextView.setText(style);
                } else if (systemBody.contains("重新拨打")) {
                    int start = systemBody.indexOf("重新拨打");
                    String highLightStr = "重新拨打";
                    int end = start + highLightStr.length();
                    SpannableStringBuilder style = new SpannableStringBuilder(systemBody);
                    ForegroundColorSpan span = new ForegroundColorSpan(ResourceUtils.getColor(R.color.text_blue));

                    style.setSpan(span, start, end,

                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    viewHolder.systemMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Code 2 marks the redial span, handled by the third branch of
                    // TextClick.onClick.
                    TextClick textClick = new TextClick(chatMessage, 2);

                    style.setSpan(textClick, systemBody.length() - 4, systemBody.length(),

                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.systemMessageTextView.setText(style);
                } else {
                    // A user id embedded in the body is replaced by that user's full name when
                    // the id resolves to a user stored locally.
                    String id = ExpressionUtil.getId(systemBody);
                    // ExpressionUtil.getId extracts a user id from the body; when it is empty or
                    // the user is not stored locally the body is shown unchanged.
                    if (!TextUtils.isEmpty(id)) {
                        QBUser user = QbUsersDbManager.getInstance(context).getUserById(id);
                        if (user != null) {
                            String nickName = user.getFullName();
                            systemBody = systemBody.replace(id, nickName);
                        }
                    }
                    // A system row whose message keeps a local body offers re-editing for 116
                    // seconds after sending: four spaces and a four-character marker are appended,
                    // coloured blue and made clickable. Example: sent 100 seconds ago gives the
                    // link, sent 130 seconds ago gives plain text. The age is checked only when
                    // the row is bound, so the link can stay visible after the window until the
                    // list redraws; TextClick checks the age again on tap.
                    if (!TextUtils.isEmpty(chatMessage.getLocalBody()) && (System.currentTimeMillis() - chatMessage.getDateSent() < 116 * 1000)) {
                        StringBuilder stringBuilder = new StringBuilder(systemBody);
                        stringBuilder.append("    重新编辑");
                        String textWithLink = stringBuilder.toString();
                        int start = textWithLink.indexOf("重新编辑");
                        String highLightStr = "重新编辑";
                        int end = start + highLightStr.length();
                        SpannableStringBuilder style = new SpannableStringBuilder(textWithLink);
                        ForegroundColorSpan span = new ForegroundColorSpan(ResourceUtils.getColor(R.color.text_blue));

                        style.setSpan(span, start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        viewHolder.systemMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                        TextClick textClick = new TextClick(chatMessage, 1);
                        // textWithLink.length() - 4 lands on the marker because the appended
                        // marker is four characters long and ends the text, matching the colour
                        // span that starts at its index.
                        style.setSpan(textClick, textWithLink.length() - 4, textWithLink.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.systemMessageTextView.setText(style);
                    } else {
                        viewHolder.systemMessageTextView.setText(systemBody);
                    }
                }

                // The visibility reset is inside the non-empty check, so a system message with an
                // empty body leaves the row's views as the previous bind set them.
                viewHolder.layoutMessageBody.setVisibility(View.GONE);
                viewHolder.systemMessageTextView.setVisibility(View.VISIBLE);
                viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setVisibility(View.GONE);
                viewHolder.attachmentProgressBar.setVisibility(View.GONE);
                viewHolder.messageVoice.setVisibility(View.GONE);
                viewHolder.parentMessageFile.setVisibility(View.GONE);
                viewHolder.parentMessageLocation.setVisibility(View.GONE);
                viewHolder.parentMessageCard.setVisibility(View.GONE);
                viewHolder.parentMessageArticle.setVisibility(View.GONE);
                viewHolder.parentMergeMessage.setVisibility(View.GONE);

            }
        } else if (isSticker(chatMessage)) {
            try {
                // Sticker data is a JSON array string handed to the sticker view; a parse error is
                // printed and the sticker view is still made visible with whatever it showed
                // before.
                viewHolder.messageBodyTextView2.showSticker(new JSONArray(chatMessage.getExtra().getStickerData()));
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView2.setCompoundDrawables(null, null, null, null);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView2.setVisibility(View.VISIBLE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);

        } else if (isLocation(chatMessage)) {
            // The address is the message body. The map preview is decoded from the base64
            // thumbnail when the extra data has one; otherwise the image is set to null so a
            // recycled row does not show another location's map.
            String oldAddress = chatMessage.getBody();
            if (chatMessage.getExtra() != null && chatMessage.getExtra().getThumb() != null) {
                Bitmap bitmap = null;
                bitmap = FileUtils.base64ToBitmap(chatMessage.getExtra().getThumb());
                viewHolder.imageLocationMap.setImageBitmap(bitmap);
            } else {
                viewHolder.imageLocationMap.setImageBitmap(null);
            }
            viewHolder.textLocation.setText(oldAddress);
            viewHolder.parentMessageLocation.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);


        } else if (isBusinessCard(chatMessage)) {
            // The card shows the recommended user's avatar through Glide, with the one-to-one
            // dialog icon as both placeholder and error image, and uses the message body as the
            // displayed name.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_dialog_1v1);
            options.error(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(chatMessage.getExtra().getRecommend_user_avatar()).apply(options).into(viewHolder.imageCardUserAvatar);
            viewHolder.textCardUserName.setText(chatMessage.getBody());
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.VISIBLE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);

        } else if (isArticle(chatMessage)) {
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.VISIBLE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);
            // The article image URL stays an empty string when the extra data has none; Glide then
            // shows the unknown-file icon set as placeholder and error image. The description
            // falls back to the message body when the extra has no description.
            String icon = "";
            if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getArticleTitle())) {
                viewHolder.tvArticleTitle.setText(chatMessage.getExtra().getArticleTitle());
            }
            if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getArticleDescription())) {
                viewHolder.tvArticleDescription.setText(chatMessage.getExtra().getArticleDescription());
            } else {
                viewHolder.tvArticleDescription.setText(chatMessage.getBody());
            }
            if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getArticleImageUrl())) {
                icon = chatMessage.getExtra().getArticleImageUrl();

            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_file_unknown);
            options.error(R.drawable.icon_file_unknown);
            Glide.with(context)
                    .load(icon)
                    .apply(options)
                    .into(viewHolder.imageArticle);

        } else if (isMergeMessage(chatMessage)) {
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.VISIBLE);
            // The record's title is the message body; the preview lines come from the inner
            // message list built by setMergeMessageContent.
            viewHolder.tvMergeMessageTitle.setText(chatMessage.getBody());
            setMergeMessageContent(viewHolder, chatMessage);

        } else {
            // Plain text goes through two steps: dealAtExpression rewrites mentions in the body
            // for this dialog, then getExpressionString2 builds the displayed text with the
            // at-list from the extra data. An empty body skips the first step, and a null result
            // becomes an empty string before the second.
            size = (int) viewHolder.messageBodyTextView.getTextSize();
            String oldText = chatMessage.getBody();
            Log.d("dealAtExpression==000", String.valueOf(oldText));
            if (!TextUtils.isEmpty(oldText)) {
                oldText = ExpressionUtil.dealAtExpression(context, chatMessage.getBody(), chatMessage.getDialogId(), 0, viewHolder.messageBodyTextView);
                Log.d("dealAtExpression==", oldText);
            }
            if (oldText == null) {
                oldText = "";
            }
            viewHolder.messageBodyTextView.setText(ExpressionUtil.getExpressionString2(context, oldText, chatMessage.getDialogId(), viewHolder.messageBodyTextView, chatMessage.getExtra() != null ? chatMessage.getExtra().getAtList() : null));
            viewHolder.layoutMessageBody.setVisibility(View.VISIBLE);
            viewHolder.messageBodyTextView.setCompoundDrawables(null, null, null, null);
            viewHolder.systemMessageTextView.setVisibility(View.GONE);
            viewHolder.systemMessageBelowTextView.setVisibility(View.GONE);
            viewHolder.messageBodyTextView.setVisibility(View.VISIBLE);
            viewHolder.attachmentImageView.setVisibility(View.GONE);
            viewHolder.attachmentProgressBar.setVisibility(View.GONE);
            viewHolder.messageVoice.setVisibility(View.GONE);
            viewHolder.parentMessageFile.setVisibility(View.GONE);
            viewHolder.parentMessageLocation.setVisibility(View.GONE);
            viewHolder.parentMessageCard.setVisibility(View.GONE);
            viewHolder.parentMessageArticle.setVisibility(View.GONE);
            viewHolder.parentMergeMessage.setVisibility(View.GONE);
            // Each 11-digit run that starts with 1, anywhere in the body, becomes a "tel:" link.
            Pattern pattern = Pattern.compile("1\\d{10}");
            Linkify.addLinks(viewHolder.messageBodyTextView, pattern, "tel:");
            // Welcome messages add a fixed note below the bubble. The note view was hidden a few
            // lines above, so text rows without the welcome flag never show it.
            if (isWelcome(chatMessage)) {
                viewHolder.systemMessageBelowTextView.setText("以上为打招呼内容，已成为好友开始聊天吧");
                viewHolder.systemMessageBelowTextView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Clickable span for actions inside system text, chosen by addOrRevoke: 0 opens
     * SayHelloActivity, 1 re-opens the stored local text for editing, 2 marks the redial span. It
     * holds the message it was created for, so a tap acts on that message even though the row may
     * be rebound by then.
     */
    private class TextClick extends ClickableSpan {
        private int addOrRevoke = 0;

        public TextClick(QBChatMessage chatMessage, int addOrRevoke) {
            this.chatMessage = chatMessage;
            this.addOrRevoke = addOrRevoke;
        }


        private QBChatMessage chatMessage;

        @Override

        public void onClick(View widget) {
            if (addOrRevoke == 0) {
                SayHelloActivity.start(context, chatMessage.getExtra().getOppcantId(), chatMessage.getExtra().getMemo());

            } else if (addOrRevoke == 1) {
                Log.e("reEditRevokeMessage", String.valueOf(System.currentTimeMillis() - chatMessage.getDateSent()));
                // The tap re-checks the message age against 120 seconds, slightly longer than the
                // 116 second window in which setMessageBody shows the link. Past the limit the
                // list is redrawn, which rebuilds the row without the link since the age also
                // exceeds 116 seconds, and a toast reports the timeout.
                if (System.currentTimeMillis() - chatMessage.getDateSent() < 120 * 1000) {
                    context.reEditRevokeMessage(chatMessage.getLocalBody());
                } else {
                    notifyDataSetChanged();
                    Toaster.shortToast("重新编辑已超时");
                }
            } else if (addOrRevoke == 2) {
                if (chatMessage.getLocalBody() != null) {
                    if (chatMessage.getLocalBody().equals("0")) {

                    } else {

                    }
                }
            }

        }

    }

    /**
     * Sets the author name and avatar. System messages return early and leave these views as they
     * were. Senders not in the local user table get no name and the default avatar.
     */
    private void setMessageAuthor(ViewHolder viewHolder, QBChatMessage chatMessage) {
        if (isSystem(chatMessage)) {
            return;
        }
        QBUser user = QbUsersDbManager.getInstance(context).getUserInfoById(chatMessage.getSenderId());
        if (user == null) {
            viewHolder.messageAuthorTextView.setVisibility(View.GONE);
            viewHolder.incomingAvatarTextView.setVisibility(View.GONE);
            viewHolder.outgoingAvatarTextView.setVisibility(View.GONE);
            Glide.with(context).load(R.drawable.icon_dialog_1v1).into(viewHolder.incomingAvatarImageView);
            Glide.with(context).load(R.drawable.icon_dialog_1v1).into(viewHolder.outgoingAvatarImageView);
            viewHolder.incomingAvatarImageView.setVisibility(View.VISIBLE);
            viewHolder.outgoingAvatarImageView.setVisibility(View.VISIBLE);
            return;
        }
        // The per-dialog nickname is looked up for every non-system message but only used for
        // incoming ones. Name precedence is the user's memo, then this nickname, then the full
        // name; outgoing rows hide the name entirely.
        String nickName = NickNameDbHelper.getInstance(context).queryNickName(chatMessage.getDialogId(), chatMessage.getSenderId());

        if (isIncoming(chatMessage)) {
            if (!TextUtils.isEmpty(user.getMemo())) {
                viewHolder.messageAuthorTextView.setText(user.getMemo());
            } else if (!TextUtils.isEmpty(nickName)) {
                viewHolder.messageAuthorTextView.setText(nickName);
            } else {
                viewHolder.messageAuthorTextView.setText(user.getFullName());
            }
            viewHolder.messageAuthorTextView.setGravity(Gravity.LEFT);
            viewHolder.messageAuthorTextView.setPadding(16, 0, 0, 0);
            viewHolder.messageAuthorTextView.setVisibility(View.VISIBLE);
            viewHolder.messageAuthorTextView.setTextColor(ResourceUtils.getColor(R.color.text_9d9d9d));

        } else {
            viewHolder.messageAuthorTextView.setVisibility(View.GONE);
        }

        // Without an avatar URL a text avatar is drawn: the full name, else the user id, else a
        // fixed unknown-user text, cut to its last two characters. Example: a name abcde becomes
        // de, while a two-character name is kept whole. Both incoming and outgoing avatar views
        // are filled because setIncomingOrOutgoingMessageAttributes has already decided which one
        // is visible.
        if (TextUtils.isEmpty(user.getAvatar())) {

            String name;
            if (!TextUtils.isEmpty(user.getFullName())) {
                name = user.getFullName();
            } else if (!TextUtils.isEmpty(user.getId())) {
                name = user.getId();
            } else {
                name = "未知用户";
            }

            if (name.length() > 2) {
                name = name.substring(name.length() - 2, name.length());
            }

            // The circle colour is derived from the hash of the two shown characters, so the same
            // characters always get the same colour.
            int color = UiUtils.getCircleColor(name.hashCode());

            // mutate gives each view its own copy of the drawable state, so setting this colour
            // does not also recolour every other view that shares the same background resource.
            GradientDrawable bgShape1 = (GradientDrawable) viewHolder.incomingAvatarTextView.getBackground().mutate();
            GradientDrawable bgShape2 = (GradientDrawable) viewHolder.outgoingAvatarTextView.getBackground().mutate();

            bgShape1.setColor(color);
            bgShape2.setColor(color);

            viewHolder.incomingAvatarTextView.setText(name);
            viewHolder.outgoingAvatarTextView.setText(name);

            viewHolder.incomingAvatarTextView.setVisibility(View.VISIBLE);
            viewHolder.outgoingAvatarTextView.setVisibility(View.VISIBLE);
            viewHolder.incomingAvatarImageView.setVisibility(View.GONE);
            viewHolder.outgoingAvatarImageView.setVisibility(View.GONE);
        } else {
            // With an avatar URL the small avatar is loaded into both image views and the text
            // avatars are hidden, with the one-to-one dialog icon shown while loading and on
            // failure.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.icon_dialog_1v1);
            options.error(R.drawable.icon_dialog_1v1);

            Glide.with(context).load(user.getSmallAvatar()).apply(options).into(viewHolder.incomingAvatarImageView);
            Glide.with(context).load(user.getSmallAvatar()).apply(options).into(viewHolder.outgoingAvatarImageView);

            viewHolder.incomingAvatarTextView.setVisibility(View.GONE);
            viewHolder.outgoingAvatarTextView.setVisibility(View.GONE);
            viewHolder.incomingAvatarImageView.setVisibility(View.VISIBLE);
            viewHolder.outgoingAvatarImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the send time text, the unread dot on voice messages, the read count and the sending or
     * failure indicators. Calls return immediately, so none of these views are touched for them;
     * the call branch of setMessageBody hides them instead.
     */
    private void setMessageInfo(QBChatMessage chatMessage, ViewHolder viewHolder) {
        if (isCall(chatMessage)) {
            return;
        }
        viewHolder.messageInfoTextView.setText(TimeUtils.formatLongDate(chatMessage.getDateSent()));
        // The unread dot shows only for incoming voice messages whose extra data exists and is not
        // marked as played.
        if (isIncoming(chatMessage) && isVoice(chatMessage) && chatMessage.getExtra() != null && !chatMessage.getExtra().isVoiceRead()) {
            viewHolder.messageVoiceUnread.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageVoiceUnread.setVisibility(View.GONE);
        }

        // Read state is shown only for text and voice. isRead compares counts: when every
        // recipient has read, the read text shows; with a single recipient it shows unread;
        // otherwise it shows how many have not read. Example: 5 recipient ids and 2 read ids show
        // 3 through the unread_count format.
        if (!isText(chatMessage) && !isVoice(chatMessage)) {
            viewHolder.textUnread.setVisibility(View.GONE);
        } else {
            viewHolder.textUnread.setVisibility(View.VISIBLE);

            if (isRead(chatMessage)) {
                viewHolder.textUnread.setText(R.string.read);
                viewHolder.textUnread.setTextColor(ResourceUtils.getColor(R.color.text_afafaf));

            } else if (chatMessage.getRecipientIds().size() == 1) {
                viewHolder.textUnread.setText(R.string.unread);
                viewHolder.textUnread.setTextColor(ResourceUtils.getColor(R.color.text_unread));

            } else {
                int unread = chatMessage.getRecipientIds().size() - chatMessage.getReadIds().size();
                viewHolder.textUnread.setText(String.format(context.getString(R.string.unread_count), unread));
                viewHolder.textUnread.setTextColor(ResourceUtils.getColor(R.color.text_unread));

            }

            viewHolder.textUnread.setEnabled(!isRead(chatMessage) && chatMessage.getRecipientIds().size() != 1);
        }

        // Animation
        Animation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        viewHolder.imageMessageSending.startAnimation(rotateAnimation);
        // The upload gifs are hidden and the play icon shown first, so the outgoing checks below
        // only need to switch them on while a message is SENDING.
        viewHolder.sendImageGif.setVisibility(View.GONE);
        viewHolder.gifVideoSending.setVisibility(View.GONE);
        viewHolder.imageVideoPlay.setVisibility(View.VISIBLE);


        if (!isIncoming(chatMessage)) {
            if (isImage(chatMessage)) {
                // The image upload indicator is the AnimationDrawable set on the layout's gif
                // view; it runs while the message is SENDING and is stopped and hidden on SUCCESS,
                // while any other state leaves it hidden from the reset above.
                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.sendImageGif.getDrawable();
                if (chatMessage.getSendState() == QBMessageState.SENDING) {
                    Log.d("imageGif", "success----------" + chatMessage.getId());
                    viewHolder.sendImageGif.setVisibility(View.VISIBLE);
                    animationDrawable.start();


                } else if (chatMessage.getSendState() == QBMessageState.SUCCESS) {
                    Log.d("imageGif1", "success----------" + chatMessage.getId());
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                    viewHolder.sendImageGif.setVisibility(View.GONE);


                }
            } else if (isShortVideo(chatMessage)) {
                // Videos swap the play icon for their own upload gif while SENDING, and restore
                // the play icon once the state is SUCCESS.
                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.gifVideoSending.getDrawable();
                if (chatMessage.getSendState() == QBMessageState.SENDING) {
                    Log.d("videoGif", "sending----------" + chatMessage.getId());
                    viewHolder.imageVideoPlay.setVisibility(View.GONE);
                    viewHolder.gifVideoSending.setVisibility(View.VISIBLE);
                    animationDrawable.start();


                } else if (chatMessage.getSendState() == QBMessageState.SUCCESS) {
                    Log.d("videoGif1", "success----------" + chatMessage.getId());
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                    viewHolder.gifVideoSending.setVisibility(View.GONE);
                    viewHolder.imageVideoPlay.setVisibility(View.VISIBLE);

                }
            }
            // Final indicators by send state: both failure states show the failure icon and hide
            // the read text; SUCCESS hides both icons and shows the read text for text and voice
            // only; any other state hides the read text and shows the spinner, except for images
            // and videos, whose gifs take its place.
            if (chatMessage.getSendState() == QBMessageState.FAILURE || chatMessage.getSendState() == QBMessageState.FILEFAILURE) {
                viewHolder.textUnread.setVisibility(View.GONE);
                viewHolder.imageMessageSending.clearAnimation();
                viewHolder.imageMessageSending.setVisibility(View.GONE);
                viewHolder.imageMessageFailure.setVisibility(View.VISIBLE);

            } else if (chatMessage.getSendState() == QBMessageState.SUCCESS) {
                viewHolder.imageMessageSending.clearAnimation();
                viewHolder.imageMessageSending.setVisibility(View.GONE);
                viewHolder.imageMessageFailure.setVisibility(View.GONE);

                if (isText(chatMessage) || isVoice(chatMessage)) {
                    viewHolder.textUnread.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.textUnread.setVisibility(View.GONE);
                }
            } else {
                viewHolder.textUnread.setVisibility(View.GONE);
                viewHolder.imageMessageFailure.setVisibility(View.GONE);

                if (isFile(chatMessage)) {
                    viewHolder.imageMessageSending.setVisibility(View.VISIBLE);
                } else if (isImage(chatMessage) || isShortVideo(chatMessage)) {
                    viewHolder.imageMessageSending.setVisibility(View.GONE);
                } else {
                    viewHolder.imageMessageSending.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Aligns the row left for incoming and right for outgoing, shows the matching avatar, and
     * picks the bubble look per type. Attachments, images and videos get no container background
     * and pass the bubble drawable to the masked image view instead. Voice and location use the
     * white or blue bubble as container background, and card, article and merge use it only when
     * incoming, with a card drawable when outgoing. Plain text, calls, system rows and stickers
     * put the bubble on the text view itself.
     */
    @SuppressLint("RtlHardcoded")
    private void setIncomingOrOutgoingMessageAttributes(ViewHolder viewHolder, QBChatMessage chatMessage) {
        boolean isIncoming = isIncoming(chatMessage);

        int alignment = isIncoming ? Gravity.LEFT : Gravity.RIGHT;
        viewHolder.messageContainerLayout.setGravity(alignment);
        viewHolder.layoutMessageBody.setGravity(alignment);
        viewHolder.messageInfoTextView.setGravity(alignment);

        viewHolder.layoutIncomingAvatar.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        viewHolder.layoutOutgoingAvatar.setVisibility(isIncoming ? View.GONE : View.VISIBLE);
        // textUnread and the state area are shown only for outgoing rows here; setMessageInfo
        // later narrows textUnread by type and send state.
        viewHolder.textUnread.setVisibility(isIncoming ? View.GONE : View.VISIBLE);
        viewHolder.layoutMessageState.setVisibility(isIncoming ? View.GONE : View.VISIBLE);

        int leftMaskResId = R.drawable.final_white;
        int rightMaskResId = R.drawable.final_blue;
        // get maskResId  for each Message type
        int maskResId = isIncoming ? leftMaskResId : rightMaskResId;

        if (hasAttachments(chatMessage)) {
            viewHolder.messageBodyContainerLayout.setBackgroundResource(0);
            viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
        } else if (isImage(chatMessage)) {
            viewHolder.messageBodyContainerLayout.setBackgroundResource(0);
            viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
        } else if (isVoice(chatMessage)) {
            viewHolder.messageBodyContainerLayout.setBackgroundResource(maskResId);
            viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            viewHolder.messageVoice.setVisibility(View.VISIBLE);
        } else if (isShortVideo(chatMessage)) {
            viewHolder.messageBodyContainerLayout.setBackgroundResource(0);
            viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            viewHolder.imgFiv.setMaskResourceId(maskResId);
            // Size, duration and play icon get a 7.5 dp margin on the left when incoming and on
            // the right when outgoing. New params are built from ViewGroup.LayoutParams, a
            // constructor that copies only width and height, so the alignment rules are added
            // again each time.
            int padding = DensityUtils.dp2px(context, 7.5f);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(viewHolder.tvVideoSize.getLayoutParams());
            layoutParams1.setMargins(isIncoming ? padding : 0, 0, isIncoming ? 0 : padding, 0);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewHolder.tvVideoSize.setLayoutParams(layoutParams1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewHolder.tvVideoDuration.getLayoutParams());
            layoutParams.setMargins(isIncoming ? padding : 0, 0, isIncoming ? 0 : padding, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewHolder.tvVideoDuration.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(viewHolder.imageVideoPlay.getLayoutParams());
            layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams2.setMargins(isIncoming ? padding : 0, 0, isIncoming ? 0 : padding, 0);
            viewHolder.imageVideoPlay.setLayoutParams(layoutParams2);
        } else if (isFile(chatMessage)) {
            // Files use a white background on both sides, with a separate right-hand drawable for
            // outgoing, and 20 px left padding only for incoming rows.
            int fileBackgroundResId = isIncoming ? R.drawable.final_white : R.drawable.right_final_white;
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            viewHolder.messageBodyContainerLayout.setBackgroundResource(fileBackgroundResId);
            if (isIncoming) {
                viewHolder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
            } else {
                viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            }
        } else if (isLocation(chatMessage)) {
            viewHolder.messageBodyContainerLayout.setBackgroundResource(maskResId);
            viewHolder.messageBodyContainerLayout.setPadding(0, 0, 0, 0);
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            viewHolder.imageLocationMap.setMaskResourceId(maskResId);
            // The address text gets fresh params pinned to the bottom of the location box, with a
            // 15 px left margin only for incoming rows.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewHolder.textLocation.getLayoutParams());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isIncoming) {
                layoutParams.setMargins(15, 0, 0, 0);
            }
            viewHolder.textLocation.setLayoutParams(layoutParams);
        } else if (isBusinessCard(chatMessage)) {
            if (isIncoming) {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(maskResId);
                viewHolder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            } else {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                viewHolder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if (isArticle(chatMessage)) {
            if (isIncoming) {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(maskResId);
                viewHolder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            } else {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                viewHolder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else if (isMergeMessage(chatMessage)) {
            if (isIncoming) {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(maskResId);
                viewHolder.messageBodyContainerLayout.setPadding(20, 0, 0, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            } else {
                viewHolder.messageBodyContainerLayout.setBackgroundResource(R.drawable.icon_business_card);
                viewHolder.messageBodyContainerLayout.setPadding(0, 0, 20, 0);
                viewHolder.messageBodyTextView.setVisibility(View.GONE);
                viewHolder.attachmentImageView.setMaskResourceId(R.drawable.icon_business_card);
            }
        } else {
            // Messages that match none of the types above end here; the container background is
            // cleared and the bubble is drawn behind the text view.
            viewHolder.attachmentImageView.setMaskResourceId(maskResId);
            viewHolder.messageBodyContainerLayout.setBackgroundResource(0);
            viewHolder.messageBodyTextView.setBackgroundResource(maskResId);
        }

        // An 8 dp gap is kept on the avatar side, left for incoming and right for outgoing, and
        // the other side is zeroed so a recycled row does not keep both margins.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.messageBodyContainerLayout.getLayoutParams();
        if (isIncoming) {
            params.leftMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
            params.rightMargin = 0;
        } else {
            params.rightMargin = ResourceUtils.getDimen(R.dimen.dimen_8dp);
            params.leftMargin = 0;
        }
        viewHolder.messageBodyContainerLayout.setLayoutParams(params);

        // get textColor
        int textColor = ResourceUtils.getColor(R.color.black);

        // apply textColor
        viewHolder.messageBodyTextView.setTextColor(textColor);
    }

    /**
     * Holds every view of one row, looked up once at inflate time and stored as the row's tag. A
     * row shows only the group of views for its message type; setMessageBody hides the other
     * groups on each bind.
     */
    public static class ViewHolder {
        public TextView systemMessageTextView;
        public TextView systemMessageBelowTextView;
        public BQMMMessageText messageBodyTextView;
        public BQMMMessageText messageBodyTextView2;
        public RobotoTextView messageAuthorTextView;
        public LinearLayout authorParentLayout;
        public LinearLayout messageContainerLayout;
        public RelativeLayout messageBodyContainerLayout;
        public TextView messageInfoTextView;
        public TextView messageVoiceTimeRight;
        public TextView messageVoiceTimeLeft;
        public View messageVoiceUnread;
        public ImageView sendImageGif;

        // message body
        public MaskedImageView attachmentImageView;
        public ProgressBar attachmentProgressBar;

        //message voice
        public ImageView messageVoiceImageView;
        public LinearLayout messageVoice;

        // message avatars
        public ImageView incomingAvatarImageView;
        public ImageView outgoingAvatarImageView;
        public View layoutIncomingAvatar;
        public View layoutOutgoingAvatar;
        public TextView incomingAvatarTextView;
        public TextView outgoingAvatarTextView;

        public View parentMessageLocation;
        public TextView textLocation;
        public MaskedImageView imageLocationMap;

        //message card
        public View parentMessageCard;
        public TextView textCardUserName;
        public ImageView imageCardUserAvatar;

        //message file
        public View parentMessageFile;
        public View layoutDownloadProgress;
        public ProgressBar fileProgressBar;
        public TextView textMessageFileName;
        public TextView textMessageFileSize;
        public ImageView imageFileType;
        public ImageView imageDownloadCancel;
        public TextView tvFileStatus;

        //message status
        public TextView textUnread;
        public ImageView imageMessageSending;
        public ImageView imageMessageFailure;
        public View layoutMessageState;

        //short video
        public MaskedImageView imgFiv;
        public TextView tvVideoDuration;
        public TextView tvVideoSize;
        public View viewShortVideo;
        public ImageView gifVideoSending;
        public ImageView imageVideoPlay;

        //article
        public View parentMessageArticle;
        public TextView tvArticleTitle;
        public TextView tvArticleDescription;
        public ImageView imageArticle;

        //merge forward
        public LinearLayout parentMergeMessage;
        public TextView tvMergeMessageTitle;
        public LinearLayout tvMergeMessageContent;


        public LinearLayout layoutMessageBody;

        public CheckBox messageSelectorCheckBox;

    }

    private static class HeaderViewHolder {
        public TextView dateTextView;
    }

    /**
     * A null collection and an empty one both count as no attachments, and such messages fall
     * through to the type-based checks.
     */
    final boolean hasAttachments(QBChatMessage chatMessage) {
        Collection<QBAttachment> attachments = chatMessage.getAttachments();
        return attachments != null && !attachments.isEmpty();
    }

    // message type codes: 1 text, 2 voice, 3 image, 4 file, 5 video, 6 call, 7 business card, 8 chat record, 9 location, 10 article
    final boolean isText(QBChatMessage chatMessage) {
        // Sticker messages also carry type 1, so this is true for them as well; isSticker narrows
        // it by the presence of sticker data.
        return chatMessage.getType() != 0 && chatMessage.getType() == 1;
    }

    private boolean isWelcome(QBChatMessage chatMessage) {
        return chatMessage.getExtra() != null && chatMessage.getExtra().isWelcome();
    }

    private boolean isSticker(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 1 && chatMessage.getExtra() != null && chatMessage.getExtra().getStickerData() != null;
    }

    /**
     * An image is type 3, or type 4 whose extra file type is png, jpg or jpeg in any letter case.
     * Such type-4 messages also satisfy isFile, which is why callers test isImage first.
     */
    final boolean isImage(QBChatMessage chatMessage) {
        return (chatMessage.getType() != 0 && chatMessage.getType() == 4) && (chatMessage.getExtra() != null && (chatMessage.getExtra().getFileType() != null && (chatMessage.getExtra().getFileType().toLowerCase().equals("png") || chatMessage.getExtra().getFileType().toLowerCase().equals("jpg") || chatMessage.getExtra().getFileType().toLowerCase().equals("jpeg"))))
                || chatMessage.getType() != 0 && chatMessage.getType() == 3;
    }

    final boolean isVoice(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 2;
    }

    final boolean isFile(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 4;
    }

    /**
     * True for type 5, or for type 4 with an mp4, rmvb or wmv extension. Such messages also
     * satisfy isFile.
     */
    final boolean isShortVideo(QBChatMessage chatMessage) {
        return (chatMessage.getType() != 0 && chatMessage.getType() == 4 && chatMessage.getExtra() != null && (chatMessage.getExtra().getFileType() != null && (chatMessage.getExtra().getFileType().toLowerCase().equals("mp4") || chatMessage.getExtra().getFileType().toLowerCase().equals("rmvb") || chatMessage.getExtra().getFileType().toLowerCase().equals("wmv"))))
                || chatMessage.getType() != 0 && chatMessage.getType() == 5;
    }

    /**
     * Only call types 101 and 201 count as call records, while type 6 with 102 or 202 is classed
     * as a system line by isSystem. Both read the call type from the extra data without a null
     * check, so type-6 messages are expected to carry extra data with a call type.
     */
    final boolean isCall(QBChatMessage chatMessage) {
        return chatMessage.getType() != 0 && chatMessage.getType() == 6 &&
                (chatMessage.getExtra().getCallType().equals("101") || chatMessage.getExtra().getCallType().equals("201"));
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
     * A message is system when it is type 6 with call type 102 or 202, or when its sender id is
     * empty, the literal text null, or the text system. The sender test applies to every type, so
     * any message without a real sender is laid out as a system line.
     */
    final boolean isSystem(QBChatMessage chatMessage) {
        if (chatMessage.getType() != 0 && chatMessage.getType() == 6 &&
                (chatMessage.getExtra().getCallType().equals("102") || chatMessage.getExtra().getCallType().equals("202"))) {
            return true;
        }
        return TextUtils.isEmpty(chatMessage.getSenderId()) || chatMessage.getSenderId().equals("null") || chatMessage.getSenderId().equals("system");
    }

    /**
     * Incoming means sent by anyone other than the current user. With no current user, no current
     * user id, or no sender id the result is false, so such messages are laid out as outgoing.
     */
    final boolean isIncoming(QBChatMessage chatMessage) {
        QBUser sharedUser = IMManager.getCurrentUser();
        if (sharedUser == null || sharedUser.getId() == null || chatMessage.getSenderId() == null) {
            return false;
        }
        return chatMessage.getSenderId() != null && !chatMessage.getSenderId().equals(sharedUser.getId());
    }

    /**
     * Compares counts only: the message is read when the number of read ids equals the number of
     * recipients, so zero recipients with zero readers also counts as read.
     */
    private boolean isRead(QBChatMessage chatMessage) {
        return chatMessage.getReadIds().size() == chatMessage.getRecipientIds().size();
    }

    /**
     * Picks the first 1024-based unit the size stays below and rounds to two decimals through
     * roundHalfUp. Examples: 1000 gives 1000B, 1536 gives 1.5K since 1536/1024 = 1.5, and 5242880
     * gives 5.0M.
     */
    private String getFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return roundHalfUp(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return roundHalfUp(size / 1024.0 / 1024.0) + "M";
        } else {
            return roundHalfUp(size / 1024.0 / 1024.0 / 1024.0) + "G";
        }

    }

    /**
     * Always reports megabytes, whatever the size: 3145728 bytes gives 3.0M and 524288 bytes gives
     * 0.5M.
     */
    private String getShortVideoSize(long size) {
        return roundHalfUp(size / 1024.0 / 1024.0) + "M";

    }

    /**
     * Rounds half up to two decimal places through BigDecimal and converts back to double, so
     * trailing zeros drop when printed: 1.499 becomes 1.5 and 2.0 prints as 2.0.
     */
    private double roundHalfUp(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Scans every item and keeps overwriting the result, so when an id appears more than once the
     * last match is returned; -1 means no item has that id.
     */
    private int getPositionById(String messageId) {
        int tempPosition = -1;
        for (int i = 0; i < getCount(); i++) {
            if ((getItem(i)).getId().equals(messageId)) {
                tempPosition = i;
            }
        }
        return tempPosition;
    }


    /**
     * Updates a file row in place, without notifyDataSetChanged, only while it is on screen. The
     * child index is the adapter position minus the first visible position: first visible 12 and
     * message at 15 gives child 3. An unknown id gives -1 minus the first visible position, which
     * is negative, so nothing happens; a missing child view is logged and ignored.
     */
    public void updateProgerssBar(String messageId, StickyListHeadersListView stickyListHeadersListView, int progress) {
        int messagePosition = getPositionById(messageId);
        // Get the first and last visible view in the list
        int firstVisibleView = stickyListHeadersListView.getFirstVisiblePosition();
        int lastVisibleView = stickyListHeadersListView.getLastVisiblePosition();
        int position = messagePosition - firstVisibleView;

        if (position >= 0) {
            View view = stickyListHeadersListView.getListChildAt(position);
            if (view == null) {
                Log.e("updateView", "view == null");
                return;
            }

            View imageMessageSending = view.findViewById(R.id.image_message_sending);
            View imageMessageFailure = view.findViewById(R.id.image_message_failure);
            imageMessageFailure.setVisibility(View.GONE);

            View layoutDownloadProgress = (View) view.findViewById(R.id.layout_file_download_progress);
            ProgressBar fileProgressBar = (ProgressBar) view.findViewById(R.id.progress_download);
            TextView tvFileStatus = (TextView) view.findViewById(R.id.tv_file_status);

            // For a message whose send state is SUCCESS the progress is treated as a download: 100
            // shows the downloaded text and hides the bar, -1 shows a paused text, other values
            // show the percent. For any other state it is treated as an upload: -1 shows cancelled
            // with the failure icon, other values show the spinner and the percent.
            if (getItem(messagePosition).getSendState().equals(QBMessageState.SUCCESS)) {
                layoutDownloadProgress.setVisibility(View.VISIBLE);
                fileProgressBar.setVisibility(View.VISIBLE);
                fileProgressBar.setProgress(progress);
                tvFileStatus.setText(progress + "%");
                if (progress == 100) {
                    tvFileStatus.setText("已下载");
                    layoutDownloadProgress.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                } else if (progress == -1) {
                    tvFileStatus.setText("已暂停");
                }
            } else {
                if(progress==-1){
                    Log.d("updateProgerssBar","do this");
                    tvFileStatus.setText("已取消");
                    imageMessageSending.clearAnimation();
                    imageMessageSending.setVisibility(View.GONE);
                    imageMessageFailure.setVisibility(View.VISIBLE);
                    layoutDownloadProgress.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);


                }else {
                    Log.d("updateProgerssBar---2","do this");
                    // The spinner is restarted only when no animation is attached or the attached
                    // one has not started, so a stream of progress updates does not reset its
                    // rotation each time.
                    if (imageMessageSending.getAnimation() == null || (imageMessageSending.getAnimation() != null && !imageMessageSending.getAnimation().hasStarted())) {
                        Animation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(1000);
                        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                        imageMessageSending.startAnimation(rotateAnimation);
                    }
                    imageMessageSending.setVisibility(View.VISIBLE);
                    imageMessageFailure.setVisibility(View.GONE);
                    layoutDownloadProgress.setVisibility(View.VISIBLE);
                    fileProgressBar.setVisibility(View.VISIBLE);
                    fileProgressBar.setProgress(progress);
                    tvFileStatus.setText(progress + "%");

                }

            }
        }

    }

    /**
     * 跳转到图像页
     *
     * @param chatMessage
     */
    final void jumpImage(QBChatMessage chatMessage) {
        // Collects the dialog's images from the messages MessageDbManager returns for it with a
        // date argument of 0, using the body URL or else the local path and skipping images with
        // neither. index counts the added entries, so position becomes the pager slot of the
        // tapped message; if that message is not among them the pager opens at slot 0.
        ArrayList<String> imgs = new ArrayList<>();
        int index = -1;
        int position = 0;
        for (QBChatMessage oldChatMessage : MessageDbManager.getInstance(context).getMessageByDateSent(chatMessage.getDialogId(), 0)) {
            if (ChatAdapter.this.isImage(oldChatMessage)) {
                if (!TextUtils.isEmpty(oldChatMessage.getBody())) {
                    imgs.add(oldChatMessage.getBody());
                    index++;
                    if (oldChatMessage.getId().equals(chatMessage.getId())) {
                        position = index;
                    }
                } else if (!TextUtils.isEmpty(oldChatMessage.getLocalBody())) {
                    imgs.add(oldChatMessage.getLocalBody());
                    index++;
                    if (oldChatMessage.getId().equals(chatMessage.getId())) {
                        position = index;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, position, imgs);


    }

    public interface OnItemInfoExpandedListener {
        void onItemInfoExpanded(int position);
    }

    /**
     * Lays a ClickableSpan over the same range and with the same flags as the given URLSpan, so a
     * tap shows a fixed toast; the URLSpan itself stays in the builder.
     */
    private void setLinkClickable(SpannableStringBuilder clickableHtmlBuilder, URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "SpecialTextView链接", Toast.LENGTH_SHORT).show();

            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Parses the HTML with Html.fromHtml, then runs setLinkClickable on every URLSpan found across
     * the whole parsed text and returns the builder with those spans added.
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
