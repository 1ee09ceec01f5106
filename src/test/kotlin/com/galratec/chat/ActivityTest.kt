package com.galratec.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // FileProvider keeps the first test's cache folder in a static map; each Robolectric test has its own.
    @After fun down() { ChatService.instance?.onDestroy()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() }

    private fun start(i: Intent? = null) = (if (i == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, i)).setup()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = main; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Job B: app links, ring extras, and a hotspot join on the running activity. */
    @Test fun deepLinksAndIntents() {
        val link = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://legacy.example/chat/5?x=1"))).get()
        assertEquals("https://messenger.example/chat/5?x=1", shadowOf(link.web).lastLoadedUrl)

        val ring = start(Intent().putExtra("ring", "r1").putExtra("v", "1").putExtra("chat", "c1").putExtra("from", "u2").putExtra("fname", "Bo & Al")).get()
        assertEquals("https://messenger.example/?ring=r1&v=1&chat=c1&from=u2&fname=Bo%20%26%20Al", shadowOf(ring.web).lastLoadedUrl)

        val ctl = start()
        val svc = Robolectric.buildService(ChatService::class.java, Intent(app, ChatService::class.java)).create().get()
        svc.hsOffer(JSONObject().put("t", "hs").put("ssid", "DIRECT-gs").put("pw", "secret123").put("uid", "p2"))
        ctl.newIntent(Intent().putExtra("joinHs", "DIRECT-gs"))
        assertEquals("https://messenger.example/", shadowOf(ctl.get().web).lastLoadedUrl)
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    /** Job C: the first signed-in start shows the welcome dialog, asks for allPerms, then starts the service. */
    @Test fun onboarding() {
        Prefs.setAuth(app, "tok", "u1", "Ann")
        val a = start().get()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Welcome to Raabta" in texts(d.window!!.decorView))
        assertNull(shadowOf(app).nextStartedService)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(a.allPerms(), ask.requestedPermissions)
        shadowOf(app).grantPermissions(*a.allPerms())
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(Prefs.onboarded(a))
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** Robolectric has no WebView provider; parseResult here answers as WebView does for a result without data. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class NoProviderParams { companion object { @JvmStatic @Implementation fun parseResult(code: Int, data: Intent?): Array<Uri>? = null } }

    /** Job D: camera for the page only once Android grants it; a capture chooser answers with the FileProvider uri. */
    @Config(shadows = [NoProviderParams::class])
    @Test fun pagePermissionsAndCapture() {
        val a = start().get(); val chrome = shadowOf(a.web).webChromeClient
        var granted: List<String>? = null
        val pr = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://messenger.example/"); override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { granted = r.toList() }; override fun deny() { granted = emptyList() }
        }
        chrome.onPermissionRequest(pr); ShadowLooper.idleMainLooper()
        assertNull(granted)
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*"); override fun isCaptureEnabled() = true
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { picked = it }, params))
        val cap = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.action)
        @Suppress("DEPRECATION") val out = cap.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galratec.chat.files", out.authority)
        shadowOf(a).receiveResult(cap, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(out), picked)
    }

    /** Job E: offline, own-host GETs come from assets/www and a main-frame error shows the offline page. */
    @Test fun offline() {
        val a = start().get(); val client = shadowOf(a.web).webViewClient
        val res = client.shouldInterceptRequest(a.web, req("https://messenger.example/chat/42"))!!
        assertEquals("text/html", res.mimeType)
        assertEquals(app.assets.open("www/index.html").readBytes().toList(), res.data.readBytes().toList())
        assertNull(client.shouldInterceptRequest(a.web, req("https://messenger.example/pic.webp")))

        val err = object : WebResourceError() { override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP; override fun getDescription() = "offline" }
        client.onReceivedError(a.web, req("https://messenger.example/x.js", main = false), err)
        assertNull(shadowOf(a.web).lastLoadData)
        client.onReceivedError(a.web, req("https://messenger.example/"), err)
        assertTrue(shadowOf(a.web).lastLoadData.data.contains("No internet right now"))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertNull(client.shouldInterceptRequest(a.web, req("https://messenger.example/chat/42")))
    }

    /** Job F: back goes back in web history first, then hints before leaving. */
    @Test fun back() {
        val a = start().get(); val web = shadowOf(a.web)
        web.pushEntryToHistory("https://messenger.example/"); web.pushEntryToHistory("https://messenger.example/chat/1")
        a.onBackPressedDispatcher.onBackPressed(); web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed(); web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertEquals(1, web.goBackInvocations)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
    }
}
