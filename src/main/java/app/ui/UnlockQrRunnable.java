package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroren.obnovan.ChildLockActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * The UI step of the child-lock screen (posted by ChildLockRunnable step 3 with the unlock
 * QR drawn px by px): shows the code and the waiting text. A null bitmap (drawing failed) leaves a
 * message instead; the next code is minted when the current token runs out.
 */
public final class UnlockQrRunnable implements Runnable {

    public final ChildLockActivity activity;
    public final Bitmap bitmap;
    public final int px;

    public UnlockQrRunnable(ChildLockActivity activity, Bitmap bitmap, int px) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.px = px;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChildLockActivity activity = this.activity;
        // The screen may be gone by the time this posted step runs.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ImageView qrView = activity.qrView;
        if (qrView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qrView");
            throw null;
        }
        TextView status = activity.status;
        if (status == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        if (this.bitmap == null) {
            status.setText("Couldn't draw the unlock code \u2014 a new one comes within 10 minutes.");
            return;
        }
        qrView.setImageBitmap(this.bitmap);
        ViewGroup.LayoutParams params = qrView.getLayoutParams();
        if (params != null) {
            params.width = this.px;
            params.height = this.px;
            qrView.setLayoutParams(params);
        }
        qrView.setVisibility(View.VISIBLE);
        status.setText("Waiting for a parent to scan\u2026");
    }
}
