/*
 * Shows and edits the settings screen for one chat dialog, which is read from the local dialog
 * database using the id passed in the intent. onCreate loads the dialog and the current user, then
 * initViews wires every click handler and calls buildDialogInfo, which fills either the group
 * layout (member grid, group name, own nickname, leave button) or the private layout (opponent
 * avatar and name). Pinning, muting, adding or removing members and leaving all go through
 * WeMeetingDialogManager callbacks that replace or update the shared qbDialog field and set
 * needUpdate. Leaving by back or by a full swipe returns the updated dialog with RESULT_OK when
 * needUpdate is set. Message sync pages through IMManager.updateMessages 100 messages at a time
 * and shows progress in a popup, and a created session triggers a server refresh that is saved on
 * a worker thread before the view is rebuilt.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.MessageRecords;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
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
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.dialog.adapter.DialogMemberAdapter;
import com.jalbenia.im.wemeeting.ui.activity.DialogFileListActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.utils.StringUtils;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe position and session callbacks from SwipeBackBaseActivity are overridden below to return
 * results and to refresh the dialog from the server.
 */
public class DialogInfoActivity extends SwipeBackBaseActivity {
    /**
     * Used as the log tag, and with suffixes "--1" to "--9" as the tag for each logout call, so
     * every call site can be told apart.
     */
    static final String TAG = DialogInfoActivity.class.getSimpleName();

    /**
     * The same key is used both ways: the incoming intent carries the dialog id as a String, while
     * every returned result carries the serialized QBChatDialog object.
     */
    private static final String EXTRA_DIALOG = "dialog";
    /**
     * Request codes work out to 751 (edit name), 752 (add members), 754 (new group), 852 (remove
     * members) and 755 (nickname); onActivityResult tells returns apart only by requestCode, so
     * these must stay distinct.
     */
    private static final int REQUEST_CODE_EDIT_NAME = 751;
    private static final int REQUEST_CODE_SELECT_PEOPLE_ADD = REQUEST_CODE_EDIT_NAME + 1;
    private static final int REQUEST_CODE_SELECT_PEOPLE_CREATE = REQUEST_CODE_EDIT_NAME + 3;
    private static final int REQUEST_CODE_SELECT_PEOPLE_DELETE = 852;
    private static final int REQUEST_CODE_EDIT_NICK_NAME = REQUEST_CODE_EDIT_NAME + 4;
    /**
     * Result codes sent back to the caller: 753 after leaving the group and 756 after a message
     * sync.
     */
    private static final int RESULT_CODE_DELETE = REQUEST_CODE_EDIT_NAME + 2;// 退群代码
    private static final int RESULT_CODE_SYNC_MESSAGE = REQUEST_CODE_EDIT_NAME + 5;

    /**
     * Loaded from the local database in onCreate and replaced whenever the server returns a newer
     * dialog; it can be null when no stored dialog matches the id, and buildDialogInfo and
     * updateDialogInfo then do nothing.
     */
    QBChatDialog qbDialog;
    private QBUser currentUser;
    private TextView dialogName;
    private TextView textAvatar;
    private ImageView imageAvatar;
    private View layoutSearch;
    private View layoutUserInfo;

    private LinearLayout groupMember;
    private View parentGroupMember;
    private GridView gridMembers;
    private View layoutAddMember;
    private TextView groupNum;
    private View parentGroupInfo;
    private View layoutGroupName;
    private TextView textGroupDelete;
    private TextView groupName;
    private View layoutMyName;
    TextView myName;

    /**
     * Their checked state is set from the dialog in buildDialogInfo; in the click handlers the
     * CheckBox has already toggled itself, so isChecked reports the newly requested state.
     */
    CheckBox switchDialogTop;
    CheckBox switchDialogRemind;

    private QbUsersDbManager usersDbManager;
    DialogMemberAdapter dialogMemberAdapter;

    private View lvSync;
    String qbDialogId;

    QbDialogDbManager dialogDbManager;

    private View deleteMember;

