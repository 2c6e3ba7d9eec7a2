// Stand-in for Mapbox's LatLng: a latitude and longitude in degrees.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
