package app.forecast

/**
 * One pollen category's forecast for a day, as read from the API's JSON.
 * Every parameter has a default, so Gson builds it through the no-argument constructor and a
 * field missing from the JSON keeps its default.
 */
data class CategoryForecast(
    /** Null when the API sends a category this app does not know. */
    val category: ForecastCategory? = null,
    /** The API's level, "0" to "5", or "null" when it has none. */
    val level: String = "null",
    val isVisible: Boolean = false,
    val hasLevel: Boolean = false
)
