// Moved unchanged from src/main/java/app/actions/BillingResultHandler.java (lines 11, 18-30): the o0.k_2 listener-notification dispatcher (library internals, constructed by nobody for it).
public final class BillingResultHandler implements P1.B_2, o0.k_2 {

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
