package com.jalbenia.im.core.model;

import java.util.ArrayList;

/**
 * One page of a list reply; each subclass names the JSON key of its list and returns it from
 * getEntity.
 */
public abstract class QBEntityPaged<T> {

    public QBEntityPaged() {
    }

    public abstract ArrayList<T> getEntity();
}
