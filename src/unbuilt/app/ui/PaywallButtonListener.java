// Moved unchanged from src/main/java/app/ui/PaywallButtonListener.java: onClick case 0 lines 68-103 and case 2 lines 137-146, Play Billing 7.1.1 internals inlined there (ProductDetailsParams.Builder.setProductDetails/build, BillingFlowParams.Builder.build, queryPurchasesAsync's scheduling); the app now makes those public calls.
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
