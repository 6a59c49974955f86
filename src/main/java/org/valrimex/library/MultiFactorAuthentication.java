package org.valrimex.library;

import android.app.Activity;
import android.content.Intent;

import org.valrimex.standin.signin.SignInActivity;
import org.valrimex.standin.signin.SignInService;

/**
 * Microsoft sign-in for one authority: acquireToken opens the sign-in screen and handleActivityResult
 * reads its reply into the callback; refreshTokenDirect trades a refresh token for new tokens
 * without a screen.
 */
public class MultiFactorAuthentication {

	public interface AuthenticationCallback {
		void onSuccess(MultiFactorAuthenticationResult result);
		void onCancel();
		void onError(Exception exception);
	}

	private final String mAuthority;
	private String mUsername;
	private AuthenticationCallback mCallback;

	public MultiFactorAuthentication(String authority) {
		mAuthority = authority;
	}

	/** The login hint shown on the sign-in screen. */
	public void setUsername(String username) {
		mUsername = username;
	}

	public void acquireToken(Activity activity, int requestCode, String scope, AuthenticationCallback callback) {
		mCallback = callback;
		Intent intent = new Intent(activity, SignInActivity.class);
		intent.putExtra(SignInService.EXTRA_AUTHORITY, mAuthority);
		intent.putExtra(SignInService.EXTRA_LOGIN_HINT, mUsername);
		intent.putExtra(SignInService.EXTRA_SCOPE, scope);
		activity.startActivityForResult(intent, requestCode);
	}

	/** No data means the user cancelled. */
	public void handleActivityResult(Intent data) {
		AuthenticationCallback callback = mCallback;
		if (callback == null)
			return;
		mCallback = null;
		if (data == null) {
			callback.onCancel();
			return;
		}
		try {
			String error = data.getStringExtra(SignInService.EXTRA_ERROR);
			if (error != null)
				throw new Exception(error);
			callback.onSuccess(new MultiFactorAuthenticationResult(data.getStringExtra(SignInService.EXTRA_RESPONSE)));
		} catch (Exception e) {
			callback.onError(e);
		}
	}

	/** A response without a new refresh token keeps the old one. */
	public MultiFactorAuthenticationResult refreshTokenDirect(String refreshToken, String scope) throws Exception {
		MultiFactorAuthenticationResult result = new MultiFactorAuthenticationResult(
				SignInService.refresh(mAuthority, refreshToken, scope));
		if (result.mRefreshToken == null)
			result.mRefreshToken = refreshToken;
		return result;
	}
}
