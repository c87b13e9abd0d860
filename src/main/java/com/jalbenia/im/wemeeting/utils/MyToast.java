package com.jalbenia.im.wemeeting.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenia.im.wemeeting.R;

/**
 * A centred toast with an icon above its text (success, failure, ...).
 */
public class MyToast {

    private final Toast toast;

    private MyToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * @param duration how long to show it in ms (up to 2000 is Toast's short length, longer its
     *                 long length)
     * @param iconRes  the icon, or 0 for text only
     */
    public static MyToast makeText(Context context, String text, int duration, int iconRes) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
        ImageView icon = (ImageView) view.findViewById(R.id.toast_icon);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.toast_text)).setText(text);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return new MyToast(toast);
    }

    public void show() {
        toast.show();
    }
}
