/*
 * Robolectric tests that drive MainActivity from outside. Each test builds a fresh activity
 * through start(), calls its WebView's client objects directly, and checks what the shadows
 * recorded: loaded URLs, permission requests, started services and activities, dialogs and toasts.
 * answerPerms plays the system's reply by reporting each permission's current grant state, so a
 * test grants first and then answers. The @After hook destroys any ChatService a test created and
 * empties FileProvider's static cache, so state does not leak between tests.
 */
package com.galratec.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A null intent gives the default launch; setup() runs the activity through create, start and
     * resume.
     */
    private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    /**
     * A minimal GET request; main=false makes it a sub-resource such as a script, which the
     * offline test needs.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = main; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /** Answers the activity's last permission request as Android would, with the current grant state. */
    private fun answerPerms(a: MainActivity) {
        val r = shadowOf(a).lastRequestedPermission
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, read per permission from the
        // activity's own check.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { if (a.has(r.requestedPermissions[it])) 0 else -1 })
        ShadowLooper.idleMainLooper()
    }

    // FileProvider keeps the first test's cache folder in a static map; each Robolectric test has its own.
    @After fun stop() { ChatService.instance?.onDestroy()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() }

    /** App links, ring extras and joinHs on a running activity. */
    @Test fun deepLinksAndIntents() {
        // An app link on another host is loaded on the app's own host, keeping path and query,
        // here /chat/42?x=1.
        assertEquals("https://messenger.example/chat/42?x=1",
            shadowOf(start(Intent(Intent.ACTION_VIEW, Uri.parse("https://legacy.example/chat/42?x=1"))).get().web).lastLoadedUrl)
        val ring = Intent().putExtra("ring", "r1").putExtra("v", "1").putExtra("chat", "c9").putExtra("from", "u2").putExtra("fname", "Ali & Sara")
        // Ring extras become query parameters in this fixed order and are URL-encoded: "Ali &
        // Sara" becomes Ali%20%26%20Sara.
        val ctl = start(ring); val web = shadowOf(ctl.get().web); val url = "https://messenger.example/?ring=r1&v=1&chat=c9&from=u2&fname=Ali%20%26%20Sara"
        assertEquals(url, web.lastLoadedUrl)

        // The service must exist because the hotspot offer is stored in its Hotspot, which is
        // created in onCreate.
        Robolectric.buildService(ChatService::class.java, Intent(app, ChatService::class.java)).create().startCommand(0, 0)
        ChatService.instance!!.hsOffer(JSONObject().put("t", "hs").put("ssid", "RB-1").put("pw", "secret123"))
        // Joining an offered SSID registers exactly one network request and does not reload the
        // page.
        ctl.newIntent(Intent().putExtra("joinHs", "RB-1"))
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        assertEquals(url, web.lastLoadedUrl)
    }

    /** The first sign-in shows the welcome dialog, asks for allPerms, and the answer starts the service. */
    @Test fun onboarding() {
        val a = start().get()
        // Idling the looper runs the posted work that shows the welcome dialog.
        MainActivity.Bridge(a).setAuth("tok", "u1", "Ali"); ShadowLooper.idleMainLooper()
        val dlg = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(texts(dlg.window!!.decorView).contains("Welcome to Raabta"))
        // No service is started until the permission answer arrives.
        assertNull(shadowOf(app).nextStartedService)
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertEquals(a.allPerms().toList(), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*a.allPerms()); answerPerms(a)
        // After all permissions are answered the service start is requested and the onboarded flag
        // is saved.
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Prefs.onboarded(app))
    }

    /** A camera request waits for the Android permission; capture hands back the FileProvider uri; a download nothing takes is dropped. */
    @Test fun pagePermissions() {
        val a = start().get(); val chrome = shadowOf(a.web).webChromeClient!!
        var granted: List<String>? = null
        // The page asks for video capture; the grant must wait until the Android CAMERA permission
        // is answered.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://messenger.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { granted = r.toList() }
            override fun deny() { granted = emptyList() }
        })
        // Still null means neither grant nor deny has been called yet.
        assertNull(granted)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); answerPerms(a)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        var got: Array<Uri>? = null
        // With capture enabled, the chooser starts the camera, with an output uri from
        // FileProvider under cam/cap_.
        chrome.onShowFileChooser(a.web, { got = it }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true; override fun getTitle() = null
            override fun getFilenameHint() = null; override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val cam = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        val out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(out.toString(), out.toString().startsWith("content://com.galratec.chat.files/cam/cap_"))
        // Robolectric has no WebView provider; this one's parseResult gives null, as WebView's does for a result without data.
        val f = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // Each proxy answers every method call with r; the provider hands back a Statics proxy
        // whose calls all return null.
        fun proxy(n: String, r: Any?) = Proxy.newProxyInstance(f.type.classLoader, arrayOf(Class.forName(n))) { _, _, _ -> r }
        f.set(null, proxy("android.webkit.WebViewFactoryProvider", proxy("android.webkit.WebViewFactoryProvider\$Statics", null)))
        // The finally block resets the provider field so that later tests see no provider.
        try { shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null) } finally { f.set(null, null) }
        // Since parseResult gave nothing, the chooser callback receives the camera's output uri.
        assertEquals(listOf(out), got?.toList())

        // a blob: download, which DownloadManager refuses, with no app to view it
        shadowOf(app).checkActivities(true)
        shadowOf(a.web).downloadListener.onDownloadStart("blob:https://messenger.example/f1", "", "", "image/png", 0)
    }

    /** Offline, own-host assets come from assets/www and a main-frame error shows the offline page. */
    @Test fun offline() {
        // The default test network is not validated, so the activity counts as offline.
        val a = start().get(); val client = shadowOf(a.web).webViewClient
        val res = client.shouldInterceptRequest(a.web, req("https://messenger.example/index.html"))!!
        assertEquals("text/html", res.mimeType)
        assertEquals(app.assets.open("www/index.html").reader().readText(), res.data.reader().readText())
        val err = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "down" }
        // An error on a sub-resource leaves the page alone: no inline page is loaded.
        client.onReceivedError(a.web, req("https://messenger.example/app.js", false), err)
        assertNull(shadowOf(a.web).lastLoadDataWithBaseURL)
        // An error on the main frame loads the inline offline page.
        client.onReceivedError(a.web, req("https://messenger.example/"), err)
        assertTrue(shadowOf(a.web).lastLoadDataWithBaseURL.data.contains("No internet right now"))

        val caps = ShadowNetworkCapabilities.newInstance()
        // Validated internet makes the same request return null, so the WebView goes to the
        // network.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertNull(client.shouldInterceptRequest(a.web, req("https://messenger.example/index.html")))
    }

    /** Back goes back in web history first, then hints how to leave. */
    @Test fun back() {
        val a = start().get(); val web = shadowOf(a.web)
        // The page's back handler is answered with "0", which the activity treats as the page not
        // taking the press.
        fun press() { a.onBackPressedDispatcher.onBackPressed(); web.lastEvaluatedJavascriptCallback.onReceiveValue("0") }
        // Two history entries, so the first press can go back once.
        web.pushEntryToHistory("https://messenger.example/"); web.pushEntryToHistory("https://messenger.example/chat/1")
        press()
        assertEquals(1, web.goBackInvocations)
        // The second press does not go back again (the count stays 1); the activity shows the exit
        // hint instead.
        press()
        assertEquals(1, web.goBackInvocations)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
    }
}
