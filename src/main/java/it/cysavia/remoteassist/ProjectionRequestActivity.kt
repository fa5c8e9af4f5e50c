package it.cysavia.remoteassist

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Shows nothing of its own: asks the system for screen-capture consent, starts ScreenShareService
 * in the foreground with the answer, or reports the refusal, and closes.
 */
class ProjectionRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CONSENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_CONSENT) return
        if (resultCode == RESULT_OK && data != null) {
            startForegroundService(
                Intent(this, ScreenShareService::class.java)
                    .putExtra(ScreenShareService.EXTRA_RESULT, resultCode)
                    .putExtra(ScreenShareService.EXTRA_DATA, data)
            )
        } else {
            SessionBus.postState(mapOf("state" to "cancelled"))
        }
        finish()
    }

    private companion object {
        const val REQ_CONSENT = 1
    }
}
