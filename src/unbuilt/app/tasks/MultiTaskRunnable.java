// Moved from src/main/java/app/tasks/MultiTaskRunnable.java (first commit lines 3-4,6-7,17,28-30,33-35,37-38,46-48,50,52,54,62-65,67,69,72,77-79,87-88,90,92-95,97,99,101,103,105,109,112 imports; 136-321 cases 0-10): library internals (ResourcesCompat font callback, androidx.work/concurrent-futures, datatransport JobInfoSchedulerService, androidx.activity, journeyapps CaptureManager) that no app path reaches; kept verbatim out of the build.
import workutil.CallbackHolder;
import workutil.ScopedRunner;
import futures.CancelledState;
import futures.ResultFuture;
import async.TaskFuture;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import androidx.activity.B_2;
import androidx.activity.h;
import androidx.activity.o_2;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.journeyapps.barcodescanner.CaptureActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import barcode.CaptureHelper;
import barcode.DecodeResult;
import barcode.ImageFrame;
import codes.MetadataKey;
import codes.ScanResult;
import decoding.CaptureTask;
import work.ListenerRegistry;
import work.StateListener;
import work.TaskTracker;
import work.Token;
import tokens.TokenRefresher;
import model.StateEvent;
import results.StoppedResult;
import observers.FilterListener;
import tracking.ListenerHost;
import imaging.ImageBuffer;
import messages.WorkMessages;
            case 0:
                ((FontLoadCallback) this.target).onFontLoaded((Typeface) this.argument);
                return;
            case 1:
                // If the source was cancelled, the cancellation is passed on to the result future.
                // Otherwise the future is completed with the source's current value.
                CallbackHolder callbackHolder = (CallbackHolder) this.target;
                ResultFuture resultFuture = (ResultFuture) this.argument;
                if (!(callbackHolder.state.value instanceof CancelledState)) {
                    resultFuture.complete(callbackHolder.source.get());
                    return;
                } else {
                    resultFuture.cancel(true);
                    return;
                }
            case 2:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
                TaskFuture taskFuture = (TaskFuture) this.argument;
                // Reading the stop flag and completing the future happen under the same lock. A
                // stop cannot slip in between the check and the completion.
                synchronized (constraintTrackingWorker.h) {
                    if (constraintTrackingWorker.i) {
                        ResultFuture future = constraintTrackingWorker.j;
                        Intrinsics.checkNotNullExpressionValue(future, "future");
                        String reason = WorkMessages.reason;
                        future.completeWith(new StoppedResult());
                    } else {
                        constraintTrackingWorker.j.complete(taskFuture);
                    }
                }
                return;
            case 3:
                JobService jobService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;
                int serviceState = JobInfoSchedulerService.c;
                // Passing false tells JobScheduler the job is done and should not be rescheduled.
                jobService.jobFinished(jobParameters, false);
                return;
            case 4:
                o_2 backDispatcher = (o_2) this.target;
                B_2 backCallback = (B_2) this.argument;
                int activityState = o_2.u;
                backDispatcher.c.a(new h(backCallback, backDispatcher));
                return;
            case 5:
                ScopedRunner scopedRunner = (ScopedRunner) this.target;
                Runnable runnable = (Runnable) this.argument;
                scopedRunner.getClass();
                // release() sits in finally, so the runner is released even when the wrapped task
                // throws.
                try {
                    runnable.run();
                    return;
                } finally {
                    scopedRunner.release();
                }
            case 6:
                ListenerRegistry listenerRegistry = (ListenerRegistry) this.target;
                StateEvent stateEvent = (StateEvent) this.argument;
                // Listeners are notified in list order while the registry lock is held. A listener
                // that blocks also blocks anyone else waiting on that lock.
                synchronized (listenerRegistry.lock) {
                    ArrayList arrayList = listenerRegistry.listeners;
                    int size = arrayList.size();
                    for (int index = 0; index < size; index++) {
                        ((StateListener) arrayList.get(index)).onStateChanged(stateEvent, false);
                    }
                }
                return;
            case 7:
                TaskTracker taskTracker = (TaskTracker) this.target;
                TaskFuture pendingFuture = (TaskFuture) this.argument;
                // This case only cancels. A pending future whose tracker is not cancelled is left
                // untouched.
                if (taskTracker.resultFuture.value instanceof CancelledState) {
                    pendingFuture.cancel(true);
                    return;
                }
                return;
            case 8:
                TokenRefresher tokenRefresher = (TokenRefresher) this.target;
                Token token = (Token) this.argument;
                Intrinsics.checkNotNullParameter(tokenRefresher, "this$0");
                Intrinsics.checkNotNullParameter(token, "$token");
                tokenRefresher.launcher.stop(token, 3);
                return;
            case 9:
                final CaptureTask captureTask = (CaptureTask) this.target;
                final DecodeResult decodeResult = (DecodeResult) this.argument;
                final CaptureHelper captureHelper = (CaptureHelper) captureTask.callback;
                CaptureActivity captureActivity = captureHelper.activity;
                String imagePath;
                // The captured frame is saved only when the helper asks for it. Otherwise no image
                // path is added to the result intent.
                if (captureHelper.saveImage) {
                    ImageFrame imageFrame = decodeResult.frame;
                    ImageBuffer imageBuffer = imageFrame.buffer;
                    int rotation = imageFrame.rotation;
                    Rect rect = new Rect(0, 0, imageBuffer.width, imageBuffer.height);
                    YuvImage yuvImage = new YuvImage(imageBuffer.data, imageFrame.format, imageBuffer.width, imageBuffer.height, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The YUV frame is first turned into a JPEG at quality 90 so BitmapFactory can
                    // decode it. BitmapFactory cannot read YUV directly.
                    yuvImage.compressToJpeg(rect, 90, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension, so a 1280x720 frame becomes a
                    // 640x360 bitmap. That is a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    // Rotation is applied after decoding. A frame with rotation 0 skips the extra
                    // bitmap copy.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    try {
                        // The file goes in the activity's cache directory. If it cannot be
                        // written, the scan result is still returned, just without an image path.
                        File tempFile = File.createTempFile("barcodeimage", ".jpg", captureActivity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        imagePath = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("j", "Unable to create temporary file and store bitmap! " + e);
                        imagePath = null;
                    }
                } else {
                    imagePath = null;
                }
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(524288);
                intent.putExtra("SCAN_RESULT", decodeResult.result.text);
                ScanResult scanResult = decodeResult.result;
                intent.putExtra("SCAN_RESULT_FORMAT", scanResult.format.toString());
                byte[] rawBytes = scanResult.rawBytes;
                // Null and zero-length raw bytes are both left out of the intent.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map map = scanResult.metadata;
                if (map != null) {
                    MetadataKey metadataKey = MetadataKey.UPC_EAN_EXTENSION;
                    if (map.containsKey(metadataKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", map.get(metadataKey).toString());
                    }
                    Number number = (Number) map.get(MetadataKey.ORIENTATION);
                    if (number != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", number.intValue());
                    }
                    String errorCorrectionLevel = (String) map.get(MetadataKey.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    // Byte segments are numbered from 0 in iteration order, as
                    // SCAN_RESULT_BYTE_SEGMENTS_0, _1 and so on.
                    Iterable iterable = (Iterable) map.get(MetadataKey.BYTE_SEGMENTS);
                    if (iterable != null) {
                        int segmentIndex = 0;
                        for (byte[] segment : (Iterable<byte[]>) iterable) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                            segmentIndex++;
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }
                // -1 is Activity.RESULT_OK. The result must be set before the capture finishes so
                // the caller receives it.
                captureHelper.activity.setResult(-1, intent);
                captureHelper.finishCapture();
                return;
            case 10:
                Iterable listenersList = (List) this.target;
                ListenerHost listenerHost = (ListenerHost) this.argument;
                Intrinsics.checkNotNullParameter(listenersList, "$listenersList");
                Intrinsics.checkNotNullParameter(listenerHost, "this$0");
                Iterator it = listenersList.iterator();
                // Every listener is given the host's current value, in list order.
                while (it.hasNext()) {
                    ((FilterListener) it.next()).onChanged(listenerHost.current);
                }
                return;
