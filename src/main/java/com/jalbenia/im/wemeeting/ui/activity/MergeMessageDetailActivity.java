/*
 * Shows the messages bundled inside one merged chat message, loaded either from the message
 * database by message id or from a saved favorite by collection id. The title is the merged
 * message's body, a text view shows the send-time range of the bundled messages, and a list shows
 * the messages themselves. `onCreate` bumps a count in MergeMessageOpenHodler and `onDestroy`
 * lowers it, so the count tracks how many of these screens are alive.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.SingleInstanceToaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.MergeMessageAdapter;
import com.jalbenia.im.wemeeting.ui.util.MergeMessageOpenHodler;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class MergeMessageDetailActivity extends SwipeBackBaseActivity {

    private QBChatMessage mergeMessage;
    private List<QBChatMessage> mergeMessagesList = new ArrayList<>();
    private MergeMessageAdapter mergeMessageAdapter;
    private ListView messagesListView;
    private TextView messageAllTimes;
    private String firstMessageTime,lastMessageTime;

    private String dialogId;
    private String mergeMessageId;
    private String collectionId;
    /**
     * Defaults match the intent-extra defaults read in `onCreate`: sent successfully, and not
     * opened from favorites.
     */
    private boolean ifSendSuccess = true;
    private boolean isCollection = false;
    private WMUserFavorites qbUserFavorites;
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    /**
     * Opens from a chat message; `isCollection` is left unset, so `onCreate` takes the
     * message-database path.
     */
    public static void start(Context context, String mergeMessageId,String dialogId,boolean ifSendSuccess) {
        Intent intent = new Intent(context, MergeMessageDetailActivity.class);
        intent.putExtra("mergeMessageId", mergeMessageId);
        intent.putExtra("dialogId", dialogId);
        intent.putExtra("ifSendSuccess", ifSendSuccess);
        context.startActivity(intent);
    }

    /**
     * Opens from a favorite; passing `isCollection` true makes `onCreate` load from
     * CollectionsDbManager using `collectionId`.
     */
    public static void start(Context context, String collectionId,String dialogId,boolean ifSendSuccess,boolean isCollection) {
        Intent intent = new Intent(context, MergeMessageDetailActivity.class);
        intent.putExtra("collectionId", collectionId);
        intent.putExtra("dialogId", dialogId);
        intent.putExtra("ifSendSuccess", ifSendSuccess);
        intent.putExtra("isCollection", isCollection);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MergeMessageOpenHodler.getInstance().reduceOpenNum();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SingleInstanceToaster.init(this);
        setContentView(R.layout.activity_mergemessage_detail);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dialogId = getIntent().getStringExtra("dialogId");
        mergeMessageId = getIntent().getStringExtra("mergeMessageId");
        collectionId = getIntent().getStringExtra("collectionId");
        ifSendSuccess = getIntent().getBooleanExtra("ifSendSuccess",true);
        isCollection = getIntent().getBooleanExtra("isCollection",false);
        // After this branch, `mergeMessage` is read without a null check by `getExtra`, `initView`
        // and `initData`.
        if (isCollection){
            qbUserFavorites = CollectionsDbManager.getInstance(this)
                    .getCollectionById(collectionId);
            mergeMessage = qbUserFavorites.getDataBean();
        }else {
            mergeMessage = MessageDbManager.getInstance(this).getMessageByMessageId(mergeMessageId);
        }

        if (mergeMessage.getExtra()!=null){
            // When there is no extra, the list stays empty, no time range is set, and the adapter
            // gets an empty list.
            mergeMessagesList.addAll(mergeMessage.getExtra().getMergeMessageList());
        }

        MergeMessageOpenHodler.getInstance().addOpenNum();

        // `initView` needs `mergeMessage` for the title, and `initData` needs the views `initView`
        // looks up, so this order matters.
        initView();
        initData();
    }

    private void initData() {
        if (mergeMessagesList!=null&&mergeMessagesList.size()>0){
            firstMessageTime = TimeUtils.formatMergeMessageLongDate(mergeMessagesList.get(0).getDateSent());
            lastMessageTime = TimeUtils.formatMergeMessageLongDate(mergeMessagesList.get(mergeMessagesList.size()-1).getDateSent());
            // The first and last entries are formatted by `TimeUtils.formatMergeMessageLongDate`;
            // if they give A and B, the text is "A~B", but if both give A, only "A" is shown.
            if (!firstMessageTime.equals(lastMessageTime)){
                messageAllTimes.setText(firstMessageTime+"~"+lastMessageTime);
            }else {
                messageAllTimes.setText(firstMessageTime);
            }
        }
        // The adapter also gets the merged message's sender id, the dialog id and the send-success
        // flag.
        mergeMessageAdapter = new MergeMessageAdapter(this,mergeMessagesList,mergeMessage.getSenderId(),dialogId,ifSendSuccess);
        messagesListView.setAdapter(mergeMessageAdapter);
    }

    private void initView() {
        initTitle(mergeMessage.getBody(), true);
        messagesListView = (ListView) _findViewById(R.id.list_chat_messages);
        messageAllTimes = (TextView) _findViewById(R.id.tv_all_message_time);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }
}
