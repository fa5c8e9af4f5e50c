package it.cysavia.remoteassist

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    }

    @Test
    fun controlCardFollowsTheAccessibilityService() {
        var app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Il tecnico può solo guardare", Host.text(app, R.id.control_title))
        app.findViewById<View>(R.id.btn_control)!!.performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, details.action)
        assertEquals("it.cysavia.remoteassist/it.cysavia.remoteassist.RemoteControlService",
            details.getStringExtra(":settings:fragment_args_key"))
        app.findViewById<View>(R.id.btn_restricted)!!.performClick()
        assertEquals("package:it.cysavia.remoteassist", shadowOf(app).nextStartedActivity.dataString)

        val info = AccessibilityServiceInfo().apply { componentName = ComponentName(app, RemoteControlService::class.java) }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Controllo attivo", Host.text(app, R.id.control_title))
        assertEquals(View.GONE, app.findViewById<View>(R.id.btn_restricted)!!.visibility)
    }
}
