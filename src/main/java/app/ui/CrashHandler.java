/*
 * Records an uncaught exception for MainActivity through ObnoVanApi.reportCrash and a Heartbeat
 * CRASH error, then forwards the same thread and exception to the handler saved at construction.
 */
package app.ui;

import com.renroren.obnovan.MainActivity;

import app.actions.Heartbeat;
import app.actions.ObnoVanApi;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Uncaught-exception handler for MainActivity: records the crash, then passes
 * it on to the previously installed handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final MainActivity activity;
    /**
     * May be null; then nothing runs after reporting.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(MainActivity activity, Thread.UncaughtExceptionHandler previousHandler) {
        this.activity = activity;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        MainActivity activity = this.activity;
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.previousHandler;
        // Any failure while reporting is caught and dropped so the previous handler still receives
        // the crash.
        try {
            Intrinsics.checkNotNull(th);
            ObnoVanApi.reportCrash(activity, th, thread.getName());
            Heartbeat heartbeat = Heartbeat.INSTANCE;
            // E.g. "IllegalStateException: bad state @ main".
            Heartbeat.reportError(activity, "CRASH",
                    th.getClass().getSimpleName() + ": " + th.getMessage() + " @ " + thread.getName());
        } catch (Throwable t2) {
            ResultKt.createFailure(t2);
        }
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
