/*
 * Looks up one registered user by the phone number typed in the box. The keyboard's search action
 * and the Search text both run search(), which sends that number to
 * WeMeetingContactsManager.getContacts. When the first returned user has a type code other than
 * -1, UserInfoActivity opens for that user; otherwise the no-result view is shown. A loading view
 * covers the request and is hidden in both callbacks.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Finds a registered user by phone number and opens the profile, from which a friend request can
 * be sent.
 */
public class SearchFriendActivity extends SwipeBackBaseActivity {
    static final String TAG = "SearchFriendActivity";
    private static final String USER_ID = "userId";

    String userId;
    EditText editSearch;

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, SearchFriendActivity.class);
        intent.putExtra(USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // This is null when the activity was launched without the start() extra.
        userId = getIntent().getStringExtra(USER_ID);

        editSearch = _findViewById(R.id.edit_search);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true only for IME_ACTION_SEARCH consumes that action; other editor
                // actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        TextView textSearch = _findViewById(R.id.text_search);
        textSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        TextView textCancel = _findViewById(R.id.text_cancel);
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    final void search() {
        // The text is trimmed, so a box of spaces counts as empty and is rejected before any
        // request is made.
        String phone = editSearch.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toaster.shortToast("请输入手机号");
            return;
        }
        // getContacts takes a list, so the one number is wrapped in a single-element list, and
        // only users.get(0) is checked.
        List<String> phones = new ArrayList<>();
        phones.add(phone);
        showLoadingView();
        WeMeetingContactsManager.getInstance().getContacts(phones, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                hideLoadingView();
                // A null list, an empty list, or a first user whose type code is -1 all count as
                // no match.
                if (users != null && users.size() > 0 && users.get(0).getType().getCode() != -1) {
                    UserInfoActivity.start(SearchFriendActivity.this, users.get(0).getId());
                } else {
                    showNoResultView();
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                hideLoadingView();
                // 10004 is the one error code that also ends the login through UserManager.logout;
                // every error, including this one, still toasts its message.
                if (e.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG);
                }
                Toaster.shortToast(e.getMessage());
            }
        });
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
