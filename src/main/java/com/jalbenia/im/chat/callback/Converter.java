package com.jalbenia.im.chat.callback;

/**
 * One-way conversion that turns a T value into a V value.
 */
public interface Converter<T, V> {
    /**
     * Convert from Type 'T' to Type 'V'
     */

    abstract V convert(T arg);

}
