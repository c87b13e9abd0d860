package com.jalbenia.im.server.user.model;

import java.util.List;

/**
 * A region and its cities, as the region list gives them.
 */
public class CountryRegion {

    private String name;
    private List<City> city;

    public String getName() {
        return name;
    }

    public List<City> getCity() {
        return city;
    }

    public static class City {
        private String name;

        public String getName() {
            return name;
        }
    }
}
