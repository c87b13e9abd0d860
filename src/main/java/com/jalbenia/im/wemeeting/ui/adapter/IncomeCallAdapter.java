/*
 * Binds a list of call participants to RecyclerView rows. Each row shows a display name, an avatar
 * with a fallback icon, and three status markers. The name comes from QbDialogUtils.getUserName
 * using the optional chat dialog. The waiting marker is hidden for incoming calls, the
 * unregistered marker appears for ids beginning with "phone:", and the IMS marker follows the
 * user's flag.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * Adapter class for showing invited to call opponents
 */

public class IncomeCallAdapter extends RecyclerView.Adapter<IncomeCallAdapter.OpponentHolder> {

    private List<QBUser> opponents;
    private Context context;
    /**
     * Passed to getUserName for every row; the first constructor leaves it null.
     */
    private QBChatDialog qbChatDialog;
    /**
     * True for an incoming call, in which case every waiting marker is hidden.
     */
    private boolean isIncoming = false;

    public IncomeCallAdapter(Context context, List<QBUser> opponents) {
        this.context = context;
        this.opponents = opponents;
    }

    public IncomeCallAdapter(Context context, boolean isIncoming, List<QBUser> opponents) {
        this.context = context;
        this.qbChatDialog = this.qbChatDialog;
        this.opponents = opponents;
        this.isIncoming = isIncoming;
    }

    public IncomeCallAdapter(Context context, QBChatDialog qbChatDialog, List<QBUser> opponents) {
        this.context = context;
        this.qbChatDialog = qbChatDialog;
        this.opponents = opponents;
    }

    public IncomeCallAdapter(Context context, QBChatDialog qbChatDialog,
                             boolean isIncoming, List<QBUser> opponents) {
        this.context = context;
        this.qbChatDialog = qbChatDialog;
        this.opponents = opponents;
        this.isIncoming = isIncoming;
    }

    @Override
    public OpponentHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);

        return new OpponentHolder(inflater.inflate(R.layout.item_audio_opponent, null));
    }

    @Override
    public void onBindViewHolder(OpponentHolder opponentHolder, int i) {
        QBUser opponent = opponents.get(i);

        String chatName = QbDialogUtils.getUserName(qbChatDialog, opponent);
        opponentHolder.tvOpponentName.setText(chatName);

        RequestOptions requestOptions = new RequestOptions();
        // The same one-to-one icon stands in both while the avatar loads and when the load fails.
        requestOptions.error(R.drawable.icon_dialog_1v1);
        requestOptions.placeholder(R.drawable.icon_dialog_1v1);
        Glide.with(context).load(opponent.getSmallAvatar()).apply(requestOptions).into(opponentHolder.opponentAvatar);


        // The waiting marker shows only on outgoing calls for an opponent still marked as waiting.
        // For example, isIncoming false with isWaiting true gives VISIBLE, and any incoming call
        // gives GONE.
        opponentHolder.tvWaiting.setVisibility(!isIncoming && opponent.isWaiting() ? View.VISIBLE : View.GONE);
        // Ids that start with "phone:" get the unregistered marker.
        opponentHolder.tvUnregister.setVisibility(opponent.getId().startsWith("phone:") ? View.VISIBLE : View.GONE);
        opponentHolder.imageIms.setVisibility(opponent.isIms() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The row count is the size of the list passed to the constructor.
        return opponents.size();
    }

    /**
     * Caches the row's views once, when RecyclerView creates the holder, so binding only sets
     * their contents.
     */
    public class OpponentHolder extends RecyclerView.ViewHolder {

        TextView tvOpponentName;
        TextView tvUnregister;
        TextView tvWaiting;

        ImageView opponentAvatar;
        ImageView imageIms;

        public OpponentHolder(View itemView) {
            super(itemView);
            tvOpponentName = (TextView) itemView.findViewById(R.id.text_caller_name);
            tvUnregister = (TextView) itemView.findViewById(R.id.text_unregister);
            tvWaiting = (TextView) itemView.findViewById(R.id.text_waiting);
            opponentAvatar = (ImageView) itemView.findViewById(R.id.image_caller_avatar);
            imageIms = (ImageView) itemView.findViewById(R.id.image_ims_calling);
        }
    }
}
