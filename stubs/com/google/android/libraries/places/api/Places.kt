// Stand-in for the Google Places SDK's entry point: initialize with an API key, then create a
// client, which answers place details from the data file places.json on the class path
// (see PlacesClient). The key is kept but never checked against any service.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    @Volatile
    private var apiKey: String? = null

    /**
     * The context is ignored in this stub, while the SDK uses it to set up the client.
     */
    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        require(apiKey.isNotEmpty()) { "API key must not be empty" }
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(isInitialized()) { "Places must be initialized first" }
        return PlacesClient.fromDataFile()
    }
}
