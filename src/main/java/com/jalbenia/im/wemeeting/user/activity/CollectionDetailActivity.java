/*
 * Shows one saved favorite (a chat message stored in the local collections database) with its
 * sender's avatar, name, send time and save time, plus either its text or a playable voice clip.
 * onCreate loads the favorite by the id passed through start(), and initView fills every view from
 * that record and from the cached dialog and user tables. A single MediaPlayer, shared by the
 * voice checkbox listener and onDestroy, is created lazily and released on completion, on a
 * data-source error or when the activity is destroyed. The overflow action opens a bottom menu
 * that can forward the message or delete the favorite on the server and then locally.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionDetailActivity extends SwipeBackBaseActivity {
    private RoundAngleImageView incomingAvatarImageView;
    private TextView incomingAvatarTextView;

    private TextView tvSenderName, tvSendTime, tvCollectionTime, tvCollectionText, tvVoiceTime;
    private View vCollectionVoice;
    /**
     * Id of the favorite being shown; it is read from the launching intent and reused by the
     * forward and delete actions.
     */
    String collectionId;
    /**
     * Favorite record loaded from CollectionsDbManager; its data bean is the chat message shown on
     * screen.
     */
    WMUserFavorites qbUserFavorites;
    QBChatMessage qbChatMessage;
    CollectionsDbManager collectionsDbManager;
    /**
     * Bottom menu dialog, built on the first call to showMenuDialog and reused by later calls.
     */
    Dialog mDialog;
    final static String TAG = CollectionDetailActivity.class.getSimpleName();
    /**
     * Voice player; null means no clip is loaded, so the next checkbox tap builds a new one.
     */
    MediaPlayer player;
    /**
     * True only while the player was paused by unchecking the box, so that checking it again
     * resumes playback instead of starting over.
     */
    boolean pause = false;
    CheckBox checkBoxVoicePlayer;

    /**
     * The extra key must match the one onCreate reads, or the activity starts with a null id.
     */
    public static void start(Context context, String collectionId) {
        Intent intent = new Intent(context, CollectionDetailActivity.class);
        intent.putExtra("collectionId", collectionId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_detail);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // These lookups must run before initView, which reads qbChatMessage and qbUserFavorites
        // throughout.
        collectionId = getIntent().getStringExtra("collectionId");
        collectionsDbManager = CollectionsDbManager.getInstance(this);
        qbUserFavorites = collectionsDbManager.getCollectionById(collectionId);
        qbChatMessage = qbUserFavorites.getDataBean();
        initView();
    }

    private void initView() {
        initTitle("详情", true, R.drawable.ic_more_action_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        incomingAvatarTextView = (TextView) _findViewById(R.id.default_incoming_avatar);
        incomingAvatarImageView = (RoundAngleImageView) _findViewById(R.id.image_incoming_avatar);
        tvSenderName = (TextView) _findViewById(R.id.text_message_author);
        tvSendTime = (TextView) _findViewById(R.id.tv_message_time);
        tvCollectionTime = (TextView) _findViewById(R.id.tv_collection_time);
        tvCollectionText = (TextView) _findViewById(R.id.text_collection);
        tvVoiceTime = (TextView) _findViewById(R.id.voice_time);
        vCollectionVoice = _findViewById(R.id.collection_voice);
        checkBoxVoicePlayer = (CheckBox) _findViewById(R.id.voice_player);

        // The sender's cached user record feeds the name fallbacks further down; it may be null if
        // the user is not cached.
        QBUser qbUser = QbUsersDbManager.getInstance(this).getUserInfoById(qbChatMessage.getSenderId());
        QBChatDialog dialog = QbDialogDbManager.getInstance(this).getDialogById(qbChatMessage.getDialogId());
        // When the dialog is not cached, it is requested from the server and the first result is
        // saved to the local dialog table.
        if (dialog == null) {
            WeMeetingDialogManager.getInstance().getDialogById(qbChatMessage.getDialogId(), new QBEntityCallback<ArrayList<QBChatDialog>>() {
                @Override
                public void onSuccess(ArrayList<QBChatDialog> qbChatDialogs, Bundle bundle) {
                    if (qbChatDialogs.size() > 0) {
                        QBChatDialog item = qbChatDialogs.get(0);
                        QbDialogDbManager.getInstance(CollectionDetailActivity.this).saveDialog(item);
                    } else {
                        Log.e("getChatDialogById", "dialog is size = 0 in void getChatDialogById");
                    }
                }

                @Override
                public void onError(QBResponseException e, Bundle bundle) {
                    // An error code of 10004 logs the current user out, using this activity's TAG.
                    if (e.getErrorCode() == 10004) {
                        UserManager.logout(App.context, TAG);
                    }
                }
            });
            // The second local read finds the dialog only if the callback above has already saved
            // it; otherwise dialog stays null and both avatar branches are skipped.
            dialog = QbDialogDbManager.getInstance(this).getDialogById(qbChatMessage.getDialogId());
        }
        // Group dialogs show the group photo, or the default group icon when none is set; Glide
        // also uses that icon as its placeholder and error image.
        if (dialog != null && dialog.getType().equals(QBDialogType.GROUP)) {
            incomingAvatarImageView.setBackgroundResource(R.drawable.ic_chat_group);
            if (TextUtils.isEmpty(dialog.getPhoto())) {
                incomingAvatarImageView.setImageResource(R.drawable.ic_chat_group);
                incomingAvatarImageView.setVisibility(View.VISIBLE);
                incomingAvatarTextView.setVisibility(View.GONE);
            } else {
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.ic_chat_group);
                options.placeholder(R.drawable.ic_chat_group);
                Glide.with(this).load(dialog.getSmallPhoto()).apply(options).into(incomingAvatarImageView);
                incomingAvatarImageView.setVisibility(View.VISIBLE);
                incomingAvatarTextView.setVisibility(View.GONE);
            }
        } else if (dialog != null) {
            incomingAvatarImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);
            // For a one-to-one dialog the avatar belongs to the other participant, looked up in
            // the local user cache; no avatar is set if that user is not cached.
            String dilogId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
            QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(dilogId);
            if (user != null) {
                // Without an avatar URL, a text badge is drawn instead, labelled from the full
                // name, else the user id, else a fixed placeholder.
                if (TextUtils.isEmpty(user.getAvatar())) {
                    String fullname = "未知用户";
                    if (!TextUtils.isEmpty(user.getFullName())) {
                        fullname = user.getFullName();
                    } else {
                        if (!TextUtils.isEmpty(user.getId())) {
                            fullname = user.getId();
                        }
                    }
                    String twoLastName = fullname;
                    //获得后两位名字
                    if (twoLastName.length() > 2) {
                        twoLastName = twoLastName.substring(twoLastName.length() - 2, twoLastName.length());
                    }
                    // The colour is derived from the label's hash, so the same label always gets
                    // the same badge colour.
                    int circleColor = UiUtils.getCircleColor(twoLastName.hashCode());
                    //设置圆角矩形的背景颜色
                    GradientDrawable bgShape = (GradientDrawable) incomingAvatarTextView.getBackground();
                    bgShape.setColor(circleColor);
                    incomingAvatarTextView.setVisibility(View.VISIBLE);
                    incomingAvatarImageView.setVisibility(View.GONE);
                    incomingAvatarTextView.setText(twoLastName);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.icon_dialog_1v1);
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(this).load(user.getSmallAvatar()).apply(options).into(incomingAvatarImageView);
                    incomingAvatarImageView.setVisibility(View.VISIBLE);
                    incomingAvatarTextView.setVisibility(View.GONE);
                }
            }
        }
        String remark = NickNameDbHelper.getInstance(this).queryNickName(qbChatMessage.getDialogId(), qbChatMessage.getSenderId());
        // Group dialogs show the dialog name without the current user; otherwise the first
        // non-empty value among the user's memo, the nickname stored for this dialog and sender,
        // and the full name is shown.
        if (dialog != null && dialog.getType().equals(QBDialogType.GROUP)) {
            tvSenderName.setText(QbDialogUtils.getDialogNameExceptSelf(dialog));
        } else {
            if (qbUser != null && !TextUtils.isEmpty(qbUser.getMemo())) {
                tvSenderName.setText(qbUser.getMemo());
            } else {
                if (!TextUtils.isEmpty(remark)) {
                    tvSenderName.setText(remark);
                } else if (qbUser != null) {
                    tvSenderName.setText(qbUser.getFullName());
                }
            }
        }
        tvSendTime.setText(TimeUtils.formatMessageLongDate(Long.valueOf(qbChatMessage.getDateSent())));
        tvCollectionTime.setText(TimeUtils.formatMessageLongDate(Long.valueOf(qbUserFavorites.getUpdatedTime())));
        // type 1: text message, type 2: voice message
        if (qbChatMessage.getType() == 1) {
            tvCollectionText.setVisibility(View.VISIBLE);
            vCollectionVoice.setVisibility(View.GONE);
            tvCollectionText.setText(qbChatMessage.getBody());
        } else if (qbChatMessage.getType() == 2) {
            tvCollectionText.setVisibility(View.GONE);
            vCollectionVoice.setVisibility(View.VISIBLE);
            // The duration label is the clip length in whole seconds taken from the message
            // extras, with a seconds suffix appended.
            tvVoiceTime.setText(qbChatMessage.getExtra().getSeconds() + "秒");
            // The checkbox state drives playback: checking it starts or resumes, unchecking it
            // pauses; the click listener runs after the checked state has already toggled.
            checkBoxVoicePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBoxVoicePlayer.isChecked()) {
                        // A new player is built only when none exists; checking while a clip is
                        // loaded but not paused (still preparing or playing) does nothing.
                        if (player == null) {
                            player = new MediaPlayer();
                            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    // Resetting returns the player to its idle state; returning
                                    // false tells MediaPlayer the error was not handled here.
                                    player.reset();
                                    return false;
                                }
                            });
                            try {
                                Log.e("checkBoxVoicePlayer", "======" + qbChatMessage.getBody());
                                // For voice favorites the message body holds the audio source URL.
                                String url = qbChatMessage.getBody();
                                player.setDataSource(url);
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // Preparation is asynchronous, so start() is called from the
                                // prepared listener rather than here.
                                player.prepareAsync();
                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        // A toast warns the user when audio is routed to the
                                        // speakerphone before playback begins.
                                        if (audioManager.isSpeakerphoneOn()) {
                                            Toaster.shortToast("当前为扬声器播放！");
                                        }
                                        player.start();
                                    }
                                });
                            } catch (IOException e) {
                                ThrowableExtension.printStackTrace(e);
                                // On a data-source failure the player is released and cleared and
                                // the box unchecked, so the next tap starts from scratch.
                                player.release();
                                player = null;
                                checkBoxVoicePlayer.setChecked(false);
                                return;
                            }
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    // When the clip ends the player is released and cleared, so
                                    // the next check reloads it from the URL.
                                    player.stop();
                                    player.release();
                                    player = null;
                                }
                            });
                        } else if (player != null && pause) {
                            pause = false;
                            player.start();
                        }

                    } else {
                        // Pausing happens only while audio is actually playing; unchecking during
                        // preparation leaves the player untouched.
                        if (player != null && player.isPlaying()) {
                            try {
                                // The flag is set before pause() so that the next check resumes
                                // instead of rebuilding the player.
                                pause = true;
                                player.pause();
                            } catch (IllegalStateException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }

                    }


                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A player that is still preparing cannot be stopped, but it is released all the same.
        if (player != null) {
            try {
                // Clearing the flag and the field means nothing can resume or reuse a released
                // player.
                pause = false;
                player.stop();
            } catch (IllegalStateException e) {
                ThrowableExtension.printStackTrace(e);
            }
            player.release();
        }
        player = null;
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    /**
     * 收藏选项列表弹框
     */
    final void showMenuDialog() {
        // A fresh menu view is inflated and wired on every call, but since mDialog is created only
        // once, the view from the first call is the one actually shown.
        View menu = View.inflate(this, R.layout.menu_file_detail, null);
        TextView tvFile = (TextView) menu.findViewById(R.id.text_pop_file_name);
        View linearForward = menu.findViewById(R.id.layout_menu_to_friends);
        View linearFavor = menu.findViewById(R.id.layout_menu_favor);
        View linearSave = menu.findViewById(R.id.layout_menu_save);
        View linearOpen = menu.findViewById(R.id.layout_menu_open);
        View linearDelete = menu.findViewById(R.id.layout_menu_delete_collection);
        TextView cancel = (TextView) menu.findViewById(R.id.cancel);


        // Voice favorites (type 2) cannot be forwarded, so the forward row is hidden for them.
        if (qbChatMessage.getType() == 2) {
            linearForward.setVisibility(View.GONE);
        } else {
            linearForward.setVisibility(View.VISIBLE);
        }
        linearForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding closes the menu first and then hands the favorite's id to
                // ForwardMessageActivity.
                Log.e("startCollectionForward", "===" + collectionId + "-=-=-=" + qbUserFavorites.getId());
                mDialog.dismiss();
                ForwardMessageActivity.startCollectionForward(CollectionDetailActivity.this, true, collectionId, 0);
            }
        });
        // Of the shared menu layout's file actions, only forward and delete are used here.
        tvFile.setVisibility(View.GONE);
        linearFavor.setVisibility(View.GONE);
        linearSave.setVisibility(View.GONE);
        linearOpen.setVisibility(View.GONE);
        linearDelete.setVisibility(View.VISIBLE);
        linearDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> ids = new ArrayList<>();
                ids.add(collectionId);
                // The favorite is deleted on the server first; only on success is it removed from
                // the local table and from SelectMessagesHodler and the screen closed.
                WMUser.deleteUserFavorites(ids, new WMEntityCallback() {
                    @Override
                    public void onSuccess(Object result, Bundle params) {
                        collectionsDbManager.deleteCollectionById(collectionId);
                        SelectMessagesHodler.getInstance().removeMessage(qbUserFavorites.getDataBean());
                        Toaster.shortToast("删除成功！");
                        finish();
                    }

                    @Override
                    public void onError(WMResponseException errors, Bundle params) {
                        // On failure only a toast is shown, and the local record and screen stay
                        // as they were.
                        Toaster.shortToast("删除失败！");
                    }
                });
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // A tap on the menu's backdrop, outside its rows, dismisses the dialog like the cancel
        // button.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.FileMenuStyle);
            mDialog.setContentView(menu);
            // The window is set to full width, no decor padding and bottom gravity with a custom
            // animation, so the menu slides up as a sheet from the screen's bottom edge.
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.mypopwindow_anim_style);
            dialogWindow.setAttributes(lp);
        }
        mDialog.show();
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }
}
