/*
 * Turns a location response into a map from each region name to the names of its cities.
 * parseJsonResponse takes the raw body and passes it to parseData. parseData reads the "data"
 * field as a JSON array and maps each element to a CountryRegion with Gson. The outer method then
 * flattens those objects into plain name lists.
 */
package com.jalbenia.im.server.user.parsers;

import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.log.LogUtils;
import com.jalbenia.im.server.user.model.CountryRegion;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMLocationJsonParser extends QBJsonParser {
    public WMLocationJsonParser(JsonQuery query) {
        super(query);
    }

    /**
     * The "data" field is read as a string and parsed again as an array, so it must hold array
     * text. Any exception stops the loop, and the regions parsed so far are returned. A missing
     * field gives an empty list.
     */
    public ArrayList<CountryRegion> parseData(String json) {
        ArrayList<CountryRegion> datas = new ArrayList();
        try {
            JSONObject ob = new JSONObject(json);
            String msg = ob.getString("data");
            JSONArray ja = new JSONArray(msg);
            Gson gson = new Gson();
            for (int i = 0; i < ja.length(); i ++) {
                CountryRegion bean = null;
                bean = gson.fromJson(ja.optJSONObject(i).toString(), CountryRegion.class);
                datas.add(bean);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }


    @Override
    public Map<String, ArrayList<String>> parseJsonResponse(RestResponse response, Result result) {
        // A LinkedHashMap keeps the regions in server order. If two regions share a name, the
        // later city list replaces the earlier one, but the key keeps its first position.
        Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        // A null response returns an empty map rather than null.
        if (response != null) {
            String rspStr = response.getRawBody();
            LogUtils.e("CountryRegion========" , rspStr);
            ArrayList<CountryRegion> countryRegions = this.parseData(rspStr);
            for(int i = 0; i< countryRegions.size(); i ++){
                String countryRegion = countryRegions.get(i).getName();
                // For example, region "A" with cities "x" and "y" becomes the entry "A" -> ["x",
                // "y"].
                ArrayList<String> areaList = new ArrayList<>();
                for(int j = 0; j< countryRegions.get(i).getCity().size(); j ++){
                    String area = countryRegions.get(i).getCity().get(j).getName();
                    areaList.add(area);
                }

                map.put(countryRegion, areaList);
            }

            return  map;
        }

        return map;
    }
}
