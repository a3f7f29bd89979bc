/*
 * Robolectric tests hand data-only RemoteMessages to the FirebaseMessagingService that the
 * manifest registers for the messaging event, and check the notifications and activities that
 * follow. Message pushes group per chat under the tag "msg"; call pushes ring under the tag "call"
 * with the room as id, and their full-screen intent opens IncomingCallActivity, whose answer,
 * decline, call_end and timeout paths are traced. The token handoff to the page and the audio
 * reset when MainActivity is destroyed are also checked. Since App.foreground is shared, each test
 * starts it false.
 */
package ru.drabelio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Pushes handed to PushService as the manifest registers it, and what they lead to. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /**
     * The NotificationManager's shadow, read afresh at each use.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun service(): FirebaseMessagingService {
        // The service is resolved from the messaging action, so the test uses whichever class the
        // manifest names for it.
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
        return Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService::class.java)).create().get()
    }

    /**
     * Each push creates a new service instance; the pairs become the message's data bundle.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /** What a tap on [pi] starts. */
    private fun tap(pi: PendingIntent): Intent { pi.send(); return shadowOf(app).nextStartedActivity }

    /**
     * Depth-first search for a TextView whose text matches t exactly.
     */
    private fun View.withText(t: String): View? = when {
        this is TextView && text == t -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(t) }
        else -> null
    }

    // App.foreground is static, and earlier tests leave activities started: each test starts in the background.
    @Before fun background() { App.foreground = false }

    @Test fun messagePushes() {
        // Two pushes to c5 merge into one notification with both lines, and d5 gets its own, so
        // two notifications are shown.
        push("t" to "msg", "chat" to "c5", "title" to "Anna", "body" to "one")
        push("t" to "msg", "chat" to "c5", "title" to "Anna", "body" to "two")
        push("t" to "msg", "chat" to "d5", "title" to "Bob", "body" to "hi")
        assertEquals(2, nm.allNotifications.size)
        val n = nm.getNotification("msg", "c5".hashCode())
        assertEquals(Notifs.CH_MSG, n.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId))
        assertEquals(listOf("one", "two"), n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })

        // A tap opens MainActivity at #open=c5 and clears the notifications; once loaded, the same
        // intent calls zysOpen with the chat id as a quoted string.
        val open = tap(n.contentIntent)
        val c = start(open)
        assertEquals("https://messenger.example/#open=c5", shadowOf(c.get().web).lastLoadedUrl)
        assertTrue(nm.allNotifications.isEmpty())
        c.get().loaded()
        c.newIntent(open)
        assertEquals("window.zysOpen && zysOpen(\"c5\")", c.get().lastJs())
    }

    @Test fun messagePushRules() {
        push("t" to "msg", "body" to "no chat")
        // Without a title the notification is titled DRABELIO.
        assertEquals("DRABELIO", nm.getNotification("msg", "".hashCode()).extras.getString(Notification.EXTRA_TITLE))
        // Seven messages to one chat keep only the last six lines, 2 to 7.
        for (k in 1..7) push("t" to "msg", "chat" to "cap", "title" to "T", "body" to "$k")
        assertEquals((2..7).map { "$it" },
            nm.getNotification("msg", "cap".hashCode()).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        // A started activity makes App.foreground true; message and call pushes then show nothing.
        launch()
        assertTrue(App.foreground)
        push("t" to "msg", "chat" to "fg", "body" to "seen in the page")
        push("t" to "call", "room" to "8", "name" to "N")
        assertTrue(nm.allNotifications.isEmpty())
    }

    /** A call push while the app is in the background, and the call screen its full-screen intent opens. */
    private fun ring(room: Int, video: String = "0"): ActivityController<IncomingCallActivity> {
        // The call notification uses the room as its id, and the call screen is built from the
        // intent its full-screen intent would start.
        push("t" to "call", "room" to "$room", "name" to "anna", "video" to video)
        val n = nm.getNotification("call", room)
        assertEquals(Notifs.CH_CALL, n.channelId)
        return Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup()
    }

    @Test fun incomingCall() {
        // A room that is not a number shows no notification.
        push("t" to "call", "room" to "x", "name" to "Anna")
        assertTrue(nm.allNotifications.isEmpty())
        val c = ring(5, "1")
        val root = c.get().window.decorView
        // The call screen shows the name's first letter upper-cased, the name, and a video-call
        // line since video is "1".
        assertNotNull(root.withText("A"))
        assertNotNull(root.withText("anna"))
        assertNotNull(root.withText("Входящий видеозвонок · DRABELIO"))
        // Answering cancels the ringing, finishes the call screen and opens MainActivity at
        // #call=5&v=1.
        root.withText("✆")!!.performClick()
        assertNull(nm.getNotification("call", 5))
        assertTrue(c.get().isFinishing)
        val main = start(shadowOf(c.get()).nextStartedActivity)
        assertEquals("https://messenger.example/#call=5&v=1", shadowOf(main.get().web).lastLoadedUrl)

        // The notification's own answer, while the app runs in the background.
        c.pause().stop().destroy()
        main.get().loaded()
        main.pause().stop()
        ring(6).pause().stop()
        // The notification's answer reaches the running MainActivity as a new intent, which calls
        // zysJoinCall with the room and 0 for a voice call.
        main.newIntent(tap(nm.getNotification("call", 6).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)!!))
        assertEquals("window.zysJoinCall && zysJoinCall(6, 0)", main.get().lastJs())
        assertNull(nm.getNotification("call", 6))
    }

    @Test fun declineEndOrTimeOut() {
        var c = ring(7)
        c.get().window.decorView.withText("✕")!!.performClick()
        // Idling the main looper lets the decline's posted work run before the checks.
        ShadowLooper.idleMainLooper()
        assertNull(nm.getNotification("call", 7))
        assertTrue(c.get().isFinishing)

        c.pause().stop().destroy()
        c = ring(7)
        nm.getNotification("call", 7).extras.getParcelable<PendingIntent>(Notification.EXTRA_DECLINE_INTENT)!!.send()
        ShadowLooper.idleMainLooper()
        assertNull(nm.getNotification("call", 7))
        assertTrue(c.get().isFinishing)

        c.pause().stop().destroy()
        c = ring(7)
        // A call_end for another room leaves room 7 ringing.
        push("t" to "call_end", "room" to "9")
        ShadowLooper.idleMainLooper()
        assertNotNull(nm.getNotification("call", 7))
        assertFalse(c.get().isFinishing)
        push("t" to "call_end", "room" to "7")
        ShadowLooper.idleMainLooper()
        assertNull(nm.getNotification("call", 7))
        assertTrue(c.get().isFinishing)

        c.pause().stop().destroy()
        c = ring(7)
        // After 45 seconds of looper time the unanswered call screen finishes by itself.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        assertTrue(c.get().isFinishing)
    }

    @Test fun pushToken() {
        val a = launch().loaded()
        assertEquals("https://messenger.example/", shadowOf(a.web).lastLoadedUrl)
        // A token with a quote arrives in the page escaped by JSONObject.quote.
        service().onNewToken("tok\"1")
        assertEquals("window.zysPushToken && zysPushToken(\"tok\\\"1\")", a.lastJs())
    }

    @Test fun callAudioOnClose() {
        val am = app.getSystemService(AudioManager::class.java)!!
        val c = start()
        // Call audio left in communication mode with the speaker on must be reset when
        // MainActivity is destroyed.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
        c.pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        @Suppress("DEPRECATION") assertFalse(am.isSpeakerphoneOn)
    }
}
