package org.valrimex.sync.activesync.control.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valrimex.inote.util.MultiFactorAuthenticationFactory;
import org.valrimex.library.MultiFactorAuthentication;
import org.valrimex.library.MultiFactorAuthenticationResult;
import org.valrimex.library.OkHttpContext;
import org.valrimex.standin.signin.SignInService;
import org.valrimex.sync.activesync.context.ActiveSyncContext;

@RunWith(RobolectricTestRunner.class)
public class AbstractHttpHandlerTest {

   /**
    * Filled by onSuccess once handleActivityResult has finished the sign-in, and read afterwards.
    */
   private MultiFactorAuthenticationResult result;

   @Test
   public void expiredTokenIsRefreshedBeforeARequest() throws Exception {
      MultiFactorAuthentication mfa = MultiFactorAuthenticationFactory.getInstance(true);
      String scope = MultiFactorAuthenticationFactory.getScope(true);
      // acquireToken reports through this callback; only success is recorded.
      mfa.acquireToken(Robolectric.setupActivity(Activity.class), 100, scope, new MultiFactorAuthentication.AuthenticationCallback() {
         public void onSuccess(MultiFactorAuthenticationResult r) { result = r; }
         public void onCancel() {}
         public void onError(Exception e) {}
      });
      // a token with 4 minutes left counts as expired: that is inside the 5-minute margin
      SignInService.accessTokenLifetime = 240;
      try {
         mfa.handleActivityResult(new Intent().putExtra(SignInService.EXTRA_RESPONSE,
               SignInService.signIn("organizations", "ann@corp.test", scope)));
      } finally {
         // The lifetime is static, so it is put back to 3600 in finally, even if sign-in throws.
         SignInService.accessTokenLifetime = 3600;
      }
      ActiveSyncContext ctx = new ActiveSyncContext();
      ctx.setIsMicrosoftLogin(true);
      ctx.setIsOffice365Login(true);
      ctx.setAttribute("USER_AGENT", "test");
      // The serialized token is stored as the password; this is where the handler reads it and
      // writes the renewed one.
      ctx.setPassword(result.serialize(), false);
      // Precondition: the stored token is already expired before the handler runs.
      assertTrue(MultiFactorAuthenticationResult.unserialize(ctx.getPassword()).isExpired());

      OkHttpContext http = OkHttpContext.openConnection(null, "http://localhost/", false, null);
      // A do-nothing process() is enough, because only the header step is under test.
      new AbstractHttpHandler<Void>() {
         public Void process(ActiveSyncContext context) { return null; }
      }.populateOptionsHeaders(ctx, http);

      MultiFactorAuthenticationResult kept = MultiFactorAuthenticationResult.unserialize(ctx.getPassword());
      assertFalse(kept.isExpired());
      // A different access token shows that the handler actually renewed it and did not reuse the
      // old one.
      assertNotEquals(result.getAccessToken(), kept.getAccessToken());
      // The request builder is built here only to read back the header the handler set.
      assertEquals("Bearer " + kept.getAccessToken(), http.request.build().header("Authorization"));
      // The renewed token still belongs to the account that signed in.
      assertEquals("ann@corp.test", SignInService.validate(kept.getAccessToken()));
   }
}
