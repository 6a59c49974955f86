/*
 * Applies managed app restrictions from the device's RestrictionsManager to an account of the
 * app's account type. handle reads the restriction bundle and looks for an existing account by
 * user and server. If none exists it creates one; otherwise it rewrites the account's settings,
 * but only when some restriction value differs. restrictionsToAccount is the only key-to-field
 * mapping and serves both writing and comparing (through a scratch object), so a key added there
 * is compared as well. Any failure is logged and swallowed.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.valrimex.library.LogClass;

public class TasksRestrictionManager {
    /**
     * Copies restriction values into account. Absent keys leave the existing field
     * untouched.
     */
    private static void restrictionsToAccount(Bundle restrictions,AccountBundleClass account) {
        String tmp;
        tmp = restrictions.getString("account_user");
        if (tmp != null) account.username = tmp;
        tmp = restrictions.getString("account_server");
        if (tmp != null) account.server = tmp;
        tmp = restrictions.getString("account_password");
        if (tmp != null) account.password = tmp;
        // An absent key is null (getBoolean and getInt would give false and 0) and leaves the field
        // untouched: no port and SSL on, the defaults of app_restrictions.xml.
        Boolean b = restrictions.containsKey("account_use_ssl") ? restrictions.getBoolean("account_use_ssl") : null;
        String v = null;
        if (b == null) {
            v = null;
        }
        else if (b) {
            // A true flag is stored as "1" and false as "0", so the account keeps these settings
            // as strings.
            v = "1";
        }
        else {
            v = "0";
        }
        if (v != null) account.use_ssl = v;
        b = restrictions.containsKey("account_ssl_trust_all") ? restrictions.getBoolean("account_ssl_trust_all") : null;
        v = null;
        if (b == null) {
            v = null;
        }
        else if (b) {
            v = "1";
        }
        else {
            v = "0";
        }
        if (v != null) account.trust_all = v;
        Integer i = restrictions.containsKey("account_server_port") ? restrictions.getInt("account_server_port") : null;
        v = null;
        if (i != null) {
            // For example, a port of 443 is stored as the string "443".
            v = String.valueOf(i);
        }
        if (v != null) account.port = v;
        tmp = restrictions.getString("account_sync_period");
        if (tmp != null) account.sync_period = tmp;
    }
    /**
     * Returns true when every restriction present equals the account's field; fields the
     * restrictions leave out are not compared. With only user and server given and matching, an
     * account whose password differs still counts as equal.
     */
    private static boolean compareBundle(Bundle restrictions,AccountBundleClass account) {
        AccountBundleClass tmpa = new AccountBundleClass();
        restrictionsToAccount(restrictions,tmpa);
        if (tmpa.username != null && !tmpa.username.equals(account.username)) {
            return false;
        }
        if (tmpa.server != null && !tmpa.server.equals(account.server)) {
            return false;
        }
        if (tmpa.password != null && !tmpa.password.equals(account.password)) {
            return false;
        }
        if (tmpa.use_ssl != null && !tmpa.use_ssl.equals(account.use_ssl)) {
            return false;
        }
        if (tmpa.trust_all != null && !tmpa.trust_all.equals(account.trust_all)) {
            return false;
        }
        if (tmpa.port != null && !tmpa.port.equals(account.port)) {
            return false;
        }
        if (tmpa.sync_period != null && !tmpa.sync_period.equals(account.sync_period)) {
            return false;
        }
        return true;
    }
    /**
     * Both account_user and account_server must be present, or nothing happens, since together
     * they identify which account the policy targets.
     */
    public static void handle(Activity act) {
        try {
            RestrictionsManager restrictionsManager =
                    (RestrictionsManager) act.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if(appRestrictions == null) return;
            if(appRestrictions.getString("account_user") == null) return;
            if(appRestrictions.getString("account_server") == null) return;

            AccountManager am = AccountManager.get(act);
            // Accounts management.
            Account[] accounts = am.getAccountsByType(act.getString(R.string.ACCOUNT_TYPE));
            AccountBundleArray bundles = new AccountBundleArray();
            AccountBundleClass found_account = null;
            // Every account of this type is loaded so the restricted user and server can be
            // matched among them.
            for (int i = 0; i < accounts.length; i++) {
                AccountBundleClass ob = new AccountBundleClass();
                ob.loadAccount(am, accounts[i]);
                bundles.add(ob);
            }
            found_account = bundles.findAccount(appRestrictions.getString("account_user"),appRestrictions.getString("account_server"));
            if (found_account == null) {
                //create account
                AccountBundleClass new_account = new AccountBundleClass();
                restrictionsToAccount(appRestrictions,new_account);
                // The new account is named after the username from the restrictions.
                AccountHelper.createAccount(new_account.username, act,
                        new_account);
            }
            else {
                // The account is saved only on a real difference, so repeated calls with unchanged
                // policy do not rewrite it.
                if(!compareBundle(appRestrictions,found_account)) {
                    //sync settings
                    restrictionsToAccount(appRestrictions,found_account);
                    found_account.saveAccount(am, act, found_account.getAccount());
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a missing restrictions service, is only logged so
            // the calling activity keeps running.
            LogClass.d(TasksRestrictionManager.class,"", e);
        }
    }
}
