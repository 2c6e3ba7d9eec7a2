package app.sytelio.common

import java.util.HashMap

/**
 * Global object containing the current translated air quality labels
 */

object AirQualityLabels {

    fun getLevels(): Array<String> {
        return levels
    }

    /**
     * Each position on the array corresponds to a level of quality
     */
    private val levels = arrayOf("poor", "low", "moderate", "good", "excellent")

    /**
     * Here lives the map with every String translated on the viewport selected language
     */
    private var translations: HashMap<*, *> = HashMap<Any, Any>()

    /**
     * Returns the key itself when no translation exists.
     */
    infix fun translate(key: String): String = translations[key]?.toString() ?: key

    /**
     * Replaces the whole map, so keys missing from the new map fall back to their raw key.
     */
    fun setTranslations(newTranslations: HashMap<*, *>) {
        translations = newTranslations
    }
}
