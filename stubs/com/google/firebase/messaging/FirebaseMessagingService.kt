// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a started Service that
// turns each delivered intent (as FCM sends com.google.android.c2dm.intent.RECEIVE /
// com.google.firebase.MESSAGING_EVENT) into a RemoteMessage from its extras and hands it to
// onMessageReceived; an intent with action com.google.firebase.messaging.NEW_TOKEN and extra
// "token" goes to onNewToken instead. Calls run on the thread that starts the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    /**
     * FCM itself calls onMessageReceived and onNewToken on a background thread, not on the thread
     * that starts the service as here.
     */
    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.action == ACTION_NEW_TOKEN) {
                intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
            } else {
                onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    final override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
