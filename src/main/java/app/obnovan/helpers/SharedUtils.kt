package app.obnovan.helpers

import L.b0_2
import app.actions.EventLog
import app.actions.Verdict
import app.actions.Watchdog
import com.google.android.gms.internal.play_billing.I_2
import com.google.android.gms.internal.play_billing.N_2
import com.google.android.gms.internal.play_billing.O_2
import com.google.android.gms.internal.play_billing.a0_2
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

abstract class SharedUtils : b0_2 {

    abstract fun isVelocityTowardsEdge(velocity: Float): Boolean

    abstract fun isReleasedNearEdge(child: View): Boolean

    abstract fun isSwipeSignificant(distance: Float, velocity: Float): Boolean

    abstract fun onLoadFailed(cause: Throwable)

    abstract fun onLoaded(result: B0.i_2)

    abstract fun shouldHide(child: View, velocity: Float): Boolean

    abstract fun updateSiblingMargins(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun takeListeners(future: a0_2): I_2?

    abstract fun takeWaiters(future: a0_2): N_2?

    abstract fun setNextWaiter(waiter: N_2, next: N_2?)

    abstract fun setWaiterThread(waiter: N_2, thread: Thread?)

    abstract fun compareAndSetListeners(future: a0_2, expected: I_2?, update: I_2?): Boolean

    abstract fun compareAndSetValue(future: O_2, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: O_2, expected: N_2?, update: N_2?): Boolean

    override fun b() {}

    override fun c() {}

    abstract fun siblingMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun slideOffset(position: Int): Float

    abstract fun expandedOffset(): Int

    abstract fun hiddenOffset(): Int

    abstract fun minOffset(): Int

    abstract fun maxOffset(): Int

    abstract fun outerEdge(child: View): Int

    abstract fun parentInnerEdge(parent: CoordinatorLayout): Int

    abstract fun sheetEdge(): Int

    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmField
        var cachedFlag: Boolean? = null

        @JvmField
        var traceTagApp: Long = 0

        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmStatic
        fun hasInputType(text: EditText): Boolean = text.inputType != 0

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // Trace.isEnabled() is tried first. On older platforms it throws NoSuchMethodError and
            // the reflective path runs instead. Once that path has cached a method, this call is
            // skipped for good.
            try {
                if (isTagEnabledMethod == null) return Trace.isEnabled()
            } catch (e: NoSuchMethodError) {
                // Fall through to reflection.
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (isTagEnabledMethod == null) {
                    // The method is assigned last, so a non-null method means traceTagApp was
                    // already read. If either lookup fails, the next call retries both.
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod =
                        Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // A failure thrown inside isTagEnabled itself is unwrapped and rethrown rather
                // than hidden. Only failures of the reflection lookup are logged and reported as
                // false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    } else {
                        throw RuntimeException(cause)
                    }
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
            }
            return false
        }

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
        fun combineContexts(base: CoroutineContext, context: CoroutineContext): CoroutineContext {
            // Returning base unchanged avoids building a new combined context for an empty one.
            if (context === EmptyCoroutineContext) {
                return base
            }
            return base + context
        }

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

        // UTF-8 continuation bytes are 0x80..0xBF, i.e. -128..-65 as signed bytes.
        @JvmStatic
        fun isNotContinuationByte(value: Byte): Boolean = value > -65

