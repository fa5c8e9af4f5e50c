package it.cysavia.remoteassist

import android.content.Context
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** This device's number and password, as the backend gave them at enrollment. */
data class Identity(val id: String, val password: String) {

    companion object {
        private const val PREFS = "remoteassist.identity"

        fun saved(context: Context): Identity? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: return null
            return Identity(id, prefs.getString("password", null) ?: return null)
        }

        /** The saved identity, else enrolls (blocking); a failure throws with a message for the user. */
        fun ensure(context: Context, baseUrl: String, http: OkHttpClient): Identity {
            saved(context)?.let { return it }
            val json = try {
                http.newCall(
                    Request.Builder().url("$baseUrl/enroll").post(ByteArray(0).toRequestBody()).build()
                ).execute().use { r ->
                    if (!r.isSuccessful) throw IllegalStateException("Registrazione rifiutata dal server (${r.code}).")
                    JSONObject(r.body?.string() ?: "")
                }
            } catch (e: IOException) {
                throw IOException("Server non raggiungibile: controlla la connessione e riapri l'app.", e)
            }
            val ident = Identity(json.getString("id"), json.getString("password"))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("id", ident.id).putString("password", ident.password).apply()
            return ident
        }
    }
}
