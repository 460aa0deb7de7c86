/*
 * Resolves the device's city on the calling thread. locateCity takes a cached fix from
 * getLastLocation, which tries GPS only with fine permission and then the network provider. It
 * reverse-geocodes that fix to a single address with a Chinese locale and stores the resulting
 * CityInfo through Preferences. No location updates are requested, so a device without a cached
 * fix yields null. The class is a stateless singleton.
 */
package com.baidu.movie.moviepro.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.baidu.movie.moviepro.MovieApplication;
import com.baidu.movie.moviepro.Preferences;
import com.baidu.movie.moviepro.util.LogUtil;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's city from its last known location and stores it.
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    private static final LocationUtil INSTANCE = new LocationUtil();

    private LocationUtil() {
    }

    public static LocationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the last known location (GPS, then network) and its address on the calling thread,
     * and stores the city through Preferences.setCity. Returns the stored city, or null when there
     * is no permission, location or address (nothing is stored then).
     */
    public CityInfo locateCity() {
        Context context = MovieApplication.getInstance();
        Location location = getLastLocation(context);
        if (location == null) {
            LogUtil.logInfo(TAG, "no location");
            return null;
        }
        Address address = null;
        // Geocoder can throw, for example when its service is unavailable; any failure is only
        // logged, leaves address null and the method returns null without storing anything.
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
            LogUtil.logInfo(TAG, "geocoder failed " + e);
        }
        if (address == null) {
            return null;
        }
        // Falls back from locality to admin area; when both are empty no city can be named, so
        // nothing is stored.
        String name = address.getLocality();
        if (TextUtils.isEmpty(name)) {
            name = address.getAdminArea();
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // With no postal code the name also serves as the code, so a stored city never has an
        // empty cityCode.
        String code = address.getPostalCode();
        if (TextUtils.isEmpty(code)) {
            code = name;
        }
        CityInfo city = new CityInfo(code, name);
        Preferences.setCity(city);
        return city;
    }

    private Location getLastLocation(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location location = null;
        // With only coarse permission the GPS provider is not tried and the lookup goes straight
        // to the network provider.
        if (fine) {
            location = lastKnown(manager, LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private Location lastKnown(LocationManager manager, String provider) {
        // Both exceptions map to null, so getLastLocation moves on to the next provider or reports
        // no location; a SecurityException covers a permission lost after the check.
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // the device has no such provider
            return null;
        }
    }
}
