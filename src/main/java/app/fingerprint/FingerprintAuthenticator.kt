/*
 * Reacts to fingerprint results by updating an icon and a status text, then calls callbacks set by
 * the owner. Failures and help messages show an error icon and text that revert to the hint after
 * 1600 ms. Success shows the success state and runs onAuthenticated. Errors also run onError after
 * the same delay unless the owner has cancelled. FingerprintView owns the cancellation signal and
 * the cancelled flag and sets them around each authentication.
 */
package app.fingerprint

import com.draroza.screenshottouch.R

import android.annotation.TargetApi
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.ImageView
import android.widget.TextView

@TargetApi(Build.VERSION_CODES.M)
class FingerprintAuthenticator(
    val fingerprintManager: FingerprintManager?,
    val icon: ImageView,
    val errorTextView: TextView
) : FingerprintManager.AuthenticationCallback() {

    /**
     * Set by FingerprintView on each attach with usable hardware, and null again after detach.
     */
    var cancellation: CancellationSignal? = null
    /**
     * Set by the owner before cancelling, so the error reported for that cancellation neither
     * shows text nor triggers onError.
     */
    var cancelled = false

    var resetTask: Runnable = Runnable {
        errorTextView.text = errorTextView.resources.getString(R.string.fingerprint_hint)
        icon.setImageResource(R.drawable.ic_fp_40px)
    }

    fun showError(error: CharSequence) {
        icon.setImageResource(R.drawable.ic_fingerprint_error)
        errorTextView.text = error
        // Removing the pending reset restarts the 1600 ms timer. A second error shown 1000 ms
        // after the first therefore stays for a full 1600 ms, not the 600 ms left on the first
        // timer.
        errorTextView.removeCallbacks(resetTask)
        errorTextView.postDelayed(resetTask, 1600)
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        // Drops a pending reset so it cannot replace the success text with the hint.
        errorTextView.removeCallbacks(resetTask)
        icon.setImageResource(R.drawable.ic_fingerprint_success)
        errorTextView.text = errorTextView.resources.getString(R.string.fingerprint_success)
        onAuthenticated()
    }

    override fun onAuthenticationFailed() {
        showError(icon.resources.getString(R.string.fingerprint_not_recognized))
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        showError(helpString)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        if (!cancelled) {
            showError(errString)
            // Same delay as the reset, so the error text stays readable before onError runs.
            // Checked again when it runs, since the owner may cancel within the delay.
            icon.postDelayed({ if (!cancelled) onError() }, 1600)
        }
    }

    var onAuthenticated: () -> Unit = { }

    var onError: () -> Unit = { }
}
