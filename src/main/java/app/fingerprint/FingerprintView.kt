/*
 * Shows the fingerprint prompt inside a linear layout and ties authentication to window
 * attachment. On attach, a fresh cancellation signal starts authentication and the layout is
 * shown, but only if a fingerprint manager exists with hardware and enrolled prints. Otherwise the
 * layout stays hidden. On detach the view marks the authenticator cancelled before cancelling, so
 * the resulting error does not call onError. Callers set their callbacks through the two setters,
 * which forward them to the authenticator.
 */
package app.fingerprint

import com.draroza.screenshottouch.R

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A layout which handles the preconditions for the fingerprint UI.
 */
@TargetApi(Build.VERSION_CODES.M)
class FingerprintView(
    context: Context
) : LinearLayout(context, null, 0, 0) {

    /**
     * Inflated without a parent, then added to this view in init.
     */
    var layout: View = LayoutInflater.from(context).inflate(R.layout.fingerprint_auth_view, null)
    var authenticator: FingerprintAuthenticator

    init {
        val fingerprintManager = context.getSystemService(FingerprintManager::class.java)
        val iconView = layout.findViewById<ImageView>(R.id.passcode_fingerprint_image)
        val errorView = layout.findViewById<TextView>(R.id.passcode_fingerprint_status)
        // The !! calls throw if the inflated layout lacks either view id.
        authenticator = FingerprintAuthenticator(fingerprintManager, iconView!!, errorView!!)
        // Hidden until an attach finds usable hardware.
        addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        layout.visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        authenticator.let {
            if (it.fingerprintManager != null
                && it.fingerprintManager.isHardwareDetected
                && it.fingerprintManager.hasEnrolledFingerprints()
            ) {
                it.cancellation = CancellationSignal()
                // Reset on each attach, because an earlier detach left it true.
                it.cancelled = false
                // Listens with no crypto object, and results arrive through the authenticator's
                // callbacks.
                it.fingerprintManager?.authenticate(null, it.cancellation, 0, it, null)
                it.icon.setImageResource(R.drawable.ic_fp_40px)
                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        authenticator.cancellation?.let {
            // Set before cancel so the error that the cancellation produces is ignored.
            authenticator.cancelled = true
            it.cancel()
            // Cleared so that a second detach without a new attach does nothing.
            authenticator.cancellation = null
        }
    }

    fun setOnAuthenticated(block: () -> Unit) {
        authenticator.onAuthenticated = block
    }

    fun setOnError(block: () -> Unit) {
        authenticator.onError = block
    }
}
