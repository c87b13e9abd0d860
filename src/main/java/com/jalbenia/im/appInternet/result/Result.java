package com.jalbenia.im.appInternet.result;

/**
 * Handed to QBJsonParser.parseJsonResponse beside the reply; parsers read nothing from it.
 */
public class Result {
}
