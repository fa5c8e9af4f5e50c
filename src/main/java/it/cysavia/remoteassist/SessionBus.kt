package it.cysavia.remoteassist

import android.os.Handler
import android.os.Looper

/** Carries the session's state maps and chat lines from ScreenShareService to the screen, on the main thread. */
object SessionBus {

    interface Listener {
        fun onState(state: Map<String, Any?>)
        fun onChat(line: ChatLine)
    }

    data class ChatLine(val text: String, val mine: Boolean, val note: Boolean = false)

    @Volatile
    var listener: Listener? = null

    val chat = mutableListOf<ChatLine>()

    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun clear() = chat.clear()

    fun postState(state: Map<String, Any?>) {
        main.post { listener?.onState(state) }
    }

    fun postChat(line: ChatLine) {
        main.post { chat.add(line); listener?.onChat(line) }
    }
}
