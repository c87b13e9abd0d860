/*
 * ArrayList with varargs add and remove helpers and a way to join its elements with commas, using
 * each element's toString.
 */
package com.jalbenia.im.core.helper;

import com.jalbenia.im.wemeeting.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringifyArrayList<T> extends ArrayList<T> {

    public StringifyArrayList() {
    }

    public StringifyArrayList(Collection<? extends T> c) {
        super(c);
    }

    public void add(T... elements) {
        List<T> elementsList = Arrays.asList(elements);
        addAll(elementsList);
    }

    /**
     * removeAll drops every occurrence of each given element, not just the first one.
     */
    public void remove(T... elements) {
        List<T> elementsList = Arrays.asList(elements);
        removeAll(elementsList);
    }

    public String getItemsAsString() {
        return android.text.TextUtils.join(",", this);
    }

    /**
     * Gives null instead of text when the list is empty or when StringUtils.isEmpty accepts the
     * joined string.
     */
    public String getItemsAsStringOrNull() {
        String joined = "";
        if (this.size() > 0) joined = android.text.TextUtils.join(",", this);
        if (StringUtils.isEmpty(joined)) joined = null;

        return joined;
    }
}
