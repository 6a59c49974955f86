package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrimex.inote.util.MultiFactorAuthenticationFactory;
import org.valrimex.standin.signin.SignInService;

@RunWith(RobolectricTestRunner.class)
public class MultiFactorAuthenticationTest {

   @Test
   public void expiredTokenKeptAsPasswordIsRefreshed() throws Exception {
      String scope = MultiFactorAuthenticationFactory.getScope(true);
      // a token living 4 minutes counts as expired: less than the 5-minute margin is left
      SignInService.accessTokenLifetime = 240;
      String password;
      try {
         password = new MultiFactorAuthenticationResult(SignInService.signIn("organizations", "ann@corp.test", scope)).serialize();
      } finally {
         SignInService.accessTokenLifetime = 3600;
      }
      assertNull(MultiFactorAuthenticationResult.unserialize("plain password"));
      MultiFactorAuthenticationResult kept = MultiFactorAuthenticationResult.unserialize(password);
      assertTrue(kept.isExpired());

      MultiFactorAuthenticationResult fresh = MultiFactorAuthenticationFactory.getInstance(true)
            .refreshTokenDirect(kept.mRefreshToken, scope);
      MultiFactorAuthenticationResult stored = MultiFactorAuthenticationResult.unserialize(fresh.serialize());
      assertFalse(stored.isExpired());
      assertNotEquals(kept.getAccessToken(), stored.getAccessToken());
      assertEquals("ann@corp.test", SignInService.validate(stored.getAccessToken()));
      assertEquals("ann@corp.test", stored.getEmail());
   }
}
