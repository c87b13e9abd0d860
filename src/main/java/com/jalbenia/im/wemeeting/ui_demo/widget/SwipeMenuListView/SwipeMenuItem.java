/*
 * Holds the settings of one swipe-menu button. Callers set them through public setters; the
 * getters are package-private, so only code in this package reads them back. The icon is the only
 * value turned from a resource id into an object, and the context is kept for that.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One button of a row's swipe menu: background, width in pixels, title and icon.
 */
public class SwipeMenuItem {

    /**
     * Used only by setIcon to resolve drawable resources.
     */
    private final Context mContext;
    private String title;
    private Drawable icon;
    private Drawable background;
    /**
     * titleColor, titleSize and width stay 0 until their setters are called.
     */
    private int titleColor;
    private int titleSize;
    private int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    int getTitleColor() {
        return titleColor;
    }

    /**
     * @param titleSize the text size in sp
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    int getTitleSize() {
        return titleSize;
    }

    public void setIcon(int resId) {
        // Resolved at once through the stored context; an id with no drawable makes the resource
        // lookup throw Resources.NotFoundException.
        this.icon = ContextCompat.getDrawable(mContext, resId);
    }

    Drawable getIcon() {
        return icon;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    Drawable getBackground() {
        return background;
    }

    public void setWidth(int width) {
        // Stored as given, in pixels; any dp conversion is the caller's job.
        this.width = width;
    }

    int getWidth() {
        return width;
    }
}
