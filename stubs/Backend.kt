/*
 * Stand-in for https://backend.example and https://updates.example, which this machine lacks:
 * MockWebServer over TLS on 127.0.0.1:443. POST /enroll, the /session WebSocket relay, and files
 * of the update folder it is started with.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONObject

class Backend(private val updates: File?) : Dispatcher() {

    private class Device(val password: String) {
        @Volatile var socket: WebSocket? = null
        @Volatile var master: WebSocket? = null
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val random = SecureRandom()
    val server = MockWebServer()

    fun start() {
        val pw = "remoteassist".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/backend.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.method == "POST" && url.encodedPath == "/enroll") {
            val pw = List(8) { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
            var id: String
            do id = (100_000_000 + random.nextInt(900_000_000)).toString() while (devices.putIfAbsent(id, Device(pw)) != null)
            return MockResponse().setBody(JSONObject().put("id", id).put("password", pw).toString())
        }
        if (url.encodedPath == "/session") {
            val id = url.queryParameter("id").orEmpty()
            val d = devices[id]
            return when {
                d == null || d.password != url.queryParameter("password") -> MockResponse().setResponseCode(403)
                url.queryParameter("role") == "device" -> MockResponse().withWebSocketUpgrade(device(id, d))
                d.socket == null -> MockResponse().setResponseCode(404)
                else -> MockResponse().withWebSocketUpgrade(master(d))
            }
        }
        val file = updates?.let { File(it, url.encodedPath).canonicalFile }
        return if (file != null && file.isFile && file.path.startsWith(updates.canonicalPath)) {
            MockResponse().setBody(Buffer().write(file.readBytes()))
        } else MockResponse().setResponseCode(404)
    }

    private fun device(id: String, d: Device) = object : Side() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            d.socket = webSocket
            webSocket.send(JSONObject().put("type", "ready").put("code", id).put("password", d.password).toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) { d.master?.send(text) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { d.master?.send(bytes) }
        override fun gone(webSocket: WebSocket) {
            if (d.socket !== webSocket) return
            d.socket = null
            d.master?.apply { send(LEFT); close(1000, null) }
            d.master = null
        }
    }

    private fun master(d: Device) = object : Side() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            d.master?.close(1000, null)
            d.master = webSocket
            d.socket?.send("""{"type":"joined"}""")
        }
        override fun onMessage(webSocket: WebSocket, text: String) { d.socket?.send(text) }
        override fun gone(webSocket: WebSocket) {
            if (d.master !== webSocket) return
            d.master = null
            d.socket?.send(LEFT)
        }
    }

    private abstract class Side : WebSocketListener() {
        abstract fun gone(webSocket: WebSocket)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private companion object { const val LEFT = """{"type":"left"}""" }
}

/** Starts the stand-in; the argument names the update folder. */
fun main(args: Array<String>) {
    Backend(args.firstOrNull()?.let(::File)).start()
    println("Backend stand-in on 127.0.0.1:443, update folder: ${args.firstOrNull() ?: "none"}")
    Thread.sleep(Long.MAX_VALUE)
}
