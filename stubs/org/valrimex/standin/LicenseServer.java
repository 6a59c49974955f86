/*
 * Stand-in for the vendor's licence-key server, which no registry serves: it knows no issued
 * keys, so it refuses every key.
 */
package org.valrimex.standin;

public class LicenseServer {
    /** True when the server accepts the key for the installation reference. */
    public static boolean verify(String reference, String key) {
        return false;
    }
}
