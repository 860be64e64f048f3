// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry here
// serves: it lets map/MapLocationPicker run without the real map renderer.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the point at the centre of the map, the zoom level and the tilt.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;

    private CameraPosition(LatLng target, float zoom, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the parts of a camera position.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            // This build has no checks, unlike the real one, which rejects a null target and a
            // tilt outside 0 to 90.
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
