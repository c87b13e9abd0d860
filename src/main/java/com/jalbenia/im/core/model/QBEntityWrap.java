package com.jalbenia.im.core.model;

/**
 * A reply that wraps one entity.
 */
public interface QBEntityWrap<T> {

    T getEntity();
}
