/*
 * Runs ChatService, Mesh and Updater against a local StubServer, which reads its settings from
 * raabta.stub.* system properties. up writes a 3000-byte APK for the stub to serve and starts it.
 * down destroys any service, stops the stub, deletes the folder and clears the properties a test
 * set, so the next test starts from the stub's defaults. Each test calls online() so the active
 * network reports internet and validated capabilities.
 */
package com.galratec.chat

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.galratec.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var s: StubServer
    private val dir: File = Files.createTempDirectory("stub").toFile()

    @Before fun up() {
        // The content is the values 0 to 2999, each cast to a byte, so it repeats every 256 bytes.
        // The download is later compared with it byte for byte.
        File(dir, "raabta-4.apk").writeBytes(ByteArray(3000) { it.toByte() })
        System.setProperty("raabta.stub.dir", dir.path)
        s = StubServer().start()
    }

    @After fun down() {
        ChatService.instance?.onDestroy(); s.stop(); dir.deleteRecursively()
        listOf("dir", "sha256", "versionCode").forEach { System.clearProperty("raabta.stub.$it") }
    }

    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Idles the main looper between tries and returns the first non-null value of f, where null
     * means not ready yet. After 10 s it throws AssertionError.
     */
    private fun <T> wait(f: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); f()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }


    /** Relay upload: the packets the relay took leave the store; the rest stay. */
    @Test fun uploadRemovesAckedPackets() {
        online()
        val now = System.currentTimeMillis()
        // Three packets are queued: p1 and p2 with t "msg", and b1 with t "bc".
        Mesh.addAll(app, listOf("p1", "p2", "b1").map { JSONObject().put("id", it).put("t", if (it == "b1") "bc" else "msg").put("ts", now).put("hops", 0) })
        s.packets["p2"] = JSONObject()   // already seen by the relay: not acknowledged again
        val svc = Robolectric.buildService(ChatService::class.java, Intent(app, ChatService::class.java)).create().startCommand(0, 0).get()
        Mesh.uploadStatic(svc)
        // Waits until p1 has left the store.
        val ids = wait { Mesh.load(app).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }.takeIf { "p1" !in it } }
        // p2 stays because the relay did not acknowledge it again, and b1 stays as well.
        assertEquals(listOf("p2", "b1"), ids)
        // The relay holds only p1 and p2, so the "bc" packet b1 was never uploaded.
        assertEquals(setOf("p1", "p2"), s.packets.keys.toSet())
    }

    /** Manual checks: newer version → dialog, download, sha256, install step; bad sha256; up to date. */
    @Test fun manualUpdateCheck() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        online()
        val b = MainActivity.Bridge(a)
        fun updateNow() {
            b.checkUpdate()
            // Waits for a showing AlertDialog whose view tree contains "New update", then accepts
            // it.
            val d = wait { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && "New update" in texts(it.window!!.decorView) } }
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        updateNow()
        // After the download passes its checks, the install step asks for the one-time
        // unknown-sources permission.
        val perm = wait { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).title == "One-time permission" } }
        // Updater.pendingApk must hold exactly the bytes the stub served.
        assertTrue(File(dir, "raabta-4.apk").readBytes().contentEquals(Updater.pendingApk!!.readBytes()))
        perm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)

        // "00" is far shorter than a 64-hex-digit SHA-256, so no download can match it and the
        // update must fail with a message that mentions damage.
        System.setProperty("raabta.stub.sha256", "00")
        updateNow()
        assertTrue(wait { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Update failed") } }.contains("damaged"))

        // With versionCode 3 served, no update dialog opens and the check ends in the up-to-date
        // toast.
        System.setProperty("raabta.stub.versionCode", "3")
        b.checkUpdate()
        wait { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Raabta is up to date" } }
    }
}
