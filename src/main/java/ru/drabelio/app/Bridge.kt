package ru.drabelio.app

import android.content.Intent
import android.webkit.JavascriptInterface

/**
 * The page's "ZysAndroid" object. WebView calls it on its own thread, so whatever touches the
 * activity goes to the UI thread.
 */
class Bridge(private val a: MainActivity) {
    @JavascriptInterface fun version(): String = a.appVersion()
    @JavascriptInterface fun openSettings() = a.runOnUiThread { a.openAppSettings() }
    @JavascriptInterface fun requestScreen() = a.runOnUiThread { a.requestProjection() }
    @JavascriptInterface fun startScreen(q: Int, fps: Int, ice: String) = a.runOnUiThread { a.startScreen(q, fps, ice) }
    /** The same stop as the screen notification's «Остановить». */
    @JavascriptInterface fun stopScreen() {
        a.startService(Intent(a, ScreenShareService::class.java).setAction("ru.drabelio.SCREEN_STOP"))
    }
    @JavascriptInterface fun screenAnswer(sdp: String) { ScreenShareService.current?.answer(sdp) }
}
