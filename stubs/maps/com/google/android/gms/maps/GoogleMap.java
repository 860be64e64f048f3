// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry here
// serves: it lets map/MapLocationPicker run without the real map renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The map shown by a SupportMapFragment. Nothing is drawn: it keeps the camera position, which
 * moveCamera and animateCamera set (an animation ends where it would on the real map, at once).
 */
public final class GoogleMap {
    private CameraPosition cameraPosition =
            CameraPosition.builder().target(new LatLng(0, 0)).zoom(2f).build();
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag, unlike the real map, which throws SecurityException when
        // location permission is missing.
        myLocationEnabled = enabled;
    }
}
