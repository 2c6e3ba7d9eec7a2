// Stand-in for Mapbox's CameraUpdate and CameraUpdateFactory: an update gives the camera it moves
// the map to, keeping the map's target or zoom where the new position leaves them out.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.maps.MapboxMap

fun interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition?
}

/**
 * Only newCameraPosition exists here, while Mapbox's factory has many more updates.
 */
object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { map ->
        CameraPosition(position.target ?: map.cameraPosition.target, position.zoom ?: map.cameraPosition.zoom)
    }
}
