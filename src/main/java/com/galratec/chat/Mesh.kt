/*
 * Runs an offline message mesh: each ChatService owns a Mesh that advertises and discovers nearby
 * endpoints through Nearby Connections, connects to them, and exchanges JSON frames with them and
 * with LAN peers reached through the service. Packets live in file-backed stores in the companion
 * object. Peers swap "have" summaries, answer with "pk" frames holding what the other side lacks,
 * and request missing ids with "need". Incoming packets are checked, hop-counted and rate-limited,
 * then delivered to the local inbox, recorded as receipts or announcements, or kept for relaying.
 * A main-looper watchdog cycles discovery by battery mode every 20 seconds and re-announces and
 * uploads the store; server confirmations remove delivered ids everywhere.
 */
package com.galratec.chat

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Calendar
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Offline mesh over Nearby Connections (P2P_CLUSTER) and LAN peers, with a store-and-forward packet queue.
class Mesh(private val svc: ChatService) {

    /**
     * Created with the service as context. All advertising, discovery, connections and payload
     * sends go through this one client.
     */
    private val client: ConnectionsClient = Nearby.getConnectionsClient(svc)
    /**
     * Retries, the watchdog and every received payload are posted to the main looper, so receive()
     * and the state it mutates run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds ids whose connection result was OK or already-connected. An id leaves the set on
     * disconnect. LAN peers are never stored here; they are addressed with a "lan:" prefix
     * instead.
     */
    private val peers = HashSet<String>()          // connected endpoint ids
    /**
     * Filled by onEndpointFound and cleared on every discovery restart. dial() refuses any id
     * missing here, and iAmLeader compares the names stored here.
     */
    private val found = HashMap<String, String>()  // discovered endpoint id -> name
    /**
     * Ids with a requestConnection in flight, so that dial() cannot issue a second request for the
     * same id. An id is removed on the connection result or on request failure.
     */
    private val dialing = HashSet<String>()
    /**
     * Counts failed attempts per endpoint. Retries stop once the count passes 6, and a successful
     * connection result clears the entry.
     */
    private val tries = HashMap<String, Int>()
    /**
     * Insertion order lets trimAcked drop the oldest ids first (cap 2000), and hello() sends the
     * newest 300. Packets whose id is listed here are never stored again.
     */
    private val acked = LinkedHashSet<String>()     // message ids the server confirmed
    /**
     * Keys are h8 labels of packet senders. Each value is the endpoint the sender's packet arrived
     * through and the arrival time. routedElsewhere reads it, and receive() clears it completely
     * above 2000 entries.
     */
    private val routes = HashMap<String, Pair<String, Long>>() // route label -> (endpoint heard from, time)
    /**
     * First six characters of the uid, a dash, and a random four-digit number; for uid "abcdef123"
     * this gives something like "abcdef-4821". Used as the advertised name, as the dial
     * tie-breaker and in the leader comparison. Each Mesh instance draws a new suffix.
     */
    private val myName = Prefs.uid(svc).take(6) + "-" + (1000..9999).random()
    private val strategy = Strategy.P2P_CLUSTER

    /**
     * Set when start() passes its blocker check, and cleared by stop() or by an advertising
     * failure. It gates the watchdog and dial().
     */
    private var running = false
    /**
     * Tells whether discovery is in its on phase. discAt marks when the current on or idle phase
     * began.
     */
    private var discOn = false
    private var discAt = 0L
    /**
     * Counts watchdog runs. Even ticks trigger the full/normal discovery restart and the store
     * re-announce.
     */
    private var tick = 0
    /**
     * Holds "starting", "searching", "connected", a blocker code or an err() code. It is volatile
     * so status() called from another thread sees the latest write.
     */
    @Volatile
    private var status = "starting"
    /**
     * New packets not addressed to this device that were counted as relayed during this instance's
     * lifetime. The persistent total is kept through Prefs.addForwarded.
     */
    @Volatile
    var forwarded = 0

    fun peerCount() = peers.size
    fun foundCount() = found.size
    /**
     * A current blocker always wins. Otherwise any connected peer reports "connected", whatever
     * the stored status says.
     */
    fun status(): String = blocker(svc) ?: (if (peers.isNotEmpty()) "connected" else status)

    fun start() {
        // Calling start() again while running does nothing.
        if (running) return
        // When a blocker exists, nothing is started. Its code becomes the status, and start() is
        // tried again every 15 s until the blocker clears. The delayed call checks running so it
        // does not double a start made in the meantime.
        blocker(svc)?.let {
            status = it
            handler.postDelayed({ if (!running) start() }, 15000)
            return
        }
        // Set before the asynchronous advertising result arrives, so a second start() returns at
        // once.
        running = true
        status = "starting"
        // Advertising registers `life`, so connection requests from other devices reach the same
        // lifecycle handler as our own dials.
        client.startAdvertising(
            myName, SID, life,
            AdvertisingOptions.Builder().setStrategy(strategy).build()
        ).addOnSuccessListener {
            // Only moves on from "starting", so a "connected" status or an error recorded in the
            // meantime is not overwritten.
            if (status == "starting") status = "searching"
        }.addOnFailureListener { e ->
            val c = code(e)
            if (c == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) return@addOnFailureListener // already advertising is fine
            // Any other failure records the mapped status and clears running, so both the retry
            // below and start()'s own guard let a new attempt through.
            status = err(c)
            running = false
            handler.postDelayed({ if (!running) start() }, 15000) // retry on errors
        }
        // Discovery starts immediately, without waiting for advertising. The watchdog first runs
        // 20 s later.
        startDiscovery()
        handler.postDelayed(watchdog, 20000)
    }

