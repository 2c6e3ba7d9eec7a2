// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from the extras FCM
// delivers. Keys "gcm.notification.title"/"gcm.notification.body" make up the notification;
// every other string extra is data, except FCM's own keys ("google.*", "gcm.*", "from",
// "message_type", "collapse_key").
package com.google.firebase.messaging

import android.os.Bundle

/**
 * This message gives only its data and notification, while FCM's RemoteMessage also gives the
 * sender, message id and sent time.
 */
class RemoteMessage(bundle: Bundle) {
    private val extras = Bundle(bundle)

    /** The data payload; one map for the message's lifetime, so writes to it are kept. */
    val data: MutableMap<String, String> by lazy {
        val map = LinkedHashMap<String, String>()
        for (key in extras.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key in RESERVED_KEYS) continue
            @Suppress("DEPRECATION")
            (extras.get(key) as? String)?.let { map[key] = it }
        }
        map
    }

    /** The notification payload; null for a data-only message. */
    val notification: Notification? by lazy {
        if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY)) {
            Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY))
        } else {
            null
        }
    }

    /**
     * Only title and body are kept here, while FCM's Notification also carries fields such as the
     * icon, channel id and image URL.
     */
    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        const val KEY_TITLE = "gcm.notification.title"
        const val KEY_BODY = "gcm.notification.body"
        val RESERVED_KEYS = setOf("from", "message_type", "collapse_key")
    }
}
