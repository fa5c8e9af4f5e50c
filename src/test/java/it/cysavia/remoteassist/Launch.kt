package it.cysavia.remoteassist

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity against the running stand-in; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.await { Host.text(app, R.id.dev_pw).isNotEmpty() || !Host.text(app, R.id.state).startsWith("Registrazione") }
        println("Numero: ${Host.text(app, R.id.dev_id)}\nPassword: ${Host.text(app, R.id.dev_pw)}")
        println("Stato: ${Host.text(app, R.id.state)}\n${Host.text(app, R.id.version)}")
    }
}
