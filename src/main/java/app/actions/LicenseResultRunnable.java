package app.actions;

import app.ui.LicenseKeyCallback;

/**
 * Hands a license result to the callback. As built by TaskRunnable2, error is null whenever
 * success is true.
 */
public final class LicenseResultRunnable implements Runnable {
    public final LicenseKeyCallback callback;
    public final boolean success;
    public final String error;

    public LicenseResultRunnable(LicenseKeyCallback licenseKeyCallback, boolean z, String str) {
        this.callback = licenseKeyCallback;
        this.success = z;
        this.error = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.invoke(Boolean.valueOf(this.success), this.error);
    }
}
