/*
 * Handles Play Billing query callbacks and stores their results in shared BillingState fields. A
 * product details reply caches the first product, its price and its currency, and sets or clears
 * the product-ready flag. A purchases reply passes the whole list to BillingState.handlePurchase,
 * but only once a scan finds a non-pending "obnovan_forever" purchase.
 */
package app.actions;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import billing.BillingState;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BillingResultHandler implements PurchasesResponseListener {
   public final int kind;

   public BillingResultHandler(int kind) {
      this.kind = kind;
   }

   @Override
   public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
      // Routes to the static handler so that both query paths share one code path.
      onPurchasesResponse(result, purchaseList);
   }


   public static void onProductDetailsResponse(final BillingResult result, final List productDetailsResult) {
      Intrinsics.checkNotNullParameter(result, "result");
      List prods = productDetailsResult;
      Intrinsics.checkNotNullExpressionValue(prods, "getProductDetailsList(...)");
      // Response code 0 is the billing library's OK code; a successful reply with no products
      // counts as a failure.
      if (result.getResponseCode() == 0 && !prods.isEmpty()) {
         BillingState.productDetails = (ProductDetails) prods.get(0);
         ProductDetails.OneTimePurchaseOfferDetails pricing = ((ProductDetails) prods.get(0)).getOneTimePurchaseOfferDetails();
         if (pricing != null) {
            // Micros are millionths of a unit, so dividing by 10000 stores hundredths: 1,990,000
            // micros (1.99) becomes 199.
            BillingState.priceMicros = pricing.getPriceAmountMicros() / (long) 10000;
            String currency = pricing.getPriceCurrencyCode();
            BillingState.currencyCode = currency == null ? "USD" : currency;
         }

         // Readiness is set even when there is no one-time offer; in that case the price and
         // currency fields keep whatever values they held before.
         BillingState.productReady = true;
         ProductDetails details = BillingState.productDetails;
         ProductDetails.OneTimePurchaseOfferDetails offerDetails;
         if (details != null) {
            offerDetails = details.getOneTimePurchaseOfferDetails();
         } else {
            offerDetails = null;
         }

         String displayPrice;
         if (offerDetails != null) {
            displayPrice = offerDetails.getFormattedPrice();
         } else {
            displayPrice = null;
         }

         Log.i("ObnoVanBilling", "product ready: " + displayPrice);
      } else {
         // Any error code or empty list clears readiness, so later checks see that no product is
         // available.
         BillingState.productReady = false;
         Log.w("ObnoVanBilling", "product not found (" + result.getResponseCode() + ") \u2014 sideloaded build?");
      }

   }

   public static void onPurchasesResponse(final BillingResult result, List purchaseList) {
      Intrinsics.checkNotNullParameter(result, "result");
      Intrinsics.checkNotNullParameter(purchaseList, "purchases");
      if (result.getResponseCode() == 0 && !purchaseList.isEmpty()) {
         Iterator iterator = purchaseList.iterator();

         // Handle the whole list only if it holds an "obnovan_forever" purchase whose purchaseState is not 4.
         Purchase purchase;
         // The scan ends with a return if no purchase matches, so nothing in the list is handled.
         do {
            do {
               if (!iterator.hasNext()) {
                  return;
               }
               purchase = (Purchase) iterator.next();
            } while (!purchase.getProducts().contains("obnovan_forever"));
         } while (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
         // A fresh iterator handles every purchase in the list, including ones for other products,
         // not just the match.
         Iterator handled = purchaseList.iterator();

         while (handled.hasNext()) {
            Purchase owned = (Purchase) handled.next();
            Intrinsics.checkNotNull(owned);
            BillingState.handlePurchase(owned);
         }
      }
   }
}
