/*
 * Builds a POST request to the app/update/checkNewVersion endpoint carrying an app key, the
 * installed version code and a platform tag, and parses the reply into NewVersionInfoRespModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.NewVersionInfoRespModel;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.core.utils.VersionUtils;

import java.util.Map;

public class QueryCheckNewVersion extends JsonQuery {


    public QueryCheckNewVersion() {
        super();
        // The deserializer is set in the constructor, so it is in place before any response is
        // parsed.
        getParser().setDeserializer(NewVersionInfoRespModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "update", "checkNewVersion");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();

        putValue(params, "appKey", "YOUR_APP_KEY");
        // The version code is read from the application context each time parameters are built, so
        // App.context must be initialised by then.
        String version = VersionUtils.getVersionCode(App.context);
        putValue(params, "versionCode",version);
        putValue(params, "platform", "yingyongbao");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
