package org.valrimex.standin;

/**
 * Test-only access to the billing stand-in's record of purchases.
 */
public class TestPurchases {
   public static void pay(String product, String account) {
      synchronized (PlayBilling.owned) {
         PlayBilling.owned.put(product, new PlayBilling.Purchase(product, account));
      }
   }

   public static void clear() {
      synchronized (PlayBilling.owned) {
         PlayBilling.owned.clear();
      }
   }
}
