package app.actions;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import billing.BillingState;

import java.util.Iterator;
import java.util.List;

public final class BillingResultHandler implements P1.B_2, o0.k_2 {
   public final int kind;

   public BillingResultHandler(int kind) {
      this.kind = kind;
   }

   /**
    * Kinds 6 to 9 map to their own callbacks, and every other kind calls b().
    */
   @Override
   public void a(o0.j_2 callback, o0.l_2 event) {
      switch (this.kind) {
         case 6 -> callback.c(event);
         case 7 -> callback.f(event);
         case 8 -> callback.d(event);
         case 9 -> callback.a();
         default -> callback.b();
      }
   }

   /**
    * Only the first product is used. Price and currency are set only when pricing exists, yet
    * productReady becomes true either way.
    */
   public static void onProductDetailsResponse(final G0.g result, final G0.l_2 productDetailsResult) {
      R2.g.e(result, "result");
      List prods = productDetailsResult.a;
      R2.g.d(prods, "getProductDetailsList(...)");
      if (result.a == 0 && !prods.isEmpty()) {
         BillingState.productDetails = (G0.i_2) prods.get(0);
         G0.h pricing = ((G0.i_2) prods.get(0)).a();
         if (pricing != null) {
            // Dividing by 10,000 turns 4,990,000 into 499.
            BillingState.priceMicros = pricing.b / (long) 10000;
            String currency = pricing.c;
            // A missing currency defaults to "USD".
            BillingState.currencyCode = currency == null ? "USD" : currency;
         }

         BillingState.productReady = true;
         G0.i_2 details = BillingState.productDetails;
         G0.h offerDetails;
         if (details != null) {
            offerDetails = details.a();
         } else {
            offerDetails = null;
         }

         String displayPrice;
         if (offerDetails != null) {
            displayPrice = offerDetails.a;
         } else {
            displayPrice = null;
         }

         Log.i("ObnoVanBilling", "product ready: " + displayPrice);
      } else {
         BillingState.productReady = false;
         Log.w("ObnoVanBilling", "product not found (" + result.a + ") \u2014 sideloaded build?");
      }

   }

   public static void onPurchasesResponse(final G0.g result, List purchaseList) {
      R2.g.e(result, "result");
      // A null list is rejected here, and an empty one does nothing.
      R2.g.e(purchaseList, "purchases");
      if (result.a == 0 && !purchaseList.isEmpty()) {
         Iterator iterator = purchaseList.iterator();

         // Handle the whole list only if it holds an "obnovan_forever" purchase whose purchaseState is not 4.
         Purchase purchase;
         do {
            do {
               if (!iterator.hasNext()) {
                  return;
               }
               purchase = (Purchase) iterator.next();
            } while (!purchase.a().contains("obnovan_forever"));
         } while (purchase.c.optInt("purchaseState", 1) == 4);
         // Iteration restarts at the first element, so purchases before the match are handled too.
         Iterator handled = purchaseList.iterator();

         while (handled.hasNext()) {
            Purchase owned = (Purchase) handled.next();
            R2.g.b(owned);
            BillingState.handlePurchase(owned);
         }
      }
   }
}
