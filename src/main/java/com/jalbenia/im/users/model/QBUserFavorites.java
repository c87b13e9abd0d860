package com.jalbenia.im.users.model;

/**
 * Reply to the removal of favourites; nothing of it is read.
 */
public class QBUserFavorites {
}
