/*
 * Saves each widget's place as JSON in widget_places, keyed by the widget id's decimal string, so
 * widget 42 uses key "42". Saving null removes the key.
 */
package app.sytelio.settings

import android.content.Context
import app.sytelio.application.BrzApplication
import app.sytelio.bl.BrzPlace

/**
 * The place each widget shows, by widget id. No place means the device's location.
 */
object PlaceStore {
    private val preferences get() = BrzApplication.context.getSharedPreferences("widget_places", Context.MODE_PRIVATE)

    fun savePlace(id: Int, place: BrzPlace?) {
        val editor = preferences.edit()
        if (place == null) editor.remove(id.toString()) else editor.putString(id.toString(), place.toJson())
        editor.apply()
    }

    fun getPlace(id: Int): BrzPlace? = preferences.getString(id.toString(), null)?.let { BrzPlace.fromJson(it) }
}
