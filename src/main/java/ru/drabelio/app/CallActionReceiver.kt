package ru.drabelio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** «Отклонить» from the call notification or the call screen: the ringing stops for that room. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action == "ru.drabelio.DECLINE") Notifs.cancelCall(ctx, i.getIntExtra("room", 0))
    }
}
