// Stand-in for the Google Places SDK's FetchPlaceRequest: which place, which of its fields,
// and the session the request belongs to.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place

class FetchPlaceRequest private constructor(
    val placeId: String,
    val placeFields: List<Place.Field>,
    val sessionToken: AutocompleteSessionToken?,
) {
    /**
     * This builder takes only a session token, while the SDK's builder also takes a cancellation
     * token.
     */
    class Builder internal constructor(private val placeId: String, private val placeFields: List<Place.Field>) {
        private var sessionToken: AutocompleteSessionToken? = null

        fun setSessionToken(sessionToken: AutocompleteSessionToken?): Builder {
            this.sessionToken = sessionToken
            return this
        }

        fun build(): FetchPlaceRequest = FetchPlaceRequest(placeId, placeFields, sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder(placeId: String, placeFields: List<Place.Field>): Builder {
            require(placeId.isNotEmpty()) { "Place ID must not be empty" }
            return Builder(placeId, placeFields.toList())
        }
    }
}
