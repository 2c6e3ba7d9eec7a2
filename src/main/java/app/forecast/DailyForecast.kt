package app.forecast

/**
 * The pollen forecast of one day, one entry per category, as read from the API's JSON.
 */
data class DailyForecast(
    /** The day the forecast is for, as the API writes it (yyyy-MM-dd). */
    val date: String = "",
    val forecasts: List<CategoryForecast> = emptyList()
)
