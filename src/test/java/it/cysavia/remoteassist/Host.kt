package it.cysavia.remoteassist

import android.os.Looper
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The host's part in tests and in Launch: the backend stand-in, and running the main thread while work goes on. */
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

    fun text(activity: android.app.Activity, id: Int) = (activity.findViewById(id) as TextView).text.toString()
}
