/*
 * Checks the Bridge's settings actions on a fresh MainActivity: sharing the APK, the offer to
 * remove the old app, the keep-alive dialog, sign-out, the message-life bounds, switching the mesh
 * off and opening system settings screens. service() signs in as u1 and starts ChatService
 * directly, for the tests that need it running.
 */
package com.galratec.chat

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    // FileProvider keeps the first test's cache folder in a static map; each Robolectric test has its own.
    @After fun down() { ChatService.instance?.onDestroy()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() }

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()


    /**
     * Gives the latest AlertDialog only while it is showing, otherwise null.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun service(): ChatService {
        Prefs.setAuth(app, "tok", "u1", "Ali")
        return Robolectric.buildService(ChatService::class.java, Intent(app, ChatService::class.java)).create().startCommand(0, 0).get()
    }

    /** shareApp offers the app's APK through a share chooser. */
    @Test fun sharesApk() {
        val a = activity()
        MainActivity.Bridge(a).shareApp()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        @Suppress("DEPRECATION") val send = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/vnd.android.package-archive", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The APK is shared through the FileProvider authority com.galratec.chat.files, as a file
        // named Raabta.apk.
        assertEquals("com.galratec.chat.files", uri.authority)
        assertTrue(uri.path!!.endsWith("Raabta.apk"))
    }

    /** The remove-old-app offer shows only while com.example.legacyapp is installed. */
    @Test fun offersRemovingOldApp() {
        // Advances the main looper 5 s so delayed posts run; without the legacy package installed,
        // no dialog appears.
        activity(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(dialog())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.legacyapp" })
        // A new activity is needed so the check runs again after the package is installed.
        val a = activity(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val d = dialog()!!
        assertTrue("Remove the old Raabta?" in texts(d.window!!.decorView))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, i.action)
        // Accepting the offer starts an uninstall (ACTION_DELETE) for the package URI.
        assertEquals("package:com.example.legacyapp", i.dataString)
    }

    /** keepAlive shows the keep-alive dialog. */
    @Test fun keepAliveDialog() {
        val a = activity()
        MainActivity.Bridge(a).keepAlive()
        val d = dialog()!!
        assertTrue("Keep Raabta running" in texts(d.window!!.decorView))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
    }

    /** Sign-out clears the token and stops the service but keeps onboarded. */
    @Test fun signOut() {
        val a = activity(); service(); Prefs.setOnboarded(a)
        MainActivity.Bridge(a).clearAuth()
        // Sign-out leaves an empty token, not null, and the test expects a stop request for
        // ChatService.
        assertEquals("", Prefs.token(a))
        assertTrue(Prefs.onboarded(a))
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** setLife bounds, setMesh(false) stops only the mesh, openSettings targets. */
    @Test fun settings() {
        val a = activity(); val b = MainActivity.Bridge(a)
        // 1_800_000 ms (30 min) is raised to the 1 h floor, 3_600_000. The value is passed as a
        // Double, the form a JavaScript number takes.
        b.setLife(1_800_000.0); assertEquals(3_600_000L, Prefs.life(a))
        // 5 days, 432_000_000 ms, is cut to the 3-day ceiling, 259_200_000.
        b.setLife(5 * 86_400_000.0); assertEquals(259_200_000L, Prefs.life(a))

        val svc = service()
        assertFalse(svc.meshStatus() == "stopped")
        b.setMesh(false)
        assertFalse(Prefs.meshOn(a))
        assertEquals("stopped", svc.meshStatus())
        assertNotNull(ChatService.instance)
        // Only the mesh stops: the service instance stays and no stop request is recorded.
        assertNull(shadowOf(app).nextStoppedService)

        b.openSettings("loc")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // An unknown key such as "zzz" falls back to this app's details page in system settings.
        b.openSettings("zzz")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals("package:com.galratec.chat", i.dataString)
    }
}
