/*
 * Runs the client's remote-assistance screen: it shows this device's number and password, starts
 * and stops screen sharing through ScreenShareService, opens the accessibility settings for the
 * control service, and shows a chat with the technician. At first launch a background thread
 * enrolls the device, and the result is posted back to the UI thread. While the activity is in the
 * foreground it is the SessionBus listener, so onState and onChat keep the screen in step with the
 * service. The active flag decides whether the share button starts or stops sharing. The bus, not
 * the button, has the final say on that flag.
 */
package it.cysavia.remoteassist

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Pannello del cliente:
 *
 *  - si registra da solo al backend e mostra numero + password
 *  - "Condividi lo schermo": chiede il permesso di condividere lo schermo e
 *    segue lo stato della sessione
 *  - "Attiva il controllo": porta alle Impostazioni > Accessibilità dove si
 *    accende il servizio che permette al tecnico di toccare lo schermo
 *  - chat testuale con il tecnico
 */
class MainActivity : Activity(), SessionBus.Listener {

    /**
     * Shared by the enrollment thread and the Updater. It is built on first use, with a 15-second
     * connect timeout and a 30-second read timeout.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private lateinit var devId: TextView
    private lateinit var devPw: TextView
    private lateinit var state: TextView
    private lateinit var btnShare: Button
    private lateinit var controlTitle: TextView
    private lateinit var controlText: TextView
    private lateinit var btnControl: Button
    private lateinit var btnRestricted: TextView
    private lateinit var chatCard: View
    private lateinit var chatList: LinearLayout
    private lateinit var chatInput: EditText
    private lateinit var scroll: ScrollView
    private lateinit var updater: Updater

    /**
     * True from the moment consent is requested until the bus reports cancelled, error or ended,
     * or the user presses stop. The share button's click handler reads it to choose between
     * starting and stopping.
     */
    private var active = false
    /**
     * Always between 0 and the number of lines in SessionBus.chat, except just after the bus is
     * cleared. renderChat detects that case and recovers from it.
     */
    private var renderedChat = 0     // quante righe di chat già disegnate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        devId = findViewById(R.id.dev_id)
        devPw = findViewById(R.id.dev_pw)
        state = findViewById(R.id.state)
        btnShare = findViewById(R.id.btn_share)
        controlTitle = findViewById(R.id.control_title)
        controlText = findViewById(R.id.control_text)
        btnControl = findViewById(R.id.btn_control)
        btnRestricted = findViewById(R.id.btn_restricted)
        chatCard = findViewById(R.id.chat_card)
        chatList = findViewById(R.id.chat_list)
        chatInput = findViewById(R.id.chat_input)
        scroll = findViewById(R.id.scroll)

        findViewById<TextView>(R.id.version).text = "Versione 1.0.0"

        btnShare.setOnClickListener { if (active) stopSharing() else startSharing() }
        btnControl.setOnClickListener { openControlSettings() }
        btnRestricted.setOnClickListener { openAppInfo() }
        findViewById<Button>(R.id.btn_master)
            .setOnClickListener { startActivity(Intent(this, MasterActivity::class.java)) }

        findViewById<Button>(R.id.btn_send).setOnClickListener { sendChat() }
        chatInput.setOnEditorActionListener { _, act, _ ->
            if (act == EditorInfo.IME_ACTION_SEND) { sendChat(); true } else false
        }

        // Card di aggiornamento dell'app.
        updater = Updater(
            this, http,
            findViewById(R.id.update_card),
            findViewById(R.id.update_text),
            findViewById(R.id.btn_update),
        )

