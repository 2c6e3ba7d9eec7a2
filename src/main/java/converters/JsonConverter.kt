/*
 * Turns Gson JSON into org.json objects by reparsing its text, and turns org.json objects into
 * nested Kotlin maps and lists.
 */
package converters

import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

object JsonConverter {
    fun toJSONObject(json: JsonObject): JSONObject = JSONObject(json.toString())

    /** Nested objects become maps, arrays lists, JSON null null. */
    fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { toValue(json.get(it)) }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        // JSONObject.NULL is a sentinel object, so it is matched by equality and mapped to Kotlin
        // null.
        JSONObject.NULL -> null
        else -> value
    }
}
