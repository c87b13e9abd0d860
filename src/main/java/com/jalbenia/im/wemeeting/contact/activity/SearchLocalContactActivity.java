/*
 * Filters the locally stored phone contacts as the user types. Each text change calls showSearch,
 * which refills searchResult from LocalContactsDbManager.getContactsByKeyword, sorts it with
 * PinyinComparator1, and refreshes the adapter that shares the same list. Tapping a row sends that
 * contact's phone to WeMeetingContactsManager.getContacts. If the first returned user's type code
 * is not -1, UserInfoActivity opens; with no match, the contact is marked -1,
 * dbManager.doAfterChangePhone runs and UserInfoNotRegisteActivity opens. Error code 10004 logs
 * out, and every error is toasted.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.LocalContactsAdapter;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoNotRegisteActivity;
import com.jalbenia.im.wemeeting.utils.qb.PinyinComparator1;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Searches the stored phone contacts by name or number as the user types. A tapped contact opens
 * the profile of the registered user, or the invite screen for a number nobody registered.
 */
public class SearchLocalContactActivity extends SwipeBackBaseActivity {
    static final String TAG = "SearchLocalContactActivity";

    private LocalContactsDbManager dbManager;
    /**
     * The adapter holds this same list by reference, so it is cleared and refilled in place and
     * never replaced. The click handler indexes it by list position.
     */
    final ArrayList<QBContact> searchResult = new ArrayList<>();
    private LocalContactsAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SearchLocalContactActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_local_contact);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dbManager = LocalContactsDbManager.getInstance(getApplicationContext());

        ListView listView = _findViewById(R.id.lv_search_contact);
        adapter = new LocalContactsAdapter(this, searchResult);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContact(searchResult.get(position));
            }
        });
        EditText editSearch = _findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, deletions included, so the list always follows the
                // current trimmed text.
                showSearch(s.toString().trim());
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

    final void showSearch(String key) {
        // The list is cleared first, so an empty key leaves it empty and makes no database query.
        searchResult.clear();
        if (key.length() > 0) {
            searchResult.addAll(dbManager.getContactsByKeyword(key));
            // The list is sorted after every refill, so the order returned by getContactsByKeyword
            // never reaches the screen.
            Collections.sort(searchResult, new PinyinComparator1());
        }
        adapter.notifyDataSetChanged();
        // For example, clearing the box gives an empty list and hides the loading view, with no
        // no-result notice. A non-empty key with zero matches shows the no-result view instead.
        if (key.length() > 0 && searchResult.isEmpty()) {
            showNoResultView();
        } else {
            hideLoadingView();
        }
    }

    final void openContact(final QBContact contact) {
        List<String> phones = new ArrayList<>();
        phones.add(contact.getPhone());
        // Unlike search() in SearchFriendActivity, this request shows no loading view while it
        // runs.
        WeMeetingContactsManager.getInstance().getContacts(phones, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                if (users != null && users.size() > 0 && users.get(0).getType().getCode() != -1) {
                    UserInfoActivity.start(SearchLocalContactActivity.this, users.get(0).getId());
                } else {
                    // setType(-1) changes the same object that searchResult holds, so the adapter
                    // sees the new type on its next refresh.
                    contact.setType(-1);
                    dbManager.doAfterChangePhone(contact.getPhone());
                    UserInfoNotRegisteActivity.start(SearchLocalContactActivity.this, contact.getPhone());
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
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
