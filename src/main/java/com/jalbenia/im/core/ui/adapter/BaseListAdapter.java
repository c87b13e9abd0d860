package com.jalbenia.im.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list of items it shares with its owner: subclasses bind the rows in
 * getView with the inflater and context kept here.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> objectsList;

    public BaseListAdapter(Context context, List<T> objectsList) {
        this.context = context;
        this.objectsList = objectsList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return objectsList == null ? 0 : objectsList.size();
    }

    @Override
    public T getItem(int position) {
        return objectsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getList() {
        return objectsList;
    }

    public void add(T item) {
        objectsList.add(item);
        notifyDataSetChanged();
    }

    /** Puts the items before the ones shown, as a page of older history comes in. */
    public void addList(List<T> items) {
        objectsList.addAll(0, items);
        notifyDataSetChanged();
    }
}
