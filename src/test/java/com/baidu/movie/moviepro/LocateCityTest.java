/*
 * Checks the start-up location flow. A launched LoaderActivity requests ACCESS_FINE_LOCATION with
 * code 100. When the answer is granted and the simulated GPS fix lies inside the shadow geocoder's
 * single known area, Preferences stores that city's code and name, and the warehouse page shows
 * it. The second test keeps a seeded city when there is no fix, an unknown place or a denial. It
 * also shows that a fresh launch with the permission already held asks nothing yet updates the
 * city. deviceAt feeds fixes through the location manager's shadow, and answer plays the system's
 * permission callback.
 */
package com.baidu.movie.moviepro;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.movie.moviepro.api.location.CityInfo;
import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.module.boxoffice.WarehouseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** At start the app asks for the location permission and stores the device's city. */
@Config(shadows = LocateCityTest.OnePlaceGeocoder.class)
public class LocateCityTest extends AppTestBase {

    /** A geocoder that knows one place, the centre of Shanghai. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation through the class's Config shadows. Only coordinates
         * within 0.1 degrees of both 31.23 and 121.47 yield an address, so (0, 0) yields an empty
         * list. The postal code set here is what the first test reads back as the stored city
         * code.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (Math.abs(latitude - 31.23) < 0.1 && Math.abs(longitude - 121.47) < 0.1) {
                Address address = new Address(Locale.CHINA);
                address.setAdminArea("上海市");
                address.setLocality("上海市");
                address.setPostalCode("200000");
                found.add(address);
            }
            return found;
        }
    }

    @Test
    public void grantedPermissionStoresTheDeviceCity() {
        LoaderActivity home = launch(null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The request code must match the 100 that answer hands back to the activity.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertNull(Preferences.getCity());

        // The fix is simulated before the answer so a location is available when the result
        // handler runs.
        deviceAt(home, 31.23, 121.47);
        answer(home, true);
        assertEquals("200000", Preferences.getCity().cityCode);
        assertEquals("上海市", Preferences.getCity().cityName);

        // The extra names the fragment class the activity hosts instead of the home screen.
        Intent warehouse = new Intent().putExtra("LoaderActivity.Target", WarehouseFragment.class.getName());
        TextView city = (TextView) root(launch(warehouse)).findViewById(R.id.city_text);
        assertEquals("上海市", city.getText().toString());
    }

    @Test
    public void cityStaysWithoutPermissionOrPlaceAndIsFoundAtStartWhenAllowed() {
        LoaderActivity home = launch(null);
        Preferences.setCity(new CityInfo("510000", "广州"));
        // Granted, but no fix has been simulated in this test yet, so the seeded city must
        // survive.
        answer(home, true); // no location yet
        deviceAt(home, 0, 0); // a place the geocoder does not know
        answer(home, true);
        // A grant from the earlier answers is not undone by answering false, so the permission is
        // revoked explicitly first.
        shadowOf(home.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        deviceAt(home, 31.23, 121.47);
        answer(home, false);
        assertEquals("广州", Preferences.getCity().cityName);

        // With the permission already held, a fresh launch makes no request yet still takes the
        // last simulated fix, which the geocoder resolves to 上海市.
        shadowOf(home.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LoaderActivity next = launch(null);
        assertNull(shadowOf(next).getLastRequestedPermission());
        assertEquals("上海市", Preferences.getCity().cityName);
    }

    private static void deviceAt(LoaderActivity home, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The user answers the permission request; the system hands the answer to the activity. */
    private static void answer(LoaderActivity home, boolean granted) {
        // Granting on the application before the callback lets permission checks made inside the
        // handler see it. A false answer leaves the application's permission state as it was.
        if (granted) {
            shadowOf(home.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        }
        home.onRequestPermissionsResult(100, new String[] {ACCESS_FINE_LOCATION},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the work the handler posted to the main looper, such as storing the city.
        idle();
    }
}
