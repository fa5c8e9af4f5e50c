package it.cysavia.remoteassist

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/** The accessibility service that taps for the technician, while the user has it on. */
class RemoteControlService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        active = this
    }

    override fun onDestroy() {
        if (active === this) active = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        @Volatile
        private var active: RemoteControlService? = null

        /** Taps at x, y, fractions of the screen's size; dropped while the service is off. */
        fun tap(x: Double, y: Double) {
            val service = active ?: return
            val m = service.resources.displayMetrics
            val path = Path().apply {
                moveTo((x.coerceIn(0.0, 1.0) * (m.widthPixels - 1)).toFloat(),
                    (y.coerceIn(0.0, 1.0) * (m.heightPixels - 1)).toFloat())
            }
            service.dispatchGesture(
                GestureDescription.Builder()
                    .addStroke(GestureDescription.StrokeDescription(path, 0, 50)).build(),
                null, null
            )
        }
    }
}
