/*
 * Writes BAQI values into a widget's RemoteViews. setBaqi picks the gauge image from the level
 * AppEnvironment gives, and blanks the text when there is no level.
 */
package widgetviews

import android.view.View
import android.widget.RemoteViews
import app.sytelio.R
import app.sytelio.common.AppEnvironment

/**
 * The widget's gauge: its background by air-quality level, the BAQI number and the level's label,
 * and the location icon.
 */
object WidgetGauge {
    /**
     * Indexed by level, from poor at 0 to excellent at 4, so a level must lie in 0..4 or the
     * lookup throws.
     */
    private val levelGauges = intArrayOf(
        R.drawable.widget_baqi_gauge_1_poor,
        R.drawable.widget_baqi_gauge_2_low,
        R.drawable.widget_baqi_gauge_3_moderate,
        R.drawable.widget_baqi_gauge_4_good,
        R.drawable.widget_baqi_gauge_5_excellent,
    )

    fun setGaugeBackground(views: RemoteViews, drawableId: Int) {
        views.setImageViewResource(R.id.img_baqi_gauge, drawableId)
    }

    /**
     * A BAQI outside 0..100 (none yet) keeps the empty gauge and shows no number.
     */
    fun setBaqi(views: RemoteViews, baqi: Int) {
        val level = AppEnvironment.getAqiLevel(baqi)
        if (level == null) {
            setGaugeBackground(views, R.drawable.widget_baqi_gauge_0_none)
            // Both texts are set to empty rather than left as they were.
            views.setTextViewText(R.id.txt_baqi_level, "")
            views.setTextViewText(R.id.txt_baqi_description, "")
            return
        }
        setGaugeBackground(views, levelGauges[level])
        views.setTextViewText(R.id.txt_baqi_level, baqi.toString())
        views.setTextViewText(R.id.txt_baqi_description, AppEnvironment.getAqiLabel(baqi))
    }

    fun setLocationIcon(views: RemoteViews, drawableId: Int) {
        views.setImageViewResource(R.id.ic_error, drawableId)
        // The icon view is made visible here, and nothing in this object hides it again.
        views.setViewVisibility(R.id.ic_error, View.VISIBLE)
    }
}
