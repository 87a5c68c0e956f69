/*
 * Wires the paywall screen: four PaywallButtonListener actions, key validation and the Play
 * Billing client. A user already marked as owned is sent away before any billing setup. The
 * billing client and this activity are kept in the static BillingState fields. The client is
 * reused when one already exists, and built and connected when it doesn't. onDestroy ends the
 * connection and clears both fields, so the next paywall starts fresh. recordPurchase marks
 * ownership locally, reports it to the server when a token exists, then dispatches the follow-up
 * to the UI thread.
 */
package com.renroren.obnovan;

import app.actions.PurchaseReporter;
import app.actions.ObnoVanApi;
import app.actions.CallbackRouter;
import app.actions.BillingResultHandler;
import app.actions.DispatchRunnable;

import kotlin.ResultKt;


import billing.BillingState;

import app.rules.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.button.MaterialButton;

import app.ui.PaywallButtonListener;
import app.ui.KeyValidateClickListener;

/**
 * The paywall — its layout lives in {@code res/layout/activity_paywall.xml}.
 * This class is the wiring: button clicks, the Play Billing connection, key
 * validation, and recording a confirmed purchase.
 */
public final class PaywallActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAGS = 0;
    public static final int flags = 0;

    /**
     * Inflates the paywall layout and wires every interactive widget.
     *
     * <p>Three things happen here, in order:
     * <ol>
     *   <li>The buy / restore / sign-in views get their click listeners.</li>
     *   <li>The owned bypass: if {@code AppUtils.isOwned} is already true we
     *       finish() immediately.</li>
     *   <li>Billing: reuse the shared client if there is one, otherwise build a
     *       fresh one and start its connection.</li>
     * </ol>
     * After that the key field and the "why" link are wired.
     *
     * @param s previously-saved {@link Bundle}
     */
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_paywall);

        MaterialButton buy = findViewById(R.id.btnBuy);
        TextView restore   = findViewById(R.id.btnRestore);
        TextView signIn    = findViewById(R.id.btnSignIn);

        // The integer picks the action in the shared listener class: 0 buy, 1 restore, 2 sign-in,
        // 3 the why link.
        buy.setOnClickListener(new PaywallButtonListener(this, 0));

        restore.setOnClickListener(new PaywallButtonListener(this, 1));

        signIn.setOnClickListener(new PaywallButtonListener(this, 2));

        // Owned -> nothing to sell here.
        if (AppUtils.isOwned(this)) { finish(); return; }

        // Publishes this activity for code that only sees the static holder. onDestroy sets it
        // back to null.
        BillingState.activePaywall = this;
        BillingClient client = BillingState.billingClient;
        if (client != null) {
            if (client != null) {
                // Reuse the existing client; if the request can't be scheduled,
                // the timeout result goes straight to the handler.
                BillingResultHandler handler = new BillingResultHandler(0);
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), handler);
            }
        } else {
            // The CallbackRouter built here is the purchases-updated listener given to the new
            // client.
            CallbackRouter listener = new CallbackRouter(0, this);
            Context applicationContext = getApplicationContext();
            BillingClient created = BillingClient.newBuilder(applicationContext).setListener(listener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
            // Stored before the connection starts, so a later paywall opened while this one is
            // alive reuses this client instead of building a second one.
            BillingState.billingClient = created;
            created.startConnection(new ObnoVanApi());
        }

        EditText keyEdit = findViewById(R.id.editKey);
        MaterialButton keyBtn = findViewById(R.id.btnValidateKey);
        keyBtn.setOnClickListener(
                new KeyValidateClickListener(keyEdit, this, keyBtn));

        final TextView whyTxt = findViewById(R.id.whyTxt);
        whyTxt.setOnClickListener(new PaywallButtonListener(this, 3));
    }

    /**
     * Called when the paywall closes (for any reason). Ends the shared billing
     * client's connection, then clears both the shared client and activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            BillingClient dying = BillingState.billingClient;
            // Whatever this throws is passed to ResultKt.createFailure and dropped, so the two holder fields below
            // are always cleared.
            if (dying != null) dying.endConnection();
        } catch (Throwable swallow) {
            ResultKt.createFailure(swallow);
        }
        BillingState.billingClient = null;
        BillingState.activePaywall = null;
    }

    /**
     * Records a confirmed purchase.
     *
     * <p>Step by step:
     * <ol>
     *   <li>Stamp the local "owned" prefs, with no expiry.</li>
     *   <li>When signed in and a token is stored, report the purchase to the
     *       server on a background thread.</li>
     *   <li>Hand the follow-up back to the UI thread.</li>
     * </ol>
     */
    public void recordPurchase(String purchase, long timeMs, String product) {
        SharedPreferences sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an ownership check right after this already sees true.
        sp.edit().putBoolean("owned", true).putLong("owned_until_ms", 0L).apply();
        // The server report needs both a signed-in state and a non-null token. Otherwise the
        // purchase is only recorded on the device.
        if (ObnoVanApi.isSignedIn(this)) {
            String token = ObnoVanApi.getToken(this);
            if (token != null) {
                new Thread(new PurchaseReporter(timeMs, token, purchase, product)).start();
            }
        }
        // runOnUiThread posts the follow-up from any calling thread, or runs it at once if already
        // on the UI thread.
        runOnUiThread(new DispatchRunnable(21, this));
    }
}
