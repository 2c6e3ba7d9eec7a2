/*
 * Builds notification text from a day's forecasts. Invalid forecasts are dropped,
 * PollenNotificationContent picks a pattern and up to three categories, and each category's name
 * and level placeholders are filled from the next remaining forecast. Categories or levels with no
 * match become empty strings.
 */
package app.pollen

import app.sytelio.R
import app.sytelio.common.AppEnvironment
import app.forecast.CategoryForecast
import app.forecast.DailyForecast

/**
 * Formatter that provides the message text for the pollen forecast notification
 */
class PollenNotificationFormatter {
    /**
     * Keyed by the level text; a level such as "6" has no entry and gives an empty description.
     */
    private val intensityLabels = hashMapOf(
        "0" to R.string.empty_string,
        "1" to R.string.pollen_forecast_notification_very_low,
        "2" to R.string.pollen_forecast_notification_low,
        "3" to R.string.pollen_forecast_notification_moderate,
        "4" to R.string.pollen_forecast_notification_high,
        "5" to R.string.pollen_forecast_notification_very_high
    )

    fun buildMessage(todayForecast: DailyForecast): String {
        if(todayForecast.forecasts.isEmpty()) return ""
        // Only visible forecasts with a real, nonzero level survive, so a day whose forecasts all
        // have level "0" yields an empty message.
        val todayFilteredForecasts = todayForecast.forecasts.toMutableList().filter { isValidForecast(it) }
        if(todayFilteredForecasts.isEmpty()) return ""
        return formatMessage(PollenNotificationContent(todayFilteredForecasts.toMutableList()))
    }

    private fun formatMessage(args: PollenNotificationContent): String {
        var notificationPattern = args.patternText
        // Categories are capped at min(forecast count, 3), so removeFirst never runs dry; it also
        // empties args.forecasts as it goes.
        for (category in args.categories) {
            // Each placeholder category consumes the next forecast
            val categoryForecast = args.forecasts.removeFirst()
            // Checked on the partly filled text, so only a name placed at the very start of the
            // current string is capitalized.
            val categoryName = categoryText(categoryForecast,
                startsWithPlaceholder(notificationPattern))
            val categoryDescription = descriptionFor(categoryForecast)
            notificationPattern = notificationPattern
                .replace(category.namePlaceholder, categoryName, false)
                .replace(category.levelPlaceholder, categoryDescription, false)
        }
        return notificationPattern
    }

    /** Text to be injected to pattern that represents pollen type. */
    private fun categoryText(categoryForecast: CategoryForecast, isCapitalized: Boolean): String {
        val resources = AppEnvironment.localizedResources
        val forecastCategory =
            if (isValidForecast(categoryForecast)) {
                val pollenTypeTranslation =
                    PollenTypeTranslation.values().firstOrNull { it.associatedApiCategoryJsonKey == categoryForecast.category }
                pollenTypeTranslation?.let {
                    if (isCapitalized) resources.getString(it.capitalizedKey) else resources.getString(it.nonCapitalizedKey)
                } ?: ""
            } else ""
        return forecastCategory
    }

    /** Description that represents level of pollen type */
    private fun descriptionFor(categoryForecast: CategoryForecast): String {
        return if (isValidForecast(categoryForecast)) {
            val resources = AppEnvironment.localizedResources
            val levelDescriptionId = intensityLabels.get(categoryForecast.level) ?: -1
            if (levelDescriptionId != -1) resources.getString(levelDescriptionId) else ""
        } else ""
    }

    /**
     * Needs a non-empty pattern, since first() throws on an empty string.
     */
    private fun startsWithPlaceholder(notificationPattern: String) =
        notificationPattern.first() == '{'

    /** Categories that are visible in notification and level differs from 0. */
    private fun isValidForecast(vararg categories: CategoryForecast) =
        categories.any {
            // Passes only when the forecast is visible, hasLevel is set, and its level is neither
            // the text "null" nor "0".
            val isTypeVisibleAndHasLevel =
                it.isVisible && it.hasLevel && it.level != "null"
            val isLevelNotEmpty = it.level != "0"
            isTypeVisibleAndHasLevel && isLevelNotEmpty
        }

    companion object {
        private val TAG = PollenNotificationFormatter::class.java.simpleName
    }
}
