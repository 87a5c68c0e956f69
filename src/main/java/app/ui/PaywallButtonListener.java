/*
 * Handles taps on the paywall's buttons, with the int given at construction choosing whether to
 * buy, close, re-check purchases or open a web page. The buy and re-check branches read the shared
 * BillingState fields productReady, productDetails, billingClient and activePaywall, so they do
 * nothing useful until that state is filled in. Beyond the activity and the action code, the
 * listener keeps no state of its own.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renroren.obnovan.PaywallActivity;

import app.actions.BillingResultHandler;
import billing.BillingState;
import app.tasks.MultiTaskRunnable;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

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

    public final PaywallActivity activity;
    /**
     * Fixed at construction: 0, 1 and 2 each select their own branch, and any other value opens
     * the web page.
     */
    public final int action;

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
                // Checked first so the user gets a message when the product never loaded; the null
                // checks below return silently instead.
                if (!BillingState.productReady) {
                    Toast.makeText(activity, "Purchases need Google Play — install from the Play Store", 1).show();
                    return;
                }
                ProductDetails details = BillingState.productDetails;
                if (details == null || BillingState.billingClient == null) {
                    return;
                }
                BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                // An offer token is set only when the details carry a one-time offer with a token;
                // otherwise the params carry no token.
                paramsBuilder.setProductDetails(details);
                List v = CollectionsKt.listOf(paramsBuilder.build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(v).build();
                BillingClient client = BillingState.billingClient;
                Intrinsics.checkNotNull(client);
                // Response code 0 means the purchase sheet opened; the purchase outcome itself is
                // not returned by this call.
                BillingResult launchBillingFlow = client.launchBillingFlow(activity, billingFlowParams);
                Intrinsics.checkNotNullExpressionValue(launchBillingFlow, "launchBillingFlow(...)");
                int i3 = launchBillingFlow.getResponseCode();
                // Any other code becomes a message such as "Could not open purchase (7)" for code
                // 7. It is passed to MultiTaskRunnable with code 17 on the UI thread of
                // BillingState.activePaywall, and dropped when no paywall is stored there.
                if (i3 != 0) {
                    Activity activity2 = BillingState.activePaywall;
                    if (activity2 != null) {
                        String string = "Could not open purchase (" + i3 + ")";
                        Intrinsics.checkNotNullParameter(string, "message");
                        activity2.runOnUiThread(new MultiTaskRunnable(activity2, 17, string));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Activity activity3 = this.activity;
                int i4 = PaywallActivity.DEFAULT_FLAGS;
                // Closes without setting a result here, so the caller gets whatever result the
                // activity already holds.
                activity3.finish();
                return;
            case 2:
                PaywallActivity activity4 = this.activity;
                int i5 = PaywallActivity.DEFAULT_FLAGS;
                BillingClient client2 = BillingState.billingClient;
                if (client2 != null) {
                    // Code 0 picks the handler's mode; what happens with the returned purchases is
                    // decided inside BillingResultHandler.
                    BillingResultHandler billingResultHandler = new BillingResultHandler(0);
                    // Query purchases; the answer, or the library's own timeout result, goes to the
                    // handler.
                    client2.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), billingResultHandler);
                }
                // The toast appears even when billingClient is null and no query was started.
                Toast.makeText(activity4, "Checking your purchases…", 0).show();
                return;
            default:
                PaywallActivity activity5 = this.activity;
                int i6 = PaywallActivity.DEFAULT_FLAGS;
                // Any Throwable from startActivity, such as ActivityNotFoundException when no app
                // handles the VIEW intent, is caught. createFailure wraps it and the result is
                // discarded, so the tap silently does nothing.
                try {
                    activity5.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/app/")));
                    return;
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                    return;
                }
        }
    }
}
