/*
 * Wraps LocalBroadcastManager: register builds an ActionReceiver for a set of actions and attaches
 * the listener, and send posts an action, with optional extras, to receivers in the same process.
 * Each receiver hands matching intents to its one listener together with itself.
 */
package app.sytelio.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sytelio.application.BrzApplication

/**
 * Interaction events delivered through local broadcasts
 */
class Broadcasts {

    interface BroadcastListener {
        fun onBroadcast(intent: Intent, receiver: ActionReceiver)
    }

    class ActionReceiver(private val actions: Collection<String>) : BroadcastReceiver() {

        private var listener: BroadcastListener? = null

        init {
            // Registration happens in the constructor, so the receiver is live before register
            // attaches its listener; with no actions nothing is registered.
            if (!actions.isEmpty()) {
                val intentFilter = IntentFilter()
                for (action in actions) {
                    intentFilter.addAction(action)
                }
                LocalBroadcastManager.getInstance(BrzApplication.context).registerReceiver(this, intentFilter)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            dispatch(intent)
        }

        private fun dispatch(intent: Intent?) {
            if (listener == null) {
                Logger.logError(classKey, "onBroadcastReceived: Missing listener! Intent == " + intent!!)
                return
            }
            // Intents without an action are dropped, just as intents arriving while no listener is
            // set are logged and dropped.
            if (intent == null || TextUtils.isEmpty(intent.action)) {
                return
            }
            listener!!.onBroadcast(intent, this)
        }

        fun setListener(listener: BroadcastListener) {
            this.listener = listener
        }

        override fun toString(): String {
            return actions.toString()
        }
    }

    companion object {

        private val classKey = "javaClass"

        fun register(listener: BroadcastListener, vararg actions: String): ActionReceiver {
            val receiver = ActionReceiver(actions.asList())
            receiver.setListener(listener)
            return receiver
        }

        fun send(action: String, bundle: Bundle? = null, context: Context? = null) {
            // Without a context argument the application context is used; the bundle is attached
            // only when it holds at least one entry, so an empty bundle and null behave the same.
            val applicationContext = context ?: BrzApplication.context
            val intent: Intent = Intent(applicationContext, Broadcasts::class.java).setAction(action)
            bundle?.takeIf { it.size() > 0 }?.let { intent.putExtras(it) }
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }
    }
}
