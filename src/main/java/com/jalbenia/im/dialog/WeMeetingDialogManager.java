/*
 * Application-facing entry point for dialog features, pairing server requests with the local
 * dialog database. Most actions send a request through DialogOperations or DialogRemoteService. On
 * success they write the outcome to QbDialogDbManager, then pass the result to the caller's
 * optional callback; errors are only forwarded. It also drives syncing: getSynsDialogList hands
 * the server's dialog ids to SyncDialogUtils, and getDialogs reads and orders the local list. It
 * is a lazily created singleton, and init must run first because the database calls and the
 * broadcast use the stored context.
 */
package com.jalbenia.im.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;
import internet.request.QBRequestGetBuilder;
import internet.request.QBRequestUpdateBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeMeetingDialogManager {
    static final String TAG = WeMeetingDialogManager.class.getSimpleName();
    private static WeMeetingDialogManager instance = null;

    /**
     * Intent action broadcast by getSynsDialogList once the server's id list has been handed to
     * SyncDialogUtils.
     */
    public static final String action = "com.jalbenia.action.changeNum";
    /*
    * 会话页面每页显示条数
    * */
    public final static int CHAT_HISTORY_ITEMS_PER_PAGE = 50;
    /*
    * 会话列表每页显示条数
    * */
    public final static int DIALOG_ITEMS_PER_PAGE = 100;

    Context context = null;

    private WeMeetingDialogManager() {
    }

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static WeMeetingDialogManager getInstance() {
        if (instance == null) {
            instance = new WeMeetingDialogManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one given, so an activity passed here is
        // not held.
        this.context = context.getApplicationContext();
    }

    /**
     * 创建会话
     */
    public void createDialogWithSelectedUsers(List<QBUser> selectedUsersList, final QBEntityCallback<QBChatDialog> callback) {
        // Same null check as DialogOperations.createDialog: the method returns without ever
        // calling the callback.
        if (selectedUsersList == null) {
            Log.e("createDialogError", "创建会话失败1");
            return;
        }
        DialogOperations.getInstance().createDialog(selectedUsersList, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                Log.e("qbChatDialog", qbChatDialog.getDialogId());
                List<QBChatDialog> list = new ArrayList<>();
                list.add(qbChatDialog);
                // createLocalDialogsList takes a list, so the single returned dialog is wrapped in
                // a one-element list and element 0 is saved; the save happens before the caller is
                // told of success.
                QbDialogDbManager.getInstance(WeMeetingDialogManager.this.context).saveDialog(QbDialogUtils.createLocalDialogsList(list).get(0));
                // The callback is optional; the local save above runs whether or not it is null.
                if (callback != null) {
                    callback.onSuccess(qbChatDialog, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 修改会话名称
     */
    public void updateDialogName(QBChatDialog chatDialog, String dialogName, final QBEntityCallback<QBChatDialog> callback) {
        DialogOperations.getInstance().updateDialogName(chatDialog, dialogName, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                List<QBChatDialog> list = new ArrayList<>();
                list.add(qbChatDialog);
                QbDialogDbManager.getInstance(WeMeetingDialogManager.this.context).saveDialog(QbDialogUtils.createLocalDialogsList(list).get(0));
                if (callback != null) {
                    callback.onSuccess(qbChatDialog, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * 更新会话成员
     */
    public void updateDialogUsers(QBChatDialog chatDialog, List<QBUser> selectedUsersList, final QBEntityCallback<QBChatDialog> callback) {
        // No local save here: the caller's callback goes straight to DialogOperations, where
        // UpdateUsersCallback wraps it.
        DialogOperations.getInstance().updateDialogUsers(chatDialog, selectedUsersList, callback);
    }

    /**
     * 设置会话消息免打扰
     */
    public void setDialogMute(QBChatDialog chatDialog, final QBEntityCallback callback) {
        DialogRemoteService.getInstance().setDialogMute(chatDialog, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                // Only this dialog's mute flag changes locally; chatDialog is captured by the
                // anonymous callback, so it must stay effectively final.
                QbDialogDbManager.getInstance(context).updateDialogIsMute(chatDialog.getDialogId(), true);
                if (callback != null) {
                    callback.onSuccess(o, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 取消会话消息免打扰
     */
    public void cancelDialogMute(QBChatDialog chatDialog, final QBEntityCallback callback) {
        DialogRemoteService.getInstance().cancelDialogMute(chatDialog, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                QbDialogDbManager.getInstance(context).updateDialogIsMute(chatDialog.getDialogId(), false);
                if (callback != null) {
                    callback.onSuccess(o, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 会话置顶
     */
    public void putDialogTop(QBChatDialog chatDialog, final QBEntityCallback callback) {
        DialogRemoteService.getInstance().setDialogTop(chatDialog, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                // Writes the top state locally only after the server accepts it; cancelDialogTop
                // below writes false the same way.
                QbDialogDbManager.getInstance(context).updateDialogIsTop(chatDialog.getDialogId(), true);
                if (callback != null) {
                    callback.onSuccess(o, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 取消会话置顶
     */
    public void cancelDialogTop(QBChatDialog chatDialog, final QBEntityCallback callback) {
        DialogRemoteService.getInstance().cancelDialogTop(chatDialog, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                QbDialogDbManager.getInstance(context).updateDialogIsTop(chatDialog.getDialogId(), false);
                if (callback != null) {
                    callback.onSuccess(o, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * 编辑备注
     */
    public void updateDialogNickName(QBChatDialog chatDialog, String nickName, final QBEntityCallback<QBChatDialog> callback) {
        // An empty builder is passed; the nickname goes to UpdateDialogRequest as its own
        // constructor argument.
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        DialogOperations.getInstance().updateDialogNickName(chatDialog, nickName, requestBuilder, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                List<QBChatDialog> list = new ArrayList<>();
                list.add(qbChatDialog);
                QbDialogDbManager.getInstance(WeMeetingDialogManager.this.context).saveDialog(QbDialogUtils.createLocalDialogsList(list).get(0));

                if (callback != null) {
                    callback.onSuccess(qbChatDialog, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 退出群组
     */
    public void leaveGroup(QBChatDialog chatDialog, QBEntityCallback callback) {
        // Passed through unchanged; no local row is updated when leaving succeeds.
        DialogOperations.getInstance().leaveGroup(chatDialog, callback);
    }

    /**
     * 隐藏会话
     */
    public void hideDialog(QBChatDialog dialog, QBEntityCallback callBack) {
        // Server-only, like dialogMessageRead below; no local row is changed.
        DialogRemoteService.getInstance().hideDialog(dialog, callBack);
    }


    /**
     * 标记会话消息为已读
     */
    public void dialogMessageRead(QBChatDialog dialog, QBEntityCallback callBack) {
        DialogRemoteService.getInstance().markDialogRead(dialog, callBack);
    }


    /**
     * 查询会话详情
     */
    public void getDialogById(String id, QBEntityCallback<ArrayList<QBChatDialog>> callback) {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // Caps the result at DIALOG_ITEMS_PER_PAGE, that is 100 dialogs.
        requestBuilder.setLimit(DIALOG_ITEMS_PER_PAGE);
        DialogRemoteService.getDialogsById(id, requestBuilder, callback);
    }



    //获取同步数据
    public void getSynsDialogList() {
        DialogRemoteService.syncDialogs(new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                Log.e("获取会话列表", String.valueOf(o));

                // The result is cast directly to a list of id strings; a non-list result throws
                // ClassCastException here.
                ArrayList<String> dialogIds = (ArrayList<String>) o;
                SyncDialogUtils.getInstance(context).setUserDialogs(dialogIds);
                // requestDialogs must run first because it fills deleteDialogs through
                // setRequestDialogs. It only starts the fetch, so the deletion and broadcast below
                // run before the fetched dialogs are saved; isSyncing tells whether that fetch is
                // still running.
                SyncDialogUtils.getInstance(context).requestDialogs();
                // Dialogs stored here that are not this user's (a previous account's) go, with
                // their messages.
                SyncDialogUtils.getInstance(context).deleteDialogs();

                //通知会话页面同步数据
                Intent intent = new Intent(WeMeetingDialogManager.action);
                context.sendBroadcast(intent);
            }

            @Override
            public void onError(QBResponseException e) {
                // Only logged; the syncing flag and local data stay as they were.
                Log.e("获取会话列表失败", e.getMessage() + "");
            }
        });
    }


    /**
     * 通过QB请求同步会话
     */
    public void updateDialogs(Context context, ArrayList<String> userDialogs) {
        QBChatService.getInstance().syncDialogs(context, userDialogs);
    }


    public boolean isSyncing(Context context) {
        // Reads the SyncDialogUtils flag, which starts true and is cleared when a fetch pass ends
        // or fails.
        return SyncDialogUtils.getInstance(context).syncing;
    }

    public List<QBChatDialog> getDialogs() {
        List<QBChatDialog> list = new ArrayList<QBChatDialog>();
        list.clear();
        QbDialogDbManager qbDialogDbManager = QbDialogDbManager.getInstance(context);
        // An empty local result starts a QBChatService sync with the stored server ids, provided
        // the update list is non-null; the empty list is still returned at once.
        list.addAll(qbDialogDbManager.getValidDialogs());
        if (list != null && list.size() > 0) {
            list = sortDialogs(list);
        } else if (SyncDialogUtils.getInstance(context).getUpdateDialogs() != null) {
            updateDialogs(context, SyncDialogUtils.getInstance(context).getUserDialogs());
        }
        // Returns null when init has not set a context.
        if (context == null) {
            return null;
        }
        return list;
    }


    /**
     * 标记置顶和免打扰会话，并对会话列表重新排序
     */
    public List<QBChatDialog> sortDialogs(List<QBChatDialog> list) {
        // Without a stored user, the list is returned unmarked and unsorted.
        QBUser qbUser = SharedPreferencesUtil.getQbUser();
        if (qbUser == null) {
            return list;
        }
        Log.e("sortDialogs", qbUser.getTopDialogs().toString());
        Log.e("sortDialogs", qbUser.getMuteDialogs().toString());
        //获取用户本地保存的置顶和免打扰会话
        ArrayList<String> topDialogIds = qbUser.getTopDialogs();
        ArrayList<String> muteDialogIds = qbUser.getMuteDialogs();
        //对置顶和免打扰会话设置,数据库同步
        for (int j = 0; j < list.size(); j++) {
            for (String topDialogId : topDialogIds) {
                if (topDialogId.equals(list.get(j).getDialogId())) {
                    list.get(j).setTop(true);
                    QbDialogDbManager.getInstance(context).updateDialogIsTop(list.get(j).getDialogId(), true);
                }
            }

        }
        for (int j = 0; j < list.size(); j++) {
            for (String muteDialogId : muteDialogIds) {
                if (muteDialogId.equals(list.get(j).getDialogId())) {
                    list.get(j).setMute(true);
                    QbDialogDbManager.getInstance(context).updateDialogIsMute(list.get(j).getDialogId(), true);
                }
            }
        }
        //对会话列表数组重新排序
        try {
            // Sorts by QBChatDialog's own ordering; on any exception the stack trace is printed
            // and the list is returned as it stands.
            Collections.sort(list);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return list;
    }


    /**
     * 添加或移除会话成员ID
     */
    public void updateDialogUserIds(QBChatDialog dialog, List<String> userIds, boolean isPush, final QBEntityCallback<QBChatDialog> callback) {
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        // Push adds the ids and pull removes them; an empty list leaves the builder empty, but the
        // request is still sent.
        if (isPush && userIds.size() > 0) {
            requestBuilder.pushAll("occupants_ids", userIds.toArray(new String[userIds.size()]));
        } else if (!isPush && userIds.size() > 0) {
            requestBuilder.pullAll("occupants_ids", userIds.toArray(new String[userIds.size()]));
        }
        // Goes through the deprecated DialogOperations.updateDialog with no wrapper callback, then
        // saves the returned dialog locally as the other update methods do.
        DialogOperations.getInstance().updateDialog(dialog, requestBuilder, new QBEntityCallback<QBChatDialog>() {

            @Override
            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                List<QBChatDialog> list = new ArrayList<>();
                list.add(qbChatDialog);
                QbDialogDbManager.getInstance(WeMeetingDialogManager.this.context).saveDialog(QbDialogUtils.createLocalDialogsList(list).get(0));

                if (callback != null) {
                    callback.onSuccess(qbChatDialog, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

}
