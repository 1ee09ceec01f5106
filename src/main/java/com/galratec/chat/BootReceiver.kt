package com.galratec.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Start the chat service at boot and after the app is updated
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED ||
            i.action == Intent.ACTION_MY_PACKAGE_REPLACED) ChatService.start(c)
    }
}
