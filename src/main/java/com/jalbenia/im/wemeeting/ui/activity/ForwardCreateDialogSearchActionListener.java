/*
 * Runs a user search when the keyboard's next action fires in the search field. It hides the soft
 * keyboard, then passes the field's text to searchUser.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ForwardCreateDialogSearchActionListener implements TextView.OnEditorActionListener {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogSearchActionListener(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action returns false, so default handling continues.
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        Log.w("点击到了", "点击到了======");
        ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.activity.edSearch.getWindowToken(), 0);
        // The text goes to searchUser exactly as typed, with no check for an empty query.
        this.activity.searchUser(this.activity.edSearch.getText().toString());
        // Returning true marks the action as consumed.
        return true;
    }
}
