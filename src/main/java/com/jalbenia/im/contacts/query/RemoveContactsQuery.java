/*
 * Removes contacts with a POST to contacts/removeContactsSchema. setParams does not send one
 * parameter per field. It wraps the contact list and the owner id in one map, turns that map into
 * JSON with Gson, and sends the text under the single key contactsJson.
 */
package com.jalbenia.im.contacts.query;

import com.jalbenia.im.contacts.model.QBContact;
import com.google.gson.Gson;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveContactsQuery extends JsonQuery {


    private String ownerId;
    private List<QBContact> contacts;

    public RemoveContactsQuery(List<QBContact> contacts, String userId) {
        this.ownerId = userId;
        this.contacts = contacts;

    }

    @Override
    public String getUrl() {
        return buildQueryUrl("contacts", "removeContactsSchema");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();

        // The output looks like {"contactsSchemas":[...],"id":"7"}. HashMap may emit the two keys
        // in either order, and by default Gson leaves out an entry whose value is null.
        Gson gson = new Gson();
        Map<String, Object> map = new HashMap<>();
        map.put("contactsSchemas", contacts);
        map.put("id", ownerId);
        String json = gson.toJson(map);
        putValue(params, "contactsJson", json);
    }


}
