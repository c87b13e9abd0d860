package com.jalbenia.im.server.user.model;

import com.jalbenia.im.server.auth.model.SimpleResponseModel;

/**
 * The reply to a colleague check: the shared company membership, or no data when there is none.
 */
public class IsBindRespModel extends SimpleResponseModel {

    private CompanyInfo data;

    public CompanyInfo getData() {
        return data;
    }
}
