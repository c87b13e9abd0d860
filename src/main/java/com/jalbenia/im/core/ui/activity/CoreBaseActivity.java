package com.jalbenia.im.core.ui.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Root of the app's activities: an AppCompatActivity whose view look-up returns the wanted view
 * type without a cast at the call site.
 */
public abstract class CoreBaseActivity extends AppCompatActivity {

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T _findViewById(int viewId) {
        return (T) findViewById(viewId);
    }
}
