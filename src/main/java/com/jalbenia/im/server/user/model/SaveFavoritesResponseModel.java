package com.jalbenia.im.server.user.model;

import com.jalbenia.im.server.auth.model.SimpleResponseModel;

/**
 * The reply to saving a favourite: the stored favourite.
 */
public class SaveFavoritesResponseModel extends SimpleResponseModel {

    private WMUserFavorites data;

    public WMUserFavorites getData() {
        return data;
    }
}
