package com.privilix.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privilix.app.fcm.FcmMessagingService
import com.privilix.app.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val BASE = "https://portal.example/"
const val START = "https://portal.example/app/app/logintype"

val app: App get() = RuntimeEnvironment.getApplication() as App

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Saves [base] as the portal URL and starts MainActivity as Android does. */
fun launch(base: String = BASE, intent: Intent? = null): ActivityController<MainActivity> {
    app.container.preferences.baseUrl = base
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)
    return controller.setup().also { idle() }
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)!!
val MainActivity.lastUrl: String? get() = shadowOf(webView).lastLoadedUrl

/** Hands FcmMessagingService a push with [data], as the messaging stand-in delivers it. */
fun deliver(vararg data: Pair<String, String>) {
    val intent = Intent("com.google.firebase.MESSAGING_EVENT")
    data.forEach { (key, value) -> intent.putExtra(key, value) }
    Robolectric.buildService(FcmMessagingService::class.java, intent).create().startCommand(0, 1)
}

/** Reports the default network as come or gone, as ConnectivityManager does. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).networkCallbacks.forEach {
        if (online) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!)
    }
    idle()
}

class Request(
    url: String,
    private val mainFrame: Boolean = true,
    private val headers: Map<String, String> = mapOf("Accept" to "text/html")
) : WebResourceRequest {
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

class Exchange(val method: String, val path: String, val headers: Map<String, String>, val body: String)

class Reply(val status: Int, val headers: List<String> = emptyList(), val body: ByteArray = "{\"ok\":true}".toByteArray(), val reason: String = "X")

/**
 * An HTTP server on 127.0.0.1 that records "METHOD path body" of each request. It writes header
 * names as given (as portals do), unlike the JDK's server.
 */
class LocalServer(private val handler: (Exchange) -> Reply = { Reply(200) }) : Closeable {
    val requests = LinkedBlockingQueue<String>()
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val url = "http://127.0.0.1:${socket.localPort}/"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use(::serve) }
        }
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream()
        val (method, path) = input.line().split(" ")
        val headers = generateSequence { input.line().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val body = String(input.readNBytes(headers["content-length"]?.toInt() ?: 0))
        requests.add("$method $path $body")
        val reply = handler(Exchange(method, path, headers, body))
        val head = listOf("HTTP/1.1 ${reply.status} ${reply.reason}".trimEnd()) + reply.headers +
            listOf("Content-Length: ${reply.body.size}", "Connection: close", "", "")
        client.getOutputStream().apply { write(head.joinToString("\r\n").toByteArray()); write(reply.body); flush() }
    }

    private fun InputStream.line() = buildString {
        while (true) {
            val c = read()
            if (c == -1 || c == '\n'.code) break
            if (c != '\r'.code) append(c.toChar())
        }
    }

    fun next(): String? = requests.poll(10, TimeUnit.SECONDS)
    override fun close() = socket.close()
}