    /**
     * Only the dialog id is passed on, so the dialog must already be saved in QbDialogDbManager
     * for the new screen to find it.
     */
    public static void start(Context context, QBChatDialog qbDialog) {
        Intent intent = new Intent(context, DialogInfoActivity.class);
        intent.putExtra(EXTRA_DIALOG, qbDialog.getDialogId());
        context.startActivity(intent);
    }

    /**
     * The caller gets back RESULT_OK with the serialized dialog when something changed, 753 after
     * leaving the group, or 756 after a sync.
     */
    public static void startForResult(Activity activity, int code, String dialogId) {
        Intent intent = new Intent(activity, DialogInfoActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialogId);
        activity.startActivityForResult(intent, code);
    }


    /**
     * Set after each successful server-side change (pin, mute, membership); back and a full swipe
     * read it to decide whether to return the updated dialog.
     */
    boolean needUpdate = false;

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // A fraction of 1 means the page has been swiped fully away; setting the result here gives
        // a swipe exit the same result as onBackPressed.
        if (fractionAnchor == 1 && needUpdate) {
            Intent data = new Intent();
            data.putExtra(EXTRA_DIALOG, qbDialog);
            setResult(RESULT_OK, data);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_info);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The database managers must exist before the dialog is read, and initViews must come last
        // because buildDialogInfo reads both qbDialog and currentUser.
        usersDbManager = QbUsersDbManager.getInstance(this);
        dialogDbManager = QbDialogDbManager.getInstance(this);

