package com.jalbenia.im.wemeeting.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Glide listener that sizes the attachment view from the target's reported size once the image is
 * ready.
 */
class ChatAdapterTargetSizeImageRequestListener implements RequestListener<Drawable> {
    final ChatAdapter.ViewHolder holder;
    final ChatAdapter adapter;

    ChatAdapterTargetSizeImageRequestListener(ChatAdapter adapter, ChatAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * On failure the image is centred inside the view and the spinner hidden. Returning false lets
     * Glide still apply its error handling.
     */
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        ThrowableExtension.printStackTrace(e);
        this.holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.holder.attachmentProgressBar.setVisibility(View.GONE);
        return false;
    }

    /**
     * getSize may call back later, after layout. Returning false lets Glide set the drawable on
     * the target itself.
     */
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        target.getSize(new SizeReadyCallback() {
            public void onSizeReady(int width, int height) {
                ChatAdapterTargetSizeImageRequestListener.this.holder.attachmentImageView.setLayoutParam(width, height);
            }
        });
        this.holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.holder.attachmentProgressBar.setVisibility(View.GONE);
        return false;
    }
}
