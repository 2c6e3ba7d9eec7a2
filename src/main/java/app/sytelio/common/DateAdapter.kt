/*
 * Lets Gson write and read Date values as strings in the format of the given DateFormat.
 */
package app.sytelio.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.util.Date

class DateAdapter(private val dateFormat:DateFormat) : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Both methods are synchronized because the one DateFormat is shared and DateFormat is not
     * thread-safe.
     */
    @Synchronized
    override fun serialize(date: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement = JsonPrimitive(dateFormat.format(date))

    @Synchronized
    override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Date = try {
        dateFormat.parse(jsonElement.asString)
    } catch (exception: ParseException) {
        // Wrapping the ParseException lets Gson report a bad date as a JSON parse error, with the
        // original exception kept as the cause.
        throw JsonParseException(exception)
    }
}
