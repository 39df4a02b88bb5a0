/*
 * The one way out to the network for the app's own requests: a GET connection with the app's user
 * agent, timeouts and an optional Range header, a text fetch on top of it, and query-value
 * encoding. The system property planner.http.base, read on every call, points the named hosts at
 * a base URL on this machine: "https://HOST/PATH?Q" becomes "$base/HOST/PATH?Q". Unset, URLs go
 * out unchanged.
 */
package com.zalneria.app.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Http {
    /** Sent with every request; the OpenStreetMap services refuse anonymous clients. */
    const val USER_AGENT = "OutdoorPlanner/1.0 (Android; com.zalneria.app)"
    private const val TIMEOUT_MS = 30_000

    // "https://host/p?q" -> "$base/host/p?q" while the property is set.
    internal fun rewrite(url: String): String {
        val base = System.getProperty("planner.http.base")?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?: return url
        return base + "/" + url.substringAfter("://")
    }

    /** Opens a GET connection; the caller reads and disconnects it. */
    fun open(url: String, timeoutMs: Int = TIMEOUT_MS, range: String? = null): HttpURLConnection {
        val c = URL(rewrite(url)).openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        c.setRequestProperty("User-Agent", USER_AGENT)
        range?.let { c.setRequestProperty("Range", it) }
        return c
    }

    /** The body of a successful GET as UTF-8 text; any other status throws. */
    @Throws(IOException::class)
    fun getText(url: String): String {
        val c = open(url)
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from ${URL(url).host}")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** URL-encodes one query value. */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
