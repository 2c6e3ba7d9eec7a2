// Stand-in for Google Play services' LocationServices: hands out the fused location client
// (see FusedLocationProviderClient, which works over Android's LocationManager).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}
