/*
 * Robolectric tests of the in-app update flow. Each test first calls offer(), which writes a fake
 * APK and a JSON descriptor (version code 2, URL, SHA-256) into a temporary folder, hands the
 * folder to Host.backend, sets the installed version code and launches MainActivity. install()
 * then clicks the update button on that activity and reads the card's text. The backend kept in
 * the field is shut down after each test.
 */
package it.cysavia.remoteassist

import android.provider.Settings
import android.view.View
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val updates = TemporaryFolder()
    private var backend: stubs.Backend? = null
    /**
     * offer() writes these bytes as app.apk and hashes them for its default sha256, so by default
     * the descriptor's digest matches the served file.
     */
    private val apk = "APK 1.1.0".toByteArray()

    @After
    fun stop() { backend?.server?.shutdown() }

    /** Puts version 1.1.0 in the update folder and opens the app; it offers it if [installed] is older. */
    private fun offer(url: String = "/app.apk", sha256: String = MessageDigest.getInstance("SHA-256").digest(apk)
        .joinToString("") { "%02x".format(it) }, installed: Long = 1): MainActivity {
        File(updates.root, "app.apk").writeBytes(apk)
        File(updates.root, "android-version.json").writeText(JSONObject().put("versionCode", 2)
            .put("version", "1.1.0").put("url", url).put("sha256", sha256).toString())
        backend = Host.backend(updates.root)
        // The offered versionCode is 2. The default installed value of 1 makes it newer, while
        // installed = 2 makes it not newer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .getInternalMutablePackageInfo("it.cysavia.remoteassist").longVersionCode = installed
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The card must become visible exactly when installed < 2. For example, installed = 2
        // expects Host.await to report false.
        assertEquals(installed < 2, Host.await { app.findViewById<View>(R.id.update_card)!!.visibility == View.VISIBLE })
        return app
    }

    /** Presses "Aggiorna adesso" and returns the card's text once the download, if any, is over. */
    private fun install(app: MainActivity): String {
        app.findViewById<View>(R.id.btn_update)!!.performClick()
        // Waits until the card no longer shows a text starting with "Scarico", which the test
        // treats as the download text.
        Host.await { !Host.text(app, R.id.update_text).startsWith("Scarico") }
        return Host.text(app, R.id.update_text)
    }

    @Test
    fun offersAndInstallsNewerVersion() {
        val app = offer()
        assertEquals("È disponibile la versione 1.1.0 di RemoteAssist.", Host.text(app, R.id.update_text))
        // While the running flag is set, the click must be refused with the stop-sharing message.
        ScreenShareService.running = true
        assertEquals("Prima interrompi la condivisione, poi aggiorna.", install(app))
        ScreenShareService.running = false
        // Without permission to install packages, the click is expected to open the
        // unknown-sources settings screen instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        install(app)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("Conferma l'installazione nella finestra di Android.", install(app))
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("content://it.cysavia.remoteassist.files/"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The one-second pause gives the second activity time to send any requests before the
        // count is read.
        Thread.sleep(1000)
        assertEquals(3, backend!!.server.requestCount)   // enrollment, the check, the APK: no second check
    }

    @Test
    fun wrongDigestIsRefusedAndLeavesNoFile() {
        // Any 64-hex-digit digest other than the real hash of apk would fail the check.
        val app = offer(sha256 = "0".repeat(64))
        assertEquals("Il file scaricato non corrisponde: aggiornamento annullato.", install(app))
        // list()!! requires the updates cache folder to exist, and a size of 0 means the rejected
        // download was deleted.
        assertEquals(0, File(app.cacheDir, "updates").list()!!.size)
    }

    @Test
    fun absoluteUrlIsRefused() {
        // The descriptor points to another host rather than a path on the update server.
        val app = offer(url = "https://elsewhere.example/app.apk")
        assertEquals("Indirizzo dell'aggiornamento non valido.", install(app))
    }

    @Test
    fun installedVersionIsNotOffered() { offer(installed = 2) }
}
