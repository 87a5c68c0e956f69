package app.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;


import app.ui.ActionClickListener;
import app.ui.LicenseKeyCallback;

import com.renroren.obnovan.MainActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskRunnable2(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.first;
                String str = (String) this.second;
                String str2 = (String) this.third;
                LicenseKeyCallback licenseKeyCallback = (LicenseKeyCallback) this.fourth;
                Object obj;
                try {
                    ObnoVanApi obnoVanApi = ObnoVanApi.instance;
                    Pair keyPair = new Pair("key", StringsKt.trim((CharSequence) str2).toString());
                    obj = ObnoVanApi.request(obnoVanApi, "redeem_license", str, MapsKt.mapOf(keyPair), 8);
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                // A D2.d result, from request or from B0.f_2.h, counts as no reply: jSONObject
                // becomes null and the fallback message is used.
                JSONObject jSONObject = (JSONObject) (obj instanceof Result.Failure ? null : obj);
                boolean zOptBoolean = false;
                if (jSONObject != null && jSONObject.optBoolean("ok", false)) {
                    zOptBoolean = true;
                }
                if (zOptBoolean) {
                    JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("client");
                    long jOptLong = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optLong("owned_until", 0L) : 0L;
                    // owned_until is scaled by 1000 for the _ms key, e.g. 1700000000 becomes
                    // 1700000000000. Zero, a negative value or a missing client object stores 0.
                    long j = jOptLong > 0 ? jOptLong * 1000 : 0L;
                    SharedPreferences prefs = context.getSharedPreferences("obnovan_rules", 0);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    prefs.edit().putBoolean("owned", true).putLong("owned_until_ms", j).apply();
                }
                // The error is null on success, the server's non-empty "error" text on a rejected
                // reply, and this fallback otherwise.
                String strV = "Could not reach the license server — try again";
                if (!zOptBoolean) {
                    if (jSONObject != null) {
                        String strOptString = jSONObject.optString("error", "");
                        if (strOptString != null) {
                            String str3 = strOptString.length() > 0 ? strOptString : null;
                            if (str3 == null) {
                                str3 = "Could not reach the license server — try again";
                            }
                            strV = str3;
                        }
                    }
                } else {
                    strV = null;
                }
                // Posting to the main looper runs the callback on the main thread, whatever thread
                // ran this.
                new Handler(Looper.getMainLooper()).post(new LicenseResultRunnable(licenseKeyCallback, zOptBoolean, strV));
                break;
            // Any kind other than 0 or 1 shows the update dialog. first supplies the dialog's
            // context; third and fourth go to the install listener.
            default:
                MainActivity activity = (MainActivity) this.first;
                final VersionInfo versionInfo = (VersionInfo) this.second;
                MainActivity mainActivity = (MainActivity) this.third;
                final Intent intent = (Intent) this.fourth;
                boolean z = MainActivity.gatePassed;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String sbN = "ObnoVan " + versionInfo.versionName + " is ready";
                builder.setTitle(sbN);
                builder.setMessage("A new build is available. Install it now? (one tap)");
                builder.setPositiveButton("Install now", new ActionClickListener(mainActivity, activity, intent));
                builder.setNegativeButton("Later", null);
                builder.show();
                break;
        }
    }
}
