// Stand-in for Google Play services' ApiException: a failed API call, carrying its status code.
package com.google.android.gms.common.api

/**
 * Built here from a bare status code, while Play services' ApiException is built from a Status.
 */
open class ApiException(val statusCode: Int, statusMessage: String? = null) :
    Exception(if (statusMessage == null) "$statusCode" else "$statusCode: $statusMessage")
