/*
 * One class serves several billing, task and activity-result callbacks. The meaning of owner
 * depends on which callback fires: a Function1 for failures, a Purchase for acknowledgements, a
 * PaywallActivity for purchase updates, and a CallScreenActivity or RulesActivity for activity
 * results, chosen by kind. Each creator must pair owner with the interface it registers for, or
 * the cast throws ClassCastException.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnFailureListener;
import com.renroren.obnovan.CallScreenActivity;
import com.renroren.obnovan.PaywallActivity;
import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.vpn.AdVpnService;
import billing.BillingState;
import app.tasks.MultiTaskRunnable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class CallbackRouter implements OnFailureListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, ActivityResultCallback {
   public final int kind;
   /**
    * Typed only as Object; each callback casts it to the type it expects.
    */
   public final Object owner;

   public CallbackRouter(int kind, Object route) {
      this.kind = kind;
      this.owner = route;
   }


   @Override
   public void onFailure(Exception e) {
      ((kotlin.jvm.functions.Function1)this.owner).invoke(Boolean.FALSE);
   }


   /**
    * Success records the purchase token with the cached price (in hundredths) and currency;
    * failure posts a message to the paywall's UI thread. If no paywall is active, neither branch
    * does anything.
    */
   public void onPurchaseConfirmed(BillingResult result) {
      Purchase purchase = (Purchase)this.owner;
      Intrinsics.checkNotNullParameter(result, "result");
      int code = result.getResponseCode();
      if (code == 0) {
         final PaywallActivity p = BillingState.activePaywall;
         if (p != null) {
            final String token = purchase.getPurchaseToken();
            Intrinsics.checkNotNullExpressionValue(token, "getPurchaseToken(...)");
            p.recordPurchase(token, BillingState.priceMicros, BillingState.currencyCode);
         }
      } else {
         final PaywallActivity p2 = BillingState.activePaywall;
         if (p2 != null) {
            String sb3 = "Could not confirm purchase (" + code + ")";
            p2.runOnUiThread(new MultiTaskRunnable(p2, 17, sb3));
         }
      }
   }

   @Override
   public void onAcknowledgePurchaseResponse(BillingResult result) {
      onPurchaseConfirmed(result);
   }

   public void onPurchasesUpdated(BillingResult result, List purchaseList) {
      PaywallActivity activity = (PaywallActivity)this.owner;
      Intrinsics.checkNotNullParameter(result, "result");
      int code = result.getResponseCode();
      if (code != 0) {
         // Code 1 is the library's user-canceled code, which is ignored without a message.
         if (code != 1) {
            // Code 7 means the item is already owned. Owned in-app purchases are re-queried so
            // that BillingResultHandler can handle the existing purchase.
            if (code == 7) {
               BillingClient client = BillingState.billingClient;
               if (client != null) {
                  BillingResultHandler callback = new BillingResultHandler(0);
                  client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), callback);
               }
            } else {
               String sb = "Purchase failed (" + code + ")";
               // Billing callbacks may arrive off the main thread, so the message is posted
               // through runOnUiThread.
               activity.runOnUiThread(new MultiTaskRunnable(activity, 17, sb));
            }
         }
      } else if (purchaseList != null) {
         for (Purchase purchase : (List<Purchase>)purchaseList) {
            Intrinsics.checkNotNull(purchase);
            BillingState.handlePurchase(purchase);
         }
      }
   }

   @Override
   public void onActivityResult(Object it) {
      // Kind 12 refreshes the call screen; every other kind is treated as the rules screen's
      // VPN-consent result.
      switch (this.kind) {
         case 12: {
            CallScreenActivity activity = (CallScreenActivity)this.owner;
            Intrinsics.checkNotNullParameter((ActivityResult)it, "it");
            activity.refreshUi();
            break;
         }
         default: {
            RulesActivity rules = (RulesActivity)this.owner;
            Intrinsics.checkNotNullParameter((ActivityResult)it, "it");
            SharedPreferences prefs = rules.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
            // An allowed VPN consent means protection is wanted; a refused one starts nothing.
            if (((ActivityResult)it).getResultCode() == Activity.RESULT_OK) {
               // apply updates the in-memory preferences at once, so the flag is visible before
               // the service starts, while the disk write happens asynchronously.
               prefs.edit().putBoolean("want_protection", true).apply();
               Intent svc = new Intent((Context)rules, AdVpnService.class);
               // startForegroundService requires the service to call startForeground soon after it
               // starts, or the system stops it.
               rules.startForegroundService(svc);
               rules.refreshStatus();
            }
            break;
         }
      }
   }
}
