/*
 * Hosts one WebView that loads the web client and links it to native Android features. Launch
 * intents (answering a call, opening a chat) become a URL hash on first start and JavaScript calls
 * afterwards. js() holds scripts until a page from Config.HOST finishes; showOffline replaces a
 * failed load with a local page and keeps the queue held until that host loads again. Camera and
 * microphone requests from the page are checked against runtime permissions before being granted,
 * while file picking, downloads and screen-capture consent go through system services or result
 * launchers. requestProjection must succeed before startScreen, which uses the stored consent only
 * once.
 */
package ru.drabelio.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        const val ACTION_ANSWER = "ru.drabelio.ANSWER"
        /**
         * Most recently created activity, readable from other threads; onDestroy clears it only if
         * it still points to the same instance, so a newer activity is not dropped.
         */
        @Volatile var current: MainActivity? = null
    }

    lateinit var web: WebView
    /**
     * Screen-capture consent from askProjection; startScreen takes and clears it, so each consent
     * starts at most one service.
     */
    var projectionData: Intent? = null
    /**
     * True only after a page from Config.HOST finishes; while false, js() queues into pendingJs.
     */
    private var pageReady = false
    /**
     * Set by a failed main-frame load and cleared only when a Config.HOST page starts, so the
     * offline page finishing does not flush the queue.
     */
    private var offline = false
    private val pendingJs = mutableListOf<String>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the single WebView request that is waiting on the system dialog; a newer request
     * denies the older one.
     */
    private var pendingPerm: PermissionRequest? = null
    private var fileCb: ValueCallback<Array<Uri>>? = null

    /**
     * The callback's result map is ignored; grantFor re-checks which Android permissions are
     * actually held now.
     */
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        pendingPerm?.let { pendingPerm = null; grantFor(it) }
    }
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * parseResult gives null on cancel, and that null is still delivered so the page's file input
     * is released.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)); fileCb = null
    }
    /**
     * Only RESULT_OK with data is kept; the page hears 'granted' or 'denied', and the guard makes
     * a missing zysScreenState a no-op.
     */
    private val askProjection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK && r.data != null) {
            projectionData = r.data
            js("window.zysScreenState && zysScreenState('granted')")
        } else js("window.zysScreenState && zysScreenState('denied')")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        web = WebView(this)
        web.setBackgroundColor(0xFF0E1016.toInt())
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false; allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = false; setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            // If appVersion returns "", the suffix ends in "DRABELIO-Android/".
            userAgentString = "$userAgentString DRABELIO-Android/${appVersion()}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.addJavascriptInterface(Bridge(this), "ZysAndroid")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Links on Config.HOST stay in the WebView; any other host, subdomains included,
                // goes to an external app, and the link is silently dropped if none can open it.
                if (u.host == Config.HOST) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            override fun onPageStarted(v: WebView, url: String, icon: Bitmap?) {
                // The offline page loads with a null base URL, so its start has no matching host
                // and leaves offline set.
                if (Uri.parse(url).host == Config.HOST) offline = false
            }
            override fun onPageFinished(v: WebView, url: String) {
                // The failed page and the offline page that replaces it finish too; scripts keep
                // waiting for a page from Config.HOST.
                if (offline) return
                pageReady = true
                // Snapshot then clear, so each queued script runs once, in the order it was added.
                val q = pendingJs.toList(); pendingJs.clear()
                q.forEach { web.evaluateJavascript(it, null) }
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures switch to the offline page; failed subresources leave
                // the current page up.
                if (r.isForMainFrame) showOffline()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(req: PermissionRequest) {
                // handlePermission uses pendingPerm and the result launchers, so it is moved onto
                // the UI thread.
                runOnUiThread { handlePermission(req) }
            }
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // An earlier chooser still open is answered with null before the new callback
                // replaces it; returning false tells WebView no chooser was shown.
                fileCb?.onReceiveValue(null); fileCb = cb
                return try { pickFile.launch(p.createIntent()); true } catch (_: Exception) { fileCb = null; false }
            }
        }
        web.setDownloadListener { u, ua, cd, mime, _ -> download(u, ua, cd, mime) }

        // Let the page handle back first; otherwise send the app to the background
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The result is the JSON text of the value, so only "1" counts as handled; a
                // missing zysBack, false or an error sends the task to the background instead of
                // finishing.
                web.evaluateJavascript("(window.zysBack && window.zysBack()) ? 1 : 0") { r ->
                    if (r != "1") moveTaskToBack(true)
                }
            }
        })

        // For example, an answer intent with room 42 and video true yields "#call=42&v=1".
        web.loadUrl("https://messenger.example/" + hashFor(intent))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        App.fetchToken(this)
        // On cold start the call is already in the hash, so only onAnswer runs here and no
        // zysJoinCall is sent.
        if (intent?.action == ACTION_ANSWER) onAnswer(intent!!)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        if (intent.action == ACTION_ANSWER) {
            onAnswer(intent)
            js("window.zysJoinCall && zysJoinCall(${intent.getIntExtra("room", 0)}, ${if (intent.getBooleanExtra("video", false)) 1 else 0})")
        } else {
            val slug = intent.getStringExtra("open")
            // JSONObject.quote turns the slug into a quoted, escaped JS string literal.
            if (!slug.isNullOrEmpty()) js("window.zysOpen && zysOpen(${JSONObject.quote(slug)})")
        }
    }

    override fun onResume() {
        super.onResume()
        Notifs.clearMessages(this)
    }

    override fun onDestroy() {
        AudioRoute.callEnded(this)
        if (current === this) current = null
        // The WebView is destroyed before super.onDestroy.
        web.destroy()
        super.onDestroy()
    }

    private fun onAnswer(it: Intent) {
        // Room defaults to 0 when the extra is missing.
        Notifs.cancelCall(this, it.getIntExtra("room", 0))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
            val km = getSystemService(KeyguardManager::class.java)
            // Keyguard dismissal is best effort; a failure still leaves the activity shown over
            // the lock screen.
            if (km != null) try { km.requestDismissKeyguard(this, null) } catch (_: Throwable) {}
        }
    }

    private fun hashFor(i: Intent?): String {
        if (i == null) return ""
        if (i.action == ACTION_ANSWER)
            return "#call=${i.getIntExtra("room",0)}&v=${if (i.getBooleanExtra("video",false)) "1" else "0"}"
        val s = i.getStringExtra("open")
        // Uri.encode escapes the slug, e.g. "a b" becomes "#open=a%20b"; an empty or missing slug
        // gives no hash.
        return if (!s.isNullOrEmpty()) "#open=" + Uri.encode(s) else ""
    }

    /**
     * Callable from any thread: the post moves work to the main looper, drops it if web is not
     * created yet, and runs it now or queues it until a Config.HOST page finishes.
     */
    fun js(code: String) {
        main.post {
            if (!::web.isInitialized) return@post
            if (pageReady) web.evaluateJavascript(code, null) else pendingJs.add(code)
        }
    }

    private fun has(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun handlePermission(req: PermissionRequest) {
        // Requests from other origins are denied without a prompt.
        if (req.origin.host != Config.HOST) { req.deny(); return }
        val needed = mutableListOf<String>()
        if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && !has(Manifest.permission.CAMERA))
            needed.add(Manifest.permission.CAMERA)
        if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && !has(Manifest.permission.RECORD_AUDIO))
            needed.add(Manifest.permission.RECORD_AUDIO)
        // Nothing to ask for: grantFor runs at once and denies if nothing is grantable.
        if (needed.isEmpty()) { grantFor(req); return }
        pendingPerm?.deny(); pendingPerm = req
        askPerms.launch(needed.toTypedArray())
    }
    private fun grantFor(req: PermissionRequest) {
        // Keeps only camera and microphone resources whose permission is held; any other resource
        // is never granted. A video+audio request with only the microphone allowed grants audio
        // alone.
        val grant = req.resources.filter {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> has(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> has(Manifest.permission.RECORD_AUDIO)
                else -> false
            }
        }
        if (grant.isEmpty()) req.deny() else req.grant(grant.toTypedArray())
    }

    private fun download(url: String, ua: String, cd: String?, mime: String?) {
        try {
            val name = URLUtil.guessFileName(url, cd, mime)
            // DownloadManager fetches separately, so it gets the WebView's cookies for this URL
            // and its user agent.
            val r = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                .addRequestHeader("User-Agent", ua)
                .setTitle(name).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(r)
            Toast.makeText(this, "Скачивание: $name", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show() }
    }

    private fun showOffline() {
        // Scripts queue from now until a Config.HOST page finishes.
        pageReady = false
        offline = true
        web.loadDataWithBaseURL(null, """<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
<body style="background:#0e1016;color:#e8eaf0;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;text-align:center">
<div style="font-size:64px;color:#ffcc33;font-family:Georgia,serif">?</div>
<h2>Нет соединения</h2><p style="color:#8a91a3">Проверьте интернет</p>
<a href="https://messenger.example/" style="margin-top:18px;background:#ffcc33;color:#1a1205;padding:12px 26px;border-radius:12px;text-decoration:none;font-weight:bold">Повторить</a>
</body></html>""", "text/html", "UTF-8", null)
    }

    /**
     * Returns "" when the version name is null or the lookup fails.
     */
    fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * First step of screen sharing; the outcome reaches the page through askProjection, or
     * 'denied' here if the service is missing or the intent cannot launch.
     */
    fun requestProjection() {
        val mgr = getSystemService(MediaProjectionManager::class.java)
        if (mgr == null) { js("window.zysScreenState && zysScreenState('denied')"); return }
        try { askProjection.launch(mgr.createScreenCaptureIntent()) }
        catch (_: Exception) { js("window.zysScreenState && zysScreenState('denied')") }
    }
    fun startScreen(q: Int, fps: Int, ice: String) {
        // Consent is cleared before use, so calling without a fresh grant reports 'error'.
        val data = projectionData; projectionData = null
        if (data == null) { js("window.zysScreenState && zysScreenState('error')"); return }
        val i = Intent(this, ScreenShareService::class.java)
            .putExtra("data", data).putExtra("q", q).putExtra("fps", fps).putExtra("ice", ice)
        try { ContextCompat.startForegroundService(this, i) }
        catch (_: Exception) { js("window.zysScreenState && zysScreenState('error')") }
    }
    /**
     * Opens this app's system settings page; failures are ignored.
     */
    fun openAppSettings() { try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName"))) } catch (_: Exception) {} }
}
