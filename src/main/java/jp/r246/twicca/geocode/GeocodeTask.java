/*
 * Reverse-geocodes a latitude and longitude pair off the UI thread with Android's Geocoder in the
 * default locale. It then hands one address line, or null, to a GeocodeListener on the UI thread.
 */
package jp.r246.twicca.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * ジオコードを行うタスク。
 */
public final class GeocodeTask extends AsyncTask <Double, Integer, String> {

    private Context context;

    private GeocodeListener listener;
    private Geocoder geocoder;

    public GeocodeTask(Context context, GeocodeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private String reverseGeocode(Double... geopoints) {
        geocoder = new Geocoder(this.context, Locale.getDefault());

        String result = null;

        try {
            // Geocoder.getFromLocation takes latitude then longitude, so callers must pass the
            // doubles in that order; only one result is requested.
            List<Address> addressList = geocoder.getFromLocation(geopoints[0], geopoints[1], 1);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                result = address.getMaxAddressLineIndex() == 1 ? address.getAddressLine(1) : null;
            }
        } catch (IOException ignored) {}

        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected final String doInBackground(Double... geopoints) {
        return reverseGeocode(geopoints);
    }

    /*
     * (非 Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected final void onPostExecute(String result) {
        this.listener.onAddressResolved(result);
    }
}
