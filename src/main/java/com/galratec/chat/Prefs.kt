/*
 * Keeps this app's per-device state in one private SharedPreferences file: the signed-in identity,
 * feature switches, one-shot flags, counters, and several JSON documents stored as plain strings.
 * Each accessor reopens the file through sp(c) and touches one key. Writes use apply(), so later
 * reads in the same process see them before they reach disk. JSON readers parse the stored text on
 * every call and return an empty object or array, or null, when it is missing or malformed, so
 * callers never handle parse errors. setAuth compares against the stored uid, so it must run
 * before anything else writes that key.
 */
package com.galratec.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Small shared-preferences store. */
object Prefs {
    const val API = "https://messenger.example"
    const val SITE = "https://messenger.example"
    const val APP_NAME = "Raabta"
    /**
     * Built from SITE at compile time, so changing SITE also moves this address.
     */
    const val UPDATE_URL = "$SITE/app/version.json"

    /**
     * Every key below lives in this single file, and MODE_PRIVATE keeps it to this app.
     */
    private fun sp(c: Context) = c.getSharedPreferences("gs", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, never null, so callers test for emptiness.
     */
    fun token(c: Context) = sp(c).getString("token", "") ?: ""
    fun uid(c: Context) = sp(c).getString("uid", "") ?: ""
    fun name(c: Context) = sp(c).getString("name", "") ?: ""
    fun meshKey(c: Context) = sp(c).getString("meshKey", "") ?: ""
    fun meshOn(c: Context) = sp(c).getBoolean("mesh", true)

    fun setAuth(c: Context, token: String, uid: String, name: String) {
        // The uid is read as stored before this call, because that old value decides the wipe.
        // Stored "a" with new "b" clears the keys below, and the same "a" keeps them. A first
        // sign-in, with stored "", also takes the clearing branch and removes keys that are not
        // there yet.
        val prevUid = sp(c).getString("uid", "") ?: ""
        val e = sp(c).edit().putString("token", token).putString("uid", uid).putString("name", name)
        // A different account signing in on this device must not inherit the
        // previous account's mesh key, conversations or public keys.
        // "onboarded" is left untouched.
        if (prevUid != uid) {
            // These removals sit in the same editor as the new credentials, so one apply() commits
            // both together.
            e.remove("meshKey").remove("pubSent").remove("chats").remove("pubs").remove("qpubs")
        }
        e.apply()
    }
    fun setMeshKey(c: Context, k: String) { sp(c).edit().putString("meshKey", k).apply() }
    fun setMesh(c: Context, on: Boolean) { sp(c).edit().putBoolean("mesh", on).apply() }
    /**
     * onboarded is read before the wipe. An editor applies clear() before its puts, so the flag
     * written back survives.
     */
    fun clear(c: Context) { val done = onboarded(c); sp(c).edit().clear().putBoolean("onboarded", done).apply() }

    fun setContacts(c: Context, json: String) { sp(c).edit().putString("contacts", json).apply() }
    fun contactName(c: Context, id: String): String? = try {
        val j = JSONObject(sp(c).getString("contacts", "{}") ?: "{}")
        if (j.has(id)) j.getString(id) else null
    } catch (e: Exception) { null }

    // all saved conversations, as one JSON object
    fun setChats(c: Context, json: String) { sp(c).edit().putString("chats", json).apply() }
    /**
     * Each call returns a fresh parse. Changes to it persist only when the caller serialises it
     * and passes it to setChats.
     */
    fun chats(c: Context): JSONObject =
        try { JSONObject(sp(c).getString("chats", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    // Known people's public keys by peer id; pub() falls back to qpubs() when
    // this store has nothing for a given id.
    fun setPubs(c: Context, json: String) { sp(c).edit().putString("pubs", json).apply() }
    fun pub(c: Context, uid: String): String? = try {
        // optString gives "" for an absent id, and ifEmpty turns that into null so the fallback
        // runs. For example, pubs {"u1":""} with qpubs {"u1":"K"} yields "K".
        val chatPub = JSONObject(sp(c).getString("pubs", "{}") ?: "{}").optString(uid).ifEmpty { null }
        chatPub ?: qpubs(c).optString(uid).ifEmpty { null }
    } catch (e: Exception) { null }

    // A separate store of public keys learned in passing, so it never
    // overwrites a key kept in `pubs`. pub() consults both, `pubs` first.
    fun qpubs(c: Context): JSONObject =
        try { JSONObject(sp(c).getString("qpubs", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    fun addQPub(c: Context, uid: String, pub: String, name: String) {
        // A read-modify-write of the whole map, so a later call for the same uid replaces the
        // earlier key.
        val p = qpubs(c); p.put(uid, pub)
        sp(c).edit().putString("qpubs", p.toString()).apply()
        // stash the display name as a contact name, but never overwrite
        // a name that is already stored for this id
        try {
            val c2 = JSONObject(sp(c).getString("contacts", "{}") ?: "{}")
            // setContacts replaces the whole contacts map, so a name added here lasts only until
            // the next setContacts.
            if (!c2.has(uid) && name.isNotEmpty()) {
                c2.put(uid, name)
                sp(c).edit().putString("contacts", c2.toString()).apply()
            }
        } catch (e: Exception) {}
    }

    // alerters' public keys by peer id, kept apart from contacts and chats
    fun setAlerters(c: Context, json: String) { sp(c).edit().putString("alerters", json).apply() }
    fun alerterPub(c: Context, uid: String): String? = try {
        // Returns null both for an unknown id and for an id stored with an empty key.
        JSONObject(sp(c).getString("alerters", "{}") ?: "{}").optString(uid).ifEmpty { null }
    } catch (e: Exception) { null }

    // lifetime in ms: default 3 days, clamped to between 1 hour and 3 days
    fun life(c: Context): Long = sp(c).getLong("life", 72 * 60 * 60 * 1000L)
    /**
     * 1,800,000 ms (30 minutes) is stored as 3,600,000, and five days is stored as 259,200,000.
     * The default of 72 hours equals the upper bound.
     */
    fun setLife(c: Context, ms: Long) { sp(c).edit().putLong("life", ms.coerceIn(60 * 60 * 1000L, 72 * 60 * 60 * 1000L)).apply() }

    // automatic handshake setting, on by default
    fun autoHs(c: Context): Boolean = sp(c).getBoolean("autoHs", true)
    fun setAutoHs(c: Context, on: Boolean) { sp(c).edit().putBoolean("autoHs", on).apply() }

    // our own public key as last recorded as sent; cleared when another account signs in
    fun pubSent(c: Context): String = sp(c).getString("pubSent", "") ?: ""
    fun setPubSent(c: Context, k: String) { sp(c).edit().putString("pubSent", k).apply() }

    // sharing setting, on by default, plus a one-shot "already asked" flag
    fun covShare(c: Context): Boolean = sp(c).getBoolean("covShare", true)
    fun setCovShare(c: Context, on: Boolean) { sp(c).edit().putBoolean("covShare", on).apply() }
    fun covAsked(c: Context): Boolean = sp(c).getBoolean("covAsked", false)
    fun setCovAsked(c: Context) { sp(c).edit().putBoolean("covAsked", true).apply() }

    // locally stored queue, as a JSON array
    fun covQueue(c: Context): JSONArray =
        try { JSONArray(sp(c).getString("covQ", "[]")) } catch (e: Exception) { JSONArray() }
    fun setCovQueue(c: Context, a: JSONArray) { sp(c).edit().putString("covQ", a.toString()).apply() }

    // relaying for others, off by default, and a running count of forwarded items
    fun relay(c: Context): Boolean = sp(c).getBoolean("relay", false)
    fun setRelay(c: Context, on: Boolean) { sp(c).edit().putBoolean("relay", on).apply() }
    fun forwarded(c: Context): Int = sp(c).getInt("fwd", 0)
    /**
     * Adds to the stored total: 5 plus n=3 gives 8. A negative n lowers the count.
     */
    fun addForwarded(c: Context, n: Int) { sp(c).edit().putInt("fwd", forwarded(c) + n).apply() }

    // one-time welcome walkthrough flag; survives clear()
    fun onboarded(c: Context): Boolean = sp(c).getBoolean("onboarded", false)
    fun setOnboarded(c: Context) { sp(c).edit().putBoolean("onboarded", true).apply() }

    // one-shot ask for the battery-optimization exemption
    fun batteryAsked(c: Context): Boolean = sp(c).getBoolean("batAsked", false)
    fun setBatteryAsked(c: Context) { sp(c).edit().putBoolean("batAsked", true).apply() }

    // in-app update check: when the last check ran, and a version the user
    // chose to skip
    fun lastUpdateCheck(c: Context): Long = sp(c).getLong("updChk", 0)
    /**
     * Stores the value exactly as given. Before the first call, lastUpdateCheck reads 0.
     */
    fun setLastUpdateCheck(c: Context, t: Long) { sp(c).edit().putLong("updChk", t).apply() }
    fun skippedVersion(c: Context): Int = sp(c).getInt("updSkip", 0)
    /**
     * 0 means no version has been skipped.
     */
    fun setSkippedVersion(c: Context, v: Int) { sp(c).edit().putInt("updSkip", v).apply() }
}