        @JvmStatic
        fun appendElement(builder: StringBuilder, value: Any?, function: ((Any?) -> CharSequence)?) {
            if (function != null) {
                builder.append(function(value));
                return;
            }
            if (value == null) {
                // The null is appended as a CharSequence, so the text "null" is written.
                builder.append(null as CharSequence?)
                return
            }
            if (value is CharSequence) {
                builder.append(value);
                return
            }
            if (value is Char) {
                // A Char is appended as the character itself, not as its numeric code.
                builder.append(value);
                return
            }
            builder.append(value.toString())
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
            // Only the coroutine whose Job is this producer may wait here.
            if (coroutineContext[Job] !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                suspendCancellableCoroutine<Unit> { cont ->
                    scope.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                // The block runs whether the channel closes or the wait is cancelled.
                block()
            }
        }

        @JvmStatic
        fun releasePoolingContainer(view: View) {
            for (child in view.allViews) {
                var holder = child.getTag(2131231167) as S.a_2?
                if (holder == null) {
                    holder = S.a_2()
                    child.setTag(2131231167, holder)
                }
                val listeners = holder.a
                val lastIndex = listeners.lastIndex
                if (-1 < lastIndex) {
                    // No listener type is kept in this build; any registered entry fails the cast.
                    listeners[lastIndex].javaClass
                    throw ClassCastException()
                }
            }
        }

        @JvmStatic
        fun compareNullable(first: Comparable<Any>?, second: Comparable<Any>?): Int {
            // Two nulls compare equal, and a null sorts before any non-null value.
            if (first === second) return 0
            if (first == null) return -1
            if (second == null) return 1
            return first.compareTo(second)
        }

        @JvmStatic
        fun combineDrawables(base: Drawable?, overlay: Drawable?, requestedWidth: Int, requestedHeight: Int): Drawable? {
            if (base == null) {
                return overlay
            }
            if (overlay == null) {
                return base
            }
            var width = requestedWidth
            var height = requestedHeight
            // A size of -1 means none was requested. The overlay's intrinsic size is used first,
            // then the base's.
            if (width == -1) {
                width = overlay.intrinsicWidth
                if (width == -1) {
                    width = base.intrinsicWidth
                }
            }
            if (height == -1) {
                height = overlay.intrinsicHeight
                if (height == -1) {
                    height = base.intrinsicHeight
                }
            }
            // An oversized overlay is shrunk to fit inside the base, keeping its aspect ratio. For
            // example, a 100x50 base with a 200x200 request gives aspect 1.0, below 2.0, so it
            // becomes 50x50. A 300x100 request gives aspect 3.0, so it becomes 100x33.
            if (width > base.intrinsicWidth || height > base.intrinsicHeight) {
                val aspect = width.toFloat() / height
                if (aspect >= base.intrinsicWidth.toFloat() / base.intrinsicHeight) {
                    width = base.intrinsicWidth
                    height = (width / aspect).toInt()
                } else {
                    height = base.intrinsicHeight
                    width = (aspect * height).toInt()
                }
            }
            // Layer 1 is the overlay, centred over the base.
            val layerDrawable = LayerDrawable(arrayOf(base, overlay))
            layerDrawable.setLayerSize(1, width, height)
            layerDrawable.setLayerGravity(1, Gravity.CENTER)
            return layerDrawable
        }

        @JvmStatic
        fun copyOfSize(source: FloatArray, length: Int): FloatArray {
            if (length < 0) {
                throw IllegalArgumentException()
            }
            val length_ = source.size
            if (length_ < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            // A longer length pads the copy with zeros, and a shorter one truncates it.
            val max_ = minOf(length, length_)
            val result = FloatArray(length)
            System.arraycopy(source, 0, result, 0, max_)
            return result
        }

        @JvmStatic
        fun parsePathData(pathDataVal: String): Array<C.f_2> {
            val list = ArrayList<C.f_2>()
            var start = 0
            var end = 1

            while (end < pathDataVal.length) {
                // Move to the next command letter; 'e' and 'E' belong to exponents.
                while (end < pathDataVal.length) {
                    val currentChar = pathDataVal[end]
                    // Each product is at most zero only when the character lies between the two
                    // letters, so this matches A-Z or a-z.
                    if (((currentChar - 'Z') * (currentChar - 'A') <= 0 ||
                                (currentChar - 'z') * (currentChar - 'a') <= 0)
                        && currentChar != 'e' && currentChar != 'E'
                    ) {
                        break
                    }
                    end++
                }

                // For example, "M10,20L30-5z" gives M [10, 20], L [30, -5] and z [].
                val element = pathDataVal.substring(start, end).trim()
                if (element.isNotEmpty()) {
                    val results = if (element[0] == 'z' || element[0] == 'Z') {
                        FloatArray(0)
                    } else {
                        try {
                            // Every number takes at least one character, so the element's length
                            // is an upper bound on the count.
                            val floats = FloatArray(element.length)
                            var count = 0
                            var p = 1
                            var endPosition: Int
                            var foundDecimal: Boolean
                            while (p < element.length) {
                                endPosition = p
                                foundDecimal = false
                                var afterExponent = false
                                var endFound = false
                                var endWithNegOrDot = false
                                while (endPosition < element.length) {
                                    when (element[endPosition]) {
                                        ' ' -> {
                                            afterExponent = false
                                            endFound = true
                                        }
                                        'E', 'e' -> afterExponent = true
                                        ',' -> {
                                            afterExponent = false
                                            endFound = true
                                        }
                                        '-' -> {
                                            // A minus sign starts a new number unless it follows an exponent.
                                            if (endPosition != p && !afterExponent) {
                                                endFound = true
                                                endWithNegOrDot = true
                                            }
                                            afterExponent = false
                                        }
                                        '.' -> {
                                            // A second decimal point starts a new number.
                                            if (!foundDecimal) {
                                                foundDecimal = true
                                            } else {
                                                endFound = true
                                                endWithNegOrDot = true
                                            }
                                            afterExponent = false
                                        }
                                        else -> afterExponent = false
                                    }
                                    if (endFound) {
                                        break
                                    }
                                    endPosition++
                                }

                                if (p < endPosition) {
                                    val numberStr = element.substring(p, endPosition)
                                    floats[count] = java.lang.Float.parseFloat(numberStr)
                                    count++
                                }

                                // A '-' or a second '.' belongs to the next number, so it is not
                                // skipped. A space or comma is.
                                p = if (endWithNegOrDot) endPosition else endPosition + 1
                            }
                            copyOfSize(floats, count)
                        } catch (e: NumberFormatException) {
                            // The text of the failing element is added to the error.
                            throw RuntimeException("error in parsing \"$element\"", e)
                        }
                    }

                    val command = element[0]
                    list.add(C.f_2(command, results))
                }
                start = end
                end++
            }

            // A one-letter command at the very end is never reached by the loop, so it is added
            // here. An empty string gives an empty array.
            if (end - start == 1 && start < pathDataVal.length) {
                val command = pathDataVal[start]
                val results = FloatArray(0)
                list.add(C.f_2(command, results))
            }

            return list.toTypedArray()
        }

        @JvmStatic
        fun mutateForTint(drawable: Drawable?, tint: ColorStateList?, mode: PorterDuff.Mode?): Drawable? {
            if (drawable == null) {
                return null
            }
            var result: Drawable = drawable
            if (tint != null) {
                // The drawable is only mutated when a tint is given. Otherwise the same instance
                // comes back.
                result = drawable.mutate()
                if (mode != null) {
                    D.a_2.i(result, mode)
                }
            }
            return result
        }

        @JvmStatic
        fun copyNodes(nodes: Array<C.f_2>): Array<C.f_2> {
            val result = mutableListOf<C.f_2>()
            for (i in nodes.indices) {
                result.add(C.f_2(nodes[i]))
            }

            return result.toTypedArray()
        }

        @JvmStatic
        suspend fun <T> emitAllFrom(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean) {
            var cause: Throwable? = null
            try {
                for (element in channel) {
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                cause = e
                throw e
            } finally {
                // The channel is cancelled on success and on failure alike. A non-cancellation
                // failure is wrapped, and the original exception is still rethrown.
                if (consume) {
                    // A failure is passed on as the cancellation cause.
                    val cancellation = cause?.let {
                        it as? CancellationException
                            ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(it) }
                    }
                    channel.cancel(cancellation)
                }
            }
        }

        @JvmStatic
        fun withCheckedState(states: IntArray): IntArray {
            for (i in states.indices) {
                val stateSetItem = states[i]
                if (stateSetItem == android.R.attr.state_checked) {
                    // A set that already holds state_checked is returned as it is, not copied.
                    return states
                }

                // Zero marks an unused slot. For example, [a, 0, 0] becomes a copy [a,
                // state_checked, 0]. With no free slot, the array grows by one.
                if (stateSetItem == 0) {
                    val newSet = states.clone()
                    newSet[i] = android.R.attr.state_checked
                    return newSet
                }
            }
            return states.copyOf(states.size + 1)
                .apply { this[states.size] = android.R.attr.state_checked }
        }

        @JvmStatic
        fun colorStateListOf(drawable: Drawable?): ColorStateList? {
            if (drawable is ColorDrawable) {
                return ColorStateList.valueOf(drawable.color)
            }
            // ColorStateListDrawable exists only from API 29. Any other drawable type, or null,
            // gives null.
            if (Build.VERSION.SDK_INT >= 29 && drawable is ColorStateListDrawable) {
                return drawable.colorStateList
            }
            return null
        }

        @JvmStatic
        fun loadDrawable(context: Context, resId: Int): Drawable? = l.M0_2.b().c(context, resId)

        @JvmStatic
        fun getWrappedDatabase(refHolder: C.g, database: SQLiteDatabase): k0.c_2 {
            val cached = refHolder.d as k0.c_2?
            if (cached != null && cached.c == database) {
                return cached
            }
            val wrapped = k0.c_2(database)
            refHolder.d = wrapped
            return wrapped
        }
    }
}
