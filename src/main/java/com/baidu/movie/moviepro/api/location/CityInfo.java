package com.baidu.movie.moviepro.api.location;

import java.io.Serializable;

/**
 * A city as the app stores it (Preferences.setCity); cityCode is the city's postal code and is
 * what the API takes as cityId.
 */
public class CityInfo implements Serializable {

    private static final long serialVersionUID = 6021843755193518924L;

    public String cityCode;

    public String cityName;

    public CityInfo() {
    }

    public CityInfo(String cityCode, String cityName) {
        this.cityCode = cityCode;
        this.cityName = cityName;
    }

    /**
     * The city used until one has been located: 北京.
     */
    public static CityInfo defaultCity() {
        return new CityInfo("100000", "北京");
    }
}
