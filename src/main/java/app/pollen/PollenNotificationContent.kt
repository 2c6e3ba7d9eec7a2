package app.pollen

import app.sytelio.common.AppEnvironment
import app.forecast.CategoryForecast

/**
 * Model that represents pollen notification.
 * According to given forecasts it picks the notification pattern and the categories to fill in.
 */
internal class PollenNotificationContent(val forecasts: MutableList<CategoryForecast>) {
    val patternText: String
    val categories: List<PollenCategory>

    init {
        val resources = AppEnvironment.localizedResources
        // Index categoryCount()-1 maps 1, 2 or 3 categories to their pattern, so 4 or more
        // forecasts take the three-category pattern. No forecast falls back to ONE_FORECAST.
        val pollenForecastPattern =
            PollenForecastPattern.values().toList().getOrNull(categoryCount() - 1) ?:
            PollenForecastPattern.ONE_FORECAST
        this.patternText = resources.getString(pollenForecastPattern.patternKey)
        // This takes the first categoryCount() constants. For example, 5 forecasts give all three
        // categories and 2 forecasts give the first two.
        this.categories = PollenCategory.values().toList().subList(0, categoryCount())
    }

    /** Count of categories to be used in notification. Value mustn't be greater than [PollenCategory.values].size  **/
    private fun categoryCount() =
        if (forecasts.size > PollenCategory.values().size) PollenCategory.values().size
        else forecasts.size
}
