package com.jalbenia.im.core.model;

import java.util.ArrayList;

/**
 * A list reply; each subclass names the JSON key of its list and returns it from getEntity.
 */
public abstract class QBEntityLimited<T> {

    public abstract ArrayList<T> getEntity();
}
