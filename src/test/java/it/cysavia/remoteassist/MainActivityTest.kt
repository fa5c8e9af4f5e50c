package it.cysavia.remoteassist

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var backend: stubs.Backend? = null

    @After
    fun stop() { backend?.server?.shutdown() }

    @Test
    fun firstLaunchEnrollsAndSecondUsesSavedIdentity() {
        backend = Host.backend()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.await { Host.text(first, R.id.dev_pw).isNotEmpty() })
        val id = Identity.saved(first)!!.id
        assertEquals(id.chunked(3).joinToString(" "), Host.text(first, R.id.dev_id))
        assertEquals("Pronto. Nessuno è collegato.", Host.text(first, R.id.state))
        assertEquals("Versione 1.0.0", Host.text(first, R.id.version))

        backend!!.server.shutdown()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Host.text(first, R.id.dev_id), Host.text(second, R.id.dev_id))
        assertEquals(Host.text(first, R.id.dev_pw), Host.text(second, R.id.dev_pw))
    }

    @Test
    fun unreachableBackendShowsErrorInErrorColour() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = app.findViewById<TextView>(R.id.state)!!
        assertTrue(Host.await { state.currentTextColor == app.getColor(R.color.err) })
        assertEquals("Server non raggiungibile: controlla la connessione e riapri l'app.", state.text.toString())
        assertEquals(null, Identity.saved(app))
    }
}
