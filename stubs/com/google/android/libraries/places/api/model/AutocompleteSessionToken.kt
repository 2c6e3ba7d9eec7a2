// Stand-in for the Google Places SDK's AutocompleteSessionToken: an opaque random token that
// groups requests into one session.
package com.google.android.libraries.places.api.model

import java.util.UUID

class AutocompleteSessionToken private constructor(private val token: String) {
    override fun equals(other: Any?): Boolean = other is AutocompleteSessionToken && other.token == token

    override fun hashCode(): Int = token.hashCode()

    override fun toString(): String = token

    companion object {
        @JvmStatic
        fun newInstance(): AutocompleteSessionToken = AutocompleteSessionToken(UUID.randomUUID().toString())
    }
}
