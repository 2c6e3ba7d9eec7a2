/*
 * Turns the current air-quality sample and the last alerted one into alert text, or an empty
 * string when no alert should go out. buildAlertMessage rejects values with no category or label,
 * waits at least one hour after the previous alert, and then hands off to buildTrendMessage, which
 * compares the two categories. Lower category indices count as worse air, and only indices 0 to 2
 * are alert-worthy.
 */
package alerts

import app.sytelio.dl.BaqiSample
import app.sytelio.common.AppEnvironment
import app.sytelio.common.AirQualityLabels.translate
import java.util.Locale

class BaqiAlertMessageBuilder {

    /**
     * The caller has already checked that the previous value has a category, so the forced lookup
     * below holds. When no rule matches the result is empty, for example previous 4 and current 5.
     */
    private fun buildTrendMessage(previousBaqiAlert: BaqiSample, baqiDescription: String, baqiLevel: Int, baqiCategoryIndex: Int, elapsed: Long): String {
        val previousLevel = AppEnvironment.getAqiLevel(previousBaqiAlert.baqi)!!

        when {
            // The rules are tried from top to bottom. Previous 2 and current 1 is worse. Previous
            // 3 and current 2 also counts as worse, because it enters the alert range. Previous 1
            // and current 4 counts as improved.
            previousLevel == 2 && baqiCategoryIndex < previousLevel -> return buildWorsenedMessage(baqiDescription, baqiLevel)
            previousLevel == 1 && baqiCategoryIndex == 0 -> return buildWorsenedMessage(baqiDescription, baqiLevel)
            previousLevel > 2 && baqiCategoryIndex < 3 -> return buildWorsenedMessage(baqiDescription, baqiLevel)
            previousLevel < 3 && baqiCategoryIndex > 2 -> return buildImprovedMessage(baqiDescription, baqiLevel)
            // Staying in the same alert-range category needs at least nine hours, which is
            // 32,400,000 ms and still fits in an Int before it is compared with the Long.
            previousLevel == baqiCategoryIndex && baqiCategoryIndex < 3 && elapsed >= 9 * 60 * 60 * 1000 -> return buildStillMessage(baqiDescription, baqiLevel)
        }

        return ""
    }

    private fun buildImprovedMessage(baqiDescription: String, baqiLevel: Int): String {
        val airQualityImproved = translate("Air quality has improved. It is now")
        return "$airQualityImproved ${baqiDescription.lowercase(Locale.ROOT)} ($baqiLevel) \uD83D\uDE0C"
    }

    private fun buildWorsenedMessage(baqiDescription: String, baqiLevel: Int): String {
        val airQualityWorsened = translate("Air quality has worsened. It is now")
        return "$airQualityWorsened ${baqiDescription.lowercase(Locale.ROOT)} ($baqiLevel) \uD83D\uDE27"
    }

    private fun buildStillMessage(baqiDescription: String, baqiLevel: Int): String {
        val airQualityStill = translate("Air quality is still")
        return "$airQualityStill ${baqiDescription.lowercase(Locale.ROOT)} ($baqiLevel) \uD83D\uDE27"
    }

    fun buildAlertMessage(currentBaqiAlert: BaqiSample, previousBaqiAlert: BaqiSample?): String {
        val baqiLevel = currentBaqiAlert.baqi
        val baqiCategoryIndex: Int = AppEnvironment.getAqiLevel(baqiLevel) ?: return ""

        val baqiDescription = AppEnvironment.getAqiLabel(currentBaqiAlert.baqi)

        if (baqiDescription == "") return ""

        // If the previous value has no category, the code acts as though there were no previous
        // alert and takes the first-alert branch.
        return if (previousBaqiAlert != null && AppEnvironment.getAqiLevel(previousBaqiAlert.baqi) != null) {
            val elapsed = System.currentTimeMillis() - previousBaqiAlert.timestamp
            val oneHour = 60 * 60 * 1000

            return if (elapsed < oneHour) {
                ""
            } else {
                buildTrendMessage(previousBaqiAlert, baqiDescription, baqiLevel, baqiCategoryIndex, elapsed)
            }
        } else {
            // With no usable previous alert, only indices 0 to 2 give any text. The label is
            // lowercased and followed by the raw value in parentheses.
            if (baqiCategoryIndex < 3) {
                val airQuality = translate("Air quality is ")
                "$airQuality${baqiDescription.lowercase(Locale.ROOT)} ($baqiLevel) \uD83D\uDE27"
            } else {
                ""
            }
        }
    }
}
