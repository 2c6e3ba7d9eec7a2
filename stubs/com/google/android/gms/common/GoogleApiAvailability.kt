// Stand-in for Google Play services' GoogleApiAvailability: Play services count as available
// exactly when the package com.google.android.gms is installed on the device (no version or
// enabled-state check); the error dialog is a plain AlertDialog.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {

    /**
     * Only SUCCESS or SERVICE_MISSING comes back here, so the update and disabled cases below
     * arise only from codes that callers pass in.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int =
        try {
            context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }

    fun isUserResolvableError(errorCode: Int): Boolean =
        errorCode == ConnectionResult.SERVICE_MISSING ||
            errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            errorCode == ConnectionResult.SERVICE_DISABLED

    /** The request code is kept for the caller's sake only: this dialog starts no activity. */
    @Suppress("UNUSED_PARAMETER")
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? {
        val message = when (errorCode) {
            ConnectionResult.SUCCESS -> return null
            ConnectionResult.SERVICE_MISSING -> "Google Play services are missing on this device."
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Google Play services need to be updated."
            ConnectionResult.SERVICE_DISABLED -> "Google Play services are disabled on this device."
            else -> "Google Play services are unavailable (error $errorCode)."
        }
        // The only button just dismisses the dialog. Play services' own error dialog offers to
        // install, update or enable Play services.
        return AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
