package app.obnovan.helpers

import app.actions.EventLog
import app.actions.Verdict
import app.actions.Watchdog
import com.renroren.obnovan.BlockerService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.allViews
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class SharedUtils {

    companion object {
        /**
         * Call screening policy with no dependencies.
         * Returns an action (allow, block or silence), a category and a one-line reason.
         */
        @JvmStatic
        fun classifyCall(
            number: String?,
            numberVerificationCode: Int,
            spamList: Set<String>,
            contacts: Set<String>,
            blockMode: String,
            contactsMode: String,
            localAreaPrefix: String,
            recentCount: Int,
        ): Verdict {
            // Keep only the digits, at most the last 10 of them.
            val digits = (number ?: "").filter { it.isDigit() }.takeLast(10)
            // A number with no digits, or a null one, is allowed before the mode is read, so it
            // reports "clear" and not "off".
            if (digits.isEmpty()) return Verdict("allow", "clear", "")
            // Fewer than 10 digits cannot be checked below, so the call is allowed.
            if (digits.length < 10) return Verdict("allow", "clear", "")

            // Screening is off unless the mode is block or silence.
            if (blockMode != "block" && blockMode != "silence") {
                return Verdict("allow", "off", "")
            }

            // A saved contact is always allowed.
            if (digits in contacts) return Verdict("allow", "clear", "")

            // Contacts-only mode: only phone book contacts may ring.
            if (contactsMode == "c") {
                // In contacts-only mode every non-contact is acted on before the spam and
                // caller-ID checks, so "strict" wins over "reported".
                val heading = if (blockMode == "block") "block" else "silence"
                return Verdict(heading, "strict", "Only numbers in your contacts are allowed to ring.")
            }

            // Numbers reported as spam.
            if (digits in spamList) {
                val heading = if (blockMode == "block") "block" else "silence"
                return Verdict(
                    heading,
                    "reported",
                    "A ObnoVan phone has reported this number as spam.",
                )
            }

            // The network failed to verify the caller ID.
            if (numberVerificationCode == 2) {
                val heading = if (blockMode == "block") "block" else "silence"
                return Verdict(
                    heading,
                    "impersonated",
                    "The network could not verify this call came from this number.",
                )
            }

            // In mode "a" only reported and unverified numbers are acted on. The dialability, area
            // and repeat checks below never run.
            if (contactsMode == "a") {
                return Verdict("allow", "clear", "")
            }

            // A number that cannot be dialled: area code or exchange starting with 0 or 1,
            // an N11 area code, or a reserved 555-0100..0199 number.
            if (digits.length == 10) {
                val areaCode = digits.substring(0, 3)
                val exchange = digits.substring(3, 6)
                val subscriber = digits.substring(6)
                fun validPart(part: String): Boolean = part[0] in '2'..'9'
                // For example, 9115551234 is invalid through its N11 area code, and 2120551234
                // through an exchange starting with 0.
                var invalid = !validPart(areaCode) || !validPart(exchange) ||
                    (areaCode[1] == '1' && areaCode[2] == '1')
                // 555-0100..0199 are fictional; a real 555-xxxx subscriber is fine.
                if (exchange == "555") {
                    // For example, 2125550150 gives subscriber 150, which is invalid. 2125551234
                    // gives 1234, which passes.
                    val subNum = subscriber.toIntOrNull() ?: -1
                    if (subNum in 100..199) invalid = true
                }
                if (invalid) {
                    // Invalid, neighbour and repeat verdicts are always "silence", even when
                    // blockMode is "block".
                    return Verdict("silence", "invalid", "This is not a number that can be dialled, so a person did not call from it.")
                }
            }

            // A different number sharing the first six digits (area code and exchange)
            // of the phone's own number.
            val ownDigits = localAreaPrefix.filter { it.isDigit() }.takeLast(10)
            var sameAreaAsCaller = false
            // A call from the phone's own number is excluded. An own number with fewer than 10
            // digits turns this check off.
            if (ownDigits.length == 10 && digits.length == 10 && ownDigits != digits) {
                // For example, an own number of 4155552671 and a caller of 4155559999 share
                // 415555, so the call is silenced.
                sameAreaAsCaller = ownDigits.substring(0, 6) == digits.substring(0, 6)
            }
            if (sameAreaAsCaller) {
                return Verdict("silence", "neighbour", "This looks like it is pretending to be from your own area.")
            }

            // The same unknown number has already rung at least twice today.
            val repeatThreshold = 2
            // A recentCount of 2 or more is silenced, so a number's third call in a day is the
            // first one held back.
            if (recentCount >= repeatThreshold) {
                return Verdict("silence", "repeat", "An unknown number that has already rung $recentCount times today.")
            }

            return Verdict("allow", "clear", "")
        }

        @JvmStatic
        fun getAppLabel(pm: PackageManager, pkg: String): String = runCatching {
            // An uninstalled or unknown package falls back to the package name itself.
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)

        @JvmStatic
        fun stopBlocker(context: Context) {
            EventLog.log(context, "BLK: UI stop requested")
            // Both flags are set before the service is stopped, so they already read as stopped
            // while it shuts down. Failures from stopService are ignored, and the flags stay set.
            BlockerService.stopRequested = true
            BlockerService.isRunning = false
            Watchdog.cancel(context, "blocker")
            try {
                context.stopService(Intent(context, BlockerService::class.java))
            } catch (e: Exception) {
            }
        }
    }
}
