package com.privilix.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privilix.app.ui.main.MainActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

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

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.lastUrl: String? get() = shadowOf(webView).lastLoadedUrl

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

/** An HTTP server on 127.0.0.1 that records "METHOD path body" of each request. */
class LocalServer(private val handler: (HttpExchange) -> Unit = { it.reply(200, "{\"ok\":true}") }) : Closeable {
    val requests = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${exchange.requestMethod} ${exchange.requestURI} $body")
            handler(exchange)
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"
    fun next(): String? = requests.poll(10, TimeUnit.SECONDS)
    override fun close() = server.stop(0)
}

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
