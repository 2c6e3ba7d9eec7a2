/*
 * Links each pollen ForecastCategory to two string resource ids. The capitalized name is used when
 * the name opens the notification text, and the non-capitalized one elsewhere; categories with no
 * entry get no name.
 */
package app.pollen

import app.sytelio.R
import app.forecast.ForecastCategory

internal enum class PollenTypeTranslation(val associatedApiCategoryJsonKey: ForecastCategory,
                                          val capitalizedKey: Int,
                                          val nonCapitalizedKey: Int) {
    TREE(ForecastCategory.TREE,
        R.string.pollen_forecast_notification_tree_capitalized,
        R.string.pollen_forecast_notification_tree),
        WEED(ForecastCategory.WEED,
            R.string.pollen_forecast_notification_weed_capitalized,
            R.string.pollen_forecast_notification_weed),
            GRASS(ForecastCategory.GRASS,
                R.string.pollen_forecast_notification_grass_capitalized,
                R.string.pollen_forecast_notification_grass)
}
