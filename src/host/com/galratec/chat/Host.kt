/*
 * The start (not a test): runs the real MainActivity under Robolectric, which is this app's host
 * here, and plays the page's part from standard input until its end. See README.md.
 */
package com.galratec.chat

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val caps = ShadowNetworkCapabilities.newInstance()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        fun online(on: Boolean) = shadowOf(caps).run { addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (on) { addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            else removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        online(true)
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter).setEnabled(true)   // the phone's radios are on
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(android.os.BatteryManager::class.java)).setIsCharging(true)   // on its charger: the mesh runs in full
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); val a = ctl.get()
        val bridge = MainActivity.Bridge(a); val nm = app.getSystemService(NotificationManager::class.java)
        var js: String? = null; var dlg: Any? = null; var toast: Any? = null; var asked: Any? = null; val seen = HashSet<Int>()
        var url: String? = null; var data: Any? = null
        fun show() {
            repeat(3) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            shadowOf(a).lastRequestedPermission?.takeIf { it !== asked }?.let { r -> asked = r   // the person allows what is asked
                shadowOf(app).grantPermissions(*r.requestedPermissions); println("allowed ${r.requestedPermissions.toList()}")
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size)); ShadowLooper.idleMainLooper() }
            shadowOf(app).nextStartedService?.let { if (ChatService.instance == null) Robolectric.buildService(ChatService::class.java, it).create().startCommand(0, 0) else ChatService.instance!!.onStartCommand(it, 0, 0) }
            shadowOf(a).nextStartedActivity?.let { println("activity $it ${it.extras}") }
            shadowOf(a.web).lastLoadedUrl?.takeIf { it !== url }?.let { url = it; println("page $it") }
            shadowOf(a.web).lastLoadData?.takeIf { it !== data }?.let { data = it; println("page (inline offline page)") }
            shadowOf(a.web).lastEvaluatedJavascript?.takeIf { it != js }?.let { js = it; println("js $it") }
            ShadowDialog.getLatestDialog()?.takeIf { it !== dlg && it.isShowing }?.let { dlg = it; println("dialog ${shadowOf(it).title}") }
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("toast ${ShadowToast.getTextOfLatestToast()}") }
            for (n in shadowOf(nm).allNotifications) if (seen.add(n.hashCode())) println("notification ${n.extras.getString("android.title")}: ${n.extras.getCharSequence("android.text")}")
        }
        show()
        // Lines are read on their own thread; in between, the main looper's clock follows real time (timers, delayed posts).
        val lines = java.util.concurrent.LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("\u0004") }.apply { isDaemon = true }.start()
        var clock = System.currentTimeMillis()
        while (true) {
            val l = lines.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            System.currentTimeMillis().let { ShadowLooper.idleMainLooper(it - clock, java.util.concurrent.TimeUnit.MILLISECONDS); clock = it }
            if (l == null) { show(); continue }
            if (l == "\u0004") break
            val w = l.trim().split(" ", limit = 2); val args = w.getOrNull(1)?.split(" ") ?: emptyList()
            try {
                when (w[0]) {
                    "" -> {}
                    "ok" -> (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
                    "online" -> online(args.firstOrNull() == "on")
                    "intent" -> ctl.newIntent(if (args.firstOrNull()?.contains("://") == true) Intent(Intent.ACTION_VIEW, Uri.parse(args[0]))
                        else Intent().apply { Regex("(\\w+)=(.*?)(?= \\w+=|$)").findAll(w.getOrNull(1) ?: "").forEach { putExtra(it.groupValues[1], it.groupValues[2]) } })
                    "tap" -> shadowOf(nm).allNotifications.firstOrNull { it.hashCode().toString() == args[0] || it.extras.getString("android.title") == w[1] }?.let {
                        (if (args.size > 1) it.actions[args[1].toInt()].actionIntent else it.contentIntent).send() }
                    else -> {
                        val m = MainActivity.Bridge::class.java.methods.first { it.name == w[0] && (it.parameterCount == 1 || it.parameterCount == args.size) }
                        val p = if (m.parameterCount == 1) listOf(w.getOrNull(1) ?: "") else args
                        val r = m.invoke(bridge, *m.parameterTypes.mapIndexed { i, t -> when (t) {
                            Boolean::class.java -> p[i].toBoolean(); Long::class.java -> p[i].toLong(); Int::class.java -> p[i].toInt(); Double::class.java -> p[i].toDouble(); else -> p[i] } }.toTypedArray())
                        if (m.returnType != Void.TYPE) println("= $r")
                    }
                }
            } catch (e: Exception) { println("error $e") }
            show()
        }
    }
}

fun main() { JUnitCore.runClasses(Host::class.java).failures.forEach { println(it.trace) }; System.exit(0) }