    /**
     * discOn and discAt are stamped before the request, so the duty cycle is timed from the
     * request and not from its success.
     */
    private fun startDiscovery() {
        discOn = true
        discAt = System.currentTimeMillis()
        client.startDiscovery(
            SID, disc,
            DiscoveryOptions.Builder().setStrategy(strategy).build()
        ).addOnSuccessListener { if (peers.isEmpty()) status = "searching" }
            .addOnFailureListener { e ->
                val c = code(e)
                if (c == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) return@addOnFailureListener // already discovering is fine
                // A failure records the status but leaves discOn set, so the watchdog still times
                // this on phase and later restarts discovery.
                status = err(c)
            }
    }

    // Battery-saving mesh modes.
    fun mode(): String {
        return try {
            val bm = svc.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val pm = svc.getSystemService(Context.POWER_SERVICE) as PowerManager
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            if (bm.isCharging || Prefs.relay(svc)) "full"
            else if (pct in 1..19) "low"
            else if (pct >= 50 && (pm.isInteractive || hour >= 6)) "normal"
            else "eco"
        } catch (e: Exception) { "normal" }
    }

    // Deterministic leader: lowest endpoint name among discovered endpoints and this node.
    fun iAmLeader(): Boolean = (found.values + myName).min() == myName

    /**
     * Timers are cancelled first so that no retry or watchdog restarts anything. Exceptions from
     * the Nearby stop calls are ignored. tries, acked and routes survive a stop.
     */
    fun stop() {
        running = false
        // A null token removes every pending callback: the watchdog, start retries, delayed dials,
        // and receive() posts still queued from payloads.
        handler.removeCallbacksAndMessages(null)
        try {
            client.stopAdvertising()
            client.stopDiscovery()
            client.stopAllEndpoints()
        } catch (e: Exception) {
        }
        peers.clear()
        found.clear()
        dialing.clear()
    }

    /**
     * Any failure that is not an ApiException maps to -1, which err() turns into "error_-1".
     */
    private fun code(e: Exception): Int = (e as? ApiException)?.statusCode ?: -1

    // maps Nearby status codes to status strings
    private fun err(c: Int): String = when (c) {
        8007, 8012, 8013 -> "bt_off"
        8032, 8033, 8040 -> "perm_wifi"
        8034, 8036 -> "perm_location"
        8030, 8031, 8037, 8038, 8039 -> "perm_bt"
        else -> "error_$c"
    }

