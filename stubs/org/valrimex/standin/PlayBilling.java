/*
 * Stand-in for Google Play billing, which no registry serves: the store's record of what this
 * app's user has bought. Nothing can be paid through it, so it answers unpaid; only code among
 * the tests puts a purchase into the record.
 */
package org.valrimex.standin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class PlayBilling {
    public static class Purchase {
        public final String product;
        public final String account;

        Purchase(String product, String account) {
            this.product = product;
            this.account = account;
        }
    }

    /** Owned purchases by product. */
    static final Map<String, Purchase> owned = new HashMap<>();

    public PlayBilling(Context context) {
    }

    /** The owned purchase of the product, or null when it is not paid. */
    public Purchase getPurchase(String product) {
        synchronized (owned) {
            return owned.get(product);
        }
    }

    /** Runs the purchase flow; here the store cannot take a payment, so nothing is bought. */
    public void buy(Activity activity, String product, Runnable done) {
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show();
        done.run();
    }

    public void consume(Purchase purchase) {
        synchronized (owned) {
            owned.remove(purchase.product);
        }
    }
}
