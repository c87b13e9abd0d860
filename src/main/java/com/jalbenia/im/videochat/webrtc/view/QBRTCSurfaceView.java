package com.jalbenia.im.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * The view a call screen draws a video track into (layouts declare it by this class name).
 */
public class QBRTCSurfaceView extends SurfaceViewRenderer {

    public QBRTCSurfaceView(Context context) {
        super(context);
    }

    public QBRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