    /**
     * Reschedules itself at the end of each run. When running is false it returns without
     * rescheduling, which ends the loop.
     */
    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            tick++
            val m = mode()
            // discovery duty cycle while searching: full/normal restart discovery every other tick,
            // eco and low run 15s on, then stay idle for 45s / 105s
            if (peers.isEmpty()) {
                val now = System.currentTimeMillis()
                // The phases round up to the 20 s tick. In eco mode: discovery starts at t=0; at
                // t=20 s, 20 s > 15 s, so it stops and discAt becomes 20 s; at t=60 s, 40 s ≤ 45
                // s, so it stays idle; at t=80 s, 60 s > 45 s, so it starts again. That gives
                // about 20 s on and 60 s off. In low mode the idle phase lasts about 120 s.
                val offMs = when (m) { "eco" -> 45000L; "low" -> 105000L; else -> 0L }
                if (offMs == 0L) {
                    // In full and normal modes, discovery is stopped every second tick (every 40
                    // s), found and dialing are wiped, and discovery is started again. Endpoints
                    // are therefore rediscovered and dialled afresh.
                    if (tick % 2 == 0) {
                        try { client.stopDiscovery() } catch (e: Exception) {}
                        found.clear(); dialing.clear()
                        startDiscovery()
                    }
                } else if (discOn && now - discAt > 15000L) { // on-phase done -> idle
                    try { client.stopDiscovery() } catch (e: Exception) {}
                    discOn = false; discAt = now
                } else if (!discOn && now - discAt > offMs) { // idle elapsed -> next on-phase
                    found.clear(); dialing.clear()
                    startDiscovery()
                }
            } else if (!discOn) startDiscovery() // never idle while connected
            // every other tick, while the store holds packets: upload when online and re-announce to peers
            if (tick % 2 == 0) {
                // Only a non-empty store triggers the upload (when online) and a hello to every
                // Nearby and LAN peer.
                if (load(svc).length() > 0) {
                    if (ChatService.online(svc)) upload()
                    broadcast()
                }
            }
            // runs every 20s
            handler.postDelayed(this, 20000L)
        }
    }

    /**
     * Serves both incoming connections (via advertising) and outgoing ones (via dial()).
     */
    private val life = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
            // Every initiated connection is accepted at once, and its payloads go to `payloads`.
            // Nearby completes a connection only after both sides accept.
            client.acceptConnection(id, payloads)
        }
        override fun onConnectionResult(id: String, res: ConnectionResolution) {
            // Cleared for any result, so a later retry can pass dial()'s dialing check.
            dialing.remove(id)
            val sc = res.status.statusCode
            if (sc == ConnectionsStatusCodes.STATUS_OK || sc == ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT) {
                // On success the id joins peers, its retry count resets, the status becomes
                // "connected", hello() starts the gossip exchange, and the service is told through
                // hsAnnounce().
                peers.add(id); tries.remove(id); status = "connected"; hello(id); svc.hsAnnounce()
            } else {
                // The delay after failure n is 2000·n ms plus 0–2000 ms of jitter: 2–4 s after the
                // first failure, 12–14 s after the sixth, and no retry after a seventh. The retry
                // only dials if the endpoint is still in found.
                val n = (tries[id] ?: 0) + 1
                tries[id] = n
                if (n <= 6) handler.postDelayed({ dial(id) }, 2000L * n + (0..2000).random())
            }
        }
        // Redials after 3 s. dial() does nothing unless the endpoint is still in found, and this
        // path does not add to tries.
        override fun onDisconnected(id: String) {
            peers.remove(id)
            if (peers.isEmpty()) status = "searching"
            handler.postDelayed({ dial(id) }, 3000)
        }
    }

    private val disc = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
            // Endpoints with another service id, and endpoints already connected, are ignored.
            if (info.serviceId != SID || peers.contains(id)) return
            found[id] = info.endpointName
            // Split ties: lexicographically smaller name dials first, the other backs off.
            if (myName < info.endpointName) dial(id) else handler.postDelayed({ dial(id) }, 6000)
        }
        // Removing the id also cancels any pending redial, because dial() requires the id to be in
        // found.
        override fun onEndpointLost(id: String) { found.remove(id) }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(id: String, p: Payload) {
            if (p.type == Payload.Type.BYTES) {
                // The bytes are decoded with Kotlin's default UTF-8, and receive() runs on the
                // main thread with the endpoint id as the sender.
                p.asBytes()?.let { b -> handler.post { receive(String(b), id) } }
            } else if (p.type == Payload.Type.STREAM) {
                // Reading a stream blocks, so it is drained on a new thread and only the parsed
                // handling is posted back. Read errors drop the payload silently.
                Thread {
                    try {
                        val b = p.asStream()!!.asInputStream().use { it.readBytes() }
                        handler.post { receive(String(b), id) }
                    } catch (e: Exception) {}
                }.start()
            }
        }
        override fun onPayloadTransferUpdate(id: String, u: PayloadTransferUpdate) {}
    }

    private fun dial(id: String) {
        // Refuses when stopped, already connected, already dialling, or when the id is no longer
        // in found.
        if (!running || peers.contains(id) || dialing.contains(id) || !found.containsKey(id)) return
        dialing.add(id)
        // Only failures are handled here. A successful request ends in life.onConnectionResult.
        client.requestConnection(myName, id, life).addOnFailureListener { e ->
            dialing.remove(id)
            // An already-connected failure is treated as a live link: the id is added to peers and
            // greeted, and tries is left unchanged.
            if (code(e) == ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT) {
                peers.add(id); hello(id); return@addOnFailureListener
            }
            // Backoff is 1500·n ms plus 0–2000 ms: 1.5–3.5 s after the first failure and 9–11 s
            // after the sixth. A seventh failure stops the retries.
            val n = (tries[id] ?: 0) + 1
            tries[id] = n
            if (n <= 6) handler.postDelayed({ dial(id) }, 1500L * n + (0..2000).random())
        }
    }

    // ---- anti-entropy gossip ----

    // Packs packets below MAX_HOPS into "pk" frames of about 28000 characters each.
    private fun frames(list: List<JSONObject>): List<String> {
        // sz counts the characters of packet strings only, not the envelope. Example: packets of
        // 10000, 15000 and 8000 characters give frames [10000, 15000] and [8000], because 25000 +
        // 8000 > 28000. A single packet over 28000 still gets a frame of its own.
        val out = ArrayList<String>()
        var cur = JSONArray()
        var sz = 0
        // flush() ignores an empty batch, so an oversized first packet never produces an empty
        // frame.
        fun flush() { if (cur.length() > 0) { out.add(JSONObject().put("t", "pk").put("p", cur).toString()); cur = JSONArray(); sz = 0 } }
        for (p in list) {
            // Packets at MAX_HOPS are skipped, so a frame never carries a packet this node must
            // not relay.
            if (p.optInt("hops") >= MAX_HOPS) continue
            val s = p.toString(); val n = s.length
            if (sz + n > 28000) flush()
            cur.put(p); sz += n
        }
        flush()
        return out
    }

    private fun storeList(): List<JSONObject> {
        val arr = load(svc)
        val now = System.currentTimeMillis()
        // Filters on the same liveness and hop rules as frames(), so ids announced in hello() are
        // ids this node can actually send.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { alive(it, now) && it.optInt("hops") < MAX_HOPS }
    }

    private fun sendTo(ep: String, fs: List<String>) {
        // Each frame goes out as its own payload. A "lan:" endpoint hands the whole list to the
        // service with the prefix stripped.
        if (fs.isEmpty()) return
        if (ep.startsWith("lan:")) { svc.lanSendTo(ep.substring(4), fs); return }
        for (s in fs) {
            try {
                val b = s.toByteArray()
                // Frames under 30000 bytes go as BYTES payloads. Larger ones, such as a single
                // 40000-character packet or a frame whose multibyte text pushes it past the limit,
                // go as STREAM payloads. An exception on one frame does not stop the rest.
                client.sendPayload(ep, if (b.size < 30000) Payload.fromBytes(b) else Payload.fromStream(ByteArrayInputStream(b)))
            } catch (e: Exception) {}
        }
    }

    // Sends our store summary plus the most recent acked ids to one endpoint.
    fun hello(ep: String) {
        // ids covers only live packets below MAX_HOPS. ack carries the 300 most recently added
        // acked ids, which the receiver applies through applyAcks.
        val summary = JSONArray().also { arr -> for (p in storeList()) arr.put(p.optString("id")) }
        sendTo(ep, listOf(JSONObject().put("t", "have").put("ids", summary)
            .put("ack", JSONArray(acked.toList().takeLast(300))).toString()))
    }

    /**
     * peers is copied before iterating. LAN peers are addressed as "lan:<peer>", which sendTo
     * recognises.
     */
    fun broadcast() { for (e in peers.toList()) hello(e); for (e in svc.lanPeers()) hello("lan:$e") }

    // sends a single raw frame to every Nearby peer
    fun sendRaw(f: String) { for (e in peers.toList()) sendTo(e, listOf(f)) }

    // targeted routing: true when every route label of a recent packet was heard lately
    // through an endpoint other than `to`, so sending it there is redundant.
    // On a LAN link, a label matching the LAN peer itself means it still has to go there.
    private fun routedElsewhere(p: JSONObject, to: String): Boolean {
        // Example: a packet stamped 60 s ago has rt ["a1b2c3d4"], and routes["a1b2c3d4"] = (EP2,
        // 100 s ago). Sending to EP1 returns true, so the packet is skipped; sending to EP2
        // returns false. Packets older than 120 s, a missing label, or a route older than 300 s
        // all return false, and the packet is sent.
        val rt = p.optJSONArray("rt") ?: return false
        val now = System.currentTimeMillis()
        if (now - p.optLong("ts") > 120000 || rt.length() == 0) return false
        // Compares each label with h8 of the LAN peer's own id, so a recipient reached directly
        // over LAN always gets the packet.
        if (to.startsWith("lan:") && (0 until rt.length()).map { rt.optString(it) }.contains(h8(to.substring(4)))) return false
        for (i in 0 until rt.length()) {
            val route = routes[rt.optString(i)] ?: return false
            if (now - route.second > 300000 || route.first == to) return false
        }
        return true
    }

    /**
     * Only ids not yet in acked take effect. They are added, the set is trimmed, and the ids are
     * removed from both the store and the upload queue. Null, empty or already-known input returns
     * early.
     */
    private fun applyAcks(ids: JSONArray?) {
        ids ?: return
        if (ids.length() == 0) return
        val set = HashSet<String>()
        for (i in 0 until ids.length()) set.add(ids.getString(i))
        set.removeAll(acked)
        if (set.isEmpty()) return
        acked.addAll(set); trimAcked(); removeIds(svc, set)
    }

    /**
     * A receipt counts only if its "to" is our uid. A broadcast counts only if its kind is sos or
     * alert. Anything else counts when its chat id is one of our chats.
     */
    private fun forMe(p: JSONObject): Boolean {
        val me = Prefs.uid(svc)
        val t = p.optString("t")
        return if (t == "rc") p.optString("to") == me
        else if (t == "bc") p.optString("k") in setOf("sos", "alert") // sos and alert broadcasts count for everyone
        else Prefs.chats(svc).has(p.optString("chat"))
    }

    /**
     * Dispatches on "t". Unknown types are ignored, and any exception, including from malformed
     * JSON, abandons the whole frame silently. When from is null, no route is recorded and nothing
     * is sent back.
     */
    fun receive(json: String, from: String? = null) {
        try {
            val p = JSONObject(json)
            when (p.optString("t")) {
                "pk" -> {
                    val arr = p.getJSONArray("p")
                    val add = ArrayList<JSONObject>()
                    // The mode is read once per frame, not once per packet.
                    val lowMode = mode() == "low"
                    val nowRt = System.currentTimeMillis()
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        // never re-store delivered/acked messages (acks can arrive before the packet does)
                        if (acked.contains(item.optString("id"))) continue
                        // announcements are signature-gated: an invalid broadcast is
                        // dropped here so it is never stored or forwarded
                        if (item.optString("t") == "bc" && !bcValid(svc, item)) continue
                        // In low mode, packets not for this device are neither stored nor relayed.
                        if (lowMode && !forMe(item)) continue
                        // pure routing breadcrumb: remember who we heard this sender from
                        if (from != null) item.optString("from").takeIf { it.isNotEmpty() }?.let { routes[h8(it)] = from to nowRt }
                        // Incremented before storing. A packet arriving with hops 14 is stored
                        // with 15, and frames() and storeList() then exclude it from relaying.
                        item.put("hops", item.optInt("hops") + 1)
                        add.add(item)
                    }
                    // Cleared completely once it exceeds 2000 labels, which bounds its memory.
                    if (routes.size > 2000) routes.clear()
                    // Returns only packets newly stored. A replay of a known, expired or id-less
                    // packet ends processing here, with no upload or broadcast.
                    val news = addAll(svc, add)
                    if (news.isEmpty()) return
                    // packets over their sender's rate limit are removed from the store
                    // again so they are not forwarded
                    val releaseIds = HashSet<String>()
                    val kept = news.filter {
                        // Broadcasts are limited by their kind, receipts not at all, and
                        // everything else as "msg". Our own packets are never counted. Example:
                        // the 81st message from one uid within an hour is stored, found over the
                        // limit, and removed again.
                        val k = when (it.optString("t")) { "bc" -> it.optString("k"); "rc" -> ""; else -> "msg" }
                        val ok = k.isEmpty() || it.optString("from") == Prefs.uid(svc) || Limits.allow(it.optString("from"), k)
                        if (!ok) releaseIds.add(it.optString("id"))
                        ok
                    }
                    // Removed afterwards because addAll has already written these packets to the
                    // store.
                    if (releaseIds.isNotEmpty()) removeIds(svc, releaseIds)
                    if (kept.isEmpty()) return
                    // relay accounting: new packets not addressed to us
                    val relayed = kept.count { !forMe(it) }
                    // Only packets that survived the rate limit are counted.
                    if (relayed > 0) { forwarded += relayed; Prefs.addForwarded(svc, relayed) }
                    // handle receipts, broadcasts and messages; addAll already
                    // deduplicated so each is handled once
                    val rc = ArrayList<String>()
                    for (p in kept) {
                        when (p.optString("t")) {
                            "rc" -> if (p.optString("to") == Prefs.uid(svc)) rc.add(p.optString("for"))
                            "bc" -> if (p.optString("from") != Prefs.uid(svc) && addBc(svc, p)) svc.bcReceived(p)
                            else -> deliverIfMine(p)
                        }
                    }
                    // Receipts are persisted and then pushed to the UI in one batch.
                    if (rc.isNotEmpty()) { addDelivered(svc, rc); MainActivity.pushDlv(rc) }
                    // push new packets online and gossip them to peers
                    if (ChatService.online(svc)) upload()
                    broadcast()
                }
                "need" -> {
                    val ids = HashSet<String>()
                    val ja = p.optJSONArray("ids") ?: JSONArray()
                    for (i in 0 until ja.length()) ids.add(ja.getString(i))
                    // Replies with frames of the requested packets this node still holds live and
                    // below MAX_HOPS. Unknown ids are simply absent from the reply.
                    if (from != null) sendTo(from, frames(storeList().filter { ids.contains(it.optString("id")) }))
                }
                "ack" -> applyAcks(p.getJSONArray("ids"))
                "hs" -> { ChatService.instance?.hsOffer(p) }
                "have" -> {
                    // Acks are applied first, so packets just confirmed are neither sent nor
                    // requested below.
                    applyAcks(p.optJSONArray("ack"))
                    // Divergence gossip: send them what they lack, request what we lack.
                    val their = HashSet<String>()
                    val ja = p.optJSONArray("ids") ?: JSONArray()
                    for (i in 0 until ja.length()) their.add(ja.getString(i))
                    val mine = storeList()
                    val mySet = HashSet<String>(); mine.forEach { mySet.add(it.optString("id")) }
                    // Sends what the peer lacks, except recent packets whose every route label was
                    // heard fresh through another endpoint.
                    if (from != null) sendTo(from, frames(mine.filter { !their.contains(it.optString("id")) && !routedElsewhere(it, from) }))
                    // Requests what we lack and have not seen acked. Each request is capped at 300
                    // ids.
                    val needIds = their.filter { !mySet.contains(it) && !acked.contains(it) }
                    if (from != null && needIds.isNotEmpty()) {
                        // in low mode the request is flagged "mine"
                        val req = JSONObject().put("t", "need").put("ids", JSONArray(needIds.take(300)))
                        if (mode() == "low") req.put("mine", true)
                        sendTo(from, listOf(req.toString()))
                    }
                }
            }
        } catch (e: Exception) {}
    }

    // Decrypts and verifies a message for one of our chats (or a new DM), stores it in the
    // inbox, queues a receipt to the sender and notifies the service.
    private fun deliverIfMine(p: JSONObject) {
        val me = Prefs.uid(svc)
        val from = p.optString("from")
        val chatId = p.optString("chat")
        // Our own messages and messages with no sender are ignored.
        if (from == me || from.isEmpty()) return
        var chat = Prefs.chats(svc).optJSONObject(chatId)
        // An unknown chat "dm:u1:u2" is accepted only when its two ids are exactly us and the
        // sender. It becomes a temporary chat named by the packet's "fn", which is not saved here.
        if (chat == null && chatId.startsWith("dm:")) {
            val parts = chatId.substring(3).split(":")
            if (parts.size == 2 && parts.contains(me) && parts.contains(from)) {
                chat = JSONObject().put("n", p.optString("fn")).put("m", JSONArray(parts))
            }
        }
        if (chat == null) return
        // Both we and the sender must be members.
        val members = chat.optJSONArray("m") ?: return
        var hasMe = false
        var hasFrom = false
        for (i in 0 until members.length()) {
            val uid = members.optString(i)
            if (uid == me) hasMe = true
            if (uid == from) hasFrom = true
        }
        if (!hasMe || !hasFrom) return
        // The stored key wins. For DMs only, the packet's "pb" bundle is used instead. The first
        // dot-separated part is passed to verify and the second to decrypt.
        var pub = Prefs.pub(svc, from)
        if (pub == null && chatId.startsWith("dm:")) pub = p.optString("pb").takeIf { it.isNotEmpty() }
        if (pub == null) return
        val keys = pub.split(".")
        var body = p.optString("body")
        val enc = p.optJSONObject("enc")
        // A missing second key part or a failed decryption drops the message.
        if (enc != null) {
            val x = keys.getOrNull(1) ?: return
            body = Keys.decrypt(svc, enc, me, x) ?: return
        }
        // The body is restored and enc removed, so signed() rebuilds the exact string queueFromWeb
        // signed before it encrypted.
        val plain = JSONObject(p.toString()).put("body", body)
        plain.remove("enc")
        if (!Keys.verify(keys[0], signed(plain), p.optString("es"))) return
        // Only decrypted messages are queued for upload, because the stored packet carries no
        // readable body.
        if (enc != null) addUpload(svc, plain)
        val msg = JSONObject().put("cid", p.optString("cid")).put("chat", chatId).put("from", from)
            .put("ts", p.optLong("ts")).put("body", body).put("hops", p.optInt("hops"))
            .put("at", System.currentTimeMillis()).put("fn", p.optString("fn"))
        addInbox(svc, msg)
        // The receipt id joins the cid and the first six characters of our uid (cid "c9", uid
        // "abcdef12" → "rc_c9_abcdef"), so addAll drops repeat receipts. It has no exp and expires
        // by MAX_AGE.
        addAll(svc, listOf(JSONObject().put("t", "rc")
            .put("id", "rc_" + p.optString("cid") + "_" + me.take(6))
            .put("for", p.optString("cid")).put("to", from).put("ts", System.currentTimeMillis())
            .put("hops", 0)))
        // Falls back to the packet's "fn", then to a fixed name.
        val sender = Prefs.contactName(svc, from) ?: p.optString("fn").ifEmpty { "Raabta" }
        svc.meshDelivered(msg, chat.optString("n"), sender)
    }

    // Drops the oldest acked ids beyond 2000.
    private fun trimAcked() { while (acked.size > 2000) acked.remove(acked.first()) }

    // ---- gateway upload (only when online) ----
    fun upload() { if (ChatService.online(svc)) uploadStatic(svc) }

    // server confirmed these message ids as delivered -> stop carrying them
    fun ack(ids: Set<String>) { acked.addAll(ids); trimAcked(); broadcast() }

    /**
     * Holds the file stores shared across instances, all guarded by one lock.
     */
    companion object {
        /**
         * 3 days, which is 259,200,000 ms.
         */
        private const val MAX_AGE = 3 * 24 * 3600_000L // maximum packet age
        private const val SID = "com.example.chat.mesh" // mesh protocol namespace
        private const val MAX_HOPS = 15 // packets at or above this hop count are not relayed
        /**
         * One monitor for every store file. JVM monitors are re-entrant, so a locked function can
         * call load() or bcList().
         */
        private val lock = Object()
        private fun file(c: Context) = File(c.filesDir, "mesh.json")

        private fun inboxFile(c: Context) = File(c.filesDir, "mesh_in.json")

        /**
         * A missing or unparsable file reads as an empty array, so a first run and a damaged file
         * both start empty.
         */
        private fun read(f: File) = try { JSONArray(f.readText()) } catch (e: Exception) { JSONArray() }

        fun load(c: Context): JSONArray = synchronized(lock) { read(file(c)) }

        private fun save(c: Context, a: JSONArray) { synchronized(lock) { file(c).writeText(a.toString()) } }

        /**
         * Example: ts one day ago with exp 0 is alive; the same packet with exp already past is
         * not. exp ≤ 0 means that only the 3-day age limit applies.
         */
        fun alive(p: JSONObject, now: Long): Boolean {
            val exp = p.optLong("exp")
            return now - p.optLong("ts") < MAX_AGE && (exp <= 0 || now < exp)
        }

        /**
         * Rewrites the whole store: it prunes expired packets, skips incoming items with an empty,
         * duplicate or expired id, appends the rest, and keeps the newest 600. Only the appended
         * items are returned.
         */
        fun addAll(c: Context, items: List<JSONObject>): List<JSONObject> = synchronized(lock) {
            val a = load(c)
            val seen = HashSet<String>()
            val now = System.currentTimeMillis()
            val kept = JSONArray()
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (alive(o, now)) { kept.put(o); seen.add(o.optString("id")) } }
            val added = ArrayList<JSONObject>()
            for (m in items) {
                val id = m.optString("id")
                if (id.isNotEmpty() && !seen.contains(id) && alive(m, now)) { kept.put(m); seen.add(id); added.add(m) }
            }
            while (kept.length() > 600) kept.remove(0)
            save(c, kept)
            return added
        }

        // opaque first-4-bytes-of-sha256 label for a uid
        fun h8(uid: String) =
            MessageDigest.getInstance("SHA-256").digest("raabta-rt|$uid".toByteArray())
                .take(4).joinToString("") { "%02x".format(it) }

        // ---- announcements (signed broadcasts with a lifetime; own store) ----
        private fun bcFile(c: Context) = File(c.filesDir, "mesh_bc.json")
        /**
         * Lifetimes: 24 h for sos, moh and alert, 72 h for board, 1 h for ptt. Any other kind is
         * rejected by bcValid and queueBc.
         */
        private val BC_LIFE = mapOf("sos" to 24*3600_000L, "moh" to 24*3600_000L, "board" to 3*24*3600_000L, "alert" to 24*3600_000L, "ptt" to 1*3600_000L)

        /**
         * Returns only announcements that are still alive. The file itself is pruned when addBc
         * next writes it.
         */
        fun bcList(c: Context): JSONArray = synchronized(lock) {
            val a = read(bcFile(c)); val out = JSONArray(); val now = System.currentTimeMillis()
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (alive(o, now)) out.put(o) }
            out
        }

        /**
         * Returns false for an id already present. Otherwise it stores the copy and keeps the
         * newest 400.
         */
        fun addBc(c: Context, p: JSONObject): Boolean = synchronized(lock) {
            val a = bcList(c)
            for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == p.optString("id")) return false
            // store a copy without the signature and public key
            a.put(JSONObject(p.toString()).also { it.remove("es"); it.remove("pub") })
            while (a.length() > 400) a.remove(0)
            bcFile(c).writeText(a.toString()); return true
        }

        /**
         * The field order is the signed contract. Changing it breaks verification against every
         * other device.
         */
        private fun bcSigned(p: JSONObject) = listOf(p.optString("id"), p.optString("from"), p.optString("k"),
            p.optLong("ts").toString(), p.optLong("exp").toString(), p.optString("body")).joinToString("|")

        // structural + content-signature gate: only correctly signed announcements are stored or forwarded.
        fun bcValid(c: Context, p: JSONObject): Boolean {
            // Example: a board item with exp − ts of 3 days + 30 s passes the lifetime cap, while
            // 3 days + 2 min fails. An alert must carry exactly the alerter key registered for its
            // sender.
            val k = p.optString("k")
            if (k !in BC_LIFE) return false
            val from = p.optString("from"); val pubS = p.optString("pub")
            if (from.isEmpty() || pubS.isEmpty() || p.optString("body").length > 240_000) return false
            // Applies only when a key for the sender is stored. Otherwise the packet's own "pub"
            // verifies it.
            val known = Prefs.pub(c, from)?.split(".")?.getOrNull(0)
            if (known != null && known != pubS) return false                   // must match the known key
            if (k == "alert" && Prefs.alerterPub(c, from) != pubS) return false // alerts only from a registered alerter key
            val declared = p.optLong("exp") - p.optLong("ts")
            if (declared > (BC_LIFE[k] ?: 0) + 60_000) return false            // lifetime cap
            return Keys.verify(pubS, bcSigned(p), p.optString("es"))
        }

        // queues an own announcement: rate-limited, then signed with the identity key.
        fun queueBc(c: Context, json: String): String = try {
            // Returns "no_user", "bad", "not_allowed", "limit", "ok" or "error", checked in that
            // order. A passed Limits check records a hit even if a later step throws.
            val from = Prefs.uid(c)
            if (from.isEmpty()) "no_user"
            else {
                val d = JSONObject(json)
                val k = d.optString("k"); val life = BC_LIFE[k]
                if (life == null) "bad"
                else if (k == "alert" && Prefs.alerterPub(c, from) == null) "not_allowed"
                else if (!Limits.allow(from, k)) "limit"
                else {
                    val now = System.currentTimeMillis()
                    // "bc" plus 20 hex characters of a random UUID.
                    val o = JSONObject().put("t", "bc").put("v", 1)
                        .put("id", "bc" + UUID.randomUUID().toString().replace("-", "").take(20))
                        .put("k", k).put("from", from).put("fn", Prefs.name(c))
                        .put("ts", now).put("exp", now + life)
                        .put("body", d.optString("body")).put("hops", 0).put("pub", Keys.pub())
                    // Signed only after every field that bcSigned reads has been set.
                    o.put("es", Keys.sign(bcSigned(o)))
                    // Stored locally first so it appears in our own list. It is then added to the
                    // mesh store and sent on the main thread only if newly added.
                    addBc(c, o)
                    // own announcements enter the mesh store like any packet
                    if (addAll(c, listOf(o)).isNotEmpty()) Handler(Looper.getMainLooper()).post { ChatService.instance?.meshSendNew() }
                    "ok"
                }
            }
        } catch (e: Exception) { "error" }

        // drop delivered (acked) message ids from both the mesh store and the upload queue
        fun removeIds(c: Context, ids: Set<String>) = synchronized(lock) {
            val a = load(c); val out = JSONArray()
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (!ids.contains(o.optString("id"))) out.put(o) }
            save(c, out)
            val up = read(upFile(c)); val out2 = JSONArray()
            for (i in 0 until up.length()) { val o = up.getJSONObject(i); if (!ids.contains(o.optString("id"))) out2.put(o) }
            upFile(c).writeText(out2.toString())
        }

        // ---- messages delivered to this device (decrypted) ----
        fun inbox(c: Context): JSONArray = synchronized(lock) {
            val a = read(inboxFile(c))
            val out = JSONArray()
            val now = System.currentTimeMillis()
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (now - o.optLong("ts") < MAX_AGE) out.put(o) }
            out
        }

        /**
         * Keeps the newest 300 entries.
         */
        private fun addInbox(c: Context, p: JSONObject) = synchronized(lock) {
            val a = inbox(c)
            a.put(p)
            while (a.length() > 300) a.remove(0)
            inboxFile(c).writeText(a.toString())
        }

        private fun dlvFile(c: Context) = File(c.filesDir, "mesh_dlv.json")
        fun delivered(c: Context): JSONArray = synchronized(lock) { read(dlvFile(c)) }
        /**
         * Appends only unseen ids and keeps the newest 500.
         */
        fun addDelivered(c: Context, ids: List<String>) = synchronized(lock) {
            val a = read(dlvFile(c))
            val seen = HashSet<String>().also { for (i in 0 until a.length()) it.add(a.getString(i)) }
            for (id in ids) { if (!seen.contains(id)) a.put(id) }
            while (a.length() > 500) a.remove(0)
            dlvFile(c).writeText(a.toString())
        }

        /**
         * Returns the MAC as lowercase hex.
         */
        private fun hmac(key: String, msg: String): String {
            val m = Mac.getInstance("HmacSHA256")
            m.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            return m.doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /**
         * The same field string feeds the HMAC, the identity signature and the check in
         * deliverIfMine.
         */
        private fun signed(p: JSONObject) = listOf(p.optString("id"), p.optString("from"), p.optString("chat"), p.optString("cid"), p.optLong("ts").toString(), p.optString("body")).joinToString("|")

        fun queueFromWeb(c: Context, json: String) {
            try {
                val from = Prefs.uid(c)
                if (from.isEmpty()) return
                val d = JSONObject(json)
                // A missing cid, chat or body throws and queues nothing.
                val cid = d.getString("cid")
                val chatId = d.getString("chat")
                val body = d.getString("body")
                val now = System.currentTimeMillis()
                val pk = JSONObject().put("v", 2).put("id", cid).put("from", from).put("fn", Prefs.name(c))
                    .put("chat", chatId).put("cid", cid).put("ts", now).put("body", body).put("hops", 0).put("exp", now + Prefs.life(c))
                val k = Prefs.meshKey(c)
                // The HMAC is added only when a mesh key is set. The identity signature is always
                // added, after it, so "sig" is not part of what "es" covers.
                if (k.isNotEmpty()) pk.put("sig", hmac(k, signed(pk)))
                pk.put("es", Keys.sign(signed(pk))) // identity-key signature
                // DM packets carry the sender's full key bundle so a recipient who does not know the key yet can check this message
                if (chatId.startsWith("dm:")) pk.put("pb", Keys.pubBundle(c))
                val chat = Prefs.chats(c).optJSONObject(chatId)
                val members = chat?.optJSONArray("m")
                // targeted-routing labels: hashed uids of the other members, so relays can
                // match them against their own links without the packet naming the members.
                // Only attached for 1..12 labels.
                if (members != null) {
                    val rt = JSONArray()
                    for (i in 0 until members.length()) if (members.optString(i) != from) rt.put(h8(members.optString(i)))
                    // Example: a 14-member chat yields 13 labels, so none are attached,
                    // routedElsewhere returns false, and the packet goes to every peer.
                    if (rt.length() in 1..12) pk.put("rt", rt)
                }
                // End-to-end encrypt if every other member's pubkey is known; else queue plaintext.
                if (members != null) {
                    // Maps each other member to the second part of their key. A single member
                    // without it leaves the whole message in plaintext.
                    val recipients = HashMap<String, String>()
                    var ok = true
                    for (i in 0 until members.length()) {
                        val uid = members.optString(i); if (uid == from) continue
                        val x = Prefs.pub(c, uid)?.split(".")?.getOrNull(1)
                        if (x.isNullOrEmpty()) { ok = false; break } else recipients[uid] = x
                    }
                    if (ok && recipients.isNotEmpty()) {
                        // When encryptFor returns null, the plaintext packet keeps its body and
                        // sig.
                        Keys.encryptFor(c, body, recipients)?.let { enc ->
                            // signature covers plaintext; drop it for enc messages
                            pk.put("enc", enc)
                            pk.remove("body")
                            pk.remove("sig")
                        }
                    }
                }
                // When no service instance exists, the packet waits in the store until the next
                // send.
                if (addAll(c, listOf(pk)).isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        ChatService.instance?.let { s ->
                            s.meshSendNew()
                            if (ChatService.online(s)) uploadStatic(s)
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        fun info(c: Context): String {
            val svc = ChatService.instance
            // "off" when the mesh is disabled, and "service_off" when no service instance exists.
            // The counts then default to 0.
            val st = if (!Prefs.meshOn(c)) "off" else svc?.meshStatus() ?: "service_off"
            return JSONObject().put("on", Prefs.meshOn(c)).put("peers", svc?.meshPeers() ?: 0).put("found", svc?.meshFound() ?: 0)
                .put("queued", load(c).length()).put("running", svc != null).put("status", st).put("lan", svc?.lanCount() ?: 0).put("relay", Prefs.relay(c)).put("fwd", Prefs.forwarded(c)).put("mode", svc?.meshMode() ?: "normal").put("hs", svc?.hsInfo() ?: JSONObject()).put("lanUrl", svc?.lanUrl() ?: "").put("life", Prefs.life(c)).toString()
        }

        // Returns a code for what keeps the mesh from running, or null when nothing does.
        fun blocker(c: Context): String? {
            // The first failing check wins: Play services, Bluetooth permissions (Android 12+),
            // nearby Wi-Fi (13+), either location permission, Bluetooth disabled, then location
            // services. A missing adapter does not count as off.
            val g = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c)
            if (g != ConnectionResult.SUCCESS) return "no_gms"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!has(c, Manifest.permission.BLUETOOTH_SCAN) || !has(c, Manifest.permission.BLUETOOTH_ADVERTISE) || !has(c, Manifest.permission.BLUETOOTH_CONNECT)) return "perm_bt"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(c, Manifest.permission.NEARBY_WIFI_DEVICES)) return "perm_wifi"
            if (!has(c, Manifest.permission.ACCESS_FINE_LOCATION) && !has(c, Manifest.permission.ACCESS_COARSE_LOCATION)) return "perm_location"
            if (((c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter)?.isEnabled == false) return "bt_off"
            val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Before Android P, location counts as off only when both the GPS and network
            // providers are disabled.
            val locationOff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) !lm.isLocationEnabled else !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (locationOff) return "loc_off"
            return null
        }

        private fun has(c: Context, p: String) = ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED

        // ---- upload queue (decrypted copies of received messages), sent along with the store ----
        private fun upFile(c: Context) = File(c.filesDir, "mesh_up.json")

        /**
         * Keeps the newest 200 entries.
         */
        fun addUpload(c: Context, p: JSONObject) = synchronized(lock) {
            val a = read(upFile(c))
            a.put(p)
            while (a.length() > 200) a.remove(0)
            upFile(c).writeText(a.toString())
        }

        /**
         * Sends non-broadcast store packets plus the upload queue. The "done" ids in the reply are
         * removed from both files and passed to meshAck on the main thread. Network failures and
         * unparsable replies are ignored until the next call. The online check is left to callers.
         */
        fun uploadStatic(svc: ChatService) {
            // announcements (bc) stay mesh-only and are not uploaded
            val packets = JSONArray()
            val items = load(svc)
            for (i in 0 until items.length()) items.getJSONObject(i).let { if (it.optString("t") != "bc") packets.put(it) }
            // The queue is read under the lock separately from the store read above, so the two
            // are separate snapshots.
            synchronized(lock) { val up = read(upFile(svc)); for (i in 0 until up.length()) packets.put(up.get(i)) }
            if (packets.length() == 0) return
            val body = JSONObject().put("packets", packets).toString()
            val req = Request.Builder().url("https://relay.example/api/mesh/upload").post(body.toRequestBody("application/json".toMediaType())).build()
            svc.http.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, r: Response) { r.use {
                    try {
                        val done = JSONObject(it.body!!.string()).optJSONArray("done")
                        if (done != null) {
                            val set = HashSet<String>()
                            for (i in 0 until done.length()) set.add(done.getString(i))
                            if (set.isNotEmpty()) {
                                removeIds(svc, set) // server confirmed -> stop carrying delivered messages
                                Handler(Looper.getMainLooper()).post { ChatService.instance?.meshAck(set) } // also stop routing them
                            }
                        }
                    } catch (e: Exception) {} } }
            })
        }

        // ---- anti-spam / abuse controls ----
        // Per-uid rolling rate limits per content type. In-memory: a restart resets the counts.
        object Limits {
            /**
             * Limits: sos 3 per day, moh 20/h, board 10 per day, alert 10/h, ptt 30/h, msg 80/h.
             */
            private val rule = mapOf("sos" to (3 to 86_400_000L), "moh" to (20 to 3_600_000L), "board" to (10 to 86_400_000L), "alert" to (10 to 3_600_000L), "ptt" to (30 to 3_600_000L), "msg" to (80 to 3_600_000L))
            private val log = HashMap<String, ArrayDeque<Long>>()
            /**
             * Synchronized on the object, so queueBc and receive() share consistent counts across
             * threads.
             */
            @Synchronized
            fun allow(uid: String, k: String): Boolean {
                // Unknown kinds are always allowed and not recorded.
                val (max, win) = rule[k] ?: return true
                val q = log.getOrPut("$uid|$k") { ArrayDeque() }
                val now = System.currentTimeMillis()
                // Sliding window. With ptt, 30 hits inside one hour make the 31st return false.
                // Rejected calls are not recorded, so they do not extend the window.
                while (q.isNotEmpty() && now - q.first() > win) q.removeFirst()
                if (q.size >= max) return false
                q.addLast(now)
                // Past 3000 uid|kind keys, all history is dropped, including the hit just
                // recorded.
                if (log.size > 3000) log.clear() // cheap bound
                return true
            }
        }
    }
}
