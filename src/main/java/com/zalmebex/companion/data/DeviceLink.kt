package com.zalmebex.companion.data

/**
 * Credentials delivered by the zalmebex-android://link deep link.
 */
data class DeviceLink(
    val deviceToken: String,
    val hmacSecret: String,
    val apiBase: String,
)
