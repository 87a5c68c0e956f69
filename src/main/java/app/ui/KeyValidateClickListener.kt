/*
 * Checks the shape of a license key typed on the paywall screen, then hands it to a background
 * check. If the shape is wrong, a Toast shows the expected format and nothing else happens.
 * Otherwise the keyboard is hidden, the button is disabled and relabelled, and TaskRunnable2 runs
 * on its own thread with the stored token and a LicenseKeyCallback that holds the button and the
 * activity.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import app.actions.TaskRunnable2
import com.google.android.material.button.MaterialButton
import com.renroren.obnovan.PaywallActivity

class KeyValidateClickListener(
  private val keyInput: EditText,
  /** Host activity, used for context, prefs, and Toasts. */
  private val activity: PaywallActivity,
  private val checkButton: MaterialButton,
) : View.OnClickListener {
  override fun onClick(view: View) {
    val typed = keyInput.text.toString().trim()
    // Only the prefix and the length are checked: "OL-AB" has length 5 and is rejected, while
    // "OL-1234-5678-9" has length 14 and passes. The dash layout itself is not checked.
    if (!typed.startsWith("OL-") || typed.length < 14) {
      Toast.makeText(activity, "Keys look like OL-XXXX-XXXX-XXXX", Toast.LENGTH_SHORT).show()
      return
    }
    val imm =
      activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(keyInput.windowToken, 0)
    // The button stays disabled while the check runs, so a second tap cannot start another
    // request.
    checkButton.isEnabled = false
    checkButton.text = "Checking…"
    val callback = LicenseKeyCallback(checkButton, activity)
    val prefs: SharedPreferences = activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
    val token = prefs.getString("token", "")
    // A missing or blank stored token becomes null, so the request gets either a real token or
    // none.
    val savedToken = if (token == null || token.isBlank()) null else token
    val request = TaskRunnable2(activity, savedToken, typed, callback, 0)
    // The check runs off the UI thread, and the thread is marked daemon so it does not hold up JVM
    // shutdown.
    Thread(request).apply { isDaemon = true }.start()
  }
}
