/*
 * Routes a dialog button press to one of several actions picked by kind, casting target and
 * payload to the types that kind expects: a password prompt, starting an Intent, copying text to
 * the clipboard, passing typed text to a callback, or starting another Intent. If a target or
 * payload does not match its kind, the cast throws ClassCastException when the button is clicked.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import com.renroren.obnovan.MainActivity
import com.renroren.obnovan.RulesActivity

class ActionClickListener(private val target: Any, private val kind: Int, private val payload: Any) :
  DialogInterface.OnClickListener {
  /**
   * Always becomes kind 1, so target starts the Intent; the first argument is not kept.
   */
  constructor(activity: MainActivity, target: MainActivity, payload: Intent) : this(target, 1, payload)

  override fun onClick(d: DialogInterface, which: Int) {
    when (kind) {
      0 -> {
        val activity = target as MainActivity
        val email = payload as String
        activity.showPasswordDialog(email, 1, null)
      }

      1 -> {
        val activity = target as MainActivity
        val systemUrl = payload as Intent
        // runCatching catches any exception from startActivity, for example when no app can handle
        // the Intent, so a failed launch does not reach the dialog.
        runCatching {
          activity.startActivity(systemUrl)
        }
      }

      // RulesClickListener's diagnostics dialog passes its log text as the payload here.
      2 -> {
        val activity = target as RulesActivity
        val text = payload as String
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("obnovan-diag", text))
        Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
      }

      3 -> {
        // The function's parameter type is erased at runtime, so a lambda of the wrong type only
        // fails when it is invoked.
        val onConfirm = target as (String) -> Unit
        val input = payload as EditText
        onConfirm(input.text.toString())
      }

      else -> {
        // Any kind other than 0 to 3 lands here, and unlike kind 1 a failed launch is not caught.
        val activity = target as RulesActivity
        val offLink = payload as Intent
        activity.startActivity(offLink)
      }
    }
  }
}
