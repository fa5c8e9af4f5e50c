package it.cysavia.remoteassist

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MasterActivityTest {
    private val backend = Host.backend()
    private val device = LinkedBlockingQueue<String>()

    @After
    fun stop() { backend.server.shutdown() }

    private fun console(number: String, password: String): MasterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btn_master)!!.performClick()
        val m = Robolectric.buildActivity(MasterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        m.number.setText(number)
        m.password.setText(password)
        m.connect.performClick()
        return m
    }

    private fun sharing(): Pair<Identity, WebSocket> {
        val me = Identity.ensure(Robolectric.buildActivity(MasterActivity::class.java).get(), "https://backend.example", OkHttpClient())
        val ws = Host.socket("device", me, device)
        assertTrue(device.poll(5, TimeUnit.SECONDS)!!.contains("ready"))
        return me to ws
    }

    @Test
    fun technicianSeesTapsAndChats() {
        val (me, ws) = sharing()
        val m = console(me.id.chunked(3).joinToString(" "), me.password)
        assertTrue(Host.await { m.status.text == "Collegato: vedi lo schermo del cliente." })
        assertEquals("""{"type":"joined"}""", device.poll(5, TimeUnit.SECONDS))

        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        ws.send(jpeg.toByteArray().toByteString())
        assertTrue(Host.await { m.screen.drawable != null })
        m.screen.layout(0, 0, 200, 100)
        val t = SystemClock.uptimeMillis()
        m.screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, 75f, 0))
        assertEquals("""{"type":"tap","x":0.25,"y":0.75}""", device.poll(5, TimeUnit.SECONDS))

        m.chatInput.setText("Apri le impostazioni")
        m.send.performClick()
        assertEquals("""{"type":"chat","text":"Apri le impostazioni"}""", device.poll(5, TimeUnit.SECONDS))
        ws.send("""{"type":"chat","text":"Fatto"}""")
        assertTrue(Host.await { m.chatList.childCount == 2 })
    }

    @Test
    fun wrongPasswordAndEmptyNumberAreRefused() {
        val (me, _) = sharing()
        val wrong = console(me.id, "sbagliata")
        assertTrue(Host.await { wrong.status.text == "Numero o password errati." })
        val empty = console(" ", me.password)
        assertEquals("Inserisci numero e password del dispositivo.", empty.status.text)
    }
}
