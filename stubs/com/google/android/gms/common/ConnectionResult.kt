// Stand-in for Google Play services' ConnectionResult: the status codes that
// GoogleApiAvailability answers with (only the ones the app and the stand-ins use).
package com.google.android.gms.common

/**
 * Holds only the constants and cannot be instantiated, unlike Play services' ConnectionResult,
 * which wraps an error code.
 */
class ConnectionResult private constructor() {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
        const val SERVICE_VERSION_UPDATE_REQUIRED = 2
        const val SERVICE_DISABLED = 3
    }
}
