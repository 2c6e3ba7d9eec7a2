// Stand-in for Mapbox's MapboxMapOptions: the camera a new map starts with.
package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.camera.CameraPosition

class MapboxMapOptions {
    var camera: CameraPosition? = null

    fun camera(position: CameraPosition?) = apply { camera = position }
}
