/*
 * Runs a screen capture as a foreground service and streams it to the page as a WebRTC video
 * track. onStartCommand either handles the stop action or goes foreground, publishes itself in
 * current and builds a chain in order: EGL context, factory, video source, a capturer fed by the
 * projection consent intent, a track and a peer connection. The connection's offer goes to the
 * page once ICE gathering completes, and the page's answer returns through answer() on the same
 * connection. The stop action, the projection's own stop and a failed start all go through stop(),
 * which releases everything, leaves the foreground and reports a state to the page.
 */
package ru.drabelio.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.*

/**
 * Трансляция экрана: foreground-сервис, который отдаёт экран странице по WebRTC.
 * Оффер и состояния идут в страницу через MainActivity.js, ответ приходит из Bridge.screenAnswer.
 */
class ScreenShareService : Service() {
    companion object {
        /**
         * The running service, which Bridge.screenAnswer uses to deliver the page's answer; null
         * while no share is running.
         */
        @Volatile var current: ScreenShareService? = null
    }

    // The projection's onStop is posted here, so stop() runs on the main thread like
    // onStartCommand.
    private val main = Handler(Looper.getMainLooper())
    // Each native object is kept so stop() can release it; they stay null until start() reaches
    // them, so a failure part-way leaves only the built ones to dispose.
    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var source: VideoSource? = null
    private var helper: SurfaceTextureHelper? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var track: VideoTrack? = null
    private var pc: PeerConnection? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // The stop action never touches the projection or the foreground, and START_NOT_STICKY on
        // every path keeps a killed service from being recreated without its consent intent.
        if (i?.action == "ru.drabelio.SCREEN_STOP") { stop("stopped"); return START_NOT_STICKY }
        // Foreground before the projection is taken, as Android 14 requires.
        ServiceCompat.startForeground(this, Notifs.SCREEN_ID, Notifs.screenNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        current = this
        // A native engine that fails to load throws an Error, so Throwable is caught.
        try {
            // A missing "data" extra throws on !! and ends in stop("error"); a missing "ice" extra
            // gives an empty server list.
            @Suppress("DEPRECATION")
            start(i!!.getParcelableExtra("data")!!, i.getIntExtra("q", 0), i.getIntExtra("fps", 0), i.getStringExtra("ice") ?: "[]")
            // "started" means the offer was requested; the offer itself reaches the page later,
            // from onIceGatheringChange.
            state("started")
        } catch (_: Throwable) { stop("error") }
        return START_NOT_STICKY
    }

    private fun start(data: Intent, q: Int, fps: Int, ice: String) {
        // The library must be initialized before the factory builder is used.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions())
        val e = EglBase.create(); egl = e
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(e.eglBaseContext, true, true))
            .createPeerConnectionFactory(); factory = f
        // The source is created as a screencast source.
        val src = f.createVideoSource(true); source = src
        val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // stop() ends the projection too; then its capturer is gone and nothing is reported twice.
            override fun onStop() { main.post { if (capturer != null) stop("stopped") } }
        }); capturer = cap
        val h = SurfaceTextureHelper.create("screen", e.eglBaseContext); helper = h
        cap.initialize(h, this, src.capturerObserver)
        // q pixels high, the width by the screen's aspect.
        val m = resources.displayMetrics
        // Example: q 720 on a 1080×2400 portrait screen gives 720*1080/2400 = 324 wide by 720
        // high, by integer division.
        cap.startCapture(q * m.widthPixels / m.heightPixels, q, fps)
        val t = f.createVideoTrack("screen", src); track = t
        val conn = f.createPeerConnection(PeerConnection.RTCConfiguration(iceServers(ice)), object : PeerConnection.Observer {
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                // The offer goes once all candidates are in it.
                if (s == PeerConnection.IceGatheringState.COMPLETE) pc?.localDescription?.let {
                    // JSONObject.quote turns the SDP into a JavaScript string literal, escaping
                    // its line breaks and quotes.
                    MainActivity.current?.js("window.zysScreenOffer && zysScreenOffer(${JSONObject.quote(it.description)})")
                }
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            // Candidates are not sent one by one; they reach the page only inside the complete
            // offer.
            override fun onIceCandidate(c: IceCandidate) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        })!!; pc = conn
        conn.addTrack(t, listOf("screen"))
        // Setting the local description starts ICE gathering, which leads to the offer above; a
        // failed create or set ends in Sdp's empty handlers, and then no offer is sent.
        conn.createOffer(object : Sdp() {
            override fun onCreateSuccess(d: SessionDescription) = conn.setLocalDescription(Sdp(), d)
        }, MediaConstraints())
    }

    /** The page's {urls, username, credential} objects; urls is one URL or a list. */
    private fun iceServers(ice: String): List<PeerConnection.IceServer> {
        // Example: [{"urls":"stun:a"}] gives one server with the single URL "stun:a"; an array in
        // urls keeps each entry as its own URL.
        val a = JSONArray(ice)
        return (0 until a.length()).map { k ->
            val o = a.getJSONObject(k)
            val u = o.get("urls")
            PeerConnection.IceServer.builder(if (u is JSONArray) (0 until u.length()).map(u::getString) else listOf(u.toString()))
                .setUsername(o.optString("username")).setPassword(o.optString("credential")).createIceServer()
        }
    }

    fun answer(sdp: String) {
        // With no share running pc is null and the answer is dropped; otherwise it completes the
        // negotiation the offer began.
        pc?.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    private fun stop(s: String) {
        // Capture stops before the capturer is disposed; a failing stopCapture does not block the
        // rest of the teardown.
        try { capturer?.stopCapture() } catch (_: Throwable) {}
        capturer?.dispose()
        // Once added, the track belongs to the connection's sender, which disposes it.
        pc?.dispose() ?: track?.dispose()
        source?.dispose(); helper?.dispose(); factory?.dispose(); egl?.release()
        // Clearing the fields makes a second stop release nothing again, and the posted projection
        // onStop sees capturer null and skips.
        capturer = null; pc = null; track = null; source = null; helper = null; factory = null; egl = null
        // Only this instance is unset, so a stop from an older service leaves a newer one in
        // current.
        if (current === this) current = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        // The page hears the state only after teardown is done.
        state(s)
    }

    // The states sent here are fixed words: started, stopped and error.
    private fun state(s: String) = MainActivity.current?.js("window.zysScreenState && zysScreenState('$s')")

    // Open so createOffer's observer overrides onCreateSuccess alone; every other callback,
    // failures included, does nothing.
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String) {}
        override fun onSetFailure(e: String) {}
    }
}
