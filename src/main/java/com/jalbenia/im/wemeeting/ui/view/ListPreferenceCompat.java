/*
 * A ListPreference whose constructors only forward to the base class. On API levels below KitKat,
 * setValue compares the new value with the previous one and calls notifyChanged when they differ,
 * so the shown preference is refreshed. On KitKat and later the base setValue is used unchanged.
 */
package com.jalbenia.im.wemeeting.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            String oldValue = getValue();
            super.setValue(value);

            // TextUtils.equals treats two nulls as equal. Old "a" and new "b" notify, while
            // setting "a" again does not.
            if (!TextUtils.equals(value, oldValue)) {
                notifyChanged();
            }
        }
    }
}
