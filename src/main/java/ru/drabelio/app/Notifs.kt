/*
 * Builds and posts the app's notifications for chat messages, incoming calls and screen sharing,
 * once createChannels has registered their channels on Android 8 and later. Message notifications
 * draw on a shared per-chat history of recent lines that is read and written under a lock, and
 * clearMessages empties that history and cancels the message-tagged notifications. Call
 * notifications use the call tag and the room number as their key, so cancelCall removes the same
 * entry and then asks IncomingCallActivity to finish for that room. Every PendingIntent here is
 * built with the same update-current and immutable flags.
 */
package ru.drabelio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Три канала (Android 8+):
 * - messages: со стекингом (InboxStyle)
 * - calls: полноэкранный high importance + вибро, loop-звук
 * - screen: низкий приоритет, «идёт трансляция» с кнопкой Стоп
 */
object Notifs {
    const val CH_MSG = "messages"
    const val CH_CALL = "calls_v1"
    const val CH_SCREEN = "screen"
    const val SCREEN_ID = 7001
    private const val TAG_MSG = "msg"
    private const val TAG_CALL = "call"
    /**
     * Opaque accent colour: the literal is larger than Int's range, so toInt keeps its bits and
     * yields a negative Int.
     */
    private const val ACCENT = 0xFFFFCC33.toInt()

    fun createChannels(ctx: Context) {
        // Channels exist only from API 26. On older devices the builder's priority, sound and
        // vibration settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val msg = NotificationChannel(CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Новые сообщения в чатах"
            enableVibration(true)
        }
        val call = NotificationChannel(CH_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие звонки"
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
            // The pattern starts with no delay, then gives three 800 ms pulses with 600 ms pauses
            // between them.
            vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Low importance gives the ongoing screen-share notice no sound.
        val screen = NotificationChannel(CH_SCREEN, "Трансляция экрана", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannels(listOf(msg, call, screen))
    }

    // ---- messages ----
    private val history = HashMap<String, MutableList<String>>() // последние строки чата

    private fun post(ctx: Context, tag: String, id: Int, n: Notification) {
        // The tag keeps message and call notifications apart even when their numeric ids match. A
        // SecurityException, for example when notification permission is missing, is swallowed so
        // the caller keeps running.
        try { NotificationManagerCompat.from(ctx).notify(tag, id, n) } catch (e: SecurityException) {}
    }

    fun showMessage(ctx: Context, chat: String, title: String, body: String) {
        // Each new message in the same chat gets the same id, so it replaces that chat's previous
        // notification. The id is also used as the PendingIntent request code.
        val id = chat.hashCode()
        val lines = synchronized(history) {
            val l = history.getOrPut(chat) { mutableListOf() }
            l.add(body)
            // Keeps at most six lines: the seventh message drops the oldest one.
            while (l.size > 6) l.removeAt(0)
            // A copy is taken inside the lock, so adds from other threads cannot change the lines
            // while the notification is built.
            l.toList()
        }
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            // A per-chat action keeps the intents for different chats from matching, because
            // intent matching ignores extras.
            action = "ru.drabelio.OPEN_$chat"
            putExtra("open", chat)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pi = PendingIntent.getActivity(ctx, id, openIntent, flags())
        val style = NotificationCompat.InboxStyle()
        lines.forEach { style.addLine(it) }
        // A single line is shown in full with BigTextStyle. Two or more lines use the inbox list,
        // and setNumber shows how many there are.
        val n = NotificationCompat.Builder(ctx, CH_MSG)
            .setSmallIcon(R.drawable.ic_stat_zys).setColor(ACCENT)
            .setContentTitle(title).setContentText(body)
            .setStyle(if (lines.size > 1) style
                      else NotificationCompat.BigTextStyle().bigText(body))
            .setNumber(lines.size)
            .setAutoCancel(true).setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
        post(ctx, TAG_MSG, id, n)
    }

    fun clearMessages(ctx: Context) {
        synchronized(history) { history.clear() }
        // Uses the platform manager because NotificationManagerCompat does not expose
        // activeNotifications. Any failure is ignored.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only message-tagged entries are removed; call and screen notifications stay.
        try { nm.activeNotifications.forEach { if (it.tag == TAG_MSG) nm.cancel(it.tag, it.id) } } catch (e: Throwable) {}
    }

    // ---- calls ----
    fun showCall(ctx: Context, room: Int, name: String, video: Boolean) {
        // Each target gets the same room, name and video extras.
        fun intent(cls: Class<*>) = Intent(ctx, cls).apply {
            putExtra("room", room); putExtra("name", name); putExtra("video", video)
        }
        // The request codes room*3, room*3+1 and room*3+2 keep the three intents for a room
        // distinct. For room 5 they are 15, 16 and 17, and room 6 starts at 18.
        val full = PendingIntent.getActivity(ctx, room * 3, intent(IncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags())
        val answer = PendingIntent.getActivity(ctx, room * 3 + 1, intent(MainActivity::class.java).apply {
            action = MainActivity.ACTION_ANSWER; addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }, flags())
        val decline = PendingIntent.getBroadcast(ctx, room * 3 + 2, intent(CallActionReceiver::class.java).apply {
            action = "ru.drabelio.DECLINE"
        }, flags())
        // Falls back to a fixed caller name when name is empty.
        val caller = Person.Builder().setName(name.ifEmpty { "DRABELIO" }).setImportant(true).build()
        val n = NotificationCompat.Builder(ctx, CH_CALL)
            .setSmallIcon(R.drawable.ic_stat_zys).setColor(ACCENT)
            .setContentTitle(name)
            .setContentText(if (video) "Входящий видеозвонок" else "Входящий звонок")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(true)
            .setTimeoutAfter(45_000)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(longArrayOf(0, 800, 600, 800, 600, 800))
            .build()
        // FLAG_INSISTENT is set on the built Notification, so the sound repeats until the
        // notification is cancelled or answered.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        // The tag and room pair here is the key that cancelCall removes.
        post(ctx, TAG_CALL, room, n)
    }

    fun cancelCall(ctx: Context, room: Int) {
        try { NotificationManagerCompat.from(ctx).cancel(TAG_CALL, room) } catch (e: Throwable) {}
        IncomingCallActivity.finishFor(room)
    }

    // ---- screen ----
    fun screenNotification(ctx: Context): Notification {
        // The fixed request codes 9 and 10 separate these two intents. Stop delivers SCREEN_STOP
        // to ScreenShareService.
        val stop = PendingIntent.getService(
            ctx, 9, Intent(ctx, ScreenShareService::class.java).setAction("ru.drabelio.SCREEN_STOP"), flags())
        val open = PendingIntent.getActivity(
            ctx, 10, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), flags())
        return NotificationCompat.Builder(ctx, CH_SCREEN)
            .setSmallIcon(R.drawable.ic_stat_zys).setColor(ACCENT)
            .setContentTitle("Идёт трансляция экрана")
            .setContentText("Собеседники видят ваш экран")
            .setOngoing(true).setContentIntent(open)
            .addAction(0, "Остановить", stop)
            .build()
    }

    /**
     * Update-current refreshes extras on a reused PendingIntent. Android 12 and later require an
     * explicit mutability flag.
     */
    private fun flags() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
