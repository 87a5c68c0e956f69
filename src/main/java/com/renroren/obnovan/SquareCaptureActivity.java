package com.renroren.obnovan;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The app's QR scanner screen (declared in the manifest with the library's capture theme): the
 * scan options name it as their capture activity. zxing-android-embedded's CaptureActivity does
 * the camera, decoding and result.
 */
public class SquareCaptureActivity extends CaptureActivity {
}
