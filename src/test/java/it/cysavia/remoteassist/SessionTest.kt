package it.cysavia.remoteassist

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Binder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = Host.backend()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val tech = LinkedBlockingQueue<String>()
    private val services = mutableListOf<ServiceController<ScreenShareService>>()

    @After
    fun stop() { backend.server.shutdown(); services.forEach { it.destroy() } }

    private fun state() = Host.text(main, R.id.state)

    /** Presses share and answers the system's consent screen; the service that consent starts, if any. */
    private fun share(consent: Boolean): ServiceController<ScreenShareService>? {
        assertTrue(Host.await { Identity.saved(main) != null })
        shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.findViewById<Button>(R.id.btn_share)!!.performClick()
        val req = Robolectric.buildActivity(ProjectionRequestActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(req).receiveResult(shadowOf(req).nextStartedActivityForResult.intent,
            if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()))
        val start = shadowOf(main.application).nextStartedService ?: return null
        return Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1).also { services += it }
    }

    /** Hands what MainActivity sent to the service, as the system would. */
    private fun forward(service: ServiceController<ScreenShareService>) {
        service.get().onStartCommand(shadowOf(main.application).nextStartedService, 0, 2)
    }

    private fun technician() = Host.socket("master", Identity.saved(main)!!, tech)

    private fun rows() = main.findViewById<LinearLayout>(R.id.chat_list)!!.childCount

    @Test
    fun shareChatAndStop() {
        val service = share(true)!!
        assertTrue(Host.await { state() == "In attesa del tecnico: detta numero e password." })
        assertEquals(Identity.saved(main)!!.id.chunked(3).joinToString(" "), Host.text(main, R.id.dev_id))
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)

        val ws = technician()
        assertTrue(Host.await { state() == "Il tecnico vede il tuo schermo." && rows() == 1 })
        ws.send("""{"type":"chat","text":"Ciao"}""")
        assertTrue(Host.await { rows() == 2 })
        val input = main.findViewById<EditText>(R.id.chat_input)!!
        input.setText("  ")
        main.findViewById<Button>(R.id.btn_send)!!.performClick()
        assertNull(shadowOf(main.application).nextStartedService)
        input.setText("Grazie")
        main.findViewById<Button>(R.id.btn_send)!!.performClick()
        forward(service)
        assertEquals("""{"type":"chat","text":"Grazie"}""", tech.poll(5, TimeUnit.SECONDS))
        assertTrue(Host.await { rows() == 3 })

        main.findViewById<Button>(R.id.btn_share)!!.performClick()
        forward(service)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(Host.await { state() == "Pronto. Nessuno è collegato." })
        assertEquals(View.GONE, main.findViewById<View>(R.id.chat_card)!!.visibility)
    }

    @Test
    fun refusedConsentAndLostConnection() {
        assertNull(share(false))
        assertTrue(Host.await { state() == "Condivisione annullata." })
        share(true)!!
        assertTrue(Host.await { state().startsWith("In attesa") })
        backend.server.shutdown()
        assertTrue(Host.await { state() == "Connessione persa, mi ricollego…" })
    }

    @Test
    fun technicianTapsOnlyWithControlOn() {
        val control = Robolectric.buildService(RemoteControlService::class.java).create()
        share(true)!!
        assertTrue(Host.await { state().startsWith("In attesa") })
        val ws = technician()
        assertTrue(Host.await { state() == "Il tecnico vede il tuo schermo." })
        ws.send("""{"type":"tap","x":0.5,"y":0.25}""")
        ws.send("""{"type":"chat","text":"ok"}""")
        assertTrue(Host.await { rows() == 2 })
        val stroke = shadowOf(control.get()).gesturesDispatched.single().description().getStroke(0)
        val at = RectF().also { stroke.path.computeBounds(it, true) }
        val m = main.resources.displayMetrics
        assertEquals(0.5f * (m.widthPixels - 1), at.left, 0.01f)
        assertEquals(0.25f * (m.heightPixels - 1), at.top, 0.01f)

        control.destroy()
        ws.send("""{"type":"tap","x":0.5,"y":0.25}""")
        ws.send("""{"type":"chat","text":"ok"}""")
        assertTrue(Host.await { rows() == 3 })
        assertEquals(1, shadowOf(control.get()).gesturesDispatched.size)
    }
}
