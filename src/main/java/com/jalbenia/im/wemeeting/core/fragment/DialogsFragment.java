package com.jalbenia.im.wemeeting.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.search.activity.GlobalSearchActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.adapter.DialogsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "消息" tab of the home screen: the conversation list with the last message, the unread and @
 * marks, live updates from the message listener, pin/unpin and delete on long press.
 */
public class DialogsFragment extends Fragment {

    public static final String TAG = DialogsFragment.class.getSimpleName();
    private static final int REQUEST_CODE_CHAT = 165;

    Context context;
    ListView dialogsListView;
    DialogsAdapter dialogsAdapter;
    QbDialogDbManager dialogDbManager;
    /** The list the adapter shows; changed on the main thread only. */
    final List<QBChatDialog> dialogList = new ArrayList<QBChatDialog>();
    /** The latest read of the dialog table, copied into dialogList on the main thread. */
    final List<QBChatDialog> dialogsFromDB = Collections.synchronizedList(new ArrayList<QBChatDialog>());
    /** Dialogs whose fetch from the server has been started. */
    final Set<String> newDialogRequestSet = Collections.synchronizedSet(new HashSet<String>());
    DialogsMessageHandler handler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        dialogDbManager = QbDialogDbManager.getInstance(context.getApplicationContext());
        handler = new DialogsMessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogs, container, false);
        dialogsListView = (ListView) view.findViewById(R.id.list_dialogs);
        dialogsListView.setEmptyView(view.findViewById(R.id.text_empty_dialogs));

        view.findViewById(R.id.view_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSearchActivity.start(context);
            }
        });

        if (dialogsAdapter == null) {
            dialogsAdapter = new DialogsAdapter(context, dialogList);
        }
        dialogsListView.setAdapter(dialogsAdapter);

        dialogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QBChatDialog dialog = (QBChatDialog) parent.getItemAtPosition(position);
                ChatActivity.startForResult(getActivity(), REQUEST_CODE_CHAT, dialog,
                        dialogDbManager.getUnreadMessageCount() - dialog.getUnreadMessageCount());
            }
        });
        dialogsListView.setOnItemLongClickListener(new DialogItemLongClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyDialogs();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogsListView = null;
    }

    /**
     * Reads the conversation list from the database again (the first time it is empty a sync of
     * the user's dialogs is started) and shows it.
     */
    public void notifyDialogs() {
        if (dialogDbManager == null) {
            return;
        }
        List<QBChatDialog> dialogs = WeMeetingDialogManager.getInstance().getDialogs();
        synchronized (dialogsFromDB) {
            dialogsFromDB.clear();
            if (dialogs != null) {
                dialogsFromDB.addAll(dialogs);
            }
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DialogsRefreshRunnable(this));
        }
    }

    /**
     * Called by the message listener after a message was stored. A message of a dialog that is not
     * in the local table makes the dialog be fetched first; otherwise the list is read again.
     */
    public void updateDialogMessage(String senderId, String messageType, QBChatMessage message, String dialogId) {
        if (dialogDbManager == null || handler == null) {
            return;
        }
        if (dialogDbManager.getDialogById(dialogId) == null) {
            Message msg = handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putSerializable("contentMessage", message);
            msg.setData(data);
            handler.sendMessage(msg);
        } else {
            List<QBChatDialog> dialogs = dialogDbManager.getConversationListFromDB();
            synchronized (dialogsFromDB) {
                dialogsFromDB.clear();
                dialogsFromDB.addAll(dialogs);
            }
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Fetches the dialog of a message whose dialog is not stored yet; DialogMessageCallback stores
     * it with the message and refreshes the list.
     */
    void getNewDialog(QBChatMessage message) {
        newDialogRequestSet.add(message.getDialogId());
        WeMeetingDialogManager.getInstance().getDialogById(message.getDialogId(),
                new DialogMessageCallback(this, message));
    }

    /**
     * Stores the members of a fetched dialog that the local user table does not have yet.
     */
    class SaveDialogUsersTask implements Runnable {

        private final QBChatDialog dialog;

        SaveDialogUsersTask(QBChatDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            final QbUsersDbManager usersDbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
            Set<String> savedIds = new HashSet<String>();
            for (QBUser user : dialog.getOccupantUsers()) {
                if (user != null && user.getId() != null && usersDbManager.getUserById(user.getId()) == null) {
                    usersDbManager.saveUser(user);
                }
                if (user != null) {
                    savedIds.add(user.getId());
                }
            }
            for (String userId : dialog.getOccupantsIds()) {
                if (!savedIds.contains(userId) && usersDbManager.getUserById(userId) == null) {
                    WMUser.getUserInfo(userId, new WMEntityCallback<UserInfoResponseModel>() {
                        @Override
                        public void onSuccess(UserInfoResponseModel result, Bundle params) {
                            usersDbManager.saveUser(result.getUser());
                            if (dialogsAdapter != null) {
                                dialogsAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(WMResponseException e, Bundle params) {
                        }
                    });
                }
            }
        }
    }
}
