/*
 * Searches favourites held in CollectionsDbManager's local store. A search uses the trimmed text
 * of the search box, re-run on every edit, or the fixed type code of one of six shortcuts. Every
 * result goes through showResults, which refills the single results list given to the adapter and
 * drops entries without a data bean. It then shows one of three states: the shortcuts, the list,
 * or a no-result text. Emptying the box brings the shortcuts back.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.user.adapter.MyCollectionsSearchAdapter;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Searches the favourites kept in the local store, by a typed keyword or by one of the type
 * shortcuts shown while the search box is empty.
 */
public class CollectionSearchActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private EditText editSearch;
    private View layoutFilter;
    private StickyListHeadersListView listCollections;
    private TextView tvNoResult;
    /**
     * The list given to the adapter in onCreate. showResults clears and refills it in place and
     * then notifies the adapter.
     */
    private final List<WMUserFavorites> results = new ArrayList<>();
    private MyCollectionsSearchAdapter adapter;
    private CollectionsDbManager collectionsDbManager;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CollectionSearchActivity.class));
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_search);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The store queried by both the keyword search and the type shortcuts.
        collectionsDbManager = CollectionsDbManager.getInstance(this);
        editSearch = _findViewById(R.id.edit_search);
        layoutFilter = _findViewById(R.id.layout_filter);
        listCollections = _findViewById(R.id.list_collections);
        tvNoResult = _findViewById(R.id.text_no_result);
        adapter = new MyCollectionsSearchAdapter(this, results);
        listCollections.setAdapter(adapter);
        _findViewById(R.id.text_cancel).setOnClickListener(this);
        _findViewById(R.id.tv_filter_image).setOnClickListener(this);
        _findViewById(R.id.tv_filter_voice).setOnClickListener(this);
        _findViewById(R.id.tv_filter_file).setOnClickListener(this);
        _findViewById(R.id.tv_filter_location).setOnClickListener(this);
        _findViewById(R.id.tv_filter_article).setOnClickListener(this);
        _findViewById(R.id.tv_filter_merge).setOnClickListener(this);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a box of only spaces count as empty, so "  " shows the shortcuts
                // rather than searching for blanks.
                String keyword = s.toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    showResults(null);
                } else {
                    // The store is queried again after every edit, so each typed character gives a
                    // fresh result set.
                    showResults(collectionsDbManager.getCollectionsByKeyWord(keyword));
                }
            }
        });
    }

    /**
     * A null list clears the results and shows the type shortcuts again.
     */
    private void showResults(List<WMUserFavorites> list) {
        // Cleared first so each branch starts from an empty list.
        results.clear();
        // Null and an empty list differ here. Null brings back the shortcuts, while an empty list
        // shows the no-result text.
        if (list == null) {
            layoutFilter.setVisibility(View.VISIBLE);
            listCollections.setVisibility(View.GONE);
            tvNoResult.setVisibility(View.GONE);
        } else {
            // Entries whose stored message could not be parsed have no data bean to show.
            for (WMUserFavorites favorites : list) {
                if (favorites.getDataBean() != null) {
                    results.add(favorites);
                }
            }
            layoutFilter.setVisibility(View.GONE);
            // Both views follow the filtered list. If every entry lacks a data bean, the no-result
            // text shows even though the query found rows.
            listCollections.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
            tvNoResult.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Called in both branches, so the adapter also sees the list emptied when the shortcuts
        // return.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_cancel:
                finish();
                break;
            case R.id.tv_filter_image:
                // Each shortcut passes its fixed type code to the store and leaves the search box
                // untouched.
                showResults(collectionsDbManager.getCollectionsByType("3"));
                break;
            case R.id.tv_filter_voice:
                showResults(collectionsDbManager.getCollectionsByType("2"));
                break;
            case R.id.tv_filter_file:
                showResults(collectionsDbManager.getCollectionsByType("4"));
                break;
            case R.id.tv_filter_location:
                showResults(collectionsDbManager.getCollectionsByType("9"));
                break;
            case R.id.tv_filter_article:
                showResults(collectionsDbManager.getCollectionsByType("10"));
                break;
            case R.id.tv_filter_merge:
                showResults(collectionsDbManager.getCollectionsByType("8"));
                break;
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
