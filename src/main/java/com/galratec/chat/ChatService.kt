/*
 * The app's background service. It runs in the foreground while the user is signed in and holds
 * everything that must outlive the activity: the mesh (Mesh), the hotspot gateway (Hotspot), the
 * LAN bridge (UDP beacons and frames between phones on one Wi-Fi), and the server link (one
 * WebSocket to Prefs.API that carries key lists and incoming calls). A tick every 30 s drives the
 * hotspot, re-sends the LAN beacon and reconnects the server link after a loss.
 */
package com.galratec.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The running service is reached through instance, set from onCreate to onDestroy; onBind returns
 * null, so nothing binds to it.
 */
class ChatService : Service() {
    companion object {
        /**
         * Volatile so that threads other than main read the current value; it is null when no
         * service exists.
         */
        @Volatile var instance: ChatService? = null
        /** Starts the service in the foreground; a start while it runs re-reads the settings. */
        fun start(c: Context) = ContextCompat.startForegroundService(c, Intent(c, ChatService::class.java))
        /** True when the active network reaches the internet (the hotspot's local-only Wi-Fi does not). */
        fun online(c: Context): Boolean = try {
            // With no active network, the capabilities lookup is null, so `== true` gives false,
            // and any exception also gives false.
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getNetworkCapabilities(cm.activeNetwork)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        } catch (_: Exception) { false }
        /**
         * Fixed notification ids; message notifications use 100 and up (see meshDelivered), so
         * they stay clear of these ids.
         */
        private const val FG = 1; private const val CALL = 2; private const val HS = 3; private const val BC = 4
    }

    /**
     * Created in onCreate and set to null in onDestroy; other code can read it but not replace it.
     */
    var hs: Hotspot? = null; private set
    val http = OkHttpClient()
    private var mesh: Mesh? = null
    private val main = Handler(Looper.getMainLooper())
    private val nm get() = getSystemService(NotificationManager::class.java)!!
    /**
     * Ids of the message notifications posted so far, so clearMsgNotifs cancels just those.
     */
    private val msgNotifs = HashSet<Int>()
    private var ringtone: Ringtone? = null
    @Volatile private var ws: WebSocket? = null
    private var lan: DatagramSocket? = null
    private val lanOut = Executors.newSingleThreadExecutor()   // sends off the main thread, in order
    /**
     * lanPeers ignores entries older than 90 s, but lanSig and lanSendTo use any entry, however
     * old.
     */
    private val lanAt = ConcurrentHashMap<String, Pair<SocketAddress, Long>>()   // uid -> (address, last heard)

