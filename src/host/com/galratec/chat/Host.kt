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
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager

/** Stand-in for the phone's Wi-Fi here: a local-only hotspot starts at once, with an SSID and WPA2 passphrase of this phone's own. */
@Implements(WifiManager::class)
class HostWifi : ShadowWifiManager() {
    /**
     * Local-only hotspot start, always successful: the config is built from the raabta.lan.port
     * system property, so each host process has its own SSID and passphrase; if the property is
     * unset, Kotlin's interpolation writes "null" there. The callback is posted, not called
     * inline, so it fires on the next idle of the looper, which in practice happens in show().
     */
    @Implementation fun startLocalOnlyHotspot(cb: WifiManager.LocalOnlyHotspotCallback, h: android.os.Handler?) {
        // The reservation is an inner class of WifiManager, so it is built on the application's
        // WifiManager instance.
        val n = System.getProperty("raabta.lan.port"); val wm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
        val c = SoftApConfiguration.Builder().setSsid("DIRECT-Raabta-$n").setPassphrase("raabta-pass-$n", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        (h ?: android.os.Handler(android.os.Looper.getMainLooper())).post { cb.onStarted(wm.LocalOnlyHotspotReservation(c)) }
    }
}

/**
 * Started by main through JUnitCore, with the Robolectric runner; the Config line installs
 * HostWifi in place of the platform's WifiManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWifi::class])
class Host {
    @Test fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // This one capabilities object is registered for the active network; online() later
        // mutates it in place, so ChatService.online and MainActivity see each change without
        // re-registering.
        val caps = ShadowNetworkCapabilities.newInstance()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // ChatService.online needs both INTERNET and VALIDATED, so online(false) makes it return
        // false.
        fun online(on: Boolean) = shadowOf(caps).run {   // off: no network at all
            if (on) { addTransportType(NetworkCapabilities.TRANSPORT_WIFI); addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            else { removeTransportType(NetworkCapabilities.TRANSPORT_WIFI); removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } }
        online(true)
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter).setEnabled(true)   // the phone's radios are on
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(android.os.BatteryManager::class.java)).setIsCharging(true)   // on its charger: the mesh runs in full
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); val a = ctl.get()
        // Commands that are not built in are sent to this bridge's methods by reflection below.
        val bridge = MainActivity.Bridge(a); val nm = app.getSystemService(NotificationManager::class.java)!!
        // Each var holds the last object already reported, so show() prints a change only once;
        // URLs, data, dialogs and toasts compare by identity, js by equality. seen holds hash
        // codes of the notifications already printed.
        var js: String? = null; var dlg: Any? = null; var toast: Any? = null; var asked: Any? = null; val seen = HashSet<Int>()
        var url: String? = null; var data: Any? = null; var svc: org.robolectric.android.controller.ServiceController<ChatService>? = null; val nets = HashSet<Any>()
        // Depth-first search for the first non-empty TextView text; used when a dialog has no
        // title.
        fun text(v: android.view.View?): CharSequence? = (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }
        // Runs the main looper three times with 100 ms sleeps, so work that background threads
        // post back to main gets done. It then plays the system's part (permissions, services,
        // networks, activity starts) and finally prints what changed.
        fun show() {
            repeat(3) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            // Each request is answered once; IntArray's zeros are PERMISSION_GRANTED for every
            // permission asked.
            shadowOf(a).lastRequestedPermission?.takeIf { it !== asked }?.let { r -> asked = r   // the person allows what is asked
                shadowOf(app).grantPermissions(*r.requestedPermissions); println("allowed ${r.requestedPermissions.toList()}")
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size)); ShadowLooper.idleMainLooper() }
            // A stop request destroys the controller-built service; a later start builds a new
            // one.
            shadowOf(app).nextStoppedService?.let { svc?.destroy(); svc = null }
            // The first start runs onCreate and then onStartCommand; while an instance exists,
            // later starts only call onStartCommand, as Android does for a running service.
            shadowOf(app).nextStartedService?.let { if (ChatService.instance == null) svc = Robolectric.buildService(ChatService::class.java, it).create().startCommand(0, 0) else ChatService.instance!!.onStartCommand(it, 0, 0) }
            // nets::add is true only for callbacks not yet seen, so each registered request gets
            // onAvailable once.
            shadowOf(cm).networkCallbacks.filter(nets::add).forEach { it.onAvailable(cm.activeNetwork!!) }   // a requested network is joined
            // Starts aimed at MainActivity arrive as a new intent on the running activity; any
            // other start is only printed.
            shadowOf(a).nextStartedActivity?.let { if (it.component?.className == MainActivity::class.java.name) ctl.newIntent(it) else println("activity $it ${it.extras}") }
            shadowOf(a.web).lastLoadedUrl?.takeIf { it !== url }?.let { url = it; println("page $it") }
            shadowOf(a.web).lastLoadDataWithBaseURL?.takeIf { it !== data }?.let { data = it; println("page (inline offline page)") }
            shadowOf(a.web).lastEvaluatedJavascript?.takeIf { it != js }?.let { js = it; println("js $it") }
            ShadowDialog.getLatestDialog()?.takeIf { it !== dlg && it.isShowing }?.let { dlg = it; println("dialog ${shadowOf(it).title.ifEmpty { text(it.window?.decorView) }}") }
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("toast ${ShadowToast.getTextOfLatestToast()}") }
            for (n in nm.activeNotifications) if (seen.add(n.notification.hashCode())) println("notification ${n.id} ${n.notification.extras.getString("android.title")}: ${n.notification.extras.getCharSequence("android.text")}")
        }
        show()
        // Lines are read on their own thread; in between, the main looper's clock follows real time (timers, delayed posts).
        val lines = java.util.concurrent.LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("\u0004") }.apply { isDaemon = true }.start()
        var clock = System.currentTimeMillis()
        while (true) {
            val l = lines.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            // Advances the looper by the real time elapsed since the last pass (about 200 ms when
            // no line comes), so the service's 30 s tick runs after roughly 150 quiet polls.
            System.currentTimeMillis().let { ShadowLooper.idleMainLooper(it - clock, java.util.concurrent.TimeUnit.MILLISECONDS); clock = it }
            if (l == null) { show(); continue }
            if (l == "\u0004") break
            // For "intent chat=c1 fname=Ali Khan", w is [intent, "chat=c1 fname=Ali Khan"] and
            // args is split on every space; the intent regex still gives fname the value "Ali
            // Khan", because a value ends only before the next " key=".
            val w = l.trim().split(" ", limit = 2); val args = w.getOrNull(1)?.split(" ") ?: emptyList()
            try {
                // In "tap 3" or "tap Title 1", the first part matches a notification id or title
                // and the optional number picks an action; without it, the content intent fires.
                // "back" also answers the page's back callback with the given value, default "0".
                when (w[0]) {
                    "" -> {}
                    "ok" -> (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
                    "online" -> online(args.firstOrNull() == "on")
                    "intent" -> ctl.newIntent(if (args.firstOrNull()?.contains("://") == true) Intent(Intent.ACTION_VIEW, Uri.parse(args[0]))
                        else Intent().apply { Regex("(\\w+)=(.*?)(?= \\w+=|$)").findAll(w.getOrNull(1) ?: "").forEach { putExtra(it.groupValues[1], it.groupValues[2]) } })
                    "tap" -> Regex("(.+?)(?: (\\d+))?").matchEntire(w[1])!!.groupValues.let { t -> nm.activeNotifications.firstOrNull { "${it.id}" == t[1] || it.notification.extras.getString("android.title") == t[1] }
                        ?.notification?.let { (if (t[2].isNotEmpty()) it.actions[t[2].toInt()].actionIntent else it.contentIntent).send() } }
                    "back" -> { a.onBackPressedDispatcher.onBackPressed(); shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(args.firstOrNull() ?: "0") }
                    else -> {
                        // Takes the first Bridge method with this name that has one parameter or
                        // exactly as many as there are words; if none matches, first throws and
                        // the catch prints it.
                        val m = MainActivity.Bridge::class.java.methods.first { it.name == w[0] && (it.parameterCount == 1 || it.parameterCount == args.size) }
                        // A one-parameter method gets the whole remainder, spaces included: "send
                        // hi there" passes "hi there".
                        val p = if (m.parameterCount == 1) listOf(w.getOrNull(1) ?: "") else args
                        // Each word is converted to its parameter's primitive type; any other type
                        // gets the raw string.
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

/**
 * JUnit failures are printed as stack traces; System.exit then ends the JVM, whatever threads are
 * still running.
 */
fun main() { JUnitCore.runClasses(Host::class.java).failures.forEach { println(it.trace) }; System.exit(0) }
