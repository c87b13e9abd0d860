package com.jalbenia.im.core.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that remembers which rows are selected (by position).
 */
public abstract class BaseSelectableListAdapter<T> extends BaseListAdapter<T> {

    protected SparseBooleanArray selectedItems;

    public BaseSelectableListAdapter(Context context, List<T> objectsList) {
        super(context, objectsList);
        selectedItems = new SparseBooleanArray();
    }

    /** Selects the row if it was not selected, otherwise clears it, and redraws the list. */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyDataSetChanged();
    }

    public boolean isItemSelected(int position) {
        return selectedItems.get(position, false);
    }

    /** The selected items, in list order. */
    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<T>();
        for (int i = 0; i < getCount(); i++) {
            if (isItemSelected(i)) {
                selected.add(getItem(i));
            }
        }
        return selected;
    }
}
