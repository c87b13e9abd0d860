/*
 * Adapter for a video call grid that builds one fixed-size tile per participant. Participants who
 * are waiting show an avatar and an info layout; the rest show a surface view that their video
 * track renders into through fillVideoView. Each holder records the track and renderer it
 * attached, so a recycled holder can detach them before showing someone else. Clicks on the video
 * surface go from the holder's listener to the adapter's OnItemClickListener along with the
 * adapter position. All binding happens in the payload overload of onBindViewHolder.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.view.QBRTCSurfaceView;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class VideoOpponentsAdapter extends RecyclerView.Adapter<VideoOpponentsAdapter.OpponentHolder> {

    private Context context;
    private List<QBUser> opponents;
    /**
     * Width and height applied to each tile's inner layout when its holder is created.
     */
    private final int itemWidth;
    private final int itemHeight;
    /**
     * Read at click time, so a listener set after holders exist still receives clicks; clicks are
     * dropped while it is null.
     */
    OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private QBChatDialog mDialog;

    /**
     * mDialog is left null by this constructor, so names are looked up without a dialog.
     */
    public VideoOpponentsAdapter(Context context, List<QBUser> opponents, int itemWidth, int itemHeight) {
        this.context = context;
        this.opponents = opponents;
        this.mDialog = mDialog;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public VideoOpponentsAdapter(Context context, QBChatDialog dialog, List<QBUser> opponents, int itemWidth, int itemHeight) {
        this.context = context;
        this.opponents = opponents;
        this.mDialog = dialog;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public OpponentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are not applied; the explicit
        // size on the inner layout makes up for this.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_video_opponent, null);

        View innerLayout = view.findViewById(R.id.innerLayout);
        innerLayout.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemHeight));
        OpponentHolder h = new OpponentHolder(view);
        h.setViewHolderClickListener(new OpponentHolder.ViewHolderClickListener() {

            @Override
            public void onViewHolderClick(int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        return h;
    }

    @Override
    public void onBindViewHolder(OpponentHolder holder, final int position, List<Object> payloads) {
        // The superclass version forwards to the two-argument overload, which is empty here.
        super.onBindViewHolder(holder, position, payloads);

        QBUser opponent = opponents.get(position);
        // This runs only when the holder last showed a different track. The renderer is removed
        // only if the track still holds the renderer this holder added, so one attached later for
        // another view is left alone.
        if (holder.boundTrack != null && holder.boundTrack != opponent.getVideoTrack()) {
            if (holder.boundTrack.getRenderer() != null && holder.boundTrack.getRenderer() == holder.boundRenderer) {
                holder.boundTrack.removeRenderer(holder.boundTrack.getRenderer());
            }
            holder.boundTrack = null;
            holder.boundRenderer = null;
        }
        // The current user is labelled with the "me" string, and everyone else gets a dialog-aware
        // name. IMManager.getCurrentUser() must be non-null here.
        holder.tvOpponentName.setText(
                opponent.getId().equals(IMManager.getCurrentUser().getId()) ? ResourceUtils.getString(R.string.me) : QbDialogUtils.getUserName(mDialog, opponent)
        );
        if(opponent.isWaiting()){
            holder.layoutAavatar.setVisibility(View.VISIBLE);
            holder.layoutUserInfo.setVisibility(View.VISIBLE);
            holder.opponentView.setVisibility(View.GONE);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.error(R.drawable.icon_dialog_1v1);
            requestOptions.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(opponent.getSmallAvatar()).apply(requestOptions).into(holder.opponentAvatar);
            holder.opponentAvatar.setVisibility(View.VISIBLE);
            holder.tvDefaultAvatar.setVisibility(View.GONE);

        }else {
            holder.layoutAavatar.setVisibility(View.GONE);
            holder.layoutUserInfo.setVisibility(View.GONE);
            // When the track is null, the surface stays visible but nothing is attached to it.
            holder.opponentView.setVisibility(View.VISIBLE);
            if(opponent.getVideoTrack() !=null){
                Log.e("fillVideoView", "-----QBRTCVideoTrack!=null---"+ opponent.getId());
                fillVideoView(holder.opponentView, opponent.getVideoTrack(), opponent.getId().equals(IMManager.getCurrentUser().getId()));
                // Recorded after fillVideoView, so boundRenderer is the renderer that call just
                // added and the next rebind can detach it.
                holder.boundTrack = opponent.getVideoTrack();
                holder.boundRenderer = holder.boundTrack.getRenderer();
            }else{
                Log.e("fillVideoView", "-----QBRTCVideoTrack==null---"+ opponent.getId());
            }
        }
    }

    @Override
    public void onBindViewHolder(OpponentHolder holder, int position) {

    }

    /**
     * Any existing renderer is removed first, so rebinding the same track does not stack renderers
     * on it. The surface is placed as a media overlay above other surfaces, fitted to its aspect
     * ratio, and mirrored only for the current user's own track.
     */
    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack, boolean mirror) {
        if(videoTrack!=null && videoView!=null) {
            if(videoTrack.getRenderer()!=null) {
                videoTrack.removeRenderer(videoTrack.getRenderer());
            }
            videoTrack.addRenderer(new VideoRenderer(videoView));
            videoView.setZOrderMediaOverlay(true);
            videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            videoView.setMirror(mirror);
            videoView.requestLayout();
        }else{
            Log.e("fillVideoView", "-----QBRTCVideoTrack==null");
        }
    }


    @Override
    public int getItemCount() {
        // Size of the list held by reference, so changes to it need the matching notify call.
        return opponents.size();
    }

    /**
     * Holds a tile's views plus the track and renderer currently attached to its surface.
     */
    public static class OpponentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvOpponentName;
        TextView tvDefaultAvatar;
        ImageView opponentAvatar;
        View layoutAavatar;
        View layoutUserInfo;
        QBRTCSurfaceView opponentView;
        QBRTCVideoTrack boundTrack;
        /**
         * Compared by identity against the track's current renderer.
         */
        Object boundRenderer;

        ViewHolderClickListener viewHolderClickListener;
        public void setViewHolderClickListener(ViewHolderClickListener viewHolderClickListener) {
            this.viewHolderClickListener = viewHolderClickListener;
        }
        public OpponentHolder(View itemView) {
            super(itemView);
            tvOpponentName = (TextView) itemView.findViewById(R.id.opponent_name);
            tvDefaultAvatar = (TextView) itemView.findViewById(R.id.default_avatar);
            opponentAvatar = (ImageView) itemView.findViewById(R.id.image_caller_avatar);
            layoutAavatar = itemView.findViewById(R.id.layout_avatar);
            layoutUserInfo = itemView.findViewById(R.id.layout_user_info);
            opponentView = (QBRTCSurfaceView) itemView.findViewById(R.id.opponent_view);
            // Only the video surface is clickable; the avatar layout does not forward clicks.
            opponentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(viewHolderClickListener!=null){
                // This can be RecyclerView.NO_POSITION while the item is being removed, and that
                // value is passed through unchanged.
                viewHolderClickListener.onViewHolderClick(getAdapterPosition());
            }
        }

        public interface ViewHolderClickListener{
            public void onViewHolderClick(int position);
        }
    }

    public interface OnItemClickListener{

        public void onItemClick(int position);
    }
}
