package com.galratec.chat

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import com.galratec.stub.StubServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import org.json.JSONArray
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var svc: ServiceController<ChatService>? = null
    private var act: ActivityController<MainActivity>? = null
    private var peer: DatagramSocket? = null
    private var server: StubServer? = null

    @After fun end() {
        act?.pause()?.stop()?.destroy(); svc?.destroy() ?: ChatService.instance?.onDestroy(); peer?.close(); server?.stop()
    }

    private fun until(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun net(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).run {
            if (online) { addTransportType(NetworkCapabilities.TRANSPORT_WIFI); addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } else addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Signs in, then starts the service the way the phone does at boot. */
    private fun boot(): ChatService {
        Prefs.setAuth(app, "tok1", "u1", "Ann")
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val i = shadowOf(app).nextStartedService
        assertEquals(ChatService::class.java.name, i.component?.className)
        svc = Robolectric.buildService(ChatService::class.java, i).create().startCommand(0, 0)
        return svc!!.get()
    }

    /** A phone on the LAN: boots the service, waits for its beacon, then returns a reader for datagrams of one type. */
    private fun bootWithLanPeer(): (String) -> JSONObject {
        val p = DatagramSocket(InetSocketAddress("127.0.0.1", 47782)).apply { soTimeout = 100 }; peer = p
        val next = { t: String ->
            var m: JSONObject? = null
            until("datagram $t") { try {
                val d = DatagramPacket(ByteArray(65535), 65535); p.receive(d)
                m = JSONObject(String(d.data, 0, d.length)).takeIf { it.optString("t") == t }; m != null
            } catch (_: SocketTimeoutException) { false } }
            m!!
        }
        net(false); boot()
        assertEquals("u1", next("lan").optString("from"))
        return next
    }

    private fun sendFrame(f: JSONObject) {
        val b = JSONObject().put("t", "mf").put("f", f.toString()).put("from", "p2").toString().toByteArray()
        peer!!.send(DatagramPacket(b, b.size, InetSocketAddress("127.0.0.1", 47781)))
    }

    /** Job R: boot start in the foreground, incoming call and its Decline, message notification. */
    @Test fun bootCallAndMessageNotifications() {
        server = StubServer().start(); val s = server!!
        net(true)
        val c = boot()
        assertEquals(Prefs.APP_NAME, shadowOf(c).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, shadowOf(c).lastForegroundNotificationId)

        until("server link") { s.sockets.containsKey("u1") }
        assertTrue(s.ring("u1", "room7", "u2", "Bob", "1", "c3"))
        var call: Notification? = null
        until("call notification") { call = nm.allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }; call != null }
        for (pi in listOf(call!!.fullScreenIntent, call!!.contentIntent)) {
            val e = shadowOf(pi).savedIntent
            assertEquals(MainActivity::class.java.name, e.component?.className)
            assertEquals(listOf("room7", "1", "c3", "u2", "Bob"), listOf("ring", "v", "chat", "from", "fname").map { e.getStringExtra(it) })
        }
        val decline = call!!.actions.single { it.title == "Decline" }
        ActionReceiver().onReceive(app, shadowOf(decline.actionIntent).savedIntent)
        until("reject at server") { s.rejects.isNotEmpty() }
        assertEquals("room7" to "u2", s.rejects[0].optString("room") to s.rejects[0].optString("from"))
        assertTrue(nm.allNotifications.none { it.category == Notification.CATEGORY_CALL })

        MainActivity.visible = false
        c.meshDelivered(JSONObject().put("chat", "c3").put("body", "hi"), "Team", "Bob")
        val n = nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Bob" }
        assertEquals("Team: hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "c3", tap.component?.className to tap.getStringExtra("chat"))
    }

    /** Job P: a mesh frame from a LAN peer reaches the store; lanSend reaches the peer. */
    @Test fun lanBridge() {
        val next = bootWithLanPeer()
        val pk = JSONObject().put("id", "m1").put("t", "msg").put("chat", "c9").put("from", "p2").put("ts", System.currentTimeMillis())
        sendFrame(JSONObject().put("t", "pk").put("p", JSONArray().put(pk)))
        until("stored") { Mesh.load(app).toString().contains("\"m1\"") }
        act = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("[\"p2\"]", MainActivity.Bridge(act!!.get()).lanPeers())
        MainActivity.Bridge(act!!.get()).lanSend("[\"p2\"]", "{\"call\":\"offer\"}")
        val sig = next("sig")
        assertEquals("offer" to "u1", sig.getJSONObject("msg").optString("call") to sig.optString("from"))
    }

    /** Job O: a hotspot announce over the mesh gives the join offer, and hsJoin asks for that network; Dlg dialogs show. */
    @Test fun hotspotOfferAndJoin() {
        bootWithLanPeer()
        sendFrame(JSONObject().put("t", "hs").put("ssid", "DIRECT-gs").put("pw", "secret123").put("wpa3", false)
            .put("uid", "p2").put("ts", System.currentTimeMillis()))
        var offer: Notification? = null
        until("offer notification") { offer = nm.allNotifications.firstOrNull { shadowOf(it.contentIntent).savedIntent.hasExtra("joinHs") }; offer != null }
        assertEquals("DIRECT-gs", shadowOf(offer!!.contentIntent).savedIntent.getStringExtra("joinHs"))

        act = Robolectric.buildActivity(MainActivity::class.java).setup(); val bridge = MainActivity.Bridge(act!!.get())
        assertTrue(bridge.hsJoin())
        val regs = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }.get(null) as Map<*, *>
        val spec = regs.values.map { r -> r!!.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(r) as NetworkRequest }
            .mapNotNull { it.networkSpecifier as? WifiNetworkSpecifier }.single()
        assertEquals("DIRECT-gs", spec.ssidPatternMatcher.path)
        assertEquals("\"secret123\"", spec.wifiConfiguration.preSharedKey)

        bridge.keepAlive(); ShadowLooper.idleMainLooper()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        val ok = d.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Open settings" to Color.parseColor("#1FA855"), ok.text.toString() to ok.currentTextColor)
    }
}
