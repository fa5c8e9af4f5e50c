package it.cysavia.remoteassist

import android.os.Handler
import android.os.Looper

/**
 * Carries the sharing session from ScreenShareService to the screen: state maps (state = waiting,
 * live, reconnecting, cancelled, error or ended, with code, password and message where they apply)
 * and chat lines. Everything reaches the listener, and the chat list, on the main thread.
 */
object SessionBus {

    interface Listener {
        fun onState(state: Map<String, Any?>)
        fun onChat(line: ChatLine)
    }

    /** A chat line: mine when the user wrote it; a note is a centred remark, e.g. the technician joined. */
    data class ChatLine(val text: String, val mine: Boolean, val note: Boolean = false)

    @Volatile
    var listener: Listener? = null

    /** The session's lines so far; read and changed on the main thread only. */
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
