// Stand-in for Google Play services on the test host, which has none: Robolectric shadows that report Play
// services as available and, as GoogleAuthUtil does once the user has granted access, hand GoogleAccountCredential
// an access token for a Google account the device's AccountManager holds; an unknown account is refused.
package org.valrimex.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class GooglePlayServicesStandIn {

   @Implements(GooglePlayServicesUtil.class)
   public static class PlayServices {
      @Implementation
      protected static int isGooglePlayServicesAvailable(Context context) {
         return ConnectionResult.SUCCESS;
      }
   }

   @Implements(GoogleAuthUtil.class)
   public static class AuthUtil {
      @Implementation
      protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
         for (Account a : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE))
            if (a.name.equals(accountName))
               return "ya29." + Base64.getUrlEncoder().encodeToString((accountName + " " + scope).getBytes(StandardCharsets.UTF_8));
         throw new GoogleAuthException("BadUsername");
      }
   }
}
