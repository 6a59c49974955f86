// Stand-in for the Microsoft sign-in service (the OAuth 2.0 authorize and token endpoints behind Outlook.com and
// Office 365 accounts), which cannot be reached here: it issues access and refresh tokens locally for the user and
// checks them. Tokens are self-contained (payload and HMAC under a fixed stand-in key), so the ActiveSync server
// stand-in can check a Bearer token with validate() in another process. Responses are the token endpoint's JSON.
package org.valrimex.standin.signin;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInService {

    public static final String EXTRA_AUTHORITY = "authority";
    public static final String EXTRA_LOGIN_HINT = "login_hint";
    public static final String EXTRA_SCOPE = "scope";
    /** Result extras of the sign-in screen: the token response, or an error text. */
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR = "error";

    /** Seconds an access token lives; tests may lower it. */
    public static long accessTokenLifetime = 3600;
    private static final long REFRESH_TOKEN_LIFETIME = 90L * 24 * 3600;
    private static final byte[] KEY = "sign-in stand-in key".getBytes(StandardCharsets.UTF_8);

    private SignInService() {}

    /** The token response for a user who signed in on the screen. */
    public static String signIn(String authority, String email, String scope) throws IOException {
        if (email == null || email.indexOf('@') <= 0)
            throw new IOException("invalid_grant: not a user name");
        return response(authority, email.trim(), scope);
    }

    /** The refresh_token grant: a new token response for the refresh token's user. */
    public static String refresh(String authority, String refreshToken, String scope) throws IOException {
        String[] p = open(refreshToken);
        if (p == null || !"refresh".equals(p[0]) || !p[2].equals(authority))
            throw new IOException("invalid_grant: refresh token not valid");
        return response(authority, p[1], scope);
    }

    /** The user an unexpired access token was issued to, or null. */
    public static String validate(String accessToken) {
        String[] p = open(accessToken);
        return p != null && "access".equals(p[0]) ? p[1] : null;
    }

    private static String response(String authority, String email, String scope) throws IOException {
        try {
            return new JSONObject()
                    .put("token_type", "Bearer")
                    .put("access_token", token("access", email, authority, scope, accessTokenLifetime))
                    .put("refresh_token", token("refresh", email, authority, scope, REFRESH_TOKEN_LIFETIME))
                    .put("expires_in", accessTokenLifetime)
                    .put("email", email)
                    .toString();
        } catch (Exception e) { // not JSONException: validate() runs without org.json in a plain JVM
            throw new IOException(e);
        }
    }

    private static String token(String kind, String email, String authority, String scope, long lifetime) {
        long expires = System.currentTimeMillis() + lifetime * 1000;
        String payload = hex((kind + "\n" + email + "\n" + authority + "\n" + scope + "\n" + expires)
                .getBytes(StandardCharsets.UTF_8));
        return payload + "." + hex(mac(payload));
    }

    /** Fields kind, email, authority, scope of a well-signed unexpired token, or null. */
    private static String[] open(String token) {
        if (token == null) return null;
        int dot = token.indexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII),
                hex(mac(token.substring(0, dot))).getBytes(StandardCharsets.US_ASCII)))
            return null;
        String payload = token.substring(0, dot);
        byte[] bytes = new byte[payload.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(payload.substring(2 * i, 2 * i + 2), 16);
        String[] p = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        return Long.parseLong(p[4]) > System.currentTimeMillis() ? p : null;
    }

    private static byte[] mac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
