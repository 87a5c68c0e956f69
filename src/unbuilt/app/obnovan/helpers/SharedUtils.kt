// Moved unchanged from src/main/java/app/obnovan/helpers/SharedUtils.kt: the library-internal imports, the merged abstract library members (material SheetDelegate, emoji2 MetadataRepoLoaderCallback, billing's shaded AbstractFuture.AtomicHelper, supertype L.b0_2) and the companion's library statics (androidx.tracing, material DrawableUtils, PathParser, kotlinx flow/channels, protobuf Utf8, sqlite, pooling container); no app path calls them.
import L.b0_2
import com.google.android.gms.internal.play_billing.I_2
import com.google.android.gms.internal.play_billing.N_2
import com.google.android.gms.internal.play_billing.O_2
import com.google.android.gms.internal.play_billing.a0_2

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


        @JvmStatic
        fun combineContexts(base: CoroutineContext, context: CoroutineContext): CoroutineContext {
            // Returning base unchanged avoids building a new combined context for an empty one.
            if (context === EmptyCoroutineContext) {
                return base
            }
            return base + context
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
