/*
 * PUT request that updates a user's profile at the URL built from "user" and the user's id, and
 * parses the reply as UserInfoResponseModel. Optional profile fields are added to the parameters
 * only when they are non-null.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;

import java.util.Map;

public class QueryChangeUserInfo extends JsonQuery {

    private QBUser user;
    public QueryChangeUserInfo(QBUser user) {
        this.user = user;
        this.getParser().setDeserializer(UserInfoResponseModel.class);
    }

    @Override
    public String getUrl() {
        // user must be non-null here, because its id forms the last path segment.
        return buildDemoQueryUrl("user", user.getId());
    }


    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> postParams = request.getParameters();
        if(user.getPassword() != null){
            putValue(postParams, "password", user.getPassword());
        }

        // When no old password is set, the password field is sent as oldPassword instead, and that
        // value may itself be null.
        if(user.getOldPassword() != null){
            putValue(postParams, "oldPassword", user.getOldPassword());
        }else{
            putValue(postParams, "oldPassword", user.getPassword());
        }
        if(user.getFullName() != null){
            putValue(postParams, "fullName", user.getFullName());
        }
        if(user.getAvatar() != null){
            putValue(postParams, "avatar", user.getAvatar());
        }
        if(user.getGender() != null){
            putValue(postParams, "gender", user.getGender());
        }
        if(user.getAbout() != null){
            putValue(postParams, "about", user.getAbout());
        }
        if(user.getRegion() != null){
            putValue(postParams, "region", user.getRegion());
        }
        if(user.getEmail() != null){
            putValue(postParams, "email", user.getEmail());
        }
        // Unlike the fields above, phone and login are passed on without a null check.
        putValue(postParams, "phone", user.getPhone());
        putValue(postParams, "login", user.getLogin());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

}
