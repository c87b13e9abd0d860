/*
 * Lists call participants in a RecyclerView followed by one trailing invite item. Each view type
 * is a layout resource id, so onCreateViewHolder inflates whatever type it receives and picks the
 * holder from it. Opponent rows show a name resolved against the chat dialog, an avatar with a
 * fallback icon, and waiting, unregistered and IMS flags. The invite row is visible only when the
 * caller id equals the current IM user's id. A tap on it is passed to the registered listener once
 * the click listener's time check allows it. The constructors differ in which of dialog, incoming
 * flag and caller id they set.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.FastTwiceClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class AudioOpponentsAdapter extends RecyclerView.Adapter {

    private Context context;
    private QBChatDialog qbChatDialog;
    private List<QBUser> opponents;
    /**
     * When true, the waiting label is hidden for every opponent.
     */
    private boolean isIncoming = false;
    /**
     * Set only by the first constructor; with the others it stays null and the invite layout is
     * hidden.
     */
    private String callerId;

    /**
     * Must be set through setOnInviteClickListener before an invite tap passes the time check,
     * because onClick calls it without checking.
     */
    OnInviteClickListener mListener;
    public AudioOpponentsAdapter(Context context, QBChatDialog dialog, List<QBUser> opponents, String callerId) {
        this.context = context;
        this.qbChatDialog = dialog;
        this.opponents = opponents;
        this.callerId = callerId;
    }

    public AudioOpponentsAdapter(Context context, QBChatDialog dialog, boolean isIncoming, List<QBUser> opponents) {
        this.context = context;
        this.qbChatDialog = dialog;
        this.opponents = opponents;
        this.isIncoming = isIncoming;
    }

    public AudioOpponentsAdapter(Context context, boolean isIncoming, List<QBUser> opponents ) {
        this.context = context;
        this.qbChatDialog = qbChatDialog;
        this.opponents = opponents;
        this.isIncoming = isIncoming;
    }

    public AudioOpponentsAdapter(Context context, List<QBUser> opponents ) {
        this.context = context;
        this.opponents = opponents;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it is inflated as is; any type other than the opponent
        // layout yields an InviteHolder.
        View view =LayoutInflater.from(context).inflate(viewType, parent, false);
        if (viewType == R.layout.item_audio_opponent) {
            return new OpponentHolder(view);
        } else {
            return new InviteHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OpponentHolder) {
            QBUser opponent = opponents.get(position);
            OpponentHolder opponentHolder = (OpponentHolder) holder;
            // Resolved with the stored dialog, which stays null when the adapter was built without
            // one.
            String name = QbDialogUtils.getUserName(qbChatDialog,opponent);
            opponentHolder.tvOpponentName.setText(name);

            RequestOptions options = new RequestOptions();

            // The same icon serves as placeholder while loading and as fallback when the load
            // fails.
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(opponent.getSmallAvatar()).apply(options).into(opponentHolder.opponentAvatar);
            opponentHolder.tvWaiting.setVisibility(!isIncoming && opponent.isWaiting()?View.VISIBLE:View.GONE);
            // Opponents whose id starts with "phone:" are flagged as unregistered.
            opponentHolder.tvUnregister.setVisibility(opponent.getId().startsWith("phone:")?View.VISIBLE: View.GONE);
            opponentHolder.imageIms.setVisibility(opponent.isIms() ?View.VISIBLE: View.GONE);
        }else if(holder instanceof InviteHolder){
            ((InviteHolder) holder).imageInvite.setOnClickListener(new FastTwiceClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards only when isTimeEnabled() from FastTwiceClickListener returns true.
                    if(isTimeEnabled()) {
                        mListener.onInviteClick();
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the invite item, so the count is at least 1 even with no opponents.
        return opponents.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // the item after the last opponent is the invite button
        if(position == opponents.size()){
            return R.layout.item_meeting_invite;
        }
        return R.layout.item_audio_opponent;
    }

    public void setOnInviteClickListener(OnInviteClickListener listener) {
        this.mListener = listener;

    }

    public interface OnInviteClickListener {
        void onInviteClick();
    }

    public class InviteHolder extends RecyclerView.ViewHolder {
        ImageView imageInvite;
        LinearLayout lyInvite;

        public InviteHolder(View view) {
            super(view);
            lyInvite = (LinearLayout) view.findViewById(R.id.layout_audio_invite);
            imageInvite = (ImageView) view.findViewById(R.id.image_meeting_invite);
            // Visibility is decided once, when the holder is created, by comparing callerId with
            // the current IM user's id; a null callerId hides the invite layout.
            if(callerId != null && callerId.equals(IMManager.getCurrentUser().getId())){
                lyInvite.setVisibility(View.VISIBLE);
            }else {
                lyInvite.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Views are looked up once here and reused on every bind.
     */
    public class OpponentHolder extends RecyclerView.ViewHolder {
        TextView tvOpponentName;
        ImageView opponentAvatar;
        TextView tvWaiting;
        TextView tvUnregister;
        ImageView imageIms;
        public OpponentHolder(View view) {
            super(view);
            tvOpponentName = (TextView) view.findViewById(R.id.text_caller_name);
            tvUnregister = (TextView) view.findViewById(R.id.text_unregister);
            tvWaiting = (TextView) view.findViewById(R.id.text_waiting);
            opponentAvatar = (ImageView) view.findViewById(R.id.image_caller_avatar);
            imageIms = (ImageView) view.findViewById(R.id.image_ims_calling);
        }
    }
}
