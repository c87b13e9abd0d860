/*
 * Holds one page of favourites as a list of WMUserFavorites, next to the inherited code and
 * message.
 */
package com.jalbenia.im.server.user.model;

import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.List;

/**
 * One page of the user's favourites.
 */
public class GetUserFavoritesResponseModel extends SimpleResponseModel {

    private List<WMUserFavorites> data;

    public List<WMUserFavorites> getData() {
        return data;
    }
}
