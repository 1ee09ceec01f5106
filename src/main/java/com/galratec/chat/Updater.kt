/*
 * Checks a remote JSON manifest for a newer version code, offers the update in a dialog, downloads
 * the package with progress and a SHA-256 check, then hands it to the system installer. check
 * fetches on a worker thread and returns to the UI thread to call offer. The offer's button starts
 * download, which calls install on success. busy blocks a new check while one is running.
 * pendingApk carries the downloaded file across the trip to the install-permission settings
 * screen, and resume must be called when the activity comes back so the install continues.
 */
package com.galratec.chat

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object Updater {

    /**
     * One client serves both the small manifest and the package download, so reads get 60 s
     * against 15 s for connecting.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Set before the worker starts and cleared on every outcome. It is volatile because the worker
     * thread clears it on failure while the UI thread reads it.
     */
    @Volatile private var busy = false
    var pendingApk: File? = null   // saved while we wait for the install-permission screen

    /**
     * Returns the installed version code, or 0 if the lookup throws, so any published code above 0
     * then counts as newer.
     */
    fun current(a: MainActivity): Int = try {
        val pi = a.packageManager.getPackageInfo(a.packageName, 0)
        // On API 28 and later the long code is narrowed to Int to compare with the manifest's
        // optInt value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else {
            @Suppress("DEPRECATION") pi.versionCode
        }
    } catch (e: Exception) { 0 }

    /** Check in background. Prompts only when a newer version exists. */
    fun check(a: MainActivity, manual: Boolean = false) {
        if (busy) return
        val now = System.currentTimeMillis()
        // Automatic checks run at most once per 10 minutes (600 000 ms); manual ones skip this.
        // The timestamp is stored only after a successful fetch, so a failed check does not start
        // the window.
        if (!manual && now - Prefs.lastUpdateCheck(a) < 10 * 60 * 1000) return
        if (!ChatService.online(a)) { if (manual) a.toast("No internet"); return }
        busy = true
        Thread {
            try {
                // The t parameter makes each request URL unique, so an HTTP cache cannot answer
                // with an old manifest.
                val json = http.newCall(
                    Request.Builder().url("https://updates.example/app/version.json?t=$now").build()
                ).execute().use { JSONObject(it.body!!.string()) }
                Prefs.setLastUpdateCheck(a, now)
                // A missing versionCode reads as 0, which is never greater than current, so no
                // prompt appears.
                val latest = json.optInt("versionCode")
                a.runOnUiThread {
                    busy = false
                    // The comparison and offer run on the UI thread because offer builds a dialog.
                    if (latest > current(a)) offer(a, json)
                    else if (manual) a.toast("Raabta is up to date")
                }
            } catch (e: Exception) {
                busy = false
                if (manual) a.runOnUiThread { a.toast("Could not check for updates") }
            }
        }.start()
    }

    private fun offer(a: MainActivity, o: JSONObject) {
        if (a.isFinishing) return
        val items = mutableListOf<Pair<String, String>>()
        val arr = o.optJSONArray("items")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Each entry becomes an (icon, text) pair, with the icon defaulting to "star".
                items.add(item.optString("icon", "star") to item.optString("text"))
            }
        }
        // Without an item list, turn the plain notes into bullet lines (headings ending in ':' are skipped)
        if (items.isEmpty()) {
            // For example, notes "What's new:\n• Faster sync\n- Fixes" yield two "check" items,
            // "Faster sync" and "Fixes".
            o.optString("notes").lines()
                .map { it.trim().trimStart('\u2022', '-', '*').trim() }
                .filter { it.isNotEmpty() && !it.endsWith(":") }
                .forEach { items.add("check" to it) }
        }
        // The fallback line is used only when neither items nor notes gave anything. The
        // reassurance line is appended in every case.
        if (items.isEmpty()) items.add("update" to "A new version of Raabta is ready.")
        items.add("lock" to "Your chats stay safe.")
        // When force is true, no second button label is passed and the last argument becomes
        // false.
        val force = o.optBoolean("force")
        Dlg.show(a, "New update", "Raabta ${o.optString("versionName")}", items, "Update now",
            { download(a, o) }, if (force) null else "Later", null, !force)
    }

    private fun offerOld(a: MainActivity, o: JSONObject) {
        if (a.isFinishing) return
        val force = o.optBoolean("force")
        val name = o.optString("versionName")
        val builder = AlertDialog.Builder(a)
            .setTitle("New update: Raabta $name")
            .setMessage((o.optString("notes").ifEmpty { "A new version of Raabta is ready." }) +
                        "\n\nYour chats stay safe.")
            .setPositiveButton("Update now") { _, _ -> download(a, o) }
            .setCancelable(!force)
        if (!force) builder.setNegativeButton("Later", null)
        builder.show()
    }

    private fun download(a: MainActivity, o: JSONObject) {
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val label = TextView(a).apply { text = "Downloading…"; setPadding(0, 0, 0, 16) }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(60, 40, 60, 10)
            addView(label); addView(bar)
        }
        // Not cancelable, so it stays up until the worker dismisses it on success or on failure.
        val dlg = AlertDialog.Builder(a)
            .setTitle("Raabta update").setView(box).setCancelable(false).show()
        Thread {
            try {
                val dir = File(a.cacheDir, "upd").apply { mkdirs() }
                // Empties the folder first, so only the file being downloaded now remains.
                dir.listFiles()?.forEach { it.delete() }   // clear earlier downloads
                val out = File(dir, "raabta-${o.optInt("versionCode")}.apk")
                val digest = MessageDigest.getInstance("SHA-256")
                http.newCall(Request.Builder().url(o.getString("url")).build()).execute().use { res ->
                    if (!res.isSuccessful) throw Exception("HTTP ${res.code}")
                    // contentLength is -1 when the server gives no length. Progress updates are
                    // then skipped and the label stays at plain text.
                    val total = res.body!!.contentLength()
                    res.body!!.byteStream().use { input ->
                        FileOutputStream(out).use { output ->
                            val buf = ByteArray(65536); var done = 0L; var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                output.write(buf, 0, n); digest.update(buf, 0, n); done += n
                                if (total > 0) {
                                    // Multiplying before dividing keeps integer precision. For
                                    // example, 15 000 000 of 60 000 000 bytes gives 25.
                                    val pct = (done * 100 / total).toInt()
                                    a.runOnUiThread { bar.progress = pct; label.text = "Downloading… $pct%" }
                                }
                            }
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, 64 characters in all, comparable
                // with the lowercased manifest value.
                val got = digest.digest().joinToString("") { "%02x".format(it) }
                val want = o.optString("sha256").lowercase()
                // The comparison runs only when the manifest supplies a hash. On a mismatch the
                // file is deleted, and the throw reaches the catch below, which shows the message.
                if (want.isNotEmpty() && want != got) {
                    out.delete(); throw Exception("download was damaged, please try again")
                }
                a.runOnUiThread { dlg.dismiss(); install(a, out) }
            } catch (e: Exception) {
                a.runOnUiThread { dlg.dismiss(); a.toast("Update failed: ${e.message ?: "error"}") }
            }
        }.start()
    }

    fun install(a: MainActivity, f: File) {
        // Without the permission, the file is kept in pendingApk and the user is sent to settings.
        // resume retries the install afterwards.
        if (!a.packageManager.canRequestPackageInstalls()) {
            pendingApk = f
            AlertDialog.Builder(a)
                .setTitle("One-time permission")
                .setMessage("To install the update, turn on \"Allow from this source\" on the next screen, then come back.")
                .setPositiveButton("OK") { _, _ ->
                    a.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${a.packageName}")))
                }.show()
            return
        }
        // Cleared so that a later resume does not start the same install again.
        pendingApk = null
        // The installer reads the file through a content URI, and the read grant flag below gives
        // it access.
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.files", f)
        a.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Continues a pending install once the user has granted the install permission. */
    fun resume(a: MainActivity) {
        val f = pendingApk ?: return
        // If the permission is still off, pendingApk stays set, so the next resume checks again.
        if (a.packageManager.canRequestPackageInstalls()) install(a, f)
    }
}
