package com.jalbenia.im.appInternet;

/**
 * The HTTP verbs a query can use; toString() gives the verb itself.
 */
public enum RestMethod {
    GET, POST, PUT, DELETE
}
