package org.valrimex.inote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.valrimex.library.PreferenceWrapper;
import org.valrimex.standin.LicenseServer;
import org.valrimex.standin.PlayBilling;

/**
 * Licence and trial state. The app is licensed by a Play purchase or by a licence key that the
 * licence server accepts for this installation's reference. Otherwise it runs a trial of
 * TRIAL_DAYS from its first start; once that has passed, isExpired is true.
 */
public class LicenseClass {
    public interface OnLicenseStatus {
        void onStatus(LicenseClass license);
    }

    static final String PRODUCT = "license";
    static final int TRIAL_DAYS = 30;
    static final String FIRST_START = "_first_start";
    private static final String REFERENCE = "_license_reference";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Activity activity;
    private Context context;
    private SharedPreferences sp;
    private OnLicenseStatus listener;
    private PlayBilling billing;
    private PlayBilling.Purchase purchase;
    private boolean keyAccepted;
    private long firstStart;

    /**
     * activity is needed only for purchase(); listener, when given, hears check_purchase and
     * purchase results.
     */
    public void init(Activity activity, Context context, SharedPreferences sp, OnLicenseStatus listener) {
        this.activity = activity;
        this.context = context;
        this.sp = sp;
        this.listener = listener;
        load();
    }

    /**
     * Reads the state: the first start (recorded now on the very first call), the purchase and
     * whether the licence key is accepted.
     */
    public void load() {
        firstStart = sp.getLong(FIRST_START, 0);
        if (firstStart == 0) {
            firstStart = System.currentTimeMillis();
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(FIRST_START, firstStart);
            editor.putString(REFERENCE, UUID.randomUUID().toString());
            PreferenceWrapper.apply(editor);
        }
        initBilling();
        purchase = billing.getPurchase(PRODUCT);
        String key = getLicenseKey();
        keyAccepted = key != null && key.length() > 0 && LicenseServer.verify(get_license_reference(), key);
    }

    public boolean isLicensed() {
        return purchase != null || keyAccepted;
    }

    public boolean isTrial() {
        return !isLicensed();
    }

    public boolean isExpired() {
        return isTrial() && getTrialDays() == 0;
    }

    /**
     * Whole trial days left. A clock set before the first start leaves none.
     */
    public int getTrialDays() {
        long now = System.currentTimeMillis();
        if (now < firstStart)
            return 0;
        return (int) Math.max(0, TRIAL_DAYS - (now - firstStart) / DAY);
    }

    /**
     * The account the purchase was made with, or null.
     */
    public String get_license_account() {
        return purchase != null ? purchase.account : null;
    }

    /**
     * The installation's reference, which a licence key is issued for.
     */
    public String get_license_reference() {
        return sp.getString(REFERENCE, null);
    }

    public String getLicenseKey() {
        return sp.getString("license_key", null);
    }

    public void check_purchase() {
        load();
        report();
    }

    public void purchase() {
        if (activity == null)
            return;
        initBilling();
        billing.buy(activity, PRODUCT, new Runnable() {
            @Override
            public void run() {
                check_purchase();
            }
        });
    }

    public void initBilling() {
        if (billing == null)
            billing = new PlayBilling(context);
    }

    /**
     * Gives the purchase back to the store, which ends the licence it gave.
     */
    public void consume() {
        if (billing != null && purchase != null)
            billing.consume(purchase);
        purchase = null;
    }

    public void done() {
        billing = null;
        listener = null;
        activity = null;
    }

    private void report() {
        if (listener != null)
            listener.onStatus(this);
    }
}
