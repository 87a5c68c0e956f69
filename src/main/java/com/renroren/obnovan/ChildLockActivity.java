/*
 * Shows a full-screen lock built in code, with a title, an explanation, a QR image and a waiting
 * line, and it ignores the back button. onCreate builds the views, logs the display, schedules a
 * screenshot through the ObnoVanApi logger, and then starts two ChildLockRunnable worker threads,
 * one through requestUnlockQr and one directly. The workers receive this activity, so they can
 * reach its token, qrView, status and attempt fields. makeQrCode turns a token into a
 * black-and-white bitmap for the image. onDestroy clears running.
 */
package com.renroren.obnovan;

import app.actions.ObnoVanApi;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import com.google.zxing.EncodeHintType;

import app.rules.AppUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;

import app.ui.ChildLockRunnable;

public final class ChildLockActivity extends Activity {
    public static final int DEFAULT_CODE = 0;
    public String token;
    public long startTime;
    public boolean started;
    public int attempts;
    public ImageView qrView;
    public TextView status;
    /**
     * running is volatile, so the false written on the main thread in onDestroy is visible to
     * other threads without extra locking.
     */
    public volatile boolean running = true;

    /**
     * Encodes the token into a codePx by codePx matrix with a 1-module margin, then copies it row
     * by row into an ARGB array. Set modules become opaque black (-16777216 is 0xFF000000) and the
     * rest become white (-1). For a width of 200, module (x=3, y=2) goes to index 2*200+3 = 403.
     */
    public static Bitmap makeQrCode(String token, int codePx) {
        BitMatrix matrix = AppUtils.encodeQrCode(token, codePx, codePx, MapsKt.mapOf(new Pair(EncodeHintType.MARGIN, 1)));
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? -16777216 : -1;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    /**
     * The started flag lets only one unlock worker start, even if this is called again.
     */
    public final void requestUnlockQr() {
        if (this.started) {
            return;
        }
        this.started = true;
        new Thread(new ChildLockRunnable(this, 3)).start();
    }

    /**
     * The empty override keeps the back button from closing the lock screen.
     */
    @Override // android.app.Activity
    public final void onBackPressed() {
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(-15723237);
        root.setPadding(48, 64, 48, 64);
        TextView textTitle = new TextView(this);
        textTitle.setText("🔒 Locked by a parent");
        textTitle.setTextSize(26.0f);
        textTitle.setTextColor(-1643021);
        textTitle.setGravity(Gravity.CENTER);
        TextView textInfo = new TextView(this);
        textInfo.setText("This phone's ObnoVan is locked.\nA parent can unlock it by scanning this code.");
        textInfo.setTextSize(15.0f);
        textInfo.setTextColor(-7629666);
        textInfo.setGravity(Gravity.CENTER);
        textInfo.setPadding(0, 24, 0, 40);
        ImageView qrImage = new ImageView(this);
        qrImage.setAdjustViewBounds(true);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.qrView = qrImage;
        TextView textWait = new TextView(this);
        textWait.setText("Waiting for a parent to scan…");
        textWait.setTextSize(14.0f);
        textWait.setTextColor(-7629666);
        textWait.setGravity(Gravity.CENTER);
        textWait.setPadding(0, 40, 0, 0);
        this.status = textWait;
        root.addView(textTitle);
        root.addView(textInfo);
        ImageView imageQr = this.qrView;
        if (imageQr != null) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the QR scales across
            // the screen while keeping its aspect ratio.
            root.addView(imageQr, -1, -2);
            TextView textWaiting = this.status;
            if (textWaiting != null) {
                root.addView(textWaiting);
                // The content is set before the workers start, so qrView and status are already
                // attached when the threads begin.
                setContentView(root);
                ObnoVanApi logger = ObnoVanApi.logger;
                logger.appendLog(this, "LOCK: onCreate shown");
                logger.scheduleScreenshot(this, "childlock");
                requestUnlockQr();
                new Thread(new ChildLockRunnable(this, 0)).start();
                return;
            }
            // Both fields are assigned just above, so these throw paths cannot be reached from
            // onCreate.
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qrView");
        throw null;
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        // This is set before super.onDestroy so the flag is already false by the time the activity
        // is torn down.
        this.running = false;
        super.onDestroy();
    }
}
