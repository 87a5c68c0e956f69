/*
 * Wires the paywall screen: four PaywallButtonListener actions, key validation and the Play
 * Billing client. A user already marked as owned is sent away before any billing setup. The
 * billing client and this activity are kept in the static BillingHolder fields. The client is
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

import B0.f_2;

import G0.A_2;
import G0.b_2;
import G0.c_2;
import G0.r_2;

import billing.BillingHolder;

import app.rules.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.x_2;
import com.google.android.material.button.MaterialButton;

import app.ui.PaywallButtonListener;
import app.ui.KeyValidateClickListener;

/**
 * The paywall — its layout lives in {@code res/layout/activity_paywall.xml}.
 * This class is the wiring: button clicks, the Play Billing connection, key
 * validation, and recording a confirmed purchase.
 */
public final class PaywallActivity extends AppCompatActivity {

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
        BillingHolder.activity = this;
        c_2 client = BillingHolder.billingClient;
        if (client != null) {
            if (client != null) {
                // Reuse the existing client; if the request can't be scheduled,
                // the timeout result goes straight to the handler.
                BillingResultHandler handler = new BillingResultHandler(0);
                // A null result means the request was not scheduled. In that case the branch below
                // builds the result itself and passes it to BillingResultHandler.onQueryResult
                // straight away.
                if (c_2.g(new r_2(client, handler), 30000L, new G0.p_2(client, handler, 1), client.r(), client.f()) == null) {
                    G0.g result = client.u();
                    client.y(25, 9, result);
                    com.google.android.gms.internal.play_billing.r_2 ignored = t_2.d;
                    BillingResultHandler.onQueryResult(result, x_2.g);
                }
            }
        } else {
            // The CallbackRouter built here is the purchases-updated listener given to the new
            // client.
            CallbackRouter listener = new CallbackRouter(0, this);
            Context applicationContext = getApplicationContext();
            b_2 builder = new b_2(applicationContext);
            builder.c = listener;
            builder.b = new Y0.g();
            // Each of the three requirements is checked, and a missing one throws
            // IllegalArgumentException before any client is built.
            if (applicationContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if ((CallbackRouter) builder.c == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if ((Y0.g) builder.b == null) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            c_2 created;
            if ((CallbackRouter) builder.c != null) {
                Y0.g pending = (Y0.g) builder.b;
                CallbackRouter updates = (CallbackRouter) builder.c;
                // builder.a() chooses which client class is built. Both get the same
                // pending-purchases setting, context, listener and builder.
                if (builder.a()) {
                    created = new A_2(pending, applicationContext, updates, builder);
                } else {
                    created = new c_2(pending, applicationContext, updates, builder);
                }
            } else {
                Y0.g pending = (Y0.g) builder.b;
                if (builder.a()) {
                    created = new A_2(pending, applicationContext, builder);
                } else {
                    created = new c_2(pending, applicationContext, builder);
                }
            }
            // Stored before the connection starts, so a later paywall opened while this one is
            // alive reuses this client instead of building a second one.
            BillingHolder.billingClient = created;
            created.e(new ObnoVanApi());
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
            c_2 dying = BillingHolder.billingClient;
            // Whatever this throws is passed to f_2.h and dropped, so the two holder fields below
            // are always cleared.
            if (dying != null) dying.b();
        } catch (Throwable swallow) {
            f_2.h(swallow);
        }
        BillingHolder.billingClient = null;
        BillingHolder.activity = null;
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
