/*
 * Offers an in-app update in the activity's panel (card, text, button) without ever installing on
 * its own. check() runs at most once per interval, fetches a version descriptor on a background
 * thread and, if its versionCode is above the installed one, stores it in available and shows the
 * panel on the UI thread. Tapping the button runs install(), which checks preconditions, downloads
 * and verifies the APK on another thread, then hands it to the system installer through a
 * FileProvider URI. All view changes and writes to available and busy happen on the UI thread.
 */
package it.cysavia.remoteassist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Controlla (al massimo una volta ogni 6 ore) se sul server c'e'
 * una versione piu' recente. Se c'e', mostra il pannello "aggiorna" e - solo se
 * l'utente lo tocca - scarica l'APK, ne verifica l'impronta SHA-256 e lancia
 * l'installer di Android (che chiede conferma).
 *
 * Nessun aggiornamento parte in automatico: niente a sorpresa durante una sessione.
 */
class Updater(
    private val activity: Activity,
    private val http: OkHttpClient,
    private val card: View,
    private val text: TextView,
    private val button: Button
) {

    /**
     * Descriptor of the newer version; once set, check() skips the network and the interval and
     * just redisplays the panel.
     */
    private var available: JSONObject? = null
    /**
     * True while a download thread runs, so show() keeps the button disabled if the panel is
     * redrawn meanwhile.
     */
    private var busy = false

    fun check() {
        if (available != null) {
            show(available!!)
            return
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(K_LAST, 0L)
        // A missing timestamp reads as 0, so the first call always proceeds.
        if (System.currentTimeMillis() - last < CHECK_EVERY_MS) return

        Thread({
            // A non-success response or an unparsable body (an empty body makes JSONObject throw)
            // ends the thread without updating the timestamp.
            val info = try {
                http.newCall(
                    Request.Builder().url("https://updates.example/android-version.json").build()
                ).execute().use { r ->
                    if (!r.isSuccessful) null else JSONObject(r.body?.string() ?: "")
                }
            } catch (e: Throwable) {
                Log.i("RemoteAssist", "controllo aggiornamento non riuscito: ${e.message}")
                null
            } ?: return@Thread

            // Stored after every successful fetch, even when no newer version exists, so the next
            // network check waits a full interval.
            prefs.edit().putLong(K_LAST, System.currentTimeMillis()).apply()

            // optInt gives 0 when versionCode is absent, so such a descriptor is not treated as
            // newer than any positive installed version.
            if (info.optInt("versionCode") > activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode) {
                // Views and available are touched only on the UI thread.
                activity.runOnUiThread {
                    available = info
                    show(info)
                }
            }
        }, "RemoteAssistUpdate").start()
    }

    private fun show(info: JSONObject) {
        card.visibility = View.VISIBLE
        text.text =
            "È disponibile la versione ${info.optString("version")} di RemoteAssist."
        button.isEnabled = !busy
        // The listener is rebound on every show so it always uses the latest descriptor.
        button.setOnClickListener { install(info) }
    }

    private fun install(info: JSONObject) {
        // Checks run in this order and each returns without downloading; after granting the
        // install permission the user must tap again.
        if (ScreenShareService.running) {
            text.text = "Prima interrompi la condivisione, poi aggiorna."
            return
        }

        // Serve il permesso "installa app sconosciute" per RemoteAssist.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            text.text =
                "Consenti a RemoteAssist di installare app, poi torna qui e tocca di nuovo «Aggiorna adesso»."
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (_: Throwable) {
            }
            return
        }

        // Set before the thread starts so repeated taps cannot begin a second download.
        busy = true
        button.isEnabled = false
        text.text = "Scarico l'aggiornamento…"

        Thread({
            // Catches any failure from download(), network errors included, and its message is
            // shown at the failure branch.
            val result = runCatching { download(info) }
            activity.runOnUiThread {
                busy = false
                button.isEnabled = true
                result.onSuccess { apk ->
                    text.text = "Conferma l'installazione nella finestra di Android."
                    // The authority must match the FileProvider the app declares, or getUriForFile
                    // throws.
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.files",
                        apk
                    )
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }.onFailure {
                    text.text = it.message ?: "Aggiornamento non riuscito."
                }
            }
        }, "RemoteAssistUpdate").start()
    }

    /** Scarica l'APK in cache, ne verifica l'impronta SHA-256, lo consegna. */
    private fun download(info: JSONObject): File {
        val url = info.optString("url")
        // Accetta solo un percorso RELATIVO: l'indirizzo dell'APK non puo' essere
        // fatto puntare a un server diverso.
        if (!url.startsWith("/") || url.startsWith("//")) {
            throw IllegalArgumentException("Indirizzo dell'aggiornamento non valido.")
        }
        // Lowercased so an uppercase hex digest matches the lowercase computed one; 64 hex
        // characters are the 32 bytes of SHA-256, and a missing value gives "" and fails.
        val expectedSha = info.optString("sha256").lowercase(Locale.ROOT)
        if (expectedSha.length != 64) {
            throw IllegalArgumentException("Impronta dell'aggiornamento mancante.")
        }

        val dir = File(activity.cacheDir, "updates").apply {
            mkdirs()
            // Removes earlier or partial downloads so the directory holds at most the current APK.
            listFiles()?.forEach { it.delete() }
        }
        val apk = File(dir, "RemoteAssist-${info.optInt("versionCode")}.apk")
        // The digest is updated while streaming, so the file is hashed without a second read.
        val digest = MessageDigest.getInstance("SHA-256")

        http.newCall(
            Request.Builder().url("https://updates.example$url").build()
        ).execute().use { r ->
            if (!r.isSuccessful) {
                throw IllegalStateException("Download non riuscito (${r.code}).")
            }
            val body = r.body ?: throw IllegalStateException("Download vuoto.")
            apk.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
        }

        // Each byte becomes two hex digits; a byte of -1 formats as "ff".
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expectedSha) {
            // A mismatching file is deleted before the error reaches the UI.
            apk.delete()
            throw IllegalStateException("Il file scaricato non corrisponde: aggiornamento annullato.")
        }
        return apk
    }

    private companion object {
        private const val PREFS = "remoteassist.update"
        private const val K_LAST = "lastCheck"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    }
}
