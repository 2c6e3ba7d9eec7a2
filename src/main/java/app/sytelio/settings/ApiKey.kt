/*
 * Reads an API key from a string resource found by name at run time; getIdentifier returns 0 when
 * no such resource exists.
 */
package app.sytelio.settings

import app.sytelio.application.BrzApplication

/**
 * API keys by name, from the string resources named api_key_<name> (res/values/api_keys.xml).
 */
object ApiKey {
    /**
     * An unknown name gives an empty key.
     */
    fun secretFor(name: String): String {
        val context = BrzApplication.context
        val id = context.resources.getIdentifier("api_key_$name", "string", context.packageName)
        return if (id != 0) context.getString(id) else ""
    }
}
