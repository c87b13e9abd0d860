/*
 * Full-screen viewer opened through start with the image URL as an extra. Glide loads the URL into
 * the view, and a tap on the image or a swipe from the left edge closes the screen. The session
 * callback is empty, so the image shows whatever the session result is.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * Shows the image attached to a message, full screen; a tap closes it.
 */
public class AttachmentImageActivity extends SwipeBackBaseActivity {

    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, AttachmentImageActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_image);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        ImageView image = (ImageView) _findViewById(R.id.image_attachment);
        // Glide.with(this) binds the request to this activity's lifecycle, so the load stops when
        // the activity is destroyed.
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_URL)).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }
}
