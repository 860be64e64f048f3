// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry here
// serves: it lets map/MapLocationPicker run without the real map renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Makes camera updates.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** An update that puts the camera at the given position. */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        // This works with no setup, unlike the real factory, which throws until the maps library
        // is initialised.
        return new CameraUpdate(cameraPosition);
    }
}
