// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry here
// serves: it lets map/MapLocationPicker run without the real map renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A move of the camera, applied by GoogleMap.moveCamera or animateCamera.
 */
public final class CameraUpdate {
    /**
     * The real class wraps the map renderer's own object, not a CameraPosition.
     */
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
