// Stand-in for the messenger.example, relay.example and updates.example servers (one local HTTPS MockWebServer).
package com.galratec.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Settings (system properties, read per request): raabta.stub.dir, .versionCode, .versionName, .sha256, .alerters. */
class StubServer {
    val server = MockWebServer()
    /** Its own certificate for the names in stubs/hosts; the same file is the phones' trust store (see pom.xml). */
    val cert: HeldCertificate = KeyStore.getInstance("PKCS12").run {
        File("stubs/server/stub.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        HeldCertificate(KeyPair(getCertificate("stub").publicKey, getKey("stub", "changeit".toCharArray()) as PrivateKey), getCertificate("stub") as X509Certificate)
    }
    val meshKey: String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    val sockets = ConcurrentHashMap<String, WebSocket>()   // uid -> connected phone
    val pubs = ConcurrentHashMap<String, String>()         // uid -> key bundle
    val rejects = CopyOnWriteArrayList<JSONObject>()
    val packets = ConcurrentHashMap<String, JSONObject>()  // uploaded mesh packets by id

    fun start(): StubServer {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try { handle(request) } catch (e: Exception) { MockResponse().setResponseCode(400) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("raabta.stub.port", 443))
        return this
    }

    fun stop() = server.shutdown()

    fun apk(): File? = File(System.getProperty("raabta.stub.dir", "stubs/server")).listFiles { f -> f.name.endsWith(".apk") }?.minByOrNull { it.name }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun handle(r: RecordedRequest): MockResponse {
        val p = r.path?.substringBefore('?')
        val f = apk()
        return when {
            p == "/ws" -> MockResponse().withWebSocketUpgrade(Ws())
            p == "/api/mesh/upload" -> {
                val a = JSONObject(r.body.readUtf8()).getJSONArray("packets")
                val done = JSONArray()
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i); val id = o.optString("id")
                    if (id.isNotEmpty() && packets.putIfAbsent(id, o) == null) done.put(id)
                }
                json(JSONObject().put("done", done))
            }
            f == null -> MockResponse().setResponseCode(404)
            p == "/app/version.json" -> json(JSONObject()
                .put("versionCode", System.getProperty("raabta.stub.versionCode", "4").toInt())
                .put("versionName", System.getProperty("raabta.stub.versionName", "3.3"))
                .put("notes", "Fixes and improvements.").put("force", false)
                .put("url", "https://updates.example/app/${f.name}")
                .put("sha256", System.getProperty("raabta.stub.sha256")
                    ?: MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }))
            p == "/app/${f.name}" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(f.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Sends {"t":"keys"} to one phone: everyone else's bundle, the mesh key, and listed alerters' signing keys. */
    private fun keys(uid: String, ws: WebSocket) {
        val al = JSONObject()
        System.getProperty("raabta.stub.alerters", "").split(',').map { it.trim() }
            .forEach { u -> pubs[u]?.let { al.put(u, it.substringBefore('.')) } }
        ws.send(JSONObject().put("t", "keys").put("pubs", JSONObject(pubs.filterKeys { it != uid }))
            .put("meshKey", meshKey).put("alerters", al).toString())
    }

    fun ring(uid: String, room: String, from: String, fname: String, v: String = "0", chat: String = ""): Boolean =
        sockets[uid]?.send(JSONObject().put("t", "ring").put("room", room).put("v", v).put("chat", chat)
            .put("from", from).put("fname", fname).toString()) ?: false

    inner class Ws : WebSocketListener() {
        var uid = ""
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = try { JSONObject(text) } catch (e: Exception) { null }
            if (o?.optString("t") == "hello") { uid = o.optString("uid"); sockets[uid] = webSocket }
            println("ws $uid: $text")
            when (o?.optString("t")) {
                "hello" -> keys(uid, webSocket)
                "pub" -> { pubs[uid] = o.optString("pub"); sockets.forEach { (u, s) -> keys(u, s) } }
                "reject" -> { rejects.add(o); println("reject $o") }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); sockets.remove(uid, webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { sockets.remove(uid, webSocket) }
    }
}

/** Shell: runs until killed; stdin line "ring <uid> <room> <from> <fname>" rings that phone. */
fun main() {
    val s = StubServer().start()
    println("stub on 127.0.0.1:${s.server.port}")
    generateSequence(::readLine).forEach { l ->
        val w = l.trim().split(Regex("\\s+"))
        if (w[0] == "ring" && w.size >= 5) println("ring ${s.ring(w[1], w[2], w[3], w.drop(4).joinToString(" "))}")
    }
    Thread.sleep(Long.MAX_VALUE)
}
