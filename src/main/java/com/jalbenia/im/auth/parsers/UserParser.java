/*
 * Parses a user response with the base JSON parser, then hands the QBUser the query was built from
 * to the parsed user's copyFieldsTo. The object returned is the newly parsed user, not the query's
 * original.
 */
package com.jalbenia.im.auth.parsers;

import android.os.Bundle;

import com.jalbenia.im.contacts.model.QBUser;

import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;

public class UserParser extends QBJsonParser {

	private final QBUser template;

	public UserParser(JsonQuery jsonQuery) {
		super(jsonQuery);

		// The query's original object must be a QBUser, otherwise construction throws
		// ClassCastException.
		this.template = (QBUser) jsonQuery.getOriginalObject();
	}

	@Override
	public Object parse(RestResponse restResponse, Bundle params) {
		return parseUser(restResponse, params);
	}

	public QBUser parseUser(RestResponse restResponse, Bundle params) {
		QBUser qbUser = (QBUser)super.parse(restResponse, params);

		qbUser.copyFieldsTo(template);

		return qbUser;
	}
}
