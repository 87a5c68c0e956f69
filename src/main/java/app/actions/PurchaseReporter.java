package app.actions;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

public final class PurchaseReporter implements Runnable {
    public final long priceCents;
    public final String token;
    public final String purchaseToken;
    public final String currency;

    public PurchaseReporter(long j, String str, String str2, String str3) {
        this.priceCents = j;
        this.token = str;
        this.purchaseToken = str2;
        this.currency = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long j = this.priceCents;
        String token = this.token;
        String pToken = this.purchaseToken;
        String currency = this.currency;
        ObnoVanApi obnoVanApi = ObnoVanApi.instance;
        // Fire-and-forget: any thrown error goes to ResultKt.createFailure and its result is dropped, so a
        // failed report leaves no trace here. Product and platform are fixed.
        try {
            Long lValueOf = Long.valueOf(j);
            ObnoVanApi.request(obnoVanApi, "purchase", token, MapsKt.mapOf(new Pair("product", "obnovan_forever"), new Pair("purchaseToken", pToken), new Pair("priceCents", lValueOf), new Pair("currency", currency), new Pair("platform", "play")), 8);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
