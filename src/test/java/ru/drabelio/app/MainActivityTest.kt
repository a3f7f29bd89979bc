/*
 * Robolectric tests drive MainActivity the way Android starts it and check what the page sees: the
 * loaded URL and link routing, scripts held until the page loads, back handling, the offline page,
 * camera and microphone requests, the file chooser, downloads, screen sharing through the bridge,
 * and version and settings. Top-level helpers launch, start, loaded and lastJs resolve the
 * activity from the manifest and are also used by PushServiceTest and StartApp. System dialogs are
 * answered by feeding activity results straight to the activity's shadow.
 */
package ru.drabelio.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The application Robolectric creates for the running test.
 */
val app get() = RuntimeEnvironment.getApplication()

/**
 * The launcher intent comes from the manifest, so tests start whichever activity class it names;
 * !! fails the test if there is none.
 */
fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** MainActivity as Android starts it: from the manifest's launcher intent, or from [i]. */
fun start(i: Intent = launcher()) =
    Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(MainActivity::class.java), i).setup()

/**
 * Extras given by extra are added to the launcher intent before the activity is set up.
 */
fun launch(extra: Intent.() -> Unit = {}) = start(launcher().apply(extra)).get()

/** The page has loaded: what js() sends runs at once. */
fun MainActivity.loaded() = apply { shadowOf(web).webViewClient.onPageFinished(web, "") }

/** The script that the page ran last. */
fun MainActivity.lastJs(): String? { ShadowLooper.idleMainLooper(); return shadowOf(web).lastEvaluatedJavascript }

