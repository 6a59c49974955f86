package org.valrimex.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The tokens of a Microsoft sign-in. Kept serialized as the account's password; the access token
 * counts as expired five minutes early, so it does not run out during a request.
 */
public class MultiFactorAuthenticationResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final long EXPIRY_MARGIN = 5 * 60 * 1000;

	private final String mAccessToken;
	public String mRefreshToken;
	private final String mEmail;
	private final long mExpiresOn;

	/** From the token endpoint's JSON response; expires_in counts from now. */
	MultiFactorAuthenticationResult(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		mAccessToken = json.getString("access_token");
		mRefreshToken = json.optString("refresh_token", null);
		mEmail = json.optString("email", null);
		mExpiresOn = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
	}

	/** The result kept in text, or null when the text is not one (a plain password). */
	public static MultiFactorAuthenticationResult unserialize(String text) {
		Object result = Serializer.setString(text);
		return result instanceof MultiFactorAuthenticationResult ? (MultiFactorAuthenticationResult) result : null;
	}

	public String serialize() {
		return Serializer.getString(this);
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= mExpiresOn - EXPIRY_MARGIN;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getEmail() {
		return mEmail;
	}
}
