// Moved unchanged from src/main/java/com/renroren/obnovan/PaywallActivity.java (lines 20-23, 37-38, 95-103, 110-142): Play Billing internals inlined for queryPurchasesAsync and BillingClient.newBuilder(..).build() (replaced by those public calls).
import G0.A_2;
import G0.b_2;
import G0.c_2;
import G0.r_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.x_2;
                // A null result means the request was not scheduled. In that case the branch below
                // builds the result itself and passes it to BillingResultHandler.onQueryResult
                // straight away.
                if (c_2.g(new r_2(client, handler), 30000L, new G0.p_2(client, handler, 1), client.r(), client.f()) == null) {
                    G0.g result = client.u();
                    client.y(25, 9, result);
                    com.google.android.gms.internal.play_billing.r_2 ignored = t_2.d;
                    BillingResultHandler.onQueryResult(result, x_2.g);
                }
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
