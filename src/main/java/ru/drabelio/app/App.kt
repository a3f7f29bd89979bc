package ru.drabelio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class App : Application() {

    companion object {
        /** True while any of the app's activities is started; pushes then leave it to the page. */
        @Volatile var foreground = false

        fun fetchToken(ctx: Context) {
            // Without Play services the request fails; the page then simply gets no token.
            try { FirebaseMessaging.getInstance().token.addOnSuccessListener { savePushToken(ctx, it) } }
            catch (_: Exception) {}
        }

        /** The page registers the device with its server, so the token goes to the open page. */
        fun savePushToken(ctx: Context, token: String) {
            MainActivity.current?.js("window.zysPushToken && zysPushToken(" + JSONObject.quote(token) + ")")
        }
    }

    private var started = 0

    override fun onCreate() {
        super.onCreate()
        Notifs.createChannels(this)
        FirebaseApp.initializeApp(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { foreground = ++started > 0 }
            override fun onActivityStopped(a: Activity) { foreground = --started > 0 }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
