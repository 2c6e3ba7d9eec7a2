// Stand-in for Google Play services' FusedLocationProviderClient, worked over Android's
// LocationManager: the last location is the newest last-known fix of the enabled providers, and
// updates for a PendingIntent are registered with the GPS provider (network when GPS is absent).
// Fixes are never batched here, so a flush has nothing to deliver.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

/**
 * The real client can also cancel updates with removeLocationUpdates, but this one has no way to
 * unregister a PendingIntent once it is registered.
 */
class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun flushLocations(): Task<Void?> = Task.forResult(null)

    /** Fails with the SecurityException when location permission is missing. */
    val lastLocation: Task<Location?>
        get() = try {
            val manager = locationManager
            val enabled = manager.getProviders(true)
            val newest = LAST_LOCATION_PROVIDERS
                .filter { it in enabled }
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            Task.forResult(newest)
        } catch (e: SecurityException) {
            Task.forException(e)
        }

    /**
     * Registers [pendingIntent] for fixes every [LocationRequest.interval] ms; LocationManager
     * then sends it intents carrying the fix (read them with LocationResult.extractResult).
     * Throws SecurityException when location permission is missing.
     */
    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void?> {
        val manager = locationManager
        val providers = manager.allProviders
        val provider = when {
            LocationManager.GPS_PROVIDER in providers -> LocationManager.GPS_PROVIDER
            LocationManager.NETWORK_PROVIDER in providers -> LocationManager.NETWORK_PROVIDER
            else -> return Task.forException(IllegalStateException("No GPS or network location provider"))
        }
        // Only the interval is passed on. The request's priority, fastest interval and max wait
        // time are ignored, and GPS is chosen first whatever the priority, while the fused
        // provider honours them.
        manager.requestLocationUpdates(provider, request.interval, 0f, pendingIntent)
        return Task.forResult(null)
    }

    private companion object {
        val LAST_LOCATION_PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
    }
}
