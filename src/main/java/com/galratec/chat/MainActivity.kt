/*
 * Hosts the web client in a full-screen WebView and links it to native code in both directions.
 * The page calls native code through the GSNative bridge, and the companion's push functions call
 * back into the page by evaluating JavaScript on the UI thread of the instance stored in current.
 * Page requests for camera, microphone, geolocation and file capture go through Android runtime
 * permission launchers, and the pending request waits in a field until the result callback answers
 * it. Startup asks once for the full permission set, then starts ChatService and offers battery
 * and auto-start settings. While ChatService reports offline, requests to the app's own hosts are
 * served from bundled assets, and a main-frame load error shows an inline offline page.
 */
package com.galratec.chat

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance owns one WebView, and its lifecycle callbacks keep the companion's visible and
 * current fields up to date, so code outside the activity can check whether the UI is showing and
 * where to push events.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before current is set, so a push helper that finds current non-null
     * reaches an initialised WebView.
     */
    lateinit var web: WebView
    /**
     * Callback of the page's open file chooser, at most one at a time; it is answered and cleared
     * by the launcher result, or answered with null when a new chooser replaces it.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the cache file a camera capture writes into; it stands in as the result
     * when the capture app returns RESULT_OK without data.
     */
    private var camUri: Uri? = null
    /**
     * Origin and callback of a geolocation prompt that waits for the Android location result
     * delivered to mediaPerms.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Camera or microphone request from the page, waiting for mediaPerms to grant or deny it.
     */
    private var pendingWebPerm: PermissionRequest? = null
    companion object {
        @Volatile var visible = false
        /**
         * Set in onCreate and onResume, and cleared in onDestroy only while it still refers to the
         * destroyed instance, so destroying an older activity does not unset a newer one.
         */
        @Volatile var current: MainActivity? = null
        /**
         * The JSONObject's toString is spliced in as a JS object literal, so an object {"a":1}
         * runs window.lanIn&&lanIn({"a":1}); the guard makes it a no-op until the page defines
         * lanIn, and with no activity it returns at once.
         */
        fun pushLan(m: JSONObject) {
            val act = current ?: return
            act.runOnUiThread {
                try { act.web.evaluateJavascript("window.lanIn&&lanIn($m)", null) } catch (_: Exception) {}
            }
        }
        /**
         * Posted with runOnUiThread because WebView methods must be called on its UI thread;
         * script errors and exceptions are ignored.
         */
        fun pushJs(js: String) {
            val act = current ?: return
            act.runOnUiThread { try { act.web.evaluateJavascript(js, null) } catch (_: Exception) {} }
        }
        /**
         * The ids become a JSON array literal, so ids a and b run meshDlv(["a","b"]).
         */
        fun pushDlv(ids: List<String>) {
            val act = current ?: return
            act.runOnUiThread { try { act.web.evaluateJavascript("window.meshDlv&&meshDlv(" + JSONArray(ids) + ")", null) } catch (_: Exception) {} }
        }
        /**
         * The single packet is wrapped in brackets, so meshIn receives a one-element list.
         */
        fun pushMesh(p: JSONObject) {
            val act = current ?: return
            act.runOnUiThread { try { act.web.evaluateJavascript("window.meshIn&&meshIn([$p])", null) } catch (_: Exception) {} }
        }
    }

    /**
     * Shared by the system chooser and camera capture. parseResult reads URIs from the result
     * intent, and a cancel gives null, which tells the page that nothing was picked. A capture app
     * that wrote to EXTRA_OUTPUT may return no data, so on RESULT_OK camUri is used instead.
     */
    private val fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        var res = WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        if ((res == null || res.isEmpty()) && r.resultCode == Activity.RESULT_OK) camUri?.let { res = arrayOf(it) }
        // Both fields are cleared after one use, so a later result cannot reach the same callback
        // twice.
        fileCb?.onReceiveValue(res); fileCb = null; camUri = null
    }
    /**
     * Re-checks the actual grant state rather than reading the result map, then settles whichever
     * page prompts are pending and clears both fields.
     */
    private val mediaPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        pendingWebPerm?.let { req ->
            val grant = req.resources.filter {
                (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && has(Manifest.permission.CAMERA)) ||
                (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && has(Manifest.permission.RECORD_AUDIO))
            }.toTypedArray()
            // Only resources whose Android permission is now held are granted. For example, a
            // request for video and audio with only RECORD_AUDIO granted gets audio alone; if
            // nothing qualifies, the request is denied.
            if (grant.isNotEmpty()) req.grant(grant) else req.deny()
        }; pendingWebPerm = null
        // Either fine or coarse location counts as allowed; the false argument tells WebView not
        // to retain the decision for this origin.
        pendingGeo?.let { (origin, cb) ->
            cb.invoke(origin, has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION), false)
        }; pendingGeo = null
    }
    fun has(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /** Permissions the app asks for, by SDK level */
    fun allPerms(): Array<String> = buildList {
        // Four base permissions for every SDK. SDK 31 and 32 add three Bluetooth ones for 7 in
        // all, and SDK 33 and up add nearby Wi-Fi and notifications for 9.
        add(Manifest.permission.CAMERA); add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.ACCESS_FINE_LOCATION); add(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { add(Manifest.permission.BLUETOOTH_SCAN); add(Manifest.permission.BLUETOOTH_ADVERTISE); add(Manifest.permission.BLUETOOTH_CONNECT) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { add(Manifest.permission.NEARBY_WIFI_DEVICES); add(Manifest.permission.POST_NOTIFICATIONS) }
    }.toTypedArray()
    /**
     * Three paths. If every permission is held, it marks onboarding done, starts the service and
     * asks about battery once. If some are missing but onboarding is done, it starts the service
     * anyway and shows at most one follow-up tip. On a first run, it shows the welcome dialog,
     * whose button requests just the missing permissions.
     */
    fun requestStartPerms() {
        val missing = allPerms().filter { !has(it) }
        if (missing.isEmpty()) { Prefs.setOnboarded(this); ChatService.start(this); askBattery(); return }
        if (Prefs.onboarded(this)) {
            // subsequent: just launch
            ChatService.start(this)
            // one-time aggressive-OEM keep-alive tip
            val gp = getSharedPreferences("gs", MODE_PRIVATE)
            // Requires that location was already asked, while the location tip below requires that
            // it was not, so one call never shows both and the tips land on different launches.
            if (!gp.getBoolean("kaAsked", false) && Prefs.covAsked(this)) {
                val oems = setOf("infinix","tecno","itel","vivo","xiaomi","redmi","poco","oppo","realme","oneplus")
                // The manufacturer is lowercased before the set lookup; the flag is saved before
                // the 2500 ms delay, so the tip is offered once even if the activity goes away
                // first.
                if (Build.MANUFACTURER.lowercase() in oems) { gp.edit().putBoolean("kaAsked", true).apply(); web.postDelayed({ keepAliveDialog() }, 2500) }
            }
            // one-time location ask, for nearby discovery and the signal map
            if (!Prefs.covAsked(this) && !has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Marked as asked before the dialog, so dismissing it does not bring it back.
                Prefs.setCovAsked(this)
                Dlg.show(this, "Allow location", "One time only", listOf(
                    "nearby" to "Android needs location to find nearby phones. Without it, messages cannot travel without internet.",
                    "map" to "Your area (a 250 m box, no name) can appear on the Raabta signal map. Turn this off any time in Settings."
                ), "Allow", { startPerms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }, null, null, false)
            }
            return
        }
        // First run: the button launches startPerms with exactly the permissions found missing
        // above.
        Dlg.show(this, "Welcome to Raabta", "Allow these once, then you're ready", listOf(
            "bell" to "Notifications for new messages and calls",
            "nearby" to "Nearby devices: send messages through nearby phones when there is no internet",
            "location" to "Location: needed to find nearby phones, and the signal map (area only, no names)",
            "mic" to "Microphone and camera: calls and voice notes"
        ), "Allow all", { startPerms.launch(missing.toTypedArray()) }, null, null, false)
    }
    /**
     * Onboarding flags are set whatever the user granted, so the welcome dialog is not repeated.
     * The service starts and the mesh restarts only when a token is stored, and the battery prompt
     * follows.
     */
    val startPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Prefs.setOnboarded(this); Prefs.setCovAsked(this)
        if (Prefs.token(this).isNotEmpty()) { ChatService.start(this); ChatService.instance?.meshRestart() }
        askBattery()
    }

    /** Shares this app's own APK through the system share sheet */
    fun shareApk() {
        try {
            // Copies the installed APK from sourceDir into cache/upd, overwriting any earlier
            // copy, so FileProvider can serve it as a content URI; the read-grant flag lets the
            // receiving app open it.
            val dir = File(cacheDir, "upd").apply { mkdirs() }
            val out = File(dir, "Raabta.apk")
            File(applicationInfo.sourceDir).copyTo(out, true)
            // getUriForFile throws if the authority or path is not configured for the provider;
            // the catch turns any failure into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", out)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Share Raabta app"))
        } catch (e: Exception) { Toast.makeText(this, "Could not share the app", Toast.LENGTH_SHORT).show() }
    }

    /** Offers once to uninstall the old app while it is still installed next to this one */
    private fun offerRemoveOld() {
        // Running as the legacy package itself, there is nothing to offer.
        if (packageName == "com.example.legacyapp") return            // we are the old app
        val pf = getSharedPreferences("mig", MODE_PRIVATE)
        // The "mig" preferences remember that the offer was made.
        if (pf.getBoolean("asked", false)) return
        // getPackageInfo throws when the package is not found, which ends the method silently.
        try { packageManager.getPackageInfo("com.example.legacyapp", 0) } catch (_: Exception) { return } // not installed
        // Saved before the dialog, so it appears at most once whatever the user taps.
        pf.edit().putBoolean("asked", true).apply()
        Dlg.show(this, "Remove the old Raabta?", "You now have the new Raabta app", listOf(
            "check" to "Your account and chats are safe on the server. Just sign in here.",
            "update" to "Remove the old app so you don't have two Raabta icons."
        ), "Remove old app", { try { startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:com.example.legacyapp"))) } catch (_: Exception) {} }, "Later")
    }

    /** Explains how to keep the app running in the background and opens the first settings screen that works */
    fun keepAliveDialog() {
        // The battery step is listed only while the app is still subject to battery optimization;
        // the auto-start step is always listed.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val steps = mutableListOf("nearby" to "Raabta passes messages through nearby phones even when the app is closed. Your phone may stop it to save battery.")
        if (!pm.isIgnoringBatteryOptimizations(packageName)) steps.add("check" to "Step 1: Battery, choose \"Allow\" / \"No restrictions\"")
        steps.add("phone" to "Step 2: in App info, turn on \"Auto-start\" or \"Allow background activity\" (on Infinix: Phone Master > Auto-start)")
        Dlg.show(this, "Keep Raabta running", "So messages arrive when the app is closed", steps, "Open settings", {
            // opened is true only when the exemption was still needed and its request screen
            // launched; the short-circuit && skips the launch when the app is already exempt.
            val opened = !pm.isIgnoringBatteryOptimizations(packageName) && try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))); true } catch (_: Exception) { false }
            if (!opened) {
                val oems = listOf(
                    ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
                    ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                    ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    ComponentName("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"))
                // Each vendor auto-start screen is tried in turn. The first startActivity that
                // does not throw ends the action through return@show, and an absent activity
                // throws and moves on to the next.
                for (c in oems) try { startActivity(Intent().setComponent(c)); return@show } catch (_: Exception) {}
                // Last resort when nothing opened: the app's details page, with a failure ignored.
                try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } catch (_: Exception) {}
            }
        }, "Later", null)
    }

    /** Asks once to ignore battery optimizations */
    private fun askBattery() {
        // The flag is set before checking the exemption, so an app that is already exempt is also
        // marked as asked, and the system prompt is tried at most once.
        if (Prefs.batteryAsked(this)) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        Prefs.setBatteryAsked(this)
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        try { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); Keys.pubBundle(this)
        // safe-area pin top+bottom system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // coloured spacers above and below the WebView take the system bar insets
        web = WebView(this)
        // dark fills the root and the status-bar spacer, and cream fills the spacer behind the
        // navigation bar.
        val dark = 0xFF0E4A2C.toInt(); val cream = 0xFFF4F7F5.toInt()
        val topBar = View(this).apply { setBackgroundColor(dark) }   // notch ke peeche status bar
        val botBar = View(this).apply { setBackgroundColor(cream) }  // behind the navigation bar / keyboard
        // Vertical stack: a top spacer starting at height 0, the WebView with weight 1 taking the
        // remaining height, and a bottom spacer; the inset listener sizes both spacers.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(dark)
            // MATCH_PARENT: every child spans the full width.
            addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(botBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        }
        setContentView(root)
        // The top spacer takes the status bar or cutout height. The bottom spacer takes the larger
        // of the navigation bar and keyboard insets, so a 48 px bar with a 300 px keyboard gives
        // 300 and the WebView shrinks above the keyboard. Side insets become padding, and CONSUMED
        // stops the insets from reaching the children, so they are not applied twice.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val sb = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = ins.getInsets(WindowInsetsCompat.Type.ime())
            topBar.layoutParams = (topBar.layoutParams as LinearLayout.LayoutParams).apply { height = sb.top }
            botBar.layoutParams = (botBar.layoutParams as LinearLayout.LayoutParams).apply { height = maxOf(sb.bottom, ime.bottom) }
            v.setPadding(sb.left, 0, sb.right, 0)
            topBar.requestLayout(); botBar.requestLayout()
            WindowInsetsCompat.CONSUMED
        }
        // Light status icons sit on the dark top spacer, and dark navigation icons sit on the
        // cream bottom spacer.
        WindowCompat.getInsetsController(window, root).apply { isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = true }
        web.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false; setGeolocationEnabled(true)
            allowFileAccess = false
            // The default agent is kept and app tokens are appended, with the same 3.2 that
            // version() reports.
            userAgentString = "$userAgentString GupShupApp/3.2 RaabtaApp/3.2"
        }
        // Exposes Bridge to page scripts as window.GSNative.
        web.addJavascriptInterface(Bridge(this), "GSNative")
        web.webViewClient = object : WebViewClient() {
            // Returning false keeps navigation inside the WebView for the app's own hosts. Any
            // other URL, including hostless schemes such as tel: whose host is null, goes to an
            // external app, and true cancels the in-WebView load.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                if (u.host != "messenger.example" && u.host != "www.messenger.example" && u.host != "legacy.example") { try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}; return true }  // other hosts open outside the app
                return false
            }
            // offline fallback for the app's own assets
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? = offlineAsset(req)
            // main-frame failure: show an offline page
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures replace the page, and failed subresources are ignored;
                // the button reloads the app root.
                if (req.isForMainFrame) v.loadDataWithBaseURL(null, "<html><body style=\"background:#0E3B26;color:#fff;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:90vh;text-align:center\"><div><h2 style=\"color:#1FA855\">Raabta</h2><p>No internet right now.<br>Messages you send from the app will be delivered through nearby phones or when you're back online.</p><button onclick=\"location.href='https://messenger.example/'\" style=\"background:#1FA855;color:#fff;border:0;border-radius:20px;padding:10px 22px;font-size:15px\">Try again</button></div></body></html>", "text/html", "utf-8", null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // camera/mic for the page, asking Android first when a permission is missing
            override fun onPermissionRequest(request: PermissionRequest) {
                // Posted to the UI thread, where the permission launcher and request handling run.
                runOnUiThread {
                    val need = mutableListOf<String>()
                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && !has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA)
                    if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && !has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO)
                    // Every needed Android permission is already held: only the video and audio
                    // resources are granted, and any other requested resource is left out.
                    if (need.isEmpty()) {
                        val ok = request.resources.filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }.toTypedArray()
                        request.grant(ok)
                    } else { pendingWebPerm = request; mediaPerms.launch(need.toTypedArray()) }
                }
            }
            // With fine location held, access is allowed without being retained. Otherwise the
            // prompt is parked in pendingGeo and both location permissions are requested, and
            // mediaPerms answers, accepting coarse as well.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (has(Manifest.permission.ACCESS_FINE_LOCATION)) callback.invoke(origin, true, false)
                else { pendingGeo = origin to callback; mediaPerms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
            // file picker + camera capture (<input type=file accept="image/*" capture>)
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still open is answered with null (no files) before its callback is
                // replaced.
                fileCb?.onReceiveValue(null); fileCb = cb
                return try {
                    val accept = params.acceptTypes.joinToString(",")
                    if (params.isCaptureEnabled && has(Manifest.permission.CAMERA)) {
                        // capture straight into a cache file
                        val dir = File(cacheDir, "cam").apply { mkdirs() }
                        val isVid = accept.contains("video") && !accept.contains("image")
                        // The millisecond timestamp keeps each capture in its own file.
                        val file = File(dir, "cap_${System.currentTimeMillis()}" + if (isVid) ".mp4" else ".jpg")
                        camUri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                        val act = if (isVid) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
                        // The write grant lets the capture app write into the FileProvider URI
                        // passed as EXTRA_OUTPUT.
                        fileLauncher.launch(Intent(act).putExtra(MediaStore.EXTRA_OUTPUT, camUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    } else {
                        if (params.isCaptureEnabled) mediaPerms.launch(arrayOf(Manifest.permission.CAMERA))
                        // Multiple selection follows the page's chooser mode, so
                        // MODE_OPEN_MULTIPLE allows several files.
                        fileLauncher.launch(params.createIntent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE))
                    }
                    // true tells WebView the callback will be answered later by fileLauncher.
                    true
                } catch (e: Exception) { fileCb = null; false }
            }
        }
        // downloads go through the system DownloadManager, else open in a viewer
        web.setDownloadListener { url, ua, cd, mime, _ ->
            try {
                // The file name comes from the URL, Content-Disposition and MIME type. The request
                // is saved to the public Downloads folder with a completion notification; if
                // building or enqueuing it throws (for example, for a blob: or data: URL, which
                // DownloadManager does not accept), the URL is opened with ACTION_VIEW, if any app takes it.
                val fn = URLUtil.guessFileName(url, cd, mime)
                val req = DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
                    .setTitle(fn).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn)
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            } catch (_: Exception) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }
        }
        // back: let the page handle it, then WebView history, then press twice to leave
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Time of the last back press that showed the exit hint.
            private var lastBack = 0L
            override fun handleOnBackPressed() {
                // The page is asked first: a truthy rbBack() means the page used the press. The
                // callback receives the JSON-encoded result, hence the comparison with "1".
                web.evaluateJavascript("(function(){try{return (window.rbBack&&window.rbBack())?1:0}catch(e){return 0}})()") { v ->
                    if (v == "1") return@evaluateJavascript          // app ne khud handle kiya
                    if (web.canGoBack()) { web.goBack(); return@evaluateJavascript }
                    val now = System.currentTimeMillis()
                    // A second press within 2000 ms moves the task to the back rather than
                    // finishing, so the activity and page state are kept.
                    if (now - lastBack < 2000) moveTaskToBack(true)
                    else { lastBack = now; toast("Press back again to exit") }
                }
            }
        })
        // service worker requests get the same offline fallback
        try {
            // Service worker fetches do not pass through the WebViewClient, so this client applies
            // the same offlineAsset rule; the try keeps startup going if setting it throws.
            ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(req: WebResourceRequest): WebResourceResponse? = offlineAsset(req)
            })
        } catch (_: Exception) {}

        // Set before the first load so pushes can reach this instance; scripts that run before the
        // page defines its handlers do nothing because of their window guards.
        current = this
        web.loadUrl(urlFor(intent))
        // Only a stored token starts the permission flow here; otherwise setAuth starts it after
        // sign-in.
        if (Prefs.token(this).isNotEmpty()) requestStartPerms()
        // update check and old-app offer shortly after start
        web.postDelayed({ Updater.check(this) }, 1500)
        // The update check is posted 1500 ms after start and the old-app offer 4000 ms after
        // start, so they follow the first page load.
        web.postDelayed({ offerRemoveOld() }, 4000)
    }

    /** Builds the page URL from the intent's deep link or call/chat extras */
    private fun urlFor(i: Intent?): String {
        // Order of precedence: app link, then join, ring, chat and near extras, then the root
        // page. Side effects happen while the URL is built: a joinHs extra schedules a hotspot
        // join after 1500 ms, and call extras wake the screen and stop ringing.
        if (i == null) return "https://messenger.example/"
        // join the hotspot group after a short delay
        if (i.getStringExtra("joinHs") != null) Handler(mainLooper).postDelayed({ ChatService.instance?.hs?.join() }, 1500)
        // app links open as they are, the old host mapped to the current one
        i.data?.takeIf { it.host == "messenger.example" || it.host == "legacy.example" }?.let { return it.toString().replace("://legacy.example","://messenger.example") }
        val ring = i.getStringExtra("ring"); val join = i.getStringExtra("join")
        if (ring != null || join != null) {
            // From API 27, the call screen can show over the lock screen and turn the display on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
            ChatService.instance?.stopRinging()
        }
        return when {
            // v defaults to 0 and chat to empty, so a join extra abc with no others gives the
            // query join=abc&v=0&chat=.
            join != null -> "https://messenger.example/?join=$join&v=${i.getStringExtra("v") ?: "0"}&chat=${i.getStringExtra("chat") ?: ""}"
            // fname goes through Uri.encode, so spaces or & in a display name do not break the
            // query.
            ring != null -> "https://messenger.example/?ring=$ring&v=${i.getStringExtra("v") ?: "0"}&chat=${i.getStringExtra("chat") ?: ""}&from=${i.getStringExtra("from") ?: ""}&fname=${Uri.encode(i.getStringExtra("fname") ?: "")}"
            i.getStringExtra("chat") != null -> "https://messenger.example/?chat=${i.getStringExtra("chat")}"
            i.getStringExtra("near") != null -> "https://messenger.example/?near=1"
            else -> "https://messenger.example/"
        }
    }
    /**
     * A running activity handles a hotspot join or the nearby panel on the current page without
     * reloading. Other intents reload only when urlFor returns something other than the root, so a
     * plain relaunch keeps the current page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getStringExtra("joinHs") != null) { ChatService.instance?.hs?.join(); return }
        if (intent.getStringExtra("near") != null) { web.evaluateJavascript("window.openNear&&openNear()", null); return }
        val url = urlFor(intent)
        if (url != "https://messenger.example/") web.loadUrl(url)
    }

    /**
     * Every resume marks the UI visible, reclaims current, clears message notifications, then
     * calls Updater.resume and Updater.check.
     */
    override fun onResume() { super.onResume(); visible = true; current = this; ChatService.instance?.clearMsgNotifs(); Updater.resume(this); Updater.check(this) }
    override fun onPause() { super.onPause(); visible = false }
    /**
     * The identity check leaves current alone when a newer instance has already replaced it.
     */
    override fun onDestroy() { if (current === this) current = null; super.onDestroy() }

    /**
     * While offline, GET requests to the app's own hosts are served from the bundled
     * assets under www/; unknown file types go to the network as usual.
     */
    fun offlineAsset(req: WebResourceRequest): WebResourceResponse? {
        // Worked cases while offline: GET /chat/42 has no dot and gets index.html as text/html,
        // /app.js maps to www/app.js, /pic.webp returns null and goes to the network, and / gets
        // index.html.
        val u = req.url
        // Returning null lets the request go to the network; non-GET methods, other hosts and
        // online state all take that path.
        if (req.method != "GET" || (u.host != "messenger.example" && u.host != "legacy.example") || ChatService.online(this)) return null
        val p = (u.path ?: "/").trimStart('/')
        val name = if (p.isEmpty() || '.' !in p) "index.html" else p   // paths without an extension get the app shell
        val mime = when (name.substringAfterLast('.')) {
            "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"
            "json" -> "application/json"; "svg" -> "image/svg+xml"
            "png" -> "image/png"; "woff2" -> "font/woff2"; else -> return null
        }
        // A missing asset makes open throw, which becomes null, so WebView falls back to the
        // network.
        return try { WebResourceResponse(mime, "utf-8", assets.open("www/$name")) } catch (_: Exception) { null }
    }

    /** JavaScript bridge exposed to the page as GSNative */
    class Bridge(private val activity: MainActivity) {
        @JavascriptInterface fun setAuth(token: String, uid: String, name: String) {
            Prefs.setAuth(activity, token, uid, name)
            activity.runOnUiThread { activity.requestStartPerms() }
        }
        @JavascriptInterface fun clearAuth() {
            // Signing out clears the stored preferences and stops the service.
            Prefs.clear(activity); activity.stopService(Intent(activity, ChatService::class.java))
        }
        @JavascriptInterface fun setContacts(json: String) { Prefs.setContacts(activity, json) }
        // hotspot group
        @JavascriptInterface fun hsStart() { activity.runOnUiThread { ChatService.instance?.hs?.start { inGroup -> ChatService.instance?.let { MainActivity.pushJs("window.hsState&&hsState(${it.hsInfo()},$inGroup)") } } } }
        @JavascriptInterface fun hsStop() { activity.runOnUiThread { ChatService.instance?.hs?.stop() } }
        /**
         * Returns false when the service or its hotspot is absent.
         */
        @JavascriptInterface fun hsJoin(): Boolean = ChatService.instance?.hs?.join() ?: false
        @JavascriptInterface fun shareApp() { activity.runOnUiThread { activity.shareApk() } }
        /**
         * Fixed string, matching the user agent token.
         */
        @JavascriptInterface fun version(): String = "3.2"
        @JavascriptInterface fun versionCode(): Int = Updater.current(activity)
        @JavascriptInterface fun checkUpdate() { activity.runOnUiThread { Updater.check(activity, true) } }
        // relay preference; restarts the service
        @JavascriptInterface fun setRelay(on: Boolean) { Prefs.setRelay(activity, on); ChatService.start(activity) }
        @JavascriptInterface fun keepAlive() { activity.runOnUiThread { activity.keepAliveDialog() } }
        // area sharing for the signal map; asks for location when turned on
        @JavascriptInterface fun covShare(): Boolean = Prefs.covShare(activity)
        /**
         * Turning sharing on requests location only when fine location is missing; turning it off
         * only saves the setting.
         */
        @JavascriptInterface fun setCovShare(on: Boolean) { Prefs.setCovShare(activity, on); if (on) activity.runOnUiThread { if (!activity.has(Manifest.permission.ACCESS_FINE_LOCATION)) activity.startPerms.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) } }
        @JavascriptInterface fun setChats(json: String) { Prefs.setChats(activity, json) }
        // mesh queue and status
        @JavascriptInterface fun meshQueue(json: String) { Mesh.queueFromWeb(activity.applicationContext, json) }
        /**
         * Returns JSON text from Mesh to the page; the other mesh getters below do the same.
         */
        @JavascriptInterface fun meshInfo(): String = Mesh.info(activity.applicationContext)
        @JavascriptInterface fun meshInbox(): String = Mesh.inbox(activity.applicationContext).toString()
        @JavascriptInterface fun meshDelivered(): String = Mesh.delivered(activity.applicationContext).toString()
        // asks for missing permissions, else restarts the mesh
        @JavascriptInterface fun meshRetry() {
            // Any missing permission from allPerms sends the user through startPerms, whose result
            // starts the service and restarts the mesh.
            activity.runOnUiThread {
                val missing = activity.allPerms().filter { !activity.has(it) }
                if (missing.isNotEmpty()) activity.startPerms.launch(missing.toTypedArray())
                else { ChatService.start(activity); ChatService.instance?.meshRestart() }
            }
        }

        /**
         * The preference is saved before the UI work runs.
         */
        @JavascriptInterface fun setMesh(on: Boolean) {
            Prefs.setMesh(activity, on)
            activity.runOnUiThread {
                // On: requestStartPerms, which starts the service once permissions allow it. Off:
                // only the mesh stops, and the service keeps running.
                if (on) activity.requestStartPerms()
                else ChatService.instance?.stopMesh()
            }
        }
        /**
         * The keys loc, bt and battery open those screens, and any other key, including empty,
         * opens the app's details; failures to launch are ignored.
         */
        @JavascriptInterface fun openSettings(k: String) {
            activity.runOnUiThread {
                try { activity.startActivity(when (k) {
                    "loc" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    "bt" -> Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
                }) } catch (_: Exception) {}
            }
        }
        /** Broadcast queue */
        @JavascriptInterface fun bcQueue(json: String): String = Mesh.queueBc(activity.applicationContext, json)
        /**
         * Returns the list from Mesh as JSON text.
         */
        @JavascriptInterface fun bcList(): String = Mesh.bcList(activity.applicationContext).toString()

        /** LAN phone bridge */
        @JavascriptInterface fun lanPeers(): String = JSONArray(ChatService.instance?.lanPeers() ?: emptyList<String>()).toString()
        /**
         * uids must parse as a JSON array and msg as a JSON object; a parse error, or no running
         * service, means nothing is sent.
         */
        @JavascriptInterface fun lanSend(uids: String, msg: String) {
            try { ChatService.instance?.lanSig(JSONArray(uids), JSONObject(msg)) } catch (_: Exception) {}
        }

        /** Public key bundle and peer keys */
        @JavascriptInterface fun myPub(): String = Keys.pubBundle(activity.applicationContext)
        /**
         * Stored only when uid is non-empty and pub contains a dot; otherwise the call is silently
         * ignored.
         */
        @JavascriptInterface fun addPeer(uid: String, pub: String, name: String) { if (uid.isNotEmpty() && pub.contains(".")) Prefs.addQPub(activity, uid, pub, name) }
        /**
         * JS numbers arrive as Double and are truncated to whole milliseconds, so 86400000.7
         * becomes 86400000.
         */
        @JavascriptInterface fun setLife(ms: Double) { Prefs.setLife(activity, ms.toLong()) }
        @JavascriptInterface fun setAutoHs(on: Boolean) { Prefs.setAutoHs(activity, on) }
    }
}
