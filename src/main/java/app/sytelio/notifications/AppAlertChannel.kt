/*
 * Describes one notification channel together with its notification id and request code; @Keep
 * preserves it under code shrinking.
 */
package app.sytelio.notifications

import androidx.annotation.Keep

@Keep
data class AppAlertChannel(
    val notificationId: Int,
    val requestCode: Int,
    val channelId: String,
    val channelName: String,
    val channelDescription: String
)
