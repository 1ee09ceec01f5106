/*
 * Drives ChatService through boot, a server ring with its call notification, message notifications
 * and the UDP LAN bridge. Each test signs in through Prefs and sets the shadow network
 * capabilities for online or offline. end destroys the service, stops any StubServer and closes
 * the peer socket. The LAN tests act as a second phone that sends datagrams to the service and
 * reads the JSON datagrams it gets back.
 */
package com.galratec.chat

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import com.galratec.stub.StubServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read gets the current list of posted notifications.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private var svc: ServiceController<ChatService>? = null
    private var stub: StubServer? = null
    private var peer: DatagramSocket? = null

    @After fun end() { svc?.destroy(); stub?.stop(); peer?.close() }

    private fun signIn(online: Boolean) {
        Prefs.setAuth(app, "tok", "me", "Me")
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline leaves the capabilities empty, with neither internet nor validated set.
        if (online) shadowOf(caps).run { addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    /**
     * Stores the controller in svc so end can destroy the service.
     */
    private fun create(i: Intent) = Robolectric.buildService(ChatService::class.java, i).create().startCommand(0, 0).also { svc = it }.get()
    private fun PendingIntent.extra(k: String): String? = shadowOf(this).savedIntent.getStringExtra(k)
    /** Peer phone on 127.0.0.1:47782: sends to the service's port, reads datagrams of type t. */
    private fun lanOut(m: JSONObject) = m.put("from", "peer").toString().toByteArray().let { peer!!.send(DatagramPacket(it, it.size, InetSocketAddress("127.0.0.1", 47781))) }
    /**
     * The 65535-byte buffer fits any UDP payload. Datagrams of other types are skipped, and the
     * loop only ends on a match or when the 5 s socket timeout throws SocketTimeoutException.
     */
    private fun lanIn(t: String): JSONObject {
        val b = ByteArray(65535)
        while (true) { val d = DatagramPacket(b, b.size); peer!!.receive(d); JSONObject(String(d.data, 0, d.length)).let { if (it.optString("t") == t) return it } }
    }
    private fun openPeer() { peer = DatagramSocket(InetSocketAddress("127.0.0.1", 47782)).apply { soTimeout = 5000 } }

    /** Boot starts the service in the foreground; a server ring notifies; Decline reaches the server. */
    @Test fun bootRingAndDecline() {
        // The stub must be running before the boot so the service can open its socket to it.
        stub = StubServer().start(); signIn(online = true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(ChatService::class.java.name, started.component?.className)
        val s = create(started)
        // Tapping the foreground notification must open MainActivity.
        val fg = shadowOf(s).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(fg.contentIntent).savedIntent.component?.className)

        // Waits until the stub holds a socket for user "me", so the ring can reach the service.
        until { stub!!.sockets.containsKey("me") }
        assertTrue(stub!!.ring("me", "r1", "bob", "Bob", "1", "c1"))
        until { notes.any { it.category == Notification.CATEGORY_CALL } }
        val call = notes.first { it.category == Notification.CATEGORY_CALL }
        for (pi in listOf(call.fullScreenIntent, call.contentIntent))
            // The ring's room r1, version "1", chat c1, caller id and caller name must reach both
            // the full-screen and content intents as extras.
            assertEquals(listOf("r1", "1", "c1", "bob", "Bob"), listOf("ring", "v", "chat", "from", "fname").map { pi.extra(it) })
        // Sends the Decline action's intent straight to ActionReceiver, just as pressing the
        // button would.
        ActionReceiver().onReceive(app, shadowOf(call.actions.first { it.title == "Decline" }.actionIntent).savedIntent)
        until { stub!!.rejects.isNotEmpty() }
        assertEquals("r1", stub!!.rejects[0].optString("room")); assertEquals("bob", stub!!.rejects[0].optString("from"))
        // After the decline, the stub has recorded the reject for room r1 from bob, and the call
        // notification is gone.
        assertTrue(notes.none { it.category == Notification.CATEGORY_CALL })
    }

    /** Service and LAN bridge: message notification while hidden; LAN beacon, frames into the mesh store, lanSend to the peer. */
    @Test fun meshNotificationAndLan() {
        // The peer socket is opened before the service starts so the first "lan" beacon is not
        // missed.
        signIn(online = false); openPeer()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        ChatService.start(app); create(shadowOf(app).nextStartedService)
        // The activity is paused so that a delivered message produces a notification.
        ctl.pause()
        ChatService.instance!!.meshDelivered(JSONObject().put("chat", "c1").put("body", "hi"), "Friends", "Bob")
        val msg = notes.first { it.extras.getString(Notification.EXTRA_TITLE) == "Bob" }
        // Tapping the message notification opens MainActivity with chat c1 in its extras.
        assertEquals("c1", msg.contentIntent.extra("chat"))
        assertEquals(MainActivity::class.java.name, shadowOf(msg.contentIntent).savedIntent.component?.className)

        // The first "lan" datagram is the service's beacon, sent from "me".
        assertEquals("me", lanIn("lan").optString("from"))
        val pkt = JSONObject().put("id", "m1").put("t", "msg").put("chat", "c9").put("from", "peer").put("ts", System.currentTimeMillis())
        // An "mf" datagram carries a whole mesh frame as a JSON string in "f"; here it is a "pk"
        // frame holding packet m1.
        lanOut(JSONObject().put("t", "mf").put("f", JSONObject().put("t", "pk").put("p", org.json.JSONArray().put(pkt)).toString()))
        until { Mesh.load(app).toString().contains("\"m1\"") }
        // lanSend takes a JSON array of user ids and a message; the peer must get a "sig" datagram
        // holding that message, sent from "me".
        MainActivity.Bridge(ctl.get()).lanSend("[\"peer\"]", "{\"k\":7}")
        val sig = lanIn("sig")
        assertEquals(7, sig.getJSONObject("msg").getInt("k")); assertEquals("me", sig.optString("from"))
    }

    /** A hotspot announce from a LAN mesh peer offers the hotspot; hsJoin requests it; Dlg shows. */
    @Test fun hotspotOfferJoinAndDialog() {
        signIn(online = false); openPeer()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ChatService.start(app); create(shadowOf(app).nextStartedService)
        lanIn("lan")
        val hs = JSONObject().put("t", "hs").put("ssid", "RaabtaHS").put("pw", "pass1234").put("wpa3", false).put("uid", "peer").put("ts", System.currentTimeMillis())
        // The hotspot announce arrives wrapped in an "mf" frame, just as other mesh frames do.
        lanOut(JSONObject().put("t", "mf").put("f", hs.toString()))
        until { notes.any { it.contentIntent.extra("joinHs") != null } }
        assertEquals("RaabtaHS", notes.first { it.contentIntent.extra("joinHs") != null }.contentIntent.extra("joinHs"))
        // The offered SSID shows both in a notification's joinHs extra and in hsInfo's "offer".
        assertEquals("RaabtaHS", ChatService.instance!!.hsInfo().optString("offer"))

        assertTrue(MainActivity.Bridge(a).hsJoin())
        // The network request is read back from ShadowConnectivityManager's private static
        // networkCallbacks map by reflection. Exactly one of those requests must hold a
        // WifiNetworkSpecifier.
        val regs = ReflectionHelpers.getStaticField<Map<*, *>>(ShadowConnectivityManager::class.java, "networkCallbacks").values
        val spec = regs.map { ReflectionHelpers.getField<NetworkRequest>(it, "request").networkSpecifier }.filterIsInstance<WifiNetworkSpecifier>().single()
        assertEquals("RaabtaHS", spec.ssidPatternMatcher.path)
        // WifiConfiguration quotes an ASCII passphrase, so pass1234 reads back as "pass1234"
        // inside quotes.
        assertEquals("\"pass1234\"", spec.wifiConfiguration.preSharedKey)

        MainActivity.Bridge(a).keepAlive(); ShadowLooper.idleMainLooper()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing); assertEquals("Open settings", d.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}
