// Stand-in for Mapbox's CameraPosition: a camera's target and zoom. A value the Builder was not
// given stays null, and a camera update keeps the map's own value for it.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    /**
     * Zoom is a boxed Double that may be null here, while Mapbox's is a plain double kept
     * alongside bearing and tilt.
     */
    public final Double zoom;

    public CameraPosition(LatLng target, Double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target " + target + " zoom " + zoom;
    }

    public static final class Builder {
        private LatLng target;
        private Double zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
