package com.jalbenia.im.server.user.model;

import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.List;

/**
 * The reply that lists the company memberships of a user.
 */
public class UserCompanyInfoResponseModel extends SimpleResponseModel {

    private List<CompanyInfo> data;

    public List<CompanyInfo> getData() {
        return data;
    }
}
