package it.cysavia.remoteassist

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Asks for screen-capture consent and starts ScreenShareService with it, or reports the refusal. */
class ProjectionRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            startActivityForResult(mpm.createScreenCaptureIntent(), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 1) return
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
}
