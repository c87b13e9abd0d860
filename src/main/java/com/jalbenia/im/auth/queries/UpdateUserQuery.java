/*
 * PUT query to users/<id> that sends only the profile fields the given QBUser has set, on top of
 * what BaseUserQuery adds. Each field gets its own null check, so a partial user updates just
 * those fields, while empty strings are still sent.
 */
package com.jalbenia.im.auth.queries;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.users.queries.BaseUserQuery;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class UpdateUserQuery extends BaseUserQuery {

    public UpdateUserQuery(QBUser user) {
        super(user);
    }

    @Override
    public String getUrl() {
        // The user's id forms the last path segment, so the user must carry an id.
        return buildQueryUrl("users", this.user.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();

        if (this.user.getPassword() != null) {
            putValue(params, "password", this.user.getPassword());
        }

        // old_password is put on both branches: the old password when set, otherwise the new
        // password, e.g. password "a" with no old password sends old_password "a".
        if (this.user.getOldPassword() != null) {
            putValue(params, "old_password", this.user.getOldPassword());
        } else {
            putValue(params, "old_password", this.user.getPassword());
        }

        if (this.user.getFullName() != null) {
            putValue(params, "full_name", this.user.getFullName());
        }

        if (this.user.getAvatar() != null) {
            putValue(params, "avatar", this.user.getAvatar());
        }

        if (this.user.getGender() != null) {
            putValue(params, "gender", this.user.getGender());
        }

        if (this.user.getAbout() != null) {
            putValue(params, "about", this.user.getAbout());
        }

        if (this.user.getRegion() != null) {
            putValue(params, "region", this.user.getRegion());
        }

        if (this.user.getEmail() != null) {
            putValue(params, "email", this.user.getEmail());
        }
        if (this.user.getPhone() != null) {
            putValue(params, "phone", this.user.getPhone());
        }
        if (this.user.getOfficePhone() != null) {
            putValue(params, "office_phone", this.user.getOfficePhone());
        }
        if(this.user.getSip_account() !=null) {
            putValue(params, "sip_account", this.user.getSip_account());
        }
    }
}
