/*
 * Saves contacts with a POST to contacts/saveContactsSchema. The contact list and owner id are
 * packed into one map, written as JSON by Gson, and sent as the contactsJson parameter, the same
 * payload shape the remove query uses.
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

public class SaveContactsQuery extends JsonQuery {


    private List<QBContact> contacts;
    private String ownerId;

    public SaveContactsQuery(List<QBContact> contacts, String userId) {

        this.contacts = contacts;
        this.ownerId = userId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("contacts", "saveContactsSchema");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // The owner id travels inside the JSON under id, not as its own request parameter. Each
        // QBContact is written using Gson's default field rules.
        Gson gson = new Gson();
        Map<String, Object> map = new HashMap<>();
        map.put("contactsSchemas", contacts);
        map.put("id", ownerId);
        String json = gson.toJson(map);
        putValue(params, "contactsJson", json);
    }


}
