/*
 * Pattern string ids for one, two and three categories. Declaration order matters because the
 * index equals the category count minus one.
 */
package app.pollen

import app.sytelio.R

internal enum class PollenForecastPattern(val patternKey: Int) {
    ONE_FORECAST(R.string.pattern_pollen_forecast_notification_fixed_1),
    TWO_FORECASTS(R.string.pattern_pollen_forecast_notification_fixed_2),
    THREE_FORECASTS(R.string.pattern_pollen_forecast_notification_fixed_3);
}
