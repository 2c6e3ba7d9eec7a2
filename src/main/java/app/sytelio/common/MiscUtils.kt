/*
 * Small extensions: an imperial-country check by country code, label translation through
 * AirQualityLabels, and decimal rounding by scaling with a power of ten.
 */
package app.sytelio.common

import java.util.Locale
import kotlin.math.round

fun Locale.isImperialCountry(): Boolean = when (country.uppercase(this)) {
    "MM" -> true //Myanmar
    "LR" -> true//	Liberia
    "US" -> true//	United States
    else -> false
}

fun String.translate(): String = AirQualityLabels.translate(this)

/**
 * 3.14159.roundTo(2) goes 314.159, 314.0, 3.14; kotlin.math.round sends halves to even, and
 * negative decimals leave the multiplier at 1.
 */
fun Double.roundTo(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return round(this * multiplier) / multiplier
}
