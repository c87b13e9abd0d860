package com.jalbenia.im.wemeeting.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Glide listener that sizes the attachment view from a precomputed array, with width in
 * sizeResult[0] and height in sizeResult[1].
 */
class ChatAdapterFixedSizeImageRequestListener implements RequestListener<Drawable> {
    final ChatAdapter.ViewHolder holder;
    final int[] sizeResult;
    final ChatAdapter adapter;

    ChatAdapterFixedSizeImageRequestListener(ChatAdapter adapter, ChatAdapter.ViewHolder holder, int[] sizeResult) {
        this.adapter = adapter;
        this.holder = holder;
        this.sizeResult = sizeResult;
    }

    /**
     * On failure the image is centred inside the view and the spinner hidden. Returning false
     * keeps Glide's own error handling.
     */
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        ThrowableExtension.printStackTrace(e);
        this.holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.holder.attachmentProgressBar.setVisibility(View.GONE);
        return false;
    }

    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The array must hold at least two entries, and they are read only when the image is
        // ready.
        this.holder.attachmentImageView.setLayoutParam(this.sizeResult[0], this.sizeResult[1]);
        this.holder.attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.holder.attachmentProgressBar.setVisibility(View.GONE);
        return false;
    }
}
