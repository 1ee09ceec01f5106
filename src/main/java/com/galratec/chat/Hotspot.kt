package com.galratec.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import org.json.JSONObject

// Phone -> phone bridge over a local-only Wi-Fi hotspot.
// A gateway phone raises the AP (startLocalOnlyHotspot) and announces its credentials
// over the mesh; a client phone joins it with WifiNetworkSpecifier.
// Battery guards limit how long the gateway keeps the AP up.
class Hotspot(private val svc: ChatService) {
    private val main = Handler(Looper.getMainLooper())
    private val wm get() = svc.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val cm get() = svc.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var res: WifiManager.LocalOnlyHotspotReservation? = null
    @Volatile var starting = false
    @Volatile var joined = false; private set       // an hs we join is up (client side)
    private var ssid = ""; private var pw = ""; private var wpa3 = false
    private var startedAt = 0L
    private var lastPeerAt = 0L
    private var announcedAt = 0L
    private var cb: ConnectivityManager.NetworkCallback? = null

    @Volatile var offer: JSONObject? = null; private set
    private var offerAt = 0L

    fun isOn() = res != null
    fun info() = JSONObject()
        .put("on", isOn()).put("ssid", if (isOn()) ssid else "")
        .put("joined", joined)
        .put("offer", if (offer != null && System.currentTimeMillis() - offerAt < 180_000) offer!!.optString("ssid") else "")

    // ── gateway side: raise the local-only AP ─────────────────────────────────
    fun start(cbDone: (Boolean) -> Unit = {}) {
        if (res != null || starting) { cbDone(res != null); return }
        starting = true
        try {
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(r: WifiManager.LocalOnlyHotspotReservation) {
                    starting = false; res = r; startedAt = System.currentTimeMillis(); lastPeerAt = startedAt
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val c = r.softApConfiguration
                            ssid = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.wifiSsid?.toString() ?: "" else (c.ssid ?: "")).trim('"')
                            pw = c.passphrase ?: ""; wpa3 = c.securityType == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE
                        } else {
                            @Suppress("DEPRECATION") val wc = r.wifiConfiguration
                            ssid = (wc?.SSID ?: "").trim('"'); pw = (wc?.preSharedKey ?: "").trim('"')
                        }
                    } catch (_: Exception) { }
                    announce(); svc.lanKick(); cbDone(ssid.isNotEmpty())
                }
                override fun onStopped() { res = null; starting = false }
                override fun onFailed(reason: Int) { starting = false; cbDone(false) }
            }, main)
        } catch (e: Exception) { starting = false; cbDone(false) }
    }

    fun stop() {
        try { res?.close() } catch (_: Exception) { }
        res = null
    }

    fun announce() {
        if (!isOn() || ssid.isEmpty()) return
        announcedAt = System.currentTimeMillis()
        svc.meshRaw(JSONObject().put("t", "hs")
            .put("ssid", ssid).put("pw", pw).put("wpa3", wpa3)
            .put("uid", Prefs.uid(svc)).put("ts", announcedAt).toString())
    }

    // ── client side: join an offered hotspot ──────────────────────────────────
    fun onOffer(o: JSONObject) {
        // already on a path / already hosting ⇒ ignore
        if (isOn() || joined || ChatService.online(svc) || onWifi()) return
        val fresh = offer?.optString("ssid") != o.optString("ssid") ||
            System.currentTimeMillis() - offerAt > 180_000
        offer = o; offerAt = System.currentTimeMillis()
        if (fresh) svc.hsOffered(o.optString("ssid"))
    }

    // join the most recently offered hotspot
    fun join(): Boolean {
        val o = offer ?: return false
        val ssid = o.optString("ssid"); val pw = o.optString("pw")
        if (ssid.isEmpty()) return false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                leave()
                val req = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).apply {
                        if (o.optBoolean("wpa3")) setWpa3Passphrase(pw) else setWpa2Passphrase(pw)
                    }.build()).build()
                cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(n: Network) {
                        cm.bindProcessToNetwork(n); joined = true
                        main.post { svc.lanKick(); svc.meshSendNew() }   // try straight away
                    }
                    override fun onLost(n: Network) { cm.bindProcessToNetwork(null); joined = false }
                    override fun onUnavailable() { joined = false }
                }
                cm.requestNetwork(req, cb!!)
            } else {
                @Suppress("DEPRECATION") run {
                    val c = WifiConfiguration().apply { SSID = "\"$ssid\""; preSharedKey = "\"$pw\"" }
                    val id = wm.addNetwork(c); if (id < 0) return false
                    wm.enableNetwork(id, true); joined = true
                }
            }
            return true
        } catch (_: Exception) { return false }
    }

    fun leave() {
        try { cb?.let { cm.unregisterNetworkCallback(it) } } catch (_: Exception) { }
        cb = null
        if (joined) { try { cm.bindProcessToNetwork(null) } catch (_: Exception) { }; joined = false }
    }

    private fun onWifi(): Boolean = try {
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (_: Exception) { false }

    // ── battery guard: charging or at least 40 % ──────────────────────────────
    private fun batteryOk(): Boolean = try {
        val bm = svc.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        bm.isCharging || bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) >= 40
    } catch (_: Exception) { false }

    // drive the gateway lifecycle
    fun tick(meshPeers: Int, lanPeers: Int, iAmLeader: Boolean) {
        val now = System.currentTimeMillis()
        if (ChatService.online(svc)) { stop(); leave(); return }   // internet path wins -- no AP needed
        if (isOn()) {
            // any peer in sight keeps the AP alive
            if (lanPeers > 0 || meshPeers > 0) lastPeerAt = now
            // idle too long, or low battery with no LAN peer ⇒ tear down
            if (now - lastPeerAt > 600_000L || (!batteryOk() && lanPeers == 0)) { stop(); return }
            // re-announce so late joiners see it
            if (now - announcedAt > 60_000L) announce()
            return
        }
        // not a gateway: become one only as leader with battery ok and no hotspot advertised recently
        val advertised = offer != null && now - offerAt < 120_000
        if (!joined && !advertised && !onWifi() && meshPeers >= 1 && iAmLeader
            && batteryOk() && Prefs.autoHs(svc)) start()
    }
}
