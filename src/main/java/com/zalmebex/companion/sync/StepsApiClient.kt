/*
 * Posts a device's step count for a time window to the sync endpoint under apiBase, with an
 * HMAC-SHA256 signature. syncSteps writes the fields as a JSON string, signs that exact string
 * through sign, then posts the same fields plus the hex signature. One OkHttpClient at file level
 * serves every instance.
 */
package com.zalmebex.companion.sync

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val JSON = "application/json".toMediaType()
private val client = OkHttpClient()

class StepsApiClient(private val apiBase: String) {

    // Hex-encoded HMAC-SHA256 of the payload, keyed with the shared secret.
    private fun sign(secret: String, payload: String): String {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"),
            // so the 32-byte MAC yields 64 characters.
            mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException(e)
        } catch (e: InvalidKeyException) {
            throw IllegalStateException(e)
        }
    }

    // The request body is the signed payload with the signature appended as an extra field.
    @Throws(IOException::class)
    fun syncSteps(
        deviceToken: String,
        hmacSecret: String,
        steps: Int,
        periodStart: Instant,
        periodEnd: Instant,
    ): Boolean {
        // The signature covers exactly this text, so it must stay identical to the body below
        // apart from the appended signature field.
        val signed = """{"deviceToken":"$deviceToken","steps":$steps,"periodStart":"$periodStart","periodEnd":"$periodEnd","source":"android_step_counter"}"""
        val sig = sign(hmacSecret, signed)
        val body = """{"deviceToken":"$deviceToken","steps":$steps,"periodStart":"$periodStart","periodEnd":"$periodEnd","source":"android_step_counter","signature":"$sig"}"""
        val req = Request.Builder()
            .url("$apiBase/api/steps/sync")
            .post(body.toRequestBody(JSON))
            .build()
        // Blocks the calling thread; use closes the response, and only a 2xx status returns true.
        client.newCall(req).execute().use { return it.isSuccessful }
    }
}