    /**
     * Posted once in onCreate, so it first runs at once; it then re-posts itself every 30 s until
     * onDestroy removes it. The hotspot gets the current mesh and LAN counts before the beacon is
     * sent and the link retried.
     */
    private val tick = object : Runnable {
        override fun run() {
            hs?.tick(meshPeers(), lanCount(), mesh?.iAmLeader() ?: false)
            lanKick(); link()
            main.postDelayed(this, 30_000)
        }
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate(); instance = this
        // Loads or creates the identity keys before anything calls Keys.pub or sign, which throw
        // until then.
        Keys.pubBundle(this); hs = Hotspot(this)
        for ((id, name, imp) in listOf(Triple("svc", "Background", NotificationManager.IMPORTANCE_MIN),
                Triple("msg", "Messages", NotificationManager.IMPORTANCE_HIGH), Triple("call", "Calls", NotificationManager.IMPORTANCE_HIGH)))
            nm.createNotificationChannel(NotificationChannel(id, name, imp))
        // Posted at once, since the service is started through startForegroundService.
        startForeground(FG, note("svc", Prefs.APP_NAME, "Ready for messages and calls", open(FG)).setOngoing(true).build())
        // The socket is bound before the first tick, so the first lanKick has a socket to send
        // from.
        lanOpen(); main.post(tick)
    }

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // The mesh runs only when enabled and signed in; a running mesh is kept, not restarted.
        // START_STICKY asks the system to recreate the service after it is killed.
        if (Prefs.meshOn(this) && Prefs.token(this).isNotEmpty()) { if (mesh == null) meshRestart() } else stopMesh()
        link(); return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(tick); stopMesh(); stopRinging()
        hs?.stop(); hs?.leave(); hs = null
        ws?.close(1000, null); ws = null
        lan?.close(); lan = null; lanOut.shutdown()
        // Cleared only if it still points here, so a newer instance is not erased.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun note(ch: String, title: String, text: String, tap: PendingIntent) = Notification.Builder(this, ch)
        .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text).setContentIntent(tap)
    /**
     * The request code keeps PendingIntents apart; FLAG_UPDATE_CURRENT replaces the extras of one
     * with the same code. SINGLE_TOP sends the tap to a running activity as a new intent.
     */
    private fun open(code: Int, vararg extras: Pair<String, String>): PendingIntent = PendingIntent.getActivity(this, code,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { for ((k, v) in extras) putExtra(k, v) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // ── mesh ─────────────────────────────────────────────────────────────────
    fun meshRestart() { stopMesh(); mesh = Mesh(this).also { it.start() } }
    fun stopMesh() { mesh?.stop(); mesh = null }
    /**
     * While no mesh runs, these accessors return "stopped", 0 or "normal", and the sends below do
     * nothing.
     */
    fun meshStatus(): String = mesh?.status() ?: "stopped"
    fun meshPeers(): Int = mesh?.peerCount() ?: 0
    fun meshFound(): Int = mesh?.foundCount() ?: 0
    fun meshMode(): String = mesh?.mode() ?: "normal"
    fun meshSendNew() { mesh?.broadcast() }
    fun meshAck(ids: Set<String>) { mesh?.ack(ids) }
    fun meshRaw(f: String) { mesh?.sendRaw(f) }

    fun meshDelivered(msg: JSONObject, chatName: String, sender: String) {
        MainActivity.pushMesh(msg)
        // The page always gets the message; a notification is posted only while the activity is
        // not visible.
        if (MainActivity.visible) return
        // One notification per chat: for chat "c9", hashCode is 3126, so the id is 3226; chats
        // whose hashes share the low 16 bits share one id.
        val chat = msg.optString("chat"); val id = 100 + (chat.hashCode() and 0xffff)
        msgNotifs.add(id)
        nm.notify(id, note("msg", sender, if (chatName.isEmpty()) msg.optString("body") else "$chatName: ${msg.optString("body")}", open(id, "chat" to chat))
            .setAutoCancel(true).build())
    }
    fun clearMsgNotifs() { for (id in msgNotifs) nm.cancel(id); msgNotifs.clear() }

    fun bcReceived(p: JSONObject) {
        // Always uses the BC id, so each broadcast notice replaces the previous one; tapping it
        // opens the activity with near=1.
        nm.notify(BC, note("msg", p.optString("fn").ifEmpty { Prefs.APP_NAME }, p.optString("body"), open(BC, "near" to "1")).setAutoCancel(true).build())
    }

    // ── hotspot ──────────────────────────────────────────────────────────────
    fun hsAnnounce() { hs?.announce() }
    fun hsOffer(p: JSONObject) { hs?.onOffer(p) }
    fun hsInfo(): JSONObject = hs?.info() ?: JSONObject()
    fun hsOffered(ssid: String) {
        // Tapping opens the activity with joinHs set to this SSID.
        nm.notify(HS, note("msg", "Nearby Raabta hotspot", "Tap to join $ssid and reach the phones on it", open(HS, "joinHs" to ssid)).setAutoCancel(true).build())
    }

    // ── calls ────────────────────────────────────────────────────────────────
    private fun ring(m: JSONObject) {
        // Missing fields come back as empty strings, except v, which defaults to "0".
        val room = m.optString("room"); val v = m.optString("v", "0"); val chat = m.optString("chat"); val from = m.optString("from")
        val screen = open(CALL, "ring" to room, "v" to v, "chat" to chat, "from" to from, "fname" to m.optString("fname"))
        val decline = PendingIntent.getBroadcast(this, CALL, Intent(this, ActionReceiver::class.java).setAction("decline")
            .putExtra("room", room).putExtra("from", from), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(CALL, note("call", m.optString("fname").ifEmpty { Prefs.APP_NAME }, "Incoming call", screen)
            .setFullScreenIntent(screen, true).setCategory(Notification.CATEGORY_CALL).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Answer", open(CALL + 10, "join" to room, "v" to v, "chat" to chat)).build())
            .addAction(Notification.Action.Builder(null, "Decline", decline).build()).build())
        // Any earlier ringtone is stopped, so only one plays; getRingtone may return null, in
        // which case nothing plays.
        ringtone?.stop()
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.also { it.play() }
    }
    /**
     * Also removes the ongoing call notification.
     */
    fun stopRinging() { ringtone?.stop(); ringtone = null; nm.cancel(CALL) }
    fun reject(room: String, from: String) {
        // The reject message is sent only while the link is open; ringing stops either way.
        stopRinging(); ws?.send(JSONObject().put("t", "reject").put("room", room).put("from", from).toString())
    }

    // ── server link ──────────────────────────────────────────────────────────
    private fun link() {
        val token = Prefs.token(this)
        // One socket at a time; skipped when signed out or offline, and the tick retries every 30
        // s.
        if (ws != null || token.isEmpty() || !online(this)) return
        ws = http.newWebSocket(Request.Builder().url("${Prefs.API}/ws").header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
            override fun onOpen(s: WebSocket, r: Response) {
                s.send(JSONObject().put("t", "hello").put("uid", Prefs.uid(this@ChatService)).put("name", Prefs.name(this@ChatService)).toString())
                val b = Keys.pubBundle(this@ChatService)
                // The key bundle goes out only when it differs from the last one recorded, and it
                // is recorded only if send() queued it (send returns false on a closing socket).
                if (b != Prefs.pubSent(this@ChatService) && s.send(JSONObject().put("t", "pub").put("pub", b).toString())) Prefs.setPubSent(this@ChatService, b)
            }
            // Handled on the main thread; text that is not valid JSON is dropped.
            override fun onMessage(s: WebSocket, text: String) { main.post { try { fromServer(JSONObject(text)) } catch (_: Exception) {} } }
            // ws is cleared only if this socket is still the current one, so a newer link is not
            // dropped.
            override fun onClosing(s: WebSocket, code: Int, reason: String) { s.close(1000, null); if (ws === s) ws = null }
            override fun onFailure(s: WebSocket, t: Throwable, r: Response?) { if (ws === s) ws = null }
        })
    }
    private fun fromServer(m: JSONObject) {
        when (m.optString("t")) {
            "keys" -> {
                // Each part is optional; an empty meshKey leaves the stored key as it is, and
                // unknown types are ignored.
                m.optJSONObject("pubs")?.let { Prefs.setPubs(this, it.toString()) }
                m.optString("meshKey").ifEmpty { null }?.let { Prefs.setMeshKey(this, it) }
                m.optJSONObject("alerters")?.let { Prefs.setAlerters(this, it.toString()) }
            }
            "ring" -> ring(m)
        }
    }

    // ── LAN bridge ───────────────────────────────────────────────────────────
    // Beacons and frames are small JSON datagrams: {"t":"lan"|"sig"|"mf","from":uid,...}.
    private fun lanTo(): InetSocketAddress = System.getProperty("raabta.lan.to", "255.255.255.255:47777")
        .let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
    private fun lanOpen() = try {
        // reuseAddress lets several sockets share the port; if binding fails, lan stays null and
        // lanSend does nothing.
        val s = DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(Integer.getInteger("raabta.lan.port", 47777))) }
        lan = s
        Thread {
            val buf = ByteArray(65535)
            // The loop ends once the socket is closed; a bad packet is skipped and the loop goes
            // on.
            while (!s.isClosed) try {
                val d = DatagramPacket(buf, buf.size); s.receive(d)
                val m = JSONObject(String(d.data, 0, d.length)); val from = m.optString("from")
                // Broadcast beacons come back to the sender too, so this device's own packets and
                // packets with no sender are dropped.
                if (from.isEmpty() || from == Prefs.uid(this)) continue
                // Any valid packet, a bare beacon included, refreshes the sender's address and
                // time.
                lanAt[from] = d.socketAddress to System.currentTimeMillis()
                when (m.optString("t")) {
                    "sig" -> m.optJSONObject("msg")?.let { MainActivity.pushLan(it) }
                    "mf" -> m.optString("f").let { f -> main.post { mesh?.receive(f, "lan:$from") } }
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
    } catch (_: Exception) {}
    private fun lanSend(to: SocketAddress, m: JSONObject) {
        val s = lan ?: return
        // put modifies m itself, adding this device's uid; the bytes are built here, and the
        // executor only sends them.
        val b = m.put("from", Prefs.uid(this)).toString().toByteArray()
        lanOut.execute { try { s.send(DatagramPacket(b, b.size, to)) } catch (_: Exception) {} }
    }
    /**
     * Beacons go out only when signed in, meaning the uid is not empty.
     */
    fun lanKick() { if (Prefs.uid(this).isNotEmpty()) lanSend(lanTo(), JSONObject().put("t", "lan")) }
    /**
     * Keeps peers heard from in the last 90 s, three ticks, so a peer drops out after missing
     * about three beacons.
     */
    fun lanPeers(): List<String> = lanAt.filterValues { System.currentTimeMillis() - it.second < 90_000 }.keys.toList()
    fun lanCount(): Int = lanPeers().size
    fun lanSig(uids: JSONArray, msg: JSONObject) {
        // Uids with no known address are skipped.
        for (i in 0 until uids.length()) lanAt[uids.optString(i)]?.let { lanSend(it.first, JSONObject().put("t", "sig").put("msg", msg)) }
    }
    fun lanSendTo(uid: String, frames: List<String>) {
        val to = lanAt[uid]?.first ?: return
        for (f in frames) lanSend(to, JSONObject().put("t", "mf").put("f", f))
    }
    /**
     * Uses the first site-local IPv4 address and the bound port; returns "" when the socket is not
     * open or there is no such address.
     */
    fun lanUrl(): String = lan?.let { s ->
        NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.let { "udp://${it.hostAddress}:${s.localPort}" }
    } ?: ""
}
