package billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.renroren.obnovan.PaywallActivity;

import app.actions.CallbackRouter;

/**
 * The one billing holder: the shared Play Billing client, the paywall on screen, the
 * "obnovan_forever" product details with their price (in cents, despite the name) and currency,
 * and the step that grants a confirmed purchase.
 */
public final class BillingState {
   public static volatile BillingClient billingClient;
   public static volatile PaywallActivity activePaywall;
   public static volatile ProductDetails productDetails;
   public static volatile boolean productReady;
   public static volatile long priceMicros;
   public static volatile String currencyCode = "USD";

   private BillingState() {}

   /**
    * Only a purchased (not pending) "obnovan_forever" is granted. An unacknowledged one is
    * acknowledged first and granted when Play confirms (CallbackRouter.onPurchaseConfirmed); one
    * that is already acknowledged (a restore) is granted at once.
    */
   public static void handlePurchase(Purchase purchase) {
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
      if (!purchase.getProducts().contains("obnovan_forever")) return;
      CallbackRouter confirm = new CallbackRouter(1, purchase);
      if (purchase.isAcknowledged()) {
         confirm.onPurchaseConfirmed(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
         return;
      }
      BillingClient client = billingClient;
      if (client == null) return;
      client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), confirm);
   }
}