        messageDbManager = MessageDbManager.getInstance(this);
        qbDialogId = getIntent().getStringExtra(EXTRA_DIALOG);
        qbDialog = dialogDbManager.getDialogById(qbDialogId);
        currentUser = IMManager.getCurrentUser();
        initViews();
    }

    MessageDbManager messageDbManager;

    private void initViews() {
        initTitle("聊天详情", true);
        layoutSearch = _findViewById(R.id.layout_view_search);
        layoutUserInfo = _findViewById(R.id.layout_user_info);

        imageAvatar = _findViewById(R.id.image_avatar);
        textAvatar = _findViewById(R.id.default_avatar);
        dialogName = _findViewById(R.id.text_user_name);


        parentGroupMember = _findViewById(R.id.parent_group_member);
        gridMembers = _findViewById(R.id.grid_members);
        groupNum = _findViewById(R.id.text_group_num);
        groupMember = _findViewById(R.id.group_member);
        deleteMember = _findViewById(R.id.layout_delete);

        // The remove-member entry appears only when the dialog's getUserId equals the current
        // user's id; it is hidden as well when no dialog was found.
        if (qbDialog == null || !qbDialog.getUserId().equals(IMManager.getCurrentUser().getId())) {
            deleteMember.setVisibility(View.GONE);
        } else {
            deleteMember.setVisibility(View.VISIBLE);
        }


        layoutAddMember = _findViewById(R.id.layout_add_member);
        parentGroupInfo = _findViewById(R.id.layout_group_info);
        layoutGroupName = _findViewById(R.id.layout_group_name);
        groupName = _findViewById(R.id.text_group_name);

        layoutMyName = _findViewById(R.id.layout_group_my_name);
        myName = _findViewById(R.id.text_group_my_name);

        switchDialogTop = _findViewById(R.id.switch_dialog_top);
        switchDialogRemind = _findViewById(R.id.switch_dialog_no_remind);


        textGroupDelete = _findViewById(R.id.text_delete_group);
        textGroupDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupDeleteClick();
            }
        });

        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMessageSearchActivity.start(DialogInfoActivity.this,qbDialog);
            }
        });

        layoutUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the current user's id from the occupant list and opens the first id
                // left; for a private dialog with occupants [me, other] that is other.
                List<String> list = qbDialog.getOccupants();
                list.remove(IMManager.getCurrentUser().getId());
                UserInfoActivity.start(DialogInfoActivity.this, list.get(0));
            }
        });
        parentGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupMemberActivity.start(DialogInfoActivity.this, qbDialog);
            }
        });

        layoutGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialogNameActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_EDIT_NAME, qbDialog);
            }
        });
        layoutMyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialogNickNameActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_EDIT_NICK_NAME,myName.getText().toString(), qbDialog);
            }
        });
        deleteMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_DELETE, qbDialog);
            }
        });
        layoutAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a group the chosen users join this dialog (code 752); in a private chat they
                // start a new group with the opponent (code 754), built in onActivityResult.
                if (qbDialog.getType().equals(QBDialogType.GROUP)) {
                    SelectUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_ADD, qbDialog);
                } else {
                    SelectUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_CREATE, qbDialog);
                }
            }
        });
        switchDialogTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked means the user asked to pin. On success the local flag and needUpdate
                // are set and the main list is refreshed; on error the box is set back to
                // unchecked so it shows the unchanged state.
                if (switchDialogTop.isChecked()) {
                    WeMeetingDialogManager.getInstance().putDialogTop(qbDialog, new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle bundle) {
                            qbDialog.setTop(true);
                            switchDialogTop.setChecked(true);
                            needUpdate = true;
                            Toaster.shortToast("设置成功");
                            App.getInstance().getMainActivity().refreshDialog();
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            // Error code 10004 logs the user out before the error toast; the same
                            // check appears in every server callback in this screen.
                            if(e.getErrorCode() == 10004){
                                UserManager.logout(App.context, TAG+"--1");
                            }
                            switchDialogTop.setChecked(false);
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                } else {
                    // Unpinning mirrors the pin flow with the opposite flag; on error the box is
                    // checked again.
                    WeMeetingDialogManager.getInstance().cancelDialogTop(qbDialog, new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle bundle) {
                            qbDialog.setTop(false);
                            switchDialogTop.setChecked(false);
                            needUpdate = true;
                            Toaster.shortToast("设置成功");
                            App.getInstance().getMainActivity().refreshDialog();
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            if(e.getErrorCode() == 10004){
                                UserManager.logout(App.context, TAG+"--2");
                            }
                            switchDialogTop.setChecked(true);
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                }
            }
        });

        // Muting follows the same pattern as pinning: the new checkbox state picks set or cancel,
        // and a failure reverts the box.
        switchDialogRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchDialogRemind.isChecked()) {
                    WeMeetingDialogManager.getInstance().setDialogMute(qbDialog, new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle bundle) {
                            qbDialog.setMute(true);
                            switchDialogRemind.setChecked(true);
                            needUpdate = true;
                            Toaster.shortToast("设置成功");
                            App.getInstance().getMainActivity().refreshDialog();
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            if(e.getErrorCode() == 10004){
                                UserManager.logout(App.context, TAG+"--3");
                            }
                            switchDialogRemind.setChecked(false);
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                } else {
                    WeMeetingDialogManager.getInstance().cancelDialogMute(qbDialog, new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle bundle) {
                            qbDialog.setMute(false);
                            switchDialogRemind.setChecked(false);
                            needUpdate = true;
                            Toaster.shortToast("设置成功");
                            App.getInstance().getMainActivity().refreshDialog();
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            if(e.getErrorCode() == 10004){
                                UserManager.logout(App.context, TAG+"--4");
                            }
                            switchDialogRemind.setChecked(true);
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                }

            }
        });

        // Opens the sync options dialog; the selected range is then fetched by syncMessage.
        _findViewById(R.id.layout_sync_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSyncDialog();
            }
        });
        // The file list is opened by dialog id, so it works for group and private dialogs alike.
        _findViewById(R.id.layout_dialog_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFileListActivity.start(DialogInfoActivity.this, qbDialogId);
            }
        });


        buildDialogInfo();
    }

    PopupWindow syncMsgLoading;

    /**
     * Builds a choice dialog whose three options call syncMessage with time codes "1" (tv_week),
     * "3" (tv_month) and "0" (tv_all) and an empty messageId, so paging starts from the beginning;
     * the loading popup is shown at 0% first.
     */
    final void showSyncDialog() {
        final CommonDialog dialog = new CommonDialog(this, R.layout.sync_message_dialog);
        TextView txtTitle = dialog.findViewById(R.id.txt_title2);

        TextView txtWeek = dialog.findViewById(R.id.tv_week);
        TextView txtMonth = dialog.findViewById(R.id.tv_month);
        TextView txtAll = dialog.findViewById(R.id.tv_all);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        // The question reuses the toolbar title text, so it names whatever title initTitle and the
        // base activity put there.
        String title = ((TextView) findViewById(R.id.publico_include_tv_title)).getText().toString();
        // Group and private dialogs get differently worded questions.
        if (qbDialog.getType().equals(QBDialogType.GROUP)) {
            txtTitle.setText("您是否同步" + title + "的聊天信息?");
        } else {
            txtTitle.setText("您是否同步和" + title + "的聊天信息?");
        }
        SharedPreferencesUtil.getQbUser().getId();
        txtWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncLoading("同步在0%");
                syncMessage("1", "");
                dialog.dismiss();
            }
        });

        txtMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncLoading("同步在0%");
                syncMessage("3", "");
                dialog.dismiss();
            }
        });
        txtAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncLoading("同步在0%");
                syncMessage("0", "");
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Back and an outside tap both dismiss the dialog without syncing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Fetches pages of up to "100" messages after messageId and saves each page as read. A page
     * shorter than 100 is taken as the last one. A full page triggers a recursive call using the
     * last message's id as the next cursor. For example, 250 messages arrive as pages of 100, 100
     * and 50, and the third page ends the sync.
     */
    final void syncMessage(String time, String messageId) {
        IMManager.getInstance().updateMessages(qbDialog.getDialogId(), "100", time, messageId, new QBEntityCallback<MessageRecords>() {
            @Override
            public void onSuccess(MessageRecords records, Bundle args) {
                ArrayList<QBChatMessage> list = records.getMessageList();
                if (list != null && list.size() > 0) {
                    MessageDbManager.getInstance(DialogInfoActivity.this).saveAllMessagesRead(list);
                    // Last page: shows 100%, sets the sync result code and closes the popup 200 ms
                    // later so the final text is visible briefly.
                    if (list.size() < 100) {
                        showSyncLoading("同步在100%");
                        setResult(RESULT_CODE_SYNC_MESSAGE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backgroundAlpha(1f);
                                if (syncMsgLoading != null) {
                                    syncMsgLoading.dismiss();
                                }
                            }
                        }, 200);
                    } else {
                        // The next request is sent before the percentage is shown; the next
                        // callback then overwrites the popup text.
                        syncMessage(time, list.get(list.size() - 1).getId());
                        // Multiplying by 100L keeps the arithmetic in long before the cast; with
                        // pullCount 100, a page of 100 and count 250 it gives 200 * 100 / 250 =
                        // 80.
                        int percent = (int) ((records.getPullCount() + list.size()) * 100L / records.getCount());
                        showSyncLoading("同步中" + percent + "%");
                    }
                } else {
                    showSyncLoading("同步在100%");
                    setResult(RESULT_CODE_SYNC_MESSAGE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backgroundAlpha(1f);
                            if (syncMsgLoading != null) {
                                syncMsgLoading.dismiss();
                            }
                        }
                    }, 200);
                }
            }

            @Override
            public void onError(QBResponseException errors, Bundle args) {
                // Restores full window opacity and closes the popup. The sync result is still set
                // because pages saved before the failure are already in the database. An empty
                // error message falls back to a generic server-error toast.
                backgroundAlpha(1f);
                if (syncMsgLoading != null) {
                    syncMsgLoading.dismiss();
                }
                setResult(RESULT_CODE_SYNC_MESSAGE);
                if(errors.getErrorCode() == 10004){
                    UserManager.logout(App.context, TAG+"--5");
                }
                if (TextUtils.isEmpty(errors.getMessage())) {
                    Toaster.shortToast("服务器异常");
                } else {
                    Toaster.shortToast(errors.getMessage());
                }
            }
        });
    }

    /**
     * Creates one 150dp square popup on first use and reuses it afterwards, updating only the
     * loading_txt text and calling showAtLocation again. The first creation makes it focusable and
     * not outside-touchable, gives it a background drawable and centres it on the root view.
     */
    final void showSyncLoading(String txt) {
        View view = getLayoutInflater().inflate(R.layout.sync_msg_loading, null);
        if (syncMsgLoading == null) {
            syncMsgLoading = new PopupWindow(view, DensityUtils.dp2px(DialogInfoActivity.this, 150), DensityUtils.dp2px(DialogInfoActivity.this, 150));
            TextView txtView = syncMsgLoading.getContentView().findViewById(R.id.loading_txt);
            txtView.setText(txt);

            syncMsgLoading.setFocusable(true);
            syncMsgLoading.setOutsideTouchable(false);
            syncMsgLoading.setBackgroundDrawable(new BitmapDrawable());
            syncMsgLoading.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
        } else {
            TextView txtView = syncMsgLoading.getContentView().findViewById(R.id.loading_txt);
            txtView.setText(txt);
            syncMsgLoading.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Changes the alpha of the whole activity window; the sync paths call it with 1f to restore
     * full opacity when the popup closes.
     */
    final void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Runs again after every dialog replacement (member changes, server refresh, handler message
     * 1), so it sets each view from qbDialog and rebuilds the adapter rather than relying on
     * earlier state.
     */
    final void buildDialogInfo() {
        if (qbDialog != null) {
            switchDialogTop.setChecked(qbDialog.isTop());
            switchDialogRemind.setChecked(qbDialog.isMute());
            if (qbDialog.getType().equals(QBDialogType.GROUP)) {
                //群组
                layoutUserInfo.setVisibility(View.GONE);
                parentGroupMember.setVisibility(View.VISIBLE);
                parentGroupInfo.setVisibility(View.VISIBLE);
                textGroupDelete.setVisibility(View.VISIBLE);

                // The per-dialog nickname stored for the current user wins; when it is null or
                // empty the user's full name is shown instead.
                String nickNames = NickNameDbHelper.getInstance(this).queryNickName(qbDialog.getDialogId(), currentUser.getId());
                if (!TextUtils.isEmpty(nickNames)) {
                    myName.setText(nickNames);
                } else {
                    myName.setText(currentUser.getFullName());
                }

                // An empty name leaves the label's existing text unchanged.
                if (!TextUtils.isEmpty(qbDialog.getName())) {
                    groupName.setText(qbDialog.getName());
                }
                groupNum.setText(qbDialog.getOccupants().size() + "人");
                for (int i = 0; i < qbDialog.getOccupants().size(); i++) {
                    Log.e(TAG, qbDialog.getDialogId() + "----------" + qbDialog.getOccupants().get(i));
                }


                // Member users are looked up in the local users database by a copy of the occupant
                // id list.
                List<String> ids = new ArrayList<>();
                ids.addAll(qbDialog.getOccupants());
                List<QBUser> users = usersDbManager.getUsersByIds(ids);
                // Sizes the grid as one row: each cell is 70dp plus 2dp spacing and the column
                // count equals the user count. With 5 users at density 2 that is (140 + 4) * 5 =
                // 720 px.
                int width = StringUtils.dip2px(this, 70);
                int space = StringUtils.dip2px(this, 2);
                int contentWidth = (width + space) * users.size();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(contentWidth,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                gridMembers.setLayoutParams(params);
                gridMembers.setColumnWidth(width); // 设置列表项宽
                gridMembers.setHorizontalSpacing(space); // 设置列表项水平间距
                gridMembers.setStretchMode(GridView.NO_STRETCH);
                gridMembers.setNumColumns(users.size()); // 设置列数量=列表集合数

                // A new adapter is created on every rebuild, and its remove action opens the same
                // member-removal screen as the delete entry.
                dialogMemberAdapter = new DialogMemberAdapter(this, users, qbDialog);
                dialogMemberAdapter.setOnRemoveClickListener(new DialogMemberAdapter.OnRemoveClickListener() {
                    @Override
                    public void onRemoveClick() {
                        DeleteUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_DELETE, qbDialog);
                    }
                });
                gridMembers.setAdapter(dialogMemberAdapter);

            } else {
                //PRIVATE
                layoutUserInfo.setVisibility(View.VISIBLE);
                parentGroupMember.setVisibility(View.GONE);
                parentGroupInfo.setVisibility(View.GONE);
                textGroupDelete.setVisibility(View.GONE);
                // The opponent is resolved from the dialog, and the user's avatar and name come
                // from the local users database.
                String secondUserId = QbDialogUtils.getOpponentIdForPrivateDialog(qbDialog);
                QBUser secondUser = usersDbManager.getUserById(secondUserId);


                // Without an avatar URL a text avatar shows the last two characters of the full
                // name ("Alice" gives "ce"). Its colour comes from that text's hashCode, so the
                // same text always gets the same colour. The cast assumes the view's background is
                // a GradientDrawable.
                if (TextUtils.isEmpty(secondUser.getAvatar())) {
                    String title = secondUser.getFullName();
                    if (title.length() > 2) {
                        title = title.substring(title.length() - 2, title.length());
                    }
                    int color = UiUtils.getCircleColor(title.hashCode());
                    ((GradientDrawable) textAvatar.getBackground()).setColor(color);
                    textAvatar.setText(title);
                    imageAvatar.setVisibility(View.GONE);
                    textAvatar.setVisibility(View.VISIBLE);
                } else {
                    // The one-to-one icon serves as both placeholder and error image, and Glide is
                    // given the application context rather than the activity.
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    options.error(R.drawable.icon_dialog_1v1);
                    Glide.with(getApplicationContext())
                            .load(secondUser.getAvatar())
                            .apply(options)
                            .into(imageAvatar);
                    imageAvatar.setVisibility(View.VISIBLE);
                    textAvatar.setVisibility(View.GONE);
                }
                dialogName.setText(secondUser.getFullName());

            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed so that needUpdate still decides the
        // returned result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * A refresh from the server happens only when the session was created successfully.
     */
    @Override
    public void onSessionCreated(boolean success) {
        if (success) {
            updateDialogInfo();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns are handled; any other result code from a child screen is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            // The name editor returns the whole updated dialog. It replaces qbDialog, and
            // RESULT_OK is set at once, whatever the value of needUpdate.
            if (requestCode == REQUEST_CODE_EDIT_NAME) {
                qbDialog = (QBChatDialog) data.getSerializableExtra(EXTRA_DIALOG);
                groupName.setText(qbDialog.getName());
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DIALOG, qbDialog);
                setResult(RESULT_OK, intent);
            }
            // Only the label changes here; the nickname arrives under the "nickName" key.
            if(requestCode == REQUEST_CODE_EDIT_NICK_NAME){
                String nickName = data.getStringExtra("nickName");
                myName.setText(nickName);
            }

            // Selected users arrive under "qb_users" and only their ids are sent, with isAdd true
            // to add them.
            if (requestCode == REQUEST_CODE_SELECT_PEOPLE_ADD) {
                ArrayList<QBUser> selected = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
                List<String> ids = new ArrayList<>();
                for (QBUser qbUser : selected) {
                    ids.add(qbUser.getId());
                }
                updateDialog1((ArrayList<String>) ids,true);
            }
            // The same extraction with isAdd false removes the chosen users from the group.
            if (requestCode == REQUEST_CODE_SELECT_PEOPLE_DELETE) {
                ArrayList<QBUser> selected = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
                List<String> ids = new ArrayList<>();
                for (QBUser qbUser : selected) {
                    ids.add(qbUser.getId());
                }
                updateDialog1((ArrayList<String>) ids, false);
            }
            // The new group is the selection plus the private opponent, re-read from the local
            // database. The selected list is then cleared and refilled with those users before
            // MainActivity.startNewChat; the current user is not added here.
            if (requestCode == REQUEST_CODE_SELECT_PEOPLE_CREATE) {
                ArrayList<QBUser> selected = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
                List<String> ids = new ArrayList<>();
                for (QBUser qbUser : selected) {
                    ids.add(qbUser.getId());
                }
                ids.add(QbDialogUtils.getOpponentIdForPrivateDialog(qbDialog));
                List<QBUser> users = usersDbManager.getUsersByIds(ids);
                selected.clear();
                selected.addAll(users);
                MainActivity.startNewChat(this, selected);
            }
        }
    }


    /**
     * Sends a membership change for the given ids (add when isAdd is true, remove otherwise). The
     * shared dialog's name is cleared before sending and restored from oldName on error; on
     * success the server's returned dialog replaces qbDialog.
     */
    private void updateDialog1(ArrayList<String> selected, boolean isAdd) {
        QBChatDialog dialog = this.qbDialog;
        final String oldName = dialog.getName();
        dialog.setName(null);
        WeMeetingDialogManager.getInstance().updateDialogUserIds(dialog, selected, isAdd, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle arguments) {
                Toaster.shortToast("修改成功");
                // Pin and mute are copied from the current dialog onto the returned one before it
                // is saved, so the rebuilt switches and the stored row keep those flags.
                dialog.setTop(qbDialog.isTop());
                dialog.setMute(qbDialog.isMute());
                QbDialogDbManager.getInstance(DialogInfoActivity.this).saveDialog(dialog);
                qbDialog = dialog;
                buildDialogInfo();
                needUpdate = true;
                // buildDialogInfo has just created a new adapter; the remove listener set here
                // opens the removal screen for the refreshed dialog.
                dialogMemberAdapter.setOnRemoveClickListener(new DialogMemberAdapter.OnRemoveClickListener() {
                    @Override
                    public void onRemoveClick() {
                        DeleteUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_DELETE, qbDialog);
                    }
                });
            }

            @Override
            public void onError(QBResponseException responseException, Bundle arguments) {
                if(responseException.getErrorCode()==10004){
                    UserManager.logout(App.context, TAG+"--6");
                }
                // Restores the name that was cleared before the request, so the unchanged dialog
                // keeps its title.
                dialog.setName(oldName);
                dialogMemberAdapter.setOnRemoveClickListener(new DialogMemberAdapter.OnRemoveClickListener() {
                    @Override
                    public void onRemoveClick() {
                        DeleteUsersActivity.startForResult(DialogInfoActivity.this, REQUEST_CODE_SELECT_PEOPLE_DELETE, qbDialog);
                    }
                });
                Toaster.shortToast(responseException.getMessage());
            }
        });
    }

    /**
     * Updates the dialog's users from QBUser objects. On success it deletes the dialog and its
     * messages from the local databases, returns 753 and closes the screen; on error it only
     * toasts.
     */
    private void deleteDialog(ArrayList<QBUser> qbUsers) {
        QBChatDialog dialog = this.qbDialog;
        dialog.setName(null);
        WeMeetingDialogManager.getInstance().updateDialogUsers(dialog, qbUsers, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle arguments) {
                QbDialogDbManager dialogDbManager = QbDialogDbManager.getInstance(getApplicationContext());
                dialogDbManager.deleteDialogById(qbDialog.getDialogId());
                MessageDbManager messageDbManager = MessageDbManager.getInstance(getApplicationContext());
                messageDbManager.deleteMessagesByDialogId(qbDialog.getDialogId());
                setResult(RESULT_CODE_DELETE);
                finish();
            }

            @Override
            public void onError(QBResponseException responseException, Bundle arguments) {
                if(responseException.getErrorCode() == 10004){
                    UserManager.logout(App.context, TAG+"--7");
                }
                Toaster.shortToast(responseException.getMessage());

            }
        });
    }

    /**
     * Removes the given ids from the group behind a progress dialog. On success the local dialog
     * and its messages are deleted on a new thread, and the screen returns 753 and finishes
     * without waiting for that thread. On error the progress dialog is hidden and the old name
     * restored.
     */
    private void deleteDialog2(ArrayList<String> ids) {
        ProgressDialogFragment.show(getSupportFragmentManager());
        QBChatDialog dialog = this.qbDialog;
        final String oldName = dialog.getName();
        dialog.setName(null);
        WeMeetingDialogManager.getInstance().updateDialogUserIds(dialog, ids, false, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle arguments) {
                new Thread() {
                    @Override
                    public void run() {
                        // The thread reads qbDialog when it runs, which can be after finish has
                        // been called on the activity.
                        dialogDbManager.deleteDialogById(qbDialog.getDialogId());
                        messageDbManager.deleteMessagesByDialogId(qbDialog.getDialogId());
                    }
                }.start();
                setResult(RESULT_CODE_DELETE);
                ProgressDialogFragment.hide(getSupportFragmentManager());
                finish();
            }

            @Override
            public void onError(QBResponseException responseException, Bundle arguments) {
                ProgressDialogFragment.hide(getSupportFragmentManager());
                if(responseException.getErrorCode() == 10004){
                    UserManager.logout(App.context, TAG+"--8");
                }
                dialog.setName(oldName);
                Toaster.shortToast(responseException.getMessage());
            }
        });
    }


    /**
     * Only the current user's id is sent for removal, so this makes the current user leave the
     * group.
     */
    public void groupDeleteClick() {
        List<String> list = new ArrayList<>();
        list.addAll(qbDialog.getOccupants());
        list.remove(currentUser.getId());
        List<String> ids = new ArrayList<>();
        ids.add(currentUser.getId());
        deleteDialog2((ArrayList<String>) ids);
    }

    /**
     * Enables focus in touch mode before requesting focus, then asks the input method to show the
     * keyboard with SHOW_IMPLICIT.
     */
    private void forceInputViewGetFocus(final View inputText) {
        inputText.setFocusable(true);
        inputText.setFocusableInTouchMode(true);
        inputText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        if (needUpdate) {
            Intent data = new Intent();
            data.putExtra(EXTRA_DIALOG, qbDialog);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }


    /**
     * Writes the dialog name to both the header label and the group-name row.
     */
    private void changeGroupName() {
        dialogName.setText(qbDialog.getName());
        groupName.setText(qbDialog.getName());
    }

    Thread updateThread;
    /**
     * Handles message 1 from SaveDataTask on the thread that created this Handler, so
     * buildDialogInfo runs again after the database writes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                buildDialogInfo();
            }
        }
    };

    /**
     * Fetches the dialog by id and uses the first result, keeping the local pin and mute flags. It
     * rebuilds the view at once, starts SaveDataTask to store the data, and rebuilds again when
     * that task posts message 1. An empty result is only logged.
     */
    private void updateDialogInfo() {
        if (qbDialog == null) {
            return;
        }
        QBChatDialog dialog = qbDialog;
        Log.w("qbDialog", "qbDialog=======" + qbDialog);
        WeMeetingDialogManager.getInstance().getDialogById(dialog.getDialogId(), new QBEntityCallback<ArrayList<QBChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBChatDialog> qbChatDialogs, Bundle args) {
                if (qbChatDialogs.size() > 0) {
                    QBChatDialog send = qbChatDialogs.get(0);
                    send.setTop(qbDialog.isTop());
                    send.setMute(qbDialog.isMute());
                    qbDialog = send;
                    Log.w("qbDialog更新后的", "qbDialog=======" + qbDialog);
                    SaveDataTask saveDataTask = new SaveDataTask();
                    // The thread is kept in a field so onPause can request its interruption.
                    updateThread = new Thread(saveDataTask);
                    updateThread.start();
                    buildDialogInfo();
                } else {
                    Log.e("getChatDialogById", "dialog is size = 0 in void getChatDialogById");
                }
            }

            @Override
            public void onError(QBResponseException errors, Bundle args) {
                if(errors.getErrorCode() == 10004){
                    UserManager.logout(App.context, TAG+"--9");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the save thread to stop when the screen leaves the foreground.
        if (updateThread != null && !updateThread.isInterrupted()) {
            updateThread.interrupt();
        }
    }

    /**
     * Saves the current qbDialog, each of its occupant users, and each occupant's nickname for
     * this dialog. It then posts message 1 so the view is rebuilt from the freshly stored nickname
     * data.
     */
    class SaveDataTask implements Runnable {
        @Override
        public void run() {
            QbDialogDbManager.getInstance(DialogInfoActivity.this).saveDialog(qbDialog);
            for (QBUser qbUser : qbDialog.getOccupantUsers()) {
                QbUsersDbManager.getInstance(DialogInfoActivity.this).saveUser(qbUser);
                NickNameDbHelper.getInstance(DialogInfoActivity.this).insertNickName(qbDialog.getDialogId(), qbUser.getId(), qbUser.getNickName());
            }
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }
}
