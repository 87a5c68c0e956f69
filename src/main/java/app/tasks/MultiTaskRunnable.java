/*
 * Runs one of several tasks chosen by kind, casting target and argument to the types that task
 * expects. Kind 11 calls the server for the geofence crossing log on the current thread, then
 * posts the reply to the activity's UI thread as a new kind 12 instance. Kind 12 rebuilds the log
 * list from that reply. Kinds 13 to 18 update the announcement banner, show a QR linking dialog
 * and start polling, report restore and backup results, show a paywall message and install the
 * rules adapter. Any other kind sends the stored Safe Zone settings to the server.
 */
package app.tasks;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.actions.ObnoVanApi;
import app.actions.QrToken;

import app.rules.AppUtils;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroren.obnovan.data.GeofenceStore;
import com.renroren.obnovan.GeoLogActivity;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.PaywallActivity;
import com.renroren.obnovan.R;
import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.SafeZoneActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.ActionClickListener2;
import app.ui.AppListAdapter;
import app.ui.LinkPollingTask;
import app.ui.RulesResultCallback;

import com.google.zxing.EncodeHintType;

import listeners.DismissListener;

import com.google.zxing.common.BitMatrix;

/** Runs one of several small posted tasks; {@code kind} selects which one. */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 11 to 18 pick a task, and any other value falls through
     * to the default geofence sync.
     */
    public final int kind;
    /**
     * Type depends on kind: the key string for the API call in kind 11 and the default branch, the
     * backup bytes in kind 16, and the activity being updated in every other kind.
     */
    public final Object target;
    /**
     * Second payload, also cast per kind: the activity for kinds 11 and 16 and the default branch,
     * otherwise the response, token, error, message or rule list that branch reads. An object of
     * the wrong type fails with ClassCastException when run() casts it.
     */
    public final Object argument;

    /**
     * Parameters come in the order target, kind, argument, unlike the field order, and the kind 12
     * follow-up built in kind 11 uses this order.
     */
    public MultiTaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 11:
                String key = (String) this.target;
                final GeoLogActivity geoLogActivity = (GeoLogActivity) this.argument;
                int geoLogFlags = GeoLogActivity.flags;
                JSONObject response;
                try {
                    // Any exception from the request is caught and turned into a null response, so
                    // the UI step still runs and shows the error row.
                    response = ObnoVanApi.callWithInstance(ObnoVanApi.instance, "geo_log", key, MapsKt.emptyMap(), 8);
                } catch (Exception unused) {
                    response = null;
                }
                // Views can only be changed on the UI thread, so the reply, which may be null, is
                // handed over as the argument of a new kind 12 instance whose target is the same
                // activity.
                geoLogActivity.runOnUiThread(new MultiTaskRunnable(geoLogActivity, 12, response));
                return;
            case 12:
                GeoLogActivity geoLogScreen = (GeoLogActivity) this.target;
                JSONObject logResponse = (JSONObject) this.argument;
                // list is a late-initialised property; if it was never set, the Kotlin runtime
                // throws UninitializedPropertyAccessException here rather than a
                // NullPointerException later. The same guard is repeated before every later use of
                // list.
                ViewGroup viewGroup = geoLogScreen.list;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("list");
                    throw null;
                }
                // Clearing first means that loading again replaces the old rows instead of
                // appending to them.
                viewGroup.removeAllViews();
                // A null reply, from a failed request, and a reply whose ok flag is missing or
                // false both end in the same single error row.
                if (logResponse == null || !logResponse.optBoolean("ok", false)) {
                    ViewGroup errorParent = geoLogScreen.list;
                    if (errorParent != null) {
                        errorParent.addView(geoLogScreen.status("Couldn't load the log — check your connection and try again by reopening this screen."));
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                }
                // A missing zones object becomes an empty one, so the per-event lookup below finds
                // no radius and the fence text stays empty.
                JSONObject zones = logResponse.optJSONObject("zones");
                if (zones == null) {
                    zones = new JSONObject();
                }
                JSONArray events = logResponse.optJSONArray("events");
                // A missing or empty events array shows one explanatory row instead of list
                // entries.
                if (events == null || events.length() == 0) {
                    ViewGroup emptyParent = geoLogScreen.list;
                    if (emptyParent != null) {
                        emptyParent.addView(geoLogScreen.status("No crossings recorded yet. When a device enters or leaves its boundary, it shows up here."));
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                }
                int length = events.length();
                int index = 0;
                while (index < length) {
                    // Entries that are not JSON objects are skipped, but index still advances.
                    JSONObject event = events.optJSONObject(index);
                    if (event != null) {
                        String serial = event.optString("serial", "");
                        String type = event.optString("type", "");
                        // at is read as seconds and multiplied by 1000 for Date; for example,
                        // 1700000000 becomes 1700000000000 ms. A missing value gives 0, which is
                        // the epoch.
                        long timestamp = event.optLong("at", 0L) * 1000;
                        // Zones are keyed by device serial. For example, radius 100 gives
                        // Math.round(328.084) = 328 and the text "328 ft"; a serial with no zone
                        // leaves fence empty, so the fence part is left out of the detail line.
                        JSONObject zone = zones.optJSONObject(serial);
                        String fence;
                        // radius converted from metres to feet
                        if (zone == null || (fence = Math.round(zone.optInt("radius", 0) * 3.28084d) + " ft") == null) {
                            fence = "";
                        }
                        // Only the raw types enter and exit are turned into sentences; any other
                        // type string is shown exactly as received.
                        if (Intrinsics.areEqual(type, "enter")) {
                            type = "Entered the Safe Zone";
                        } else if (Intrinsics.areEqual(type, "exit")) {
                            type = "Left the Safe Zone";
                        }
                        ViewGroup rowParent = geoLogScreen.list;
                        if (rowParent == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("list");
                            throw null;
                        }
                        Intrinsics.checkNotNull(type);
                        Intrinsics.checkNotNull(serial);
                        LinearLayout linearLayout = new LinearLayout(geoLogScreen);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setBackgroundColor(geoLogScreen.panelBg);
                        linearLayout.setPadding(geoLogScreen.dp(12), geoLogScreen.dp(10), geoLogScreen.dp(12), geoLogScreen.dp(10));
                        TextView textView = new TextView(geoLogScreen);
                        textView.setText(type);
                        textView.setTextSize(14.0f);
                        // The exit colour is chosen by searching the label for Left. It therefore
                        // covers mapped exit events and any unmapped type containing that word,
                        // while every other label uses the accent colour.
                        textView.setTextColor(StringsKt.contains(type, "Left", false) ? geoLogScreen.exitColor : geoLogScreen.accent);
                        textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        linearLayout.addView(textView);
                        TextView detailView = new TextView(geoLogScreen);
                        StringBuilder sb = new StringBuilder();
                        // The detail line starts with the time formatted by WHEN, then adds the
                        // serial and the fence radius only when they are non-empty, each after a
                        // bullet separator, e.g. time • serial • 328 ft fence.
                        sb.append(geoLogScreen.WHEN.format(new Date(timestamp)));
                        if (serial.length() > 0) {
                            sb.append("  •  " + serial);
                        }
                        if (fence.length() > 0) {
                            sb.append("  •  " + fence + " fence");
                        }
                        detailView.setText(sb.toString());
                        detailView.setTextSize(11.0f);
                        detailView.setTextColor(geoLogScreen.textMuted);
                        linearLayout.addView(detailView);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, geoLogScreen.dp(5), 0, geoLogScreen.dp(5));
                        linearLayout.setLayoutParams(layoutParams);
                        rowParent.addView(linearLayout);
                        // A divider follows each row except one at the last array index, so the
                        // list never ends with a divider.
                        if (index < events.length() - 1) {
                            ViewGroup dividerParent = geoLogScreen.list;
                            if (dividerParent == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("list");
                                throw null;
                            }
                            View view = new View(geoLogScreen);
                            view.setBackgroundColor(geoLogScreen.edgeColor);
                            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, geoLogScreen.dp(1));
                            dividerParams.setMargins(geoLogScreen.dp(8), 0, geoLogScreen.dp(8), 0);
                            view.setLayoutParams(dividerParams);
                            dividerParent.addView(view);
                        }
                    }
                    index++;
                }
                return;
            case 13:
                MainActivity mainActivity = (MainActivity) this.target;
                JSONObject announcement = (JSONObject) this.argument;
                boolean mainFlag = MainActivity.flag;
                LinearLayout homeCard = (LinearLayout) mainActivity.findViewById(R.id.homeCard);
                // Without an announcement the banner texts are reset to neutral placeholders and
                // the update banner is hidden.
                if (announcement == null) {
                    ((TextView) mainActivity.findViewById(R.id.bannerKind)).setText("Updates");
                    ((TextView) mainActivity.findViewById(R.id.bannerTitle)).setText("No announcements");
                    ((TextView) mainActivity.findViewById(R.id.bannerBody)).setText("You're all caught up. New announcements will appear here.");
                    ((LinearLayout) mainActivity.findViewById(R.id.updateBanner)).setVisibility(View.GONE);
                    return;
                }
                ((TextView) mainActivity.findViewById(R.id.bannerKind)).setText(announcement.optString("kind", "News"));
                ((TextView) mainActivity.findViewById(R.id.bannerTitle)).setText(announcement.optString("title", ""));
                ((TextView) mainActivity.findViewById(R.id.bannerBody)).setText(announcement.optString("body", ""));
                // The kind is read again with an empty default and lowercased with Locale.ROOT, so
                // the match ignores case and the device locale, and a missing kind never shows the
                // banner.
                String kindText = announcement.optString("kind", "");
                Intrinsics.checkNotNullExpressionValue(kindText, "optString(...)");
                String lowerCase = kindText.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                View bannerView = (LinearLayout) mainActivity.findViewById(R.id.updateBanner);
                // the banner is only shown for bugfix, update and patch announcements
                boolean showBanner = false;
                // The hashCode switch narrows the choice, and equals confirms it, so another
                // string with the same hash does not count as a match.
                switch (lowerCase.hashCode()) {
                    case -1378088671:
                        showBanner = lowerCase.equals("bugfix");
                        break;
                    case -838846263:
                        showBanner = lowerCase.equals("update");
                        break;
                    case 106438728:
                        showBanner = lowerCase.equals("patch");
                        break;
                }
                if (showBanner) {
                    bannerView.setVisibility(View.VISIBLE);
                    // The banner itself no longer reacts to clicks; only the primary button and
                    // the dismiss button do, and the dismiss listener is given the banner view.
                    bannerView.setOnClickListener(null);
                    ((TextView) mainActivity.findViewById(R.id.bannerPrimary)).setOnClickListener(new ActionClickListener2(mainActivity, 23));
                    ((TextView) mainActivity.findViewById(R.id.bannerDismiss)).setOnClickListener(new DismissListener(6, bannerView));
                } else {
                    bannerView.setVisibility(View.GONE);
                }
                return;
            case 14:
                MainActivity linkActivity = (MainActivity) this.target;
                String qrValue = ((QrToken) this.argument).token;
                boolean linkFlag = MainActivity.flag;
                // The token reply can arrive after the activity has started closing, and a dialog
                // cannot be shown on a finishing or destroyed activity, so the result is dropped.
                if (linkActivity.isFinishing() || linkActivity.isDestroyed()) {
                    return;
                }
                QrToken qrToken = (QrToken) this.argument;
                // The dialog appears only for an ok token with non-blank text; any other reply
                // shows the connection toast.
                if (qrToken.ok && qrValue != null && !StringsKt.isBlank(qrValue)) {
                    Resources resources = linkActivity.getResources();
                    // The QR side is 82% of the screen width; for example, 1080 px gives (int)
                    // 885.6 = 885 px. EncodeHintType.MARGIN asks for a one-module quiet zone.
                    int qrSize = (int) (resources.getDisplayMetrics().widthPixels * 0.82f);
                    ImageView imageView = new ImageView(linkActivity);
                    BitMatrix qrMatrix = AppUtils.encodeQrCode(qrValue, qrSize, qrSize, MapsKt.mapOf(new Pair(EncodeHintType.MARGIN, 1)));
                    int width = qrMatrix.getWidth();
                    int height = qrMatrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        int rowOffset = y * width;
                        for (int x = 0; x < width; x++) {
                            // Each matrix cell becomes one packed ARGB int, -16777216 for set
                            // modules and -1 for unset ones, stored row-major at y * width + x.
                            pixels[rowOffset + x] = qrMatrix.get(x, y) ? -16777216 : -1;
                        }
                    }
                    Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Stride equals width, which matches the row-major layout of the array;
                    // ARGB_8888 holds the full packed values.
                    qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    imageView.setImageBitmap(qrBitmap);
                    // These paddings are raw pixels, unlike the dp() conversion used for the log
                    // rows.
                    imageView.setPadding(0, 24, 0, 0);
                    TextView hintView = new TextView(linkActivity);
                    hintView.setText("On the other phone, open ObnoVan and tap\n\"Scan a QR code\" on the home screen, then point the camera here.");
                    hintView.setGravity(Gravity.CENTER);
                    hintView.setTextSize(14.0f);
                    hintView.setPadding(0, 16, 0, 8);
                    LinearLayout content = new LinearLayout(linkActivity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setGravity(Gravity.CENTER);
                    content.addView(imageView);
                    content.addView(hintView);
                    AlertDialog dialog = new AlertDialog.Builder(linkActivity).setTitle("This phone's QR code").setView(content).setNegativeButton("Done", null).show();
                    // LinkPollingTask receives the dialog, activity and token on a new thread, so
                    // its work does not block the UI thread; the Done button has a null listener
                    // and only closes the dialog.
                    new Thread(new LinkPollingTask(dialog, linkActivity, qrValue)).start();
                    return;
                }
                Toast.makeText(linkActivity, "Couldn't reach ObnoVan — check your connection and try again.", Toast.LENGTH_LONG).show();
                return;
            case 15:
                MainActivity restoreActivity = (MainActivity) this.target;
                Exception error = (Exception) this.argument;
                boolean restoreFlag = MainActivity.flag;
                String message = error.getMessage();
                // Exceptions without a message still produce a readable toast.
                if (message == null) {
                    message = "Restore failed";
                }
                Toast.makeText(restoreActivity, message, Toast.LENGTH_LONG).show();
                return;
            case 16:
                byte[] backup = (byte[]) this.target;
                MainActivity backupActivity = (MainActivity) this.argument;
                // Null bytes mean no backup was produced, so only a failure toast is shown.
                if (backup == null) {
                    boolean backupFlag = MainActivity.flag;
                    Toast.makeText(backupActivity, "Backup failed", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The launcher receives only the suggested file name, so the bytes are stored
                    // on the activity first where its result handling can reach them. Locale.US
                    // keeps the yyyyMMdd-HHmm stamp in ASCII digits.
                    backupActivity.pendingBytes = backup;
                    String format = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
                    backupActivity.backupLauncher.launch("obnovan-backup-" + format + ".olbak");
                    return;
                }
            case 17:
                PaywallActivity paywallActivity = (PaywallActivity) this.target;
                String toastText = (String) this.argument;
                int paywallFlags = PaywallActivity.flags;
                Toast.makeText(paywallActivity, toastText, Toast.LENGTH_LONG).show();
                return;
            case 18:
                RulesActivity rulesActivity = (RulesActivity) this.target;
                List rules = (List) this.argument;
                int rulesFlags = RulesActivity.flags;
                // A new adapter replaces any earlier one each time rules arrive; both callbacks
                // wrap the same activity and differ only by the mode value 0 or 1.
                rulesActivity.appListAdapter = new AppListAdapter(rulesActivity, rules, new RulesResultCallback(0, rulesActivity), new RulesResultCallback(1, rulesActivity));
                ((RecyclerView) rulesActivity.findViewById(R.id.rulesList)).setAdapter(rulesActivity.appListAdapter);
                return;
            default:
                String syncKey = (String) this.target;
                SafeZoneActivity safeZoneActivity = (SafeZoneActivity) this.argument;
                int safeZoneFlags = SafeZoneActivity.flags;
                try {
                    ObnoVanApi obnoVanApi = ObnoVanApi.instance;
                    // The sync sends this device's serial with the stored latitude, longitude,
                    // radius and enabled flag under the call name geo_sync. The reply is ignored,
                    // and any exception ends the task with nothing reported.
                    String deviceSerial = AppUtils.getDeviceSerial(safeZoneActivity);
                    Pair[] entries = new Pair[5];
                    entries[0] = new Pair("serial", deviceSerial);
                    entries[1] = new Pair("lat", GeofenceStore.getLatitude(safeZoneActivity));
                    entries[2] = new Pair("lng", GeofenceStore.getLongitude(safeZoneActivity));
                    entries[3] = new Pair("radius", GeofenceStore.getRadius(safeZoneActivity));
                    entries[4] = new Pair("enabled", GeofenceStore.isGeoOn(safeZoneActivity));
                    ObnoVanApi.callWithInstance(obnoVanApi, "geo_sync", syncKey, MapsKt.mapOf(entries), 8);
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }
}
