package ru.drabelio.app

import android.content.Context
import android.media.AudioManager

/**
 * The page's WebRTC may switch the device to communication mode for a call; leaving the app
 * puts call audio back to normal.
 */
object AudioRoute {
    fun callEnded(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.mode = AudioManager.MODE_NORMAL
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = false
    }
}
