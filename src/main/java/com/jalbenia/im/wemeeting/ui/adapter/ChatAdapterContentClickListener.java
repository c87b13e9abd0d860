package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBAttachment;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.location.activity.LocationActivity2;
import com.jalbenia.im.wemeeting.ui.activity.AttachmentImageActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.FileDetailActivity;
import com.jalbenia.im.wemeeting.ui.activity.MergeMessageDetailActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui_demo.activity.CommonWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowVideoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.File;
import java.io.IOException;

/**
 * Click listener for a message's content view. In edit mode it toggles selection. Otherwise it
 * opens or plays the content according to the message type, checking the types in the order
 * written.
 */
class ChatAdapterContentClickListener implements View.OnClickListener {
    final QBChatMessage chatMessage;
    final ChatAdapter.ViewHolder holder;
    final int position;
    final ChatAdapter adapter;

    ChatAdapterContentClickListener(ChatAdapter adapter, QBChatMessage chatMessage, ChatAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
        this.holder = holder;
        this.position = position;
    }

    public void onClick(View v) {
        // Selection applies only to successfully sent messages. A pending or failed message
        // clicked in edit mode falls through to the normal open and play branches below.
        if(ChatActivity.EDIT_MODE && this.chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
            if(this.holder.messageSelectorCheckBox.isChecked()) {
                this.holder.messageSelectorCheckBox.setChecked(false);
                SelectMessagesHodler.getInstance().removeMessage(this.chatMessage);
            } else {

                this.holder.messageSelectorCheckBox.setChecked(true);

                ChatMessageExtra extra = this.chatMessage.getExtra() != null ?  this.chatMessage.getExtra():new ChatMessageExtra();
                QBUser userInfo = QbUsersDbManager.getInstance(this.adapter.context).getUserInfoById(this.chatMessage.getSenderId());
                String nickName = NickNameDbHelper.getInstance(this.adapter.context).queryNickName(this.chatMessage.getDialogId(), this.chatMessage.getSenderId());

                if(userInfo != null && !TextUtils.isEmpty(userInfo.getMemo())) {
                    nickName = userInfo.getMemo();
                }else if(userInfo != null && TextUtils.isEmpty(nickName)) {
                    nickName = userInfo.getFullName();
                }

                extra.setSenderName(nickName);
                if(userInfo != null) {
                    extra.setSenderAvatar(userInfo.getSmallAvatar());
                }

                this.chatMessage.setExtra(extra);
                Log.e("SelectMessagesHodler--", String.valueOf(chatMessage.getBody()));
                SelectMessagesHodler.getInstance().putMessage(this.chatMessage);
            }
        } else if(this.adapter.hasAttachments(this.chatMessage)) {
            // Only the first attachment is opened, even when the message carries several.
            QBAttachment attachment = this.chatMessage.getAttachments().iterator().next();
            AttachmentImageActivity.start(this.adapter.context, attachment.getUrl());
        } else if(!this.adapter.isImage(this.chatMessage)) {
            // Image messages skip this whole block. They open the file detail when isFile also
            // holds, and go to jumpImage otherwise.
            if(this.adapter.isVoice(this.chatMessage)) {
                // The read flag is persisted so that the unread marker stays hidden after the row
                // is rebound.
                if(this.chatMessage.getExtra() != null) {
                    this.chatMessage.getExtra().setVoiceRead(true);
                }
                MessageDbManager.getInstance(this.adapter.context).updateVoiceMessageStatus(this.chatMessage.getId(), this.chatMessage);
                this.holder.messageVoiceUnread.setVisibility(View.GONE);
                if(this.adapter.isIncoming(this.chatMessage)) {
                    // The play drawable is cast to AnimationDrawable below and started only once
                    // the player reports it is prepared.
                    this.holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_play_left);
                } else {
                    this.holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_play_right);
                }

                Log.e("MediaPlayer===", chatMessage.getBody());
                final AnimationDrawable background = (AnimationDrawable)this.holder.messageVoiceImageView.getBackground();
                // A tap while any voice is playing stops and frees that player first. The
                // previously playing row is refreshed through updatePosition unless no row was
                // recorded (-1) or it is this same row.
                if(this.adapter.player != null && this.adapter.player.isPlaying()) {
                    try {
                        Log.e("MediaPlayer---", chatMessage.getBody());
                        this.adapter.player.stop();
                        this.adapter.player.release();
                        this.adapter.player = null;
                        if(this.adapter.clickVoicePosition != -1 && this.adapter.clickVoicePosition != this.position && this.adapter.context instanceof ChatActivity) {
                            ((ChatActivity)this.adapter.context).updatePosition(this.adapter.clickVoicePosition);
                        }
                    } catch (IllegalStateException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // A new player is created only when none exists. If a player exists but is not
                // playing, this tap starts nothing.
                if(this.adapter.player == null) {
                    Log.e("MediaPlayer---1", chatMessage.getBody());
                    this.adapter.player = new MediaPlayer();
                    // Returning false from onError makes MediaPlayer also invoke the completion
                    // listener set below.
                    this.adapter.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            ChatAdapterContentClickListener.this.adapter.player.reset();
                            return false;
                        }
                    });

                    try {
                        // The message body is used as the audio source path or URL.
                        // prepareAsync() returns at once; playback starts in onPrepared, and a
                        // source that cannot be opened reports through onError.
                        this.adapter.player.setDataSource(this.chatMessage.getBody());
                        this.adapter.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.adapter.player.prepareAsync();
                        this.adapter.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                AudioManager manager = (AudioManager)ChatAdapterContentClickListener.this.adapter.context.getSystemService(Context.AUDIO_SERVICE);
                                if(manager.isSpeakerphoneOn()) {
                                    Toaster.shortToast("当前为扬声器播放！");
                                }

                                ChatAdapterContentClickListener.this.adapter.player.start();
                                background.start();
                                // The playing position is recorded only after playback starts, so
                                // a later tap on another row knows which row to refresh.
                                ChatAdapterContentClickListener.this.adapter.clickVoicePosition = ChatAdapterContentClickListener.this.position;
                            }
                        });
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                        this.adapter.player.release();
                        this.adapter.player = null;
                        return;
                    }

                    // On completion the player is released and set to null so the next tap builds
                    // a fresh one. The icon goes back to the static drawable for its incoming or
                    // outgoing side.
                    this.adapter.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            ChatAdapterContentClickListener.this.adapter.player.stop();
                            ChatAdapterContentClickListener.this.adapter.player.release();
                            ChatAdapterContentClickListener.this.adapter.player = null;
                            background.stop();
                            if(ChatAdapterContentClickListener.this.adapter.isIncoming(ChatAdapterContentClickListener.this.chatMessage)) {
                                ChatAdapterContentClickListener.this.holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_left_3);
                            } else {
                                ChatAdapterContentClickListener.this.holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_right_3);
                            }

                        }
                    });
                }
            } else if(this.adapter.isCall(this.chatMessage) && !this.adapter.isSystem(this.chatMessage)) {
                // Call type "101" calls startCall(true) and "201" calls startCall(false). Any
                // other type, or a context that is not a ChatActivity, does nothing.
                if(this.chatMessage.getExtra().getCallType().equals("101")) {
                    if(this.adapter.context instanceof ChatActivity) {
                        ((ChatActivity)this.adapter.context).startCall(true);
                    }
                } else if(this.chatMessage.getExtra().getCallType().equals("201") &&
                        this.adapter.context instanceof ChatActivity) {
                    ((ChatActivity)this.adapter.context).startCall(false);
                }
            } else if(this.adapter.isShortVideo(this.chatMessage)) {

                if (this.adapter.context instanceof ChatActivity) {

                    // the extra's file path wins over the local body, which wins over the online url
                    String online_path = "";
                    String local_path;

                    // The body counts as an online address only when it starts with "http".
                    // Otherwise online_path stays empty.
                    if(this.chatMessage.getBody() != null && this.chatMessage.getBody().startsWith("http")) {
                        online_path = this.chatMessage.getBody();
                    }


                    local_path = this.chatMessage.getLocalBody();


                    String playPath;
                    // The local body is chosen only if that file still exists on disk, so a
                    // deleted local copy falls back to the online address.
                    if (!android.text.TextUtils.isEmpty(local_path) && new File(local_path).exists()) {
                        playPath = local_path;
                    } else {
                        playPath = online_path;
                    }

                    String _is_path = this.chatMessage.getExtra().getFilePath();

                    // Example: the body is an http address, the local body is missing, and the
                    // extra's file path exists. In that case the extra's path is played.
                    if (!android.text.TextUtils.isEmpty(_is_path) && new File(_is_path).exists()) {
                        playPath = _is_path;
                    }

                    ShowVideoActivity.start(this.adapter.context, playPath);
                }

            } else if(this.adapter.isFile(this.chatMessage)) {
                // Both branches open the file detail. A message with an empty body or in the
                // FILEFAILURE state also shows a short toast.
                if(!TextUtils.isEmpty(this.chatMessage.getBody()) &&
                        !this.chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    FileDetailActivity.start(this.adapter.context, this.chatMessage.getId());
                } else {
                    FileDetailActivity.start(this.adapter.context, this.chatMessage.getId());
                    Toaster.shortToast("上传失败的文件");
                }
            } else if(this.adapter.isArticle(this.chatMessage)) {
                // The readArticle result is ignored. The article page opens at once without
                // waiting for the callback.
                IMManager.getInstance().readArticle(this.chatMessage.getBody(), this.chatMessage.getDialogId(), new QBEntityCallback() {
                    public void onSuccess(Object o, Bundle bundle) {
                    }

                    public void onError(QBResponseException e, Bundle bundle) {
                    }
                });
                CommonWebActivity.start(this.adapter.context, this.chatMessage);
            } else if(this.adapter.isLocation(this.chatMessage)) {
                // The location screen opens only when both latitude and longitude are present.
                if(this.adapter.context instanceof ChatActivity && this.chatMessage.getExtra().getLat() != null &&
                        this.chatMessage.getExtra().getLng() != null) {
                    LocationActivity2.start(this.adapter.context, this.chatMessage);
                }
            } else if(this.adapter.isBusinessCard(this.chatMessage)) {
                // A business card opens a profile only when it carries a recommended user id.
                if(this.adapter.context instanceof ChatActivity && this.chatMessage.getExtra().getRecommend_user_id() != null) {
                    UserInfoActivity.start(this.adapter.context, this.chatMessage.getExtra().getRecommend_user_id());
                }
            } else if(this.adapter.isMergeMessage(this.chatMessage) && this.adapter.context instanceof ChatActivity && (!TextUtils
                    .isEmpty(this.chatMessage.getExtra().getMergeJsonMessages()) || this.chatMessage.getExtra().getMergeMessageList() !=
                    null)) {
                // This branch opens only when either merged JSON text or a merged list is present.
                // The last argument tells the detail screen whether the message was sent
                // successfully.
                MergeMessageDetailActivity.start(this.adapter.context, this.chatMessage.getId(), this.chatMessage.getDialogId(),
                        this.chatMessage.getSendState().equals(QBMessageState.SUCCESS));
            }
        } else if(this.adapter.isFile(this.chatMessage)) {
            FileDetailActivity.start(this.adapter.context, this.chatMessage.getId());
        } else {
            this.adapter.jumpImage(this.chatMessage);
        }

    }
}
