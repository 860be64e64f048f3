/*
 * Lets the user pick a spot on a map and returns it as a geo URI. The camera starts at the last
 * picked position saved in preferences, or else at the last known GPS or network fix, and while
 * resumed it follows live location updates from the provider chosen in preferences. Pressing the
 * pick button reverse-geocodes the camera center with a GeocodeTask. onAddressResolved then saves
 * that center as the new last position and finishes with RESULT_OK, adding the address as
 * EXTRA_TEXT when one was found.
 */
package jp.r246.twicca.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.r246.twicca.R;
import jp.r246.twicca.geocode.GeocodeListener;
import jp.r246.twicca.geocode.GeocodeTask;

public class MapLocationPicker extends FragmentActivity implements LocationListener, View.OnClickListener, GeocodeListener {

    /**
     * The private twicca preferences, opened in onCreate; they hold the last position and the
     * location settings.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    private LocationManager locationManager;
    private GoogleMap map;
    private RadioButton pickButton;
    /**
     * Set when picking starts and cleared in onAddressResolved.
     */
    private GeocodeTask geocodeTask;

    @Override
    public final void onAddressResolved(String address) {
        geocodeTask = null;

        // The returned point is the camera center at the moment the callback runs.
        final LatLng pos = map.getCameraPosition().target;

        final Intent result = new Intent();
        Uri.Builder locationUri = new Uri.Builder();
        locationUri.scheme("geo");
        final String lat = String.valueOf(pos.latitude);
        final String lng = String.valueOf(pos.longitude);
        // For example, latitude 35.6 and longitude 139.7 give the URI geo:35.6,139.7.
        locationUri.path(lat + "," + lng);
        // Stored as strings and parsed back with Double.valueOf in onCreate to place the camera
        // next time.
        prefsEditor.putString("location.last_lat", lat);
        prefsEditor.putString("location.last_lng", lng);
        prefsEditor.commit();
        result.setData(locationUri.build());
        // With no address, the caller still gets the position but no text extra.
        if (address != null) {
            result.putExtra(Intent.EXTRA_TEXT, address);
        }
        this.setResult(RESULT_OK, result);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MapPickSpot:
                // A null map means the fragment gave no map, so picking does nothing.
                if (map == null) {
                    break;
                }
                // Disabling the button blocks a second geocode while the first is running; the
                // activity finishes when it completes.
                pickButton.setEnabled(false);
                pickButton.setText(R.string.LOADING_);

                final LatLng pos = map.getCameraPosition().target;

                geocodeTask = new GeocodeTask(this, this);
                // The coordinates are passed in latitude, longitude order.
                geocodeTask.execute(new Double[]{pos.latitude, pos.longitude});
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_location_picker);

        final Intent intent = getIntent();

        pickButton = (RadioButton) findViewById(R.id.MapPickSpot);
        pickButton.setOnClickListener(this);
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            // Text from the caller, if given, replaces the button label.
            pickButton.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        prefs = getSharedPreferences("twicca", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (map == null) {
            // getMap can return null; setup is then skipped and the map field stays null.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map != null) {
                map.setMyLocationEnabled(true);

                final String savedLat = prefs.getString("location.last_lat", null);
                final String savedLng = prefs.getString("location.last_lng", null);

                CameraPosition.Builder camerapos = CameraPosition.builder();
                // Zoom 18 and tilt 0 match the values used in onLocationChanged.
                camerapos.zoom(18f);
                camerapos.tilt(0f);

                // A saved pick takes priority over any device fix.
                if ((savedLat != null) && (savedLng != null)) {
                    camerapos.target(new LatLng(Double.valueOf(savedLat), Double.valueOf(savedLng)));
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(camerapos.build()));
                } else {
                    Location l = null;
                    // GPS is tried first when enabled. If neither provider is enabled or there is
                    // no fix, the camera stays at the map's default.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        l = locationManager.getLastKnownLocation("gps");
                    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (l != null) {
                        camerapos.target(new LatLng(l.getLatitude(), l.getLongitude()));
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(camerapos.build()));
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        CameraPosition.Builder camerapos = CameraPosition.builder();
        camerapos.tilt(0f);
        camerapos.zoom(18f);
        // Each update recenters the camera, so live positions replace the starting one once they
        // arrive.
        camerapos.target(new LatLng(location.getLatitude(), location.getLongitude()));

        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(camerapos.build()));
        }
    }

    @Override
    public void onPause() {
        // Undoes both steps of onResume, so updates and keep-screen-on are active only while the
        // screen is in front.
        locationManager.removeUpdates(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // 特にすることなし
    }

    @Override
    public void onProviderEnabled(String provider) {
        // 特にすることなし
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored index follows the POSITIONING_SYSTEM array: 0 is Network, 1 is GPS.
        final boolean gps = prefs.getInt("location.positioning_system", 0) == 1;
        // A minimum time and distance of 0 ask for every update the provider sends.
        locationManager.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, this);
        // The screen is kept on only when GPS is in use and the preference is enabled.
        if (gps && prefs.getBoolean("location.keep_screen_on_gps", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        prefsEditor.remove("location.precision");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // 特にすることなし
    }
}
