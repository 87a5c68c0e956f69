// Moved from src/main/java/app/actions/DispatchRunnable.kt (first commit lines 3-5,15,17,20-21,23-28 imports; 49-105 loadEmojiMetadata; 315 case 0; 401-572 cases 2-19): library internals (emoji2, androidx.work/activity/lifecycle/core, material, datatransport, journeyapps) that no app path reaches; kept verbatim out of the build.
import Z2.G
import Z2.P_2
import android.app.Activity
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.BarcodeView
    private fun loadEmojiMetadata() {
        // Both outcomes end in config.b(): success hands the repo to config.h, and any failure,
        // including a non-zero result.e, goes to config.h.H.
        val config = target as androidx.emoji2.text.p_2
        synchronized(config.d) {
            // With no config.h there is nothing to notify, so the fetch is skipped.
            if (config.h == null) {
                return
            }
        }
        try {
            val result = config.c()
            if (result.e == 2) {
                synchronized(config.d) {
                }
            }
            // Any non-zero status becomes an exception, so the catch below reports it through
            // config.h.H rather than building from a failed fetch.
            if (result.e != 0) {
                throw RuntimeException("fetchFonts result is not OK. (${result.e})")
            }
            val metadataRepo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = config.a_3
                val fontInfoArray = arrayOf(result)
                val typeface = C.h.a.k(context, fontInfoArray, 0)
                val byteBuffer = B0.f_2.x(config.a_3, result.a)
                // A null typeface or buffer also goes to the failure path instead of building an
                // empty repo.
                if (byteBuffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                // Nested trace sections are closed in finally blocks so begin and end stay paired
                // even when creation throws.
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    B0.i_2(typeface, B0.f_2.D(byteBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(config.d) {
                val emojiCompat = config.h
                emojiCompat?.I(metadataRepo)
            }
            config.b()
        } catch (e2: Throwable) {
            synchronized(config.d) {
                val emojiCompat = config.h
                emojiCompat?.H(e2)
            }
            config.b()
        }
    }

            0 -> (target as ScheduledTask).perform()
            2 -> {
                val task = target as ConstraintTrackingWorker
                if (task.j.c !is D0.a_2) {
                    val className = task.d.b.a["androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME"] as? String
                    val log = s0.q_2.d()
                    // A missing or empty class name and a delegate that can't be created both end
                    // with the same result, s0.l_2.
                    if (className != null && className.isNotEmpty()) {
                        task.k = app.work.B_2.a(task.c, className, task.g_2)
                        if (task.k == null) {
                            log.a(F0.a_2.a, "No worker to delegate to.")
                            task.j.j(s0.l_2())
                        } else {
                            val workManager = t0.p_2.O(task.c)
                            val workSpec = workManager.d.t().i(task.d.a.toString())
                            if (workSpec == null) {
                                task.j.j(s0.l_2())
                            } else {
                                val workConstraintsTracker = G0.l_2(workManager.k)
                                val job = x0.i_2.a(workConstraintsTracker, workSpec, workManager.e.d as G, task)
                                // The job is registered before constraints are checked, so it is
                                // already attached whatever path the code takes next.
                                task.j.a(DispatchRunnable(3, job), C0.q_2(0))
                                if (workConstraintsTracker.a(workSpec)) {
                                    log.a(F0.a_2.a, "Constraints met for delegate $className")
                                    try {
                                        val startWork = task.k!!.d()
                                        startWork.a(MultiTaskRunnable(task, 2, startWork), task.d.c)
                                    } catch (th: Throwable) {
                                        val tag = F0.a_2.a
                                        val message = A.c_2.n("Delegated worker ", className, " threw exception in startWork.")
                                        if (log.a <= 3) {
                                            Log.d(tag, message, th)
                                        }
                                        synchronized(task.h) {
                                            // When startWork throws, the task is retried only if
                                            // task.i is set; otherwise it finishes with s0.l_2.
                                            if (task.i) {
                                                log.a(tag, "Constraints were unmet, Retrying.")
                                                task.j.j(s0.m_2())
                                            } else {
                                                task.j.j(s0.l_2())
                                            }
                                        }
                                    }
                                } else {
                                    log.a(F0.a_2.a, "Constraints not met for delegate $className. Requesting retry.")
                                    // Unmet constraints lead to a retry rather than a final
                                    // result.
                                    task.j.j(s0.m_2())
                                }
                            }
                        }
                    } else {
                        log.b(F0.a_2.a, "No worker to delegate to.")
                        task.j.j(s0.l_2())
                    }
                }
            }
            3 -> (target as P_2).b(null)
            4 -> {
                val view = target as View
                A.b_2.b(view.context, InputMethodManager::class.java).showSoftInput(view, 1)
            }
            5 -> {
                val stateTracker = target as M1.e_2
                stateTracker.b = false
                val sideSheetBehavior = stateTracker.e as SideSheetBehavior
                val viewDragHelper = sideSheetBehavior.i
                if (viewDragHelper != null && viewDragHelper.f()) {
                    stateTracker.b(stateTracker.c)
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.r(stateTracker.c)
                }
            }
            6 -> (target as P1.e_2).t(true)
            7 -> {
                val listener = target as P1.k_2
                val isShowing = listener.h.isPopupShowing
                listener.t(isShowing)
                listener.m = isShowing
            }
            8 -> (target as TextInputLayout).f.requestLayout()
            9 -> {
                val host = target as R0.l_2
                (host.d as S0.i_2).l(QueuedTask(10, host))
            }
            10 -> {
                val fullyDrawnReporter = target as androidx.activity.k_2
                val runnable = fullyDrawnReporter.d
                if (runnable != null) {
                    runnable.run()
                    // The reporter's runnable is cleared after it runs, so it runs at most once.
                    fullyDrawnReporter.d = null
                }
            }
            11 -> androidx.activity.p_2.b(target as androidx.activity.p_2)
            12 -> loadEmojiMetadata()
            13 -> {
                val lifecycleController = target as androidx.lifecycle.C_2
                val registry = lifecycleController.h
                // ON_PAUSE is sent before ON_STOP. Stop is sent only once the pause has happened
                // and c is 0.
                if (lifecycleController.d == 0) {
                    lifecycleController.e = true
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE)
                }
                if (lifecycleController.c == 0 && lifecycleController.e) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP)
                    lifecycleController.f = true
                }
            }
            14 -> (target as com.google.android.material.timepicker.e_2).m()
            15 -> {
                val coroutineWorker = target as CoroutineWorker
                if (coroutineWorker.h.c is D0.a_2) {
                    coroutineWorker.g_2.b(null)
                }
            }
            16 -> x2.f_2.a((target as k1.b_2).d_2 as BarcodeView)
            17 -> (target as CarouselLayoutManager).n0()
            18 -> {
                val manager = (target as y2.a_2).a
                manager.b = false
                manager.a()
            }
            19 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val handler = z.d.g
                    val performStopMethod = z.d.f
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 a plain recreate is used. Older versions first try the
                    // reflective path below.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        if (((sdk != 26 && sdk != 27) || performStopMethod != null) && (z.d.e != null || z.d.d != null)) {
                            try {
                                val token = z.d.c.get(activity)
                                if (token != null) {
                                    val activityThread = z.d.b.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = z.c_2(activity)
                                        // The callbacks are registered before the stop or
                                        // recreate, and their removal is posted in finally, so
                                        // they are removed even if invoke throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        handler.post(A0.b_2(callbacks, token, 23, false))
                                        try {
                                            if (sdk == 26 || sdk == 27) {
                                                performStopMethod.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(A0.b_2(application, callbacks, 24, false))
                                        }
                                        // This return skips the plain recreate that would
                                        // otherwise follow the reflective path.
                                        return
                                    }
                                }
                            } catch (th: Throwable) {
                                // falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
