package app.actions;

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
        // Fire-and-forget: any thrown error goes to B0.f_2.h and its result is dropped, so a
        // failed report leaves no trace here. Product and platform are fixed.
        try {
            Long lValueOf = Long.valueOf(j);
            ObnoVanApi.request(obnoVanApi, "purchase", token, E2.r_2.X(new D2.c_2("product", "obnovan_forever"), new D2.c_2("purchaseToken", pToken), new D2.c_2("priceCents", lValueOf), new D2.c_2("currency", currency), new D2.c_2("platform", "play")), 8);
        } catch (Throwable th) {
            B0.f_2.h(th);
        }
    }
}
