/*
 * Receives FCM data messages and dispatches on the "t" field. Message and call notifications are
 * shown only while the app is not in the foreground, and call_end cancels the call whatever the
 * app's state.
 */
package ru.drabelio.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Data-пуш FCM: t=msg|call|call_end. Уведомления показываем сами.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = App.savePushToken(applicationContext, token)

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        when (d["t"]) {
            "msg" -> if (!App.foreground) {
                Notifs.showMessage(this, d["chat"] ?: "", d["title"] ?: "DRABELIO", d["body"] ?: "")
            }
            "call" -> if (!App.foreground) {
                // A missing or non-numeric room ends handling without showing anything.
                val room = d["room"]?.toIntOrNull() ?: return
                Notifs.showCall(this, room, d["name"] ?: "", d["video"] == "1")
            }
            "call_end" -> d["room"]?.toIntOrNull()?.let { Notifs.cancelCall(this, it) }
        }
    }
}
