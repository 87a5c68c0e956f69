package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.internal.play_billing.r_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.v0_2;
import com.google.android.gms.internal.play_billing.x_2;
import com.renroren.obnovan.PaywallActivity;

import R2.g;
import app.actions.BillingResultHandler;
import app.billing.BillingSession;
import app.tasks.MultiTaskRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Click listener for the buttons on the paywall.
 *
 * It dispatches on [action]:
 * - 0: purchase the product (launches the Play Billing flow)
 * - 1: close the paywall
 * - 2: re-check existing purchases
 * - anything else: open the web page in a browser
 */
public final class PaywallButtonListener implements View.OnClickListener {

    /**
     * The activity whose buttons this listener serves; every branch acts on it.
     */
    public final PaywallActivity activity;
    public final int action;

    /**
     * The value of i picks the branch in onClick; values other than 0, 1 and 2 all open the web
     * page.
     */
    public PaywallButtonListener(PaywallActivity paywallActivity, int i) {
        this.action = i;
        this.activity = paywallActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PaywallActivity activity = this.activity;
                int i = PaywallActivity.DEFAULT_FLAGS;
                // Without a ready billing session, the click shows a long toast and stops before
                // touching the client.
                if (!BillingSession.ready) {
                    Toast.makeText(activity, "Purchases need Google Play — install from the Play Store", 1).show();
                    return;
                }
                G0.i_2 details = BillingSession.details;
                // If product details have not loaded or there is no client, the click does nothing
                // and shows no message.
                if (details == null || BillingSession.client == null) {
                    return;
                }
                B0.l_2 paramsBuilder = new B0.l_2(1, false);
                paramsBuilder.d = details;
                // An offer token is set only when details.a() is present and its d is non-null;
                // otherwise the params carry no token.
                if (details.a() != null) {
                    details.a().getClass();
                    String offerToken = details.a().d;
                    if (offerToken != null) {
                        paramsBuilder.e = offerToken;
                    }
                }
                List v = v0_2.v(new G0.d(paramsBuilder));
                ArrayList arrayList = new ArrayList(v);
                // The flow refuses an empty product list or a null entry by throwing
                // IllegalArgumentException rather than returning a result.
                boolean isEmpty = arrayList.isEmpty();
                if (isEmpty) {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                }
                int size = arrayList.size();
                for (int i2 = 0; i2 < size; i2++) {
                    G0.d productDetailsParams = (G0.d) arrayList.get(i2);
                    if (productDetailsParams == null) {
                        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                    }
                }
                G0.e_2 billingFlowParams = new G0.e_2();
                // The flag is true only when the first entry's product JSON has a non-empty
                // "packageName".
                billingFlowParams.a = (isEmpty || ((G0.d) arrayList.get(0)).a.b.optString("packageName").isEmpty()) ? false : true;
                if ((!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)) && !TextUtils.isEmpty(null)) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                billingFlowParams.b = new L1.e_2();
                billingFlowParams.d = new ArrayList();
                billingFlowParams.c = t_2.j(arrayList);
                G0.c_2 client = BillingSession.client;
                g.b(client);
                G0.g launchBillingFlow = client.c(activity, billingFlowParams);
                g.d(launchBillingFlow, "launchBillingFlow(...)");
                int i3 = launchBillingFlow.a;
                // Code 0 means the flow opened. Any other code shows "Could not open purchase
                // (n)"; for example, code 3 reads "Could not open purchase (3)".
                if (i3 != 0) {
                    Activity activity2 = BillingSession.activity;
                    if (activity2 != null) {
                        String string = "Could not open purchase (" + i3 + ")";
                        g.e(string, "message");
                        // Posted with runOnUiThread so the toast is shown on the UI thread. When
                        // no session activity is set, the failure is not shown.
                        activity2.runOnUiThread(new MultiTaskRunnable(activity2, 17, string));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Activity activity3 = this.activity;
                int i4 = PaywallActivity.DEFAULT_FLAGS;
                activity3.finish();
                return;
            case 2:
                PaywallActivity activity4 = this.activity;
                int i5 = PaywallActivity.DEFAULT_FLAGS;
                G0.c_2 client2 = BillingSession.client;
                // With no client the query is skipped, but the "Checking" toast below still
                // appears.
                if (client2 != null) {
                    BillingResultHandler billingResultHandler = new BillingResultHandler(0);
                    // Query purchases with a 30 s timeout; report a failure when it cannot be started
                    if (G0.c_2.g(new G0.r_2(client2, billingResultHandler), 30000L, new G0.p_2(client2, billingResultHandler, 1), client2.r(), client2.f()) == null) {
                        // A null from scheduling means the query never started, so a failure
                        // result is passed to the handler at once instead of waiting for the
                        // timeout.
                        G0.g result = client2.u();
                        client2.y(25, 9, result);
                        r_2 unused = t_2.d;
                        BillingResultHandler.onPurchasesResult(result, x_2.g);
                    }
                }
                Toast.makeText(activity4, "Checking your purchases…", 0).show();
                return;
            default:
                PaywallActivity activity5 = this.activity;
                int i6 = PaywallActivity.DEFAULT_FLAGS;
                // Any Throwable from opening the browser, such as no app handling the VIEW intent,
                // is caught here and not propagated.
                try {
                    activity5.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/app/")));
                    return;
                } catch (Throwable th) {
                    B0.f_2.h(th);
                    return;
                }
        }
    }
}
