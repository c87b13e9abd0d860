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
class ChatAdapter$11 implements View.OnClickListener {
    final QBChatMessage val$chatMessage;
    final ChatAdapter.ViewHolder val$holder;
    final int val$position;
    final ChatAdapter this$0;

    ChatAdapter$11(ChatAdapter adapter, QBChatMessage chatMessage, ChatAdapter.ViewHolder holder, int position) {
        this.this$0 = adapter;
        this.val$chatMessage = chatMessage;
        this.val$holder = holder;
        this.val$position = position;
    }

    public void onClick(View v) {
        // Selection applies only to successfully sent messages. A pending or failed message
        // clicked in edit mode falls through to the normal open and play branches below.
        if(ChatActivity.EDIT_MODE && this.val$chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
            if(this.val$holder.messageSelectorCheckBox.isChecked()) {
                this.val$holder.messageSelectorCheckBox.setChecked(false);
                SelectMessagesHodler.getInstance().removeMessage(this.val$chatMessage);
            } else {

                this.val$holder.messageSelectorCheckBox.setChecked(true);

                ChatMessageExtra extra = this.val$chatMessage.getExtra() != null ?  this.val$chatMessage.getExtra():new ChatMessageExtra();
                QBUser userInfo = QbUsersDbManager.getInstance(this.this$0.context).getUserInfoById(this.val$chatMessage.getSenderId());
                String nickName = NickNameDbHelper.getInstance(this.this$0.context).queryNickName(this.val$chatMessage.getDialogId(), this.val$chatMessage.getSenderId());

                if(userInfo != null && !TextUtils.isEmpty(userInfo.getMemo())) {
                    nickName = userInfo.getMemo();
                }else if(userInfo != null && TextUtils.isEmpty(nickName)) {
                    nickName = userInfo.getFullName();
                }

                extra.setSenderName(nickName);
                if(userInfo != null) {
                    extra.setSenderAvatar(userInfo.getSmallAvatar());
                }

                this.val$chatMessage.setExtra(extra);
                Log.e("SelectMessagesHodler--", String.valueOf(val$chatMessage.getBody()));
                SelectMessagesHodler.getInstance().putMessage(this.val$chatMessage);
            }
        } else if(this.this$0.hasAttachments(this.val$chatMessage)) {
            // Only the first attachment is opened, even when the message carries several.
            QBAttachment attachment = this.val$chatMessage.getAttachments().iterator().next();
            AttachmentImageActivity.start(this.this$0.context, attachment.getUrl());
        } else if(!this.this$0.isImage(this.val$chatMessage)) {
            // Image messages skip this whole block. They open the file detail when isFile also
            // holds, and go to jumpImage otherwise.
            if(this.this$0.isVoice(this.val$chatMessage)) {
                // The read flag is persisted so that the unread marker stays hidden after the row
                // is rebound.
                if(this.val$chatMessage.getExtra() != null) {
                    this.val$chatMessage.getExtra().setVoiceRead(true);
                }
                MessageDbManager.getInstance(this.this$0.context).updateVoiceMessageStatus(this.val$chatMessage.getId(), this.val$chatMessage);
                this.val$holder.messageVoiceUnread.setVisibility(8);
                if(this.this$0.isIncoming(this.val$chatMessage)) {
                    // The play drawable is cast to AnimationDrawable below and started only once
                    // the player reports it is prepared.
                    this.val$holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_play_left);
                } else {
                    this.val$holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_play_right);
                }

                Log.e("MediaPlayer===", val$chatMessage.getBody());
                final AnimationDrawable background = (AnimationDrawable)this.val$holder.messageVoiceImageView.getBackground();
                // A tap while any voice is playing stops and frees that player first. The
                // previously playing row is refreshed through updatePosition unless no row was
                // recorded (-1) or it is this same row.
                if(this.this$0.player != null && this.this$0.player.isPlaying()) {
                    try {
                        Log.e("MediaPlayer---", val$chatMessage.getBody());
                        this.this$0.player.stop();
                        this.this$0.player.release();
                        this.this$0.player = null;
                        if(this.this$0.clickVoicePosition != -1 && this.this$0.clickVoicePosition != this.val$position && this.this$0.context instanceof ChatActivity) {
                            ((ChatActivity)this.this$0.context).updatePosition(this.this$0.clickVoicePosition);
                        }
                    } catch (IllegalStateException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // A new player is created only when none exists. If a player exists but is not
                // playing, this tap starts nothing.
                if(this.this$0.player == null) {
                    Log.e("MediaPlayer---1", val$chatMessage.getBody());
                    this.this$0.player = new MediaPlayer();
                    // Returning false from onError makes MediaPlayer also invoke the completion
                    // listener set below.
                    this.this$0.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            ChatAdapter$11.this.this$0.player.reset();
                            return false;
                        }
                    });

                    try {
                        // The message body is used as the audio source path or URL.
                        // prepareAsync() returns at once; playback starts in onPrepared, and a
                        // source that cannot be opened reports through onError.
                        this.this$0.player.setDataSource(this.val$chatMessage.getBody());
                        this.this$0.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.this$0.player.prepareAsync();
                        this.this$0.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                AudioManager manager = (AudioManager)ChatAdapter$11.this.this$0.context.getSystemService(Context.AUDIO_SERVICE);
                                if(manager.isSpeakerphoneOn()) {
                                    Toaster.shortToast("当前为扬声器播放！");
                                }

                                ChatAdapter$11.this.this$0.player.start();
                                background.start();
                                // The playing position is recorded only after playback starts, so
                                // a later tap on another row knows which row to refresh.
                                ChatAdapter$11.this.this$0.clickVoicePosition = ChatAdapter$11.this.val$position;
                            }
                        });
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                        this.this$0.player.release();
                        this.this$0.player = null;
                        return;
                    }

                    // On completion the player is released and set to null so the next tap builds
                    // a fresh one. The icon goes back to the static drawable for its incoming or
                    // outgoing side.
                    this.this$0.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            ChatAdapter$11.this.this$0.player.stop();
                            ChatAdapter$11.this.this$0.player.release();
                            ChatAdapter$11.this.this$0.player = null;
                            background.stop();
                            if(ChatAdapter$11.this.this$0.isIncoming(ChatAdapter$11.this.val$chatMessage)) {
                                ChatAdapter$11.this.val$holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_left_3);
                            } else {
                                ChatAdapter$11.this.val$holder.messageVoiceImageView.setBackgroundResource(R.drawable.voice_right_3);
                            }

                        }
                    });
                }
            } else if(this.this$0.isCall(this.val$chatMessage) && !this.this$0.isSystem(this.val$chatMessage)) {
                // Call type "101" calls startCall(true) and "201" calls startCall(false). Any
                // other type, or a context that is not a ChatActivity, does nothing.
                if(this.val$chatMessage.getExtra().getCallType().equals("101")) {
                    if(this.this$0.context instanceof ChatActivity) {
                        ((ChatActivity)this.this$0.context).startCall(true);
                    }
                } else if(this.val$chatMessage.getExtra().getCallType().equals("201") &&
                        this.this$0.context instanceof ChatActivity) {
                    ((ChatActivity)this.this$0.context).startCall(false);
                }
            } else if(this.this$0.isShortVideo(this.val$chatMessage)) {

                if (this.this$0.context instanceof ChatActivity) {

                    // the extra's file path wins over the local body, which wins over the online url
                    String online_path = "";
                    String local_path;

                    // The body counts as an online address only when it starts with "http".
                    // Otherwise online_path stays empty.
                    if(this.val$chatMessage.getBody() != null && this.val$chatMessage.getBody().startsWith("http")) {
                        online_path = this.val$chatMessage.getBody();
                    }


                    local_path = this.val$chatMessage.getLocalBody();


                    String playPath;
                    // The local body is chosen only if that file still exists on disk, so a
                    // deleted local copy falls back to the online address.
                    if (!android.text.TextUtils.isEmpty(local_path) && new File(local_path).exists()) {
                        playPath = local_path;
                    } else {
                        playPath = online_path;
                    }

                    String _is_path = this.val$chatMessage.getExtra().getFilePath();

                    // Example: the body is an http address, the local body is missing, and the
                    // extra's file path exists. In that case the extra's path is played.
                    if (!android.text.TextUtils.isEmpty(_is_path) && new File(_is_path).exists()) {
                        playPath = _is_path;
                    }

                    ShowVideoActivity.start(this.this$0.context, playPath);
                }

            } else if(this.this$0.isFile(this.val$chatMessage)) {
                // Both branches open the file detail. A message with an empty body or in the
                // FILEFAILURE state also shows a short toast.
                if(!TextUtils.isEmpty(this.val$chatMessage.getBody()) &&
                        !this.val$chatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    FileDetailActivity.start(this.this$0.context, this.val$chatMessage.getId());
                } else {
                    FileDetailActivity.start(this.this$0.context, this.val$chatMessage.getId());
                    Toaster.shortToast("上传失败的文件");
                }
            } else if(this.this$0.isArticle(this.val$chatMessage)) {
                // The readArticle result is ignored. The article page opens at once without
                // waiting for the callback.
                IMManager.getInstance().readArticle(this.val$chatMessage.getBody(), this.val$chatMessage.getDialogId(), new QBEntityCallback() {
                    public void onSuccess(Object o, Bundle bundle) {
                    }

                    public void onError(QBResponseException e, Bundle bundle) {
                    }
                });
                CommonWebActivity.start(this.this$0.context, this.val$chatMessage);
            } else if(this.this$0.isLocation(this.val$chatMessage)) {
                // The location screen opens only when both latitude and longitude are present.
                if(this.this$0.context instanceof ChatActivity && this.val$chatMessage.getExtra().getLat() != null &&
                        this.val$chatMessage.getExtra().getLng() != null) {
                    LocationActivity2.start(this.this$0.context, this.val$chatMessage);
                }
            } else if(this.this$0.isBusinessCard(this.val$chatMessage)) {
                // A business card opens a profile only when it carries a recommended user id.
                if(this.this$0.context instanceof ChatActivity && this.val$chatMessage.getExtra().getRecommend_user_id() != null) {
                    UserInfoActivity.start(this.this$0.context, this.val$chatMessage.getExtra().getRecommend_user_id());
                }
            } else if(this.this$0.isMergeMessage(this.val$chatMessage) && this.this$0.context instanceof ChatActivity && (!TextUtils
                    .isEmpty(this.val$chatMessage.getExtra().getMergeJsonMessages()) || this.val$chatMessage.getExtra().getMergeMessageList() !=
                    null)) {
                // This branch opens only when either merged JSON text or a merged list is present.
                // The last argument tells the detail screen whether the message was sent
                // successfully.
                MergeMessageDetailActivity.start(this.this$0.context, this.val$chatMessage.getId(), this.val$chatMessage.getDialogId(),
                        this.val$chatMessage.getSendState().equals(QBMessageState.SUCCESS));
            }
        } else if(this.this$0.isFile(this.val$chatMessage)) {
            FileDetailActivity.start(this.this$0.context, this.val$chatMessage.getId());
        } else {
            this.this$0.jumpImage(this.val$chatMessage);
        }

    }
}
