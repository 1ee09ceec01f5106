/*
 * Holds this device's two key pairs, a signing pair and a key-agreement pair, loaded from or
 * written to one file on the first call to pubBundle and cached in memory after that. pub and sign
 * throw until pubBundle has run, while encryptFor and decrypt call it themselves. A message body
 * is encrypted once under a random content key. That content key is then wrapped separately for
 * each recipient, under an AES key derived by ECDH between this device's agreement key and the
 * recipient's public X key. decrypt reverses this using the sender's X key.
 */
package com.galratec.chat

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Identity keys (EC P-256, kept in filesDir/keys): ECDSA signatures and ECDH + AES-256-GCM end-to-end encryption.
object Keys {
    private var s: KeyPair? = null // signing
    private var x: KeyPair? = null // key agreement
    private val rnd = SecureRandom()
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun unb64(t: String) = Base64.getDecoder().decode(t)
    private fun rand(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    private fun pubKey(t: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(t)))

    /** "S.X" public bundle; loads (or creates once) the key pairs. */
    @Synchronized
    fun pubBundle(c: Context): String {
        // Loading happens only on the first call; after that the cached pairs are reused.
        if (s == null) {
            val f = File(c.filesDir, "keys")
            try {
                val l = f.readLines(); val kf = KeyFactory.getInstance("EC")
                fun kp(i: Int) = KeyPair(kf.generatePublic(X509EncodedKeySpec(unb64(l[i]))), kf.generatePrivate(PKCS8EncodedKeySpec(unb64(l[i + 1]))))
                s = kp(0); x = kp(2)
            } catch (e: Exception) {
                val g = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                val a = g.generateKeyPair(); val b = g.generateKeyPair()
                // The keys are written to keys.tmp and then renamed onto keys, so the keys file is
                // never left half written. The signing pair comes first and the agreement pair
                // second, matching the read order above.
                val t = File(c.filesDir, "keys.tmp")
                t.writeText(listOf(a, b).joinToString("\n") { b64(it.public.encoded) + "\n" + b64(it.private.encoded) })
                t.renameTo(f); x = b; s = a
            }
        }
        // The bundle is the signing public key, a dot, then the agreement public key, both base64
        // X.509.
        return pub() + "." + b64(x!!.public.encoded)
    }

    fun pub(): String = b64(checkNotNull(s) { "keys not loaded" }.public.encoded)

    fun sign(msg: String): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(checkNotNull(s) { "keys not loaded" }.private); update(msg.toByteArray()); b64(sign())
    }

    fun verify(pub: String, msg: String, sig: String): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run { initVerify(pubKey(pub)); update(msg.toByteArray()); verify(unb64(sig)) }
    } catch (e: Exception) { false }

    // AES key shared with the holder of theirX: SHA-256 of the ECDH secret
    private fun shared(theirX: String): ByteArray = KeyAgreement.getInstance("ECDH").run {
        // ECDH gives the same secret from either side (my private with their public), so sender
        // and recipient hash it to the same 32 bytes, which is an AES-256 key.
        init(x!!.private); doPhase(pubKey(theirX), true); MessageDigest.getInstance("SHA-256").digest(generateSecret())
    }

    /**
     * 12-byte IVs and a 128-bit tag; on decrypt, a wrong key or altered data makes doFinal throw,
     * which the callers turn into null.
     */
    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); doFinal(data) }

    /** {"iv","ct": body under a random content key, "k": {uid: "iv:ct" content key wrapped for that member}} */
    fun encryptFor(c: Context, body: String, recipients: Map<String, String>): JSONObject? = try {
        pubBundle(c)
        // A 32-byte content key and a 12-byte IV for the body; each recipient wrap below gets its
        // own fresh IV.
        val ck = rand(32); val iv = rand(12); val k = JSONObject()
        for ((uid, theirX) in recipients) {
            val wiv = rand(12)
            k.put(uid, b64(wiv) + ":" + b64(gcm(Cipher.ENCRYPT_MODE, shared(theirX), wiv, ck)))
        }
        JSONObject().put("iv", b64(iv)).put("ct", b64(gcm(Cipher.ENCRYPT_MODE, ck, iv, body.toByteArray()))).put("k", k)
    } catch (e: Exception) { null }

    fun decrypt(c: Context, enc: JSONObject, me: String, senderX: String): String? = try {
        pubBundle(c)
        // Expects "iv:ct" under this user's uid; if there is no entry for me, getString throws and
        // the result is null.
        val w = enc.getJSONObject("k").getString(me).split(":")
        val ck = gcm(Cipher.DECRYPT_MODE, shared(senderX), unb64(w[0]), unb64(w[1]))
        String(gcm(Cipher.DECRYPT_MODE, ck, unb64(enc.getString("iv")), unb64(enc.getString("ct"))))
    } catch (e: Exception) { null }
}
