/*
 * Sends push-token requests to the server's device-token endpoints as URL-encoded POST forms. Each
 * public call goes through post, which runs execute on a new thread and turns the string it
 * returns into a success flag and a message. Every request carries user_id, role, token, a seconds
 * timestamp and an HMAC signature over those four values from sign. The register call adds extra
 * device fields that are sent but not signed.
 */
package com.privilix.app.core.fcm

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Calls the server's /api/device_token/ endpoints. Requests authenticate with a
 * signed user_id|role|token|ts payload sent as POST form fields.
 *
 * Each method runs the blocking POST on a new background thread and reports the
 * outcome via [onResult] on that thread.
 */
class DeviceTokenApi {

    /** POST /api/device_token/register */
    fun register(baseUrl: String, userId: String, role: String, token: String,
                 deviceId: String, deviceName: String, androidVersion: String, appVersion: String,
                 onResult: (Boolean, String) -> Unit) {
        // The lambda fills the field map after the signed fields are in place, so these four
        // values are not part of the signature.
        post(baseUrl, REGISTER, userId, role, token, {
            it["device_id"] = deviceId
            it["device_name"] = deviceName
            it["android_version"] = androidVersion
            it["app_version"] = appVersion
        }, onResult)
    }

    /** POST /api/device_token/logout */
    fun logout(baseUrl: String, userId: String, role: String, token: String,
               onResult: (Boolean, String) -> Unit) {
        post(baseUrl, LOGOUT, userId, role, token, {}, onResult)
    }

    /** POST /api/device_token/delete */
    fun delete(baseUrl: String, userId: String, role: String, token: String,
               onResult: (Boolean, String) -> Unit) {
        post(baseUrl, DELETE, userId, role, token, {}, onResult)
    }

    private fun post(baseUrl: String, endpoint: String, userId: String, role: String,
                     token: String, extra: (MutableMap<String, String>) -> Unit,
                     onResult: (Boolean, String) -> Unit) {
        Thread {
            // Any thrown exception, such as a connection failure or malformed URL, becomes
            // "exception: ..." text, which lacks the "ok:" prefix and so is reported as a failure.
            val result = runCatching { execute(baseUrl, endpoint, userId, role, token, extra) }
                .getOrElse { "exception: ${it.message}" }
            // The tag is stripped before the text reaches the callback, so "error:404 Not found"
            // arrives as (false, "404 Not found").
            onResult(result.startsWith("ok:"), result.removePrefix("ok:").removePrefix("error:"))
        }.start()
    }

    private fun execute(baseUrl: String, endpoint: String, userId: String, role: String,
                        token: String, extra: (MutableMap<String, String>) -> Unit): String {
        // The timestamp is in seconds, and the same value is both signed and sent as ts.
        val ts = System.currentTimeMillis() / 1000
        val fields = mutableMapOf(
            "user_id" to userId,
            "role" to role,
            "token" to token,
            "ts" to ts.toString(),
            "sig" to sign(userId, role, token, ts)
        )
        extra(fields)

        // The map keeps insertion order, so the signed fields come first in the body. Keys and
        // values are form-encoded in UTF-8, so spaces become '+'.
        val body = fields.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }

        val url = URL("${baseUrl.trimEnd('/')}/$PATH$endpoint")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = REQUEST_TIMEOUT_MS
            readTimeout = REQUEST_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            // The error stream can be null, and in that case the text is empty.
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.reader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Status codes from 300 to 399 also land in the error branch.
            return if (status in 200..299) "ok:$text" else "error:$status $text"
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val SIGNING_SECRET = "REPLACE_WITH_SIGNING_SECRET"
        private const val PATH = "api/device_token/"
        private const val REQUEST_TIMEOUT_MS = 15_000

        const val REGISTER = "register"
        const val LOGOUT = "logout"
        const val DELETE = "delete"
        const val VALIDATE = "validate"
        const val REFRESH = "refresh"

        /** HMAC-SHA256 over "user_id|role|token|ts", lowercase hex. */
        fun sign(userId: String, role: String, token: String, ts: Long): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(SIGNING_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val payload = "$userId|$role|$token|$ts".toByteArray(Charsets.UTF_8)
            // Each byte becomes two hex digits, so the 32-byte MAC gives a 64-character string.
            return mac.doFinal(payload).joinToString("") { "%02x".format(it) }
        }
    }
}