        // Identità mostrata subito: se non c'era, si registra in background.
        Identity.saved(this)?.let { showIdentity(it) }
        // Without a saved identity, enrollment runs in the background. The number and password
        // fields stay as the layout set them until it succeeds.
        if (Identity.saved(this) == null) registerIdentity()
    }

    override fun onResume() {
        super.onResume()
        // The listener is set only between onResume and onPause, so state and chat events reach
        // the views only while the activity is visible.
        SessionBus.listener = this
        renderControl()
        // The service may have stopped while the activity was paused. If it is not running now,
        // the stale active flag is reset and the idle layout is drawn.
        if (!ScreenShareService.running) { active = false; renderIdle() }
        // Draws any chat lines that reached the bus while no listener was attached.
        renderChat()
        updater.check()
    }

    override fun onPause() {
        SessionBus.listener = null
        super.onPause()
    }

    // ── Registrazione ────────────────────────────────────────────────────

    private fun registerIdentity() {
        state.text = "Registrazione del dispositivo…"
        // The network call runs on its own thread. runCatching turns any exception into a failure
        // result, whose message, or a default text, is shown in the error colour.
        Thread({
            val result = runCatching {
                Identity.ensure(applicationContext, "https://backend.example", http)
            }
            runOnUiThread {
                // The ready state is drawn only when sharing has not started in the meantime, so a
                // live session's status is not overwritten.
                result.onSuccess { showIdentity(it); if (!active) renderIdle() }
                result.onFailure { setState(it.message ?: "Registrazione non riuscita.", R.color.err) }
            }
        }, "RemoteAssistEnroll").start()
    }

    private fun showIdentity(ident: Identity) {
        // Groups a nine-digit run in threes, e.g. "123456789" becomes "123 456 789". A value
        // without nine consecutive digits is shown unchanged.
        devId.text = ident.id.replace(Regex("(\\d{3})(\\d{3})(\\d{3})"), "$1 $2 $3")
        devPw.text = ident.password
    }

    // ── Condivisione ─────────────────────────────────────────────────────

    private fun startSharing() {
        // Notifica necessaria (Android 13+) per il servizio in foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // On API 33 and above, the notification permission is requested first. The flow then
            // continues in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY); return
        }
        askConsent()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // askConsent runs whether the permission was granted or denied. A denial only means the
        // foreground notification may not be shown.
        if (requestCode == REQ_NOTIFY) askConsent()   // concesso o negato, si prosegue
    }

    private fun askConsent() {
        // Ripartenza pulita: non ereditare chat o righe di una sessione passata.
        active = true
        // Clearing the bus, the row counter and the views together keeps renderedChat in step with
        // SessionBus.chat for the new session.
        SessionBus.chat.clear()
        renderedChat = 0
        chatList.removeAllViews()
        // The button stays disabled until the next onState event turns it back on.
        btnShare.isEnabled = false
        setState("Chiedo il permesso di condividere lo schermo…", R.color.warn)
        startActivity(Intent(this, ProjectionRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun stopSharing() {
        // Any exception from startService is dropped. The interface is reset to idle anyway.
        runCatching {
            startService(
                Intent(this, ScreenShareService::class.java)
                    .setAction("it.cysavia.remoteassist.STOP")
            )
        }
        // Lo stato definitivo lo dà il bus; qui si libera subito l'interfaccia.
        active = false
        renderIdle()
    }

    // ── Chat ─────────────────────────────────────────────────────────────

    private fun sendChat() {
        val text = chatInput.text.toString().trim()
        if (text.isEmpty()) return
        chatInput.setText("")
        // Nothing is added to the list here. Rows are drawn only from SessionBus.chat in
        // renderChat, and a failed startService is ignored after the input has already been
        // cleared.
        runCatching {
            startService(
                Intent(this, ScreenShareService::class.java)
                    .setAction("it.cysavia.remoteassist.CHAT")
                    .putExtra("text", text)
            )
        }
    }

    // ── Stato dal servizio ───────────────────────────────────────────────

    override fun onState(state: Map<String, Any?>) {
        (state["code"] as? String)?.let {
            // The service may report a different number or password, and these replace what was
            // shown at enrollment.
            devId.text = it.replace(Regex("(\\d{3})(\\d{3})(\\d{3})"), "$1 $2 $3")
        }
        (state["password"] as? String)?.let { devPw.text = it }
        // Every state event turns the share button back on, undoing the disable in askConsent. An
        // unknown state value changes nothing else.
        btnShare.isEnabled = true

        when (state["state"]) {
            "waiting" -> {
                active = true; renderActive()
                setState("In attesa del tecnico: detta numero e password.", R.color.warn)
            }
            "live" -> {
                active = true; renderActive()
                setState("Il tecnico vede il tuo schermo.", R.color.ok)
            }
            "reconnecting" -> {
                active = true; renderActive()
                setState("Connessione persa, mi ricollego…", R.color.warn)
            }
            "cancelled" -> {
                active = false; renderIdle()
                setState("Condivisione annullata.", R.color.muted)
                // After this clear, renderChat sees renderedChat larger than the list size and
                // clears its rows the next time it runs.
                SessionBus.clear()
            }
            "error" -> {
                active = false; renderIdle()
                setState((state["message"] as? String) ?: "Errore.", R.color.err)
            }
            "ended" -> { active = false; renderIdle() }
        }
    }

    override fun onChat(line: SessionBus.ChatLine) = renderChat()

    // ── Render ───────────────────────────────────────────────────────────

    private fun renderIdle() {
        btnShare.isEnabled = true
        btnShare.text = "Condividi lo schermo"
        btnShare.setBackgroundResource(R.drawable.btn_primary)
        chatCard.visibility = View.GONE
        // Without a saved identity, the current text (for example the enrollment message or its
        // error) is left in place.
        if (Identity.saved(this) != null) setState("Pronto. Nessuno è collegato.", R.color.muted)
    }

    private fun renderActive() {
        btnShare.text = "Interrompi"
        btnShare.setBackgroundResource(R.drawable.btn_danger)
        chatCard.visibility = View.VISIBLE
    }

    private fun setState(text: String, colorRes: Int) {
        state.text = text
        state.setTextColor(getColor(colorRes))
    }

    private fun renderControl() {
        if (isControlEnabled()) {
            controlTitle.text = "Controllo attivo"
            controlText.text =
                "Durante la sessione il tecnico può toccare lo schermo e scrivere al posto tuo. " +
                "Lo spegni quando vuoi da Impostazioni → Accessibilità."
            btnControl.text = "Impostazioni del controllo"
            btnRestricted.visibility = View.GONE
        } else {
            controlTitle.text = "Il tecnico può solo guardare"
            controlText.text =
                "Per farti aiutare toccando lo schermo al posto tuo, attiva «RemoteAssist – controllo» " +
                "in Accessibilità. Funziona solo durante una sessione avviata da te."
            btnControl.text = "Attiva il controllo"
            // The restricted-settings shortcut is offered only on API 33 and above, and only while
            // control is off. It opens this app's details page.
            btnRestricted.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) View.VISIBLE else View.GONE
        }
    }

    private fun renderChat() {
        val lines = SessionBus.chat
        // The counter can be ahead of the list only when the bus has been emptied, e.g. 5 rows
        // drawn and 2 lines now present. Everything is then cleared and redrawn from index 0.
        if (renderedChat > lines.size) {        // il bus è stato azzerato
            chatList.removeAllViews(); renderedChat = 0
        }
        while (renderedChat < lines.size) {
            chatList.addView(chatRow(lines[renderedChat++]))
        }
        // The scroll is posted so that it runs after the new rows are laid out. Otherwise it would
        // stop short of the last row.
        if (lines.isNotEmpty()) scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun chatRow(line: SessionBus.ChatLine): View {
        // Converts dp to pixels using the display density. At density 2.0, dp(12) is 24 px.
        val dp = { v: Int -> TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }
        return TextView(this).apply {
            text = line.text
            // Notes are full-width, centred, muted and 13 sp. Messages are 15 sp bubbles, white on
            // the own-side background or the normal colour on the other side's background.
            textSize = if (line.note) 13f else 15f
            if (line.note) {
                setTextColor(getColor(R.color.muted))
                gravity = Gravity.CENTER
            } else {
                setTextColor(if (line.mine) Color.WHITE else getColor(R.color.fg))
                setBackgroundResource(if (line.mine) R.drawable.bubble_mine else R.drawable.bubble_theirs)
                setPadding(dp(12), dp(8), dp(12), dp(8))
            }
            layoutParams = LinearLayout.LayoutParams(
                if (line.note) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(6)
                gravity = when {
                    line.note -> Gravity.CENTER_HORIZONTAL
                    line.mine -> Gravity.END
                    else -> Gravity.START
                }
                if (!line.note) {
                    // The 48 dp margin on the far side keeps bubbles from spanning the whole
                    // width. Own messages sit at the end, the technician's at the start.
                    if (line.mine) marginStart = dp(48) else marginEnd = dp(48)
                }
            }
        }
    }

    // ── Servizio di accessibilità ────────────────────────────────────────

    private fun isControlEnabled(): Boolean {
        // Enabled accessibility services are identified by their short component name,
        // "package/.ClassName" for a class in the app's package. The comparison ignores case, and
        // FEEDBACK_ALL_MASK lists them whatever their feedback type.
        val me = "$packageName/.RemoteControlService"
        // Any exception, or a missing AccessibilityManager, is reported as control being off.
        return try {
            val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
                ?: return false
            // Cerca il servizio di controllo tra quelli attivi.
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any { it.id.equals(me, ignoreCase = true) }
        } catch (_: Throwable) { false }
    }

    private fun openControlSettings() {
        val component = "$packageName/it.cysavia.remoteassist.RemoteControlService"
        // API 31 and above has a details page for a single service. Older versions only have the
        // general accessibility list.
        val action =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS
            else Settings.ACTION_ACCESSIBILITY_SETTINGS
        // The component is passed both as a plain extra and inside a bundle, as a hint naming the
        // entry to show.
        val hint = Bundle().apply { putString(EXTRA_FRAGMENT_ARG_KEY, component) }
        val intent = Intent(action)
            .putExtra(EXTRA_FRAGMENT_ARG_KEY, component)
            .putExtra(EXTRA_SHOW_FRAGMENT_ARGS, hint)
        // If the first intent cannot be started, it falls back to the general accessibility
        // settings. A failure there is ignored too.
        if (!startIfPossible(intent)) {
            startIfPossible(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    private fun openAppInfo() {
        startIfPossible(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
        )
    }

    /**
     * Reports whether the activity started, instead of letting a missing settings screen or any
     * other exception reach the caller.
     */
    private fun startIfPossible(intent: Intent): Boolean =
        try { startActivity(intent); true } catch (_: Throwable) { false }

    companion object {
        private const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
        private const val EXTRA_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
        /**
         * Request code matched in onRequestPermissionsResult for the notification permission.
         */
        private const val REQ_NOTIFY = 1
    }
}
