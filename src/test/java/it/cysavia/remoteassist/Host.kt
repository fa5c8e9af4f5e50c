package it.cysavia.remoteassist

import android.os.Looper
import android.widget.TextView
import java.io.File
import java.util.concurrent.BlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The host's part in tests and Launch. */
object Host {

    fun backend(updates: File? = null) = Backend(updates).also { it.start() }

    /** Runs the main looper until [done] holds; false after 10 s. */
    fun await(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A plain session WebSocket; the texts it receives go to [inbox]. */
    fun socket(role: String, me: Identity, inbox: BlockingQueue<String>): WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("https://backend.example/session?role=$role&id=${me.id}&password=${me.password}").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { inbox.put(text) }
        })

    fun text(activity: android.app.Activity, id: Int) = (activity.findViewById(id) as TextView).text.toString()
}
