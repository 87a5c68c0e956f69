package app.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.WorkDatabase;

import app.ui.ActionClickListener;
import app.ui.LicenseKeyCallback;

import com.renroren.obnovan.MainActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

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
                    D2.c_2 keyPair = new D2.c_2("key", Y2.e_2.p0(str2).toString());
                    obj = ObnoVanApi.request(obnoVanApi, "redeem_license", str, E2.s_2.W(keyPair), 8);
                } catch (Throwable th) {
                    obj = B0.f_2.h(th);
                }
                // A D2.d result, from request or from B0.f_2.h, counts as no reply: jSONObject
                // becomes null and the fallback message is used.
                JSONObject jSONObject = (JSONObject) (obj instanceof D2.d ? null : obj);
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
                    R2.g.d(prefs, "getSharedPreferences(...)");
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
            case 1:
                List list = (List) this.first;
                B0.j_2 id = (B0.j_2) this.second;
                s0.a_2 configuration = (s0.a_2) this.third;
                WorkDatabase workDatabase = (WorkDatabase) this.fourth;
                // Every element gets id.a before the list goes to t0.j_2.b. An element that is not
                // a t0.h throws after earlier ones already ran.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((t0.h) it.next()).a(id.a);
                }
                t0.j_2.b(configuration, workDatabase, list);
                break;
            // Any kind other than 0 or 1 shows the update dialog. first supplies the dialog's
            // context; third and fourth go to the install listener.
            default:
                MainActivity activity = (MainActivity) this.first;
                final VersionInfo versionInfo = (VersionInfo) this.second;
                MainActivity mainActivity = (MainActivity) this.third;
                final Intent intent = (Intent) this.fourth;
                boolean z = MainActivity.gatePassed;
                G0.v_2 builder = new G0.v_2(activity);
                String sbN = A.c_2.n("ObnoVan ", versionInfo.versionName, " is ready");
                f.b_2 alertParams = (f.b_2) builder.d;
                alertParams.d = sbN;
                alertParams.f = "A new build is available. Install it now? (one tap)";
                builder.e("Install now", new ActionClickListener(mainActivity, activity, intent));
                builder.d("Later", null);
                builder.f();
                break;
        }
    }
}
