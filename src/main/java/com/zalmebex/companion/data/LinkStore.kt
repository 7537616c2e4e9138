/*
 * Keeps the three link values in one private preferences file and reads them back as a DeviceLink.
 * load returns null unless every key holds a value, so a set with any key missing reads the same
 * as no link at all.
 */
package com.zalmebex.companion.data

import android.content.Context

/**
 * Keeps the device link in SharedPreferences, so it survives a restart.
 */
class LinkStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    suspend fun save(deviceToken: String, hmacSecret: String, apiBase: String) {
        // All three values go into one editor batch, so other reads see them together once apply()
        // runs.
        prefs.edit()
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_HMAC_SECRET, hmacSecret)
            .putString(KEY_API_BASE, apiBase)
            .apply()
    }

    // Null until a link was saved.
    suspend fun load(): DeviceLink? {
        val deviceToken = prefs.getString(KEY_DEVICE_TOKEN, null) ?: return null
        val hmacSecret = prefs.getString(KEY_HMAC_SECRET, null) ?: return null
        val apiBase = prefs.getString(KEY_API_BASE, null) ?: return null
        return DeviceLink(deviceToken, hmacSecret, apiBase)
    }

    private companion object {
        const val PREFS = "zalmebex_link"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_HMAC_SECRET = "hmac_secret"
        const val KEY_API_BASE = "api_base"
    }
}
