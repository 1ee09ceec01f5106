package com.galratec.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Notification action -> reject the incoming request for the given room
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == "decline") ChatService.instance?.reject(i.getStringExtra("room") ?: return, i.getStringExtra("from") ?: "")
    }
}
