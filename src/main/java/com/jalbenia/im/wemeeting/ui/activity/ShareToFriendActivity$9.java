package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ShareToFriendActivity$9 implements TextView.OnEditorActionListener {
    final ShareToFriendActivity activity;

    ShareToFriendActivity$9(ShareToFriendActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 5 is EditorInfo.IME_ACTION_NEXT; it hides the keyboard, then searches the typed text.
        if (actionId == 5) {
            Log.w("点击到了", "点击到了======");
            ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.edSearch.getWindowToken(), 0);
            this.activity.searchDialog(this.activity.edSearch.getText().toString());
            // Returning true consumes the action; any other action returns false, leaving default
            // handling in place.
            return true;
        }
        return false;
    }
}