/** MainActivity as the manifest's launcher intent starts it, and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A main-frame GET with a user gesture, enough for shouldOverrideUrlLoading and
     * onReceivedError.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test fun opensTheMessenger() {
        // The "open" extra "a b" becomes the URL fragment open=a%20b, with the space
        // percent-encoded.
        val a = launch { putExtra("open", "a b") }
        // singleTask: later intents reach this MainActivity's onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.packageManager.getActivityInfo(a.componentName, 0).launchMode)
        val w = shadowOf(a.web)
        assertEquals("https://messenger.example/#open=a%20b", w.lastLoadedUrl)
        // The WebView's user agent gets the app's version suffix appended.
        assertTrue(a.web.settings.userAgentString.endsWith(" DRABELIO-Android/1.0"))
        val client = w.webViewClient
        // A link on the messenger host stays in the WebView (false); another host is taken over
        // and started as an activity with that URL as data.
        assertFalse(client.shouldOverrideUrlLoading(a.web, req("https://messenger.example/c")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, req("https://other.example/f")))
        assertEquals(Uri.parse("https://other.example/f"), shadowOf(a).nextStartedActivity.data)

        // Scripts wait for the page.
        a.js("one()"); ShadowLooper.idleMainLooper()
        // Before onPageFinished, js() queues the script instead of running it.
        assertNull(w.lastEvaluatedJavascript)
        client.onPageFinished(a.web, w.lastLoadedUrl)
        assertEquals("one()", w.lastEvaluatedJavascript)

        // Back goes to the page; when the page doesn't take it, the app goes to the background.
        a.onBackPressedDispatcher.onBackPressed()
        // The page's answer to back comes through the evaluate callback: "1" means the page used
        // it, "null" means it did not and the task moves to the back.
        w.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressedDispatcher.onBackPressed()
        w.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(a).isTaskMovedToBack)

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a main-frame error replaces the page with an
        // offline page.
        client.onReceivedError(a.web, req(w.lastLoadedUrl), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        // The offline page is loaded as data and links back to the messenger root.
        assertTrue(w.lastLoadDataWithBaseURL.data.contains("href=\"https://messenger.example/\""))
        // The failed page and the offline page finish; scripts wait until «Повторить» loads the messenger.
        client.onPageFinished(a.web, w.lastLoadedUrl)
        client.onPageFinished(a.web, "about:blank")
        a.js("two()"); ShadowLooper.idleMainLooper()
        // two() stays queued, since neither the failed page nor the offline page counts as loaded.
        assertNotEquals("two()", w.lastEvaluatedJavascript)
        // Starting and finishing the messenger URL again marks the page loaded and runs the queued
        // script.
        client.onPageStarted(a.web, "https://messenger.example/", null)
        client.onPageFinished(a.web, "https://messenger.example/")
        assertEquals("two()", w.lastEvaluatedJavascript)
    }

    /**
     * Records what the activity grants or denies for a request from host.
     */
    private class Perm(val host: String, vararg val res: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://$host/")
        override fun getResources() = res
        override fun grant(r: Array<String>) { granted = r.toList() }
        override fun deny() { denied = true }
    }

    /** Answers the activity's open permission request as the system does. */
    private fun answer(a: Activity, vararg results: Int) {
        // Builds the result the system sends for a runtime permission request, with results given
        // as 0 for granted and -1 for denied, per the permission names asked.
        val r = shadowOf(a).lastRequestedPermission
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    @Test fun cameraAndMicrophone() {
        val a = launch()
        // The launch first asks for notifications; answering it clears that request so the next
        // one seen is the camera and microphone request.
        answer(a, -1) // notifications
        val chrome = shadowOf(a.web).webChromeClient
        val p = Perm(Config.HOST, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(p)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // The user allows the camera and refuses the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The shadow holds the camera as granted and the results are 0 and -1, so only the video
        // resource is passed to grant().
        answer(a, 0, -1)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), p.granted)

        val mic = Perm(Config.HOST, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        // With the microphone refused, the request is denied rather than granted with nothing.
        answer(a, -1)
        assertTrue(mic.denied)

        // A request from another host is denied at once, without asking the user.
        val other = Perm("other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test fun fileUpload() {
        // Robolectric has no WebView provider; the system's one turns a chooser's result into its URI.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        // The fake provider goes into WebViewFactory's static field and is cleared at the end so
        // later tests see no provider.
        val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        provider.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        val got = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val file = Uri.parse("content://media/1")
        // The first chooser returns the picked file; the second is cancelled and its callback gets
        // null, so got holds [file] then null.
        assertTrue(chrome.onShowFileChooser(a.web, { got.add(it?.toList()) }, params))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(chrome.onShowFileChooser(a.web, { got.add(it?.toList()) }, params))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), got)
        provider.set(null, null)
    }

    @Test fun download() {
        val a = launch()
        val url = "https://messenger.example/f/report.pdf"
        // The cookie set for the URL must be copied onto the download request as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=7")
        shadowOf(a.web).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val r = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), r.uri)
        assertTrue(r.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=7") })
        // The toast shows the name taken from the Content-Disposition header.
        assertEquals("Скачивание: report.pdf", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The Bridge the activity registered under the name the page uses.
     */
    private fun MainActivity.page() = shadowOf(web).getJavascriptInterface("ZysAndroid") as Bridge

    @Test fun screenSharing() {
        val a = launch().loaded()
        val page = a.page()
        val state = { s: String -> "window.zysScreenState && zysScreenState('$s')" }
        // Starting before any consent reports error; a cancelled consent reports denied, an
        // accepted one granted.
        page.startScreen(720, 15, "[]")
        assertEquals(state("error"), a.lastJs())
        page.requestScreen()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(state("denied"), a.lastJs())
        page.requestScreen()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent("consent"))
        assertEquals(state("granted"), a.lastJs())

        val ice = """[{"urls":["turn:turn.example:3478"],"username":"u","credential":"c"}]"""
        // The service intent carries q, fps, ice and the consent intent, which is recognised here
        // by its action "consent".
        page.startScreen(720, 15, ice)
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf(720, 15, ice, "consent"), listOf(start.getIntExtra("q", 0), start.getIntExtra("fps", 0),
            start.getStringExtra("ice"), start.getParcelableExtra<Intent>("data")!!.action))
        // Starting the service with that intent shows the foreground notification with
        // Notifs.SCREEN_ID.
        val s = shadowOf(Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1).get())
        assertEquals(Notifs.SCREEN_ID, s.lastForegroundNotificationId)
        // WebRTC's native engine doesn't load on the JVM: here the start ends in 'error', and a clean stop.
        assertEquals(state("error"), a.lastJs())
        // The error path leaves the foreground, removes the notification and stops the service.
        assertTrue(s.isForegroundStopped && s.notificationShouldRemoved && s.isStoppedBySelf)

        // The notification's «Остановить» and the page's stopScreen send the same stop.
        val n = Notifs.screenNotification(app)
        assertEquals("Идёт трансляция экрана", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Остановить", n.actions[0].title)
        // The notification action and stopScreen start the service with intents that filterEquals
        // finds equal: same action and component.
        n.actions[0].actionIntent.send()
        val stop = shadowOf(app).nextStartedService
        page.stopScreen()
        assertTrue(stop.filterEquals(shadowOf(app).nextStartedService))
        // A service started with the stop intent reports stopped and stops itself.
        val stopped = shadowOf(Robolectric.buildService(ScreenShareService::class.java, stop).create().startCommand(0, 2).get())
        assertEquals(state("stopped"), a.lastJs())
        assertTrue(stopped.isStoppedBySelf)
    }

    @Test fun versionAndSettings() {
        val a = launch()
        // The bridge reports the app's version, and openSettings opens this package's details
        // screen.
        assertEquals("1.0", a.page().version())
        a.page().openSettings()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals(Uri.parse("package:ru.drabelio.app"), i.data)
    }
}
