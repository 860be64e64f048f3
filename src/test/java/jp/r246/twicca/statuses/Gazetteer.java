package jp.r246.twicca.statuses;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform geocoder's backend, which Robolectric does not have: a list of named
 * places; a reverse lookup answers with the nearest ones (country line, then the place's name).
 */
@Implements(Geocoder.class)
public class Gazetteer {
    /**
     * Keeps insertion order, so places at equal distance stay in the order they were put, since
     * List.sort is stable. Putting an existing name replaces its coordinates.
     */
    private static final Map<String, double[]> places = new LinkedHashMap<>();

    public static void put(String name, double latitude, double longitude) {
        places.put(name, new double[] {latitude, longitude});
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Sorts a copy, leaving the map's order as put.
        List<Map.Entry<String, double[]>> all = new ArrayList<>(places.entrySet());
        all.sort((a, b) -> Double.compare(distance(a.getValue(), latitude, longitude), distance(b.getValue(), latitude, longitude)));
        List<Address> found = new ArrayList<>();
        // Math.min keeps subList in range when fewer places exist than asked; with no places or
        // maxResults 0 the list comes back empty.
        for (Map.Entry<String, double[]> place : all.subList(0, Math.min(maxResults, all.size()))) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Japan");
            address.setAddressLine(1, place.getKey());
            address.setLatitude(place.getValue()[0]);
            address.setLongitude(place.getValue()[1]);
            found.add(address);
        }
        return found;
    }

    private static double distance(double[] p, double latitude, double longitude) {
        // Treats degrees of latitude and longitude as flat coordinates: from 35.5,139.75 to Osaka
        // at 34.7,135.5 it gives hypot(0.8, 4.25) ≈ 4.32.
        return Math.hypot(p[0] - latitude, p[1] - longitude);
    }
}
