/*
 * Tests the signed and encrypted mesh through MainActivity.Bridge, Keys, Mesh and ChatService.
 * keysAndOwnBroadcasts stays on the local side: it checks the key bundle from myPub, signing,
 * decryption and a queued broadcast in the Mesh store. meshWithPeer starts ChatService and finds
 * its Nearby listing file under raabta.nearby.dir. It dials that port over loopback TCP and speaks
 * the framed JSON protocol as the remote phone, so each packet the service sends or accepts can be
 * checked. Both tests sign in as "me" before anything else.
 */
package com.galratec.chat

import android.bluetooth.BluetoothManager
import android.location.LocationManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * Maps each element with getJSONObject, so an element that is not an object throws
     * JSONException.
     */
    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /** Keys and own broadcasts: key bundle, addPeer rule, sign/verify, decrypt failures, a signed broadcast. */
    @Test fun keysAndOwnBroadcasts() {
        // The Bridge wraps an activity taken through its whole create, start and resume lifecycle
        // by setup().
        val b = MainActivity.Bridge(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        b.setAuth("tok", "me", "Me")
        // myPub gives two Base64 keys joined by a dot: s is the key that Keys.verify checks
        // against, and x is the key that encryptFor and decrypt take for "me".
        val (s, x) = b.myPub().split(".")
        // A bundle without a dot is refused, so nothing is stored for "x" and Prefs.pub stays
        // null.
        b.addPeer("x", "nodot", "X")
        assertNull(Prefs.pub(app, "x"))

        val sig = Keys.sign("m")
        assertTrue(Keys.verify(s, "m", sig))
        // A signature verifies only for the exact text it covers, whether the text changes or the
        // signature was made over other text.
        assertFalse(Keys.verify(s, "m2", sig))
        assertFalse(Keys.verify(s, "m", Keys.sign("n")))

        // encryptFor takes a map of user id to encryption key and returns a JSON object whose "ct"
        // field holds Base64 ciphertext.
        val enc = Keys.encryptFor(app, "secret", mapOf("me" to x))!!
        assertEquals("secret", Keys.decrypt(app, enc, "me", x))
        // Decrypting as a user who is not in the recipient map gives null rather than throwing.
        assertNull(Keys.decrypt(app, enc, "other", x))
        // Adds one to the first ciphertext byte; toByte wraps, so a byte of 127 becomes -128 and
        // the byte still changes.
        val ct = Base64.getDecoder().decode(enc.getString("ct")).also { it[0] = (it[0] + 1).toByte() }
        // The change goes into a copy made from enc's text, and decrypt must reject the altered ct
        // with null.
        assertNull(Keys.decrypt(app, JSONObject(enc.toString()).put("ct", b64(ct)), "me", x))

        // A queued broadcast shows in bcList and is also stored in the Mesh store as a packet with
        // t "bc".
        assertEquals("ok", b.bcQueue("""{"k":"board","body":"lost cat"}"""))
        assertEquals("lost cat", list(JSONArray(b.bcList())).single().getString("body"))
        val p = list(Mesh.load(app)).single { it.optString("t") == "bc" }
        // The signed text is id, from, k, ts, exp and body joined by "|" in that order, e.g.
        // "b9|me|board|1000|3601000|lost cat" for made-up values.
        val signed = listOf("id", "from", "k", "ts", "exp", "body").joinToString("|") { p.getString(it) }
        assertTrue(Keys.verify(s, signed, p.getString("es")))
        // The same user may queue kind "board" but gets not_allowed for kind "alert".
        assertEquals("not_allowed", b.bcQueue("""{"k":"alert","body":"flood"}"""))
    }

    /** Mesh messaging over the Nearby stand-in, with the peer's broadcast gate: the test plays phones "bob" and "carol". */
    @Test fun meshWithPeer() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = MainActivity.Bridge(a)
        // All permissions, Bluetooth and location are switched on so the service can reach the
        // "searching" mesh state.
        shadowOf(app).grantPermissions(*a.allPerms())
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        b.setAuth("tok", "me", "Me")
        // Builds the service from the next start intent Robolectric recorded for the app.
        val ctl = Robolectric.buildService(ChatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
        var sock: Socket? = null
        try {
            ShadowLooper.idleMainLooper()
            assertEquals("searching", ChatService.instance!!.meshStatus())
            // Each listing file holds three lines: name, service id and port. The newest file
            // whose name starts with "me-" and whose service id matches belongs to the service,
            // and its third line gives the port.
            val port = File(System.getProperty("raabta.nearby.dir")).listFiles()!!.sortedBy { it.lastModified() }
                .map { it.readLines() }.last { it[0].startsWith("me-") && it[1] == "com.example.chat.mesh" }[2].toInt()
            sock = Socket("127.0.0.1", port)
            val i = DataInputStream(sock.getInputStream()); val o = DataOutputStream(sock.getOutputStream())
            // Dialer handshake: endpoint id "bobep", a tab, the name "bob-1", then a newline.
            o.write("bobep\tbob-1\n".toByteArray())
            // A frame is a 4-byte big-endian length followed by the UTF-8 JSON bytes.
            fun send(m: JSONObject) { val f = m.toString().toByteArray(); o.writeInt(f.size); o.write(f); o.flush() }
            // Reads whole frames and drops any whose t differs, until one of type t arrives or
            // until fails after 10 s.
            fun next(t: String): JSONObject {
                var f: JSONObject? = null
                until(t) {
                    // Checking for 4 available bytes before readInt keeps the read from blocking
                    // while the main looper is being pumped.
                    while (f == null && i.available() >= 4) {
                        val d = ByteArray(i.readInt()); i.readFully(d)
                        f = JSONObject(String(d)).takeIf { it.optString("t") == t }
                    }
                    f != null
                }
                return f!!
            }
            // The service opens each new link with a "have" frame.
            next("have")

            // Bob and Carol get fresh P-256 signing pairs, while the second half of each bundle is
            // a throwaway public key that only fills the slot.
            val g = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            val bs = g.generateKeyPair(); val cs = g.generateKeyPair()
            val pub = b64(bs.public.encoded)
            // Signs the values joined by "|" with Bob's private key unless k names another one.
            fun sig(vararg v: Any, k: PrivateKey = bs.private) = Signature.getInstance("SHA256withECDSA").run {
                initSign(k); update(v.joinToString("|").toByteArray()); b64(sign())
            }
            b.setChats("""{"dm:bob:me":{"n":"Bob","m":["bob","me"]}}""")
            b.addPeer("bob", pub + "." + b64(g.generateKeyPair().public.encoded), "Bob")
            b.meshQueue("""{"cid":"c1","chat":"dm:bob:me","body":"hi bob"}""")
            ShadowLooper.idleMainLooper()
            val stored = list(Mesh.load(app)).single { it.optString("id") == "c1" }
            // The queued DM is stored encrypted: the packet has "enc", and the plain body appears
            // nowhere in its text.
            assertTrue(stored.has("enc") && !stored.toString().contains("hi bob"))
            // An empty "have" says the peer holds nothing, so the reply "pk" frame must include
            // c1.
            send(JSONObject().put("t", "have").put("ids", JSONArray()))
            assertTrue(list(next("pk").getJSONArray("p")).any { it.optString("id") == "c1" && it.has("enc") })

            val now = System.currentTimeMillis()
            // The default signature covers id, from, k, ts, exp and body, with the body equal to
            // the id. Passing es replaces it, which is how the forged packet is made.
            fun bc(id: String, k: String, es: String? = null) = JSONObject().put("t", "bc").put("v", 1).put("id", id)
                .put("k", k).put("from", "bob").put("fn", "Bob").put("ts", now).put("exp", now + 3600000).put("body", id)
                .put("hops", 0).put("pub", pub).put("es", es ?: sig(id, "bob", k, now, now + 3600000, id))
            // One "pk" frame carries several packets. One is a v2 DM from Bob, signed over
            // id|from|chat|cid|ts|body with the key given to addPeer. Another is Carol's first DM,
            // which brings her bundle in "pb" and is signed with it. The last three are
            // broadcasts: a valid board, an alert and a board whose es signs "x".
            send(JSONObject().put("t", "pk").put("p", JSONArray()
                .put(JSONObject().put("v", 2).put("id", "b1").put("from", "bob").put("fn", "Bob").put("chat", "dm:bob:me")
                    .put("cid", "b1").put("ts", now).put("body", "hello me").put("hops", 0).put("exp", now + 3600000)
                    .put("es", sig("b1", "bob", "dm:bob:me", "b1", now, "hello me")))
                .put(JSONObject().put("v", 2).put("id", "d1").put("from", "carol").put("fn", "Carol").put("chat", "dm:carol:me")
                    .put("cid", "d1").put("ts", now).put("body", "hi, Carol here").put("hops", 0).put("exp", now + 3600000)
                    .put("pb", b64(cs.public.encoded) + "." + b64(g.generateKeyPair().public.encoded)).put("es", sig("d1", "carol", "dm:carol:me", "d1", now, "hi, Carol here", k = cs.private)))
                .put(bc("good", "board")).put(bc("alert", "alert")).put(bc("forged", "board", sig("x")))))
            until("inbox") { list(JSONArray(b.meshInbox())).map { it.optString("body") }.containsAll(listOf("hello me", "hi, Carol here")) }
            assertNull(Prefs.pub(app, "carol")) // a first DM's own key bundle checks that message only
            // Only "good" is kept, since the alert kind from bob and the forged signature are both
            // dropped.
            assertEquals(listOf("good"), list(JSONArray(b.bcList())).map { it.getString("id") })
            send(JSONObject().put("t", "have").put("ids", JSONArray().put("c1")))
            // With c1 marked as held, the reply carries a receipt "rc" for Bob's b1, addressed to
            // bob.
            val rc = list(next("pk").getJSONArray("p")).single { it.optString("t") == "rc" && it.optString("to") == "bob" }
            assertEquals("b1" to "bob", rc.getString("for") to rc.getString("to"))

            // Bob's receipt for c1, addressed to "me", must make the service call meshDlv with
            // ["c1"] in the WebView.
            send(JSONObject().put("t", "pk").put("p", JSONArray().put(JSONObject().put("t", "rc").put("id", "rc_c1_bob")
                .put("for", "c1").put("to", "me").put("ts", now).put("hops", 0))))
            until("meshDlv") { shadowOf(a.web).lastEvaluatedJavascript == "window.meshDlv&&meshDlv([\"c1\"])" }
        } finally {
            sock?.close(); ctl.destroy()
        }
    }
}
