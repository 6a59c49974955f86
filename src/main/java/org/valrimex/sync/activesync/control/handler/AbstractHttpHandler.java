/*
 * Builds the URLs and HTTP headers for ActiveSync requests on behalf of concrete handlers, which
 * first call createRequestURL or createOptionsRequestURL to open a connection and then
 * populateHeaders or populateOptionsHeaders on it. isBase64EncodedQuery is consulted by both the
 * URL builder and the header builder, so the query form and the header set agree as long as the
 * context is not changed between those calls. Authorization is either a Basic header or a Bearer
 * token that may be refreshed and written back into the context.
 */
package org.valrimex.sync.activesync.control.handler;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.valrimex.inote.util.MultiFactorAuthenticationFactory;
import android.util.Base64;
import org.valrimex.library.LogClass;
import org.valrimex.library.MultiFactorAuthenticationResult;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;

public abstract class AbstractHttpHandler<T> implements Handler<T> {    
        
    /**
     * The compact query is used only when the context is not an old protocol version, the
     * attribute is exactly "1", and the login is not a Microsoft login; any one failing check
     * falls back to the plain query.
     */
    protected boolean isBase64EncodedQuery(ActiveSyncContext ctx) {
        if (ctx.isOldVersion()) {
            return false;
        }
        // see if it is requested
        if (!"1".equals(ctx.getAttribute("BASE64_ENCODED_QUERY"))) {
            return false;
        }
        // see if it is permitted
        if (ctx.getIsMicrosoftLogin()) {
            return false;
        }
        return true;
    }
    
    /**
     * Packs the request into bytes and returns them as Base64 without line breaks: version,
     * command, two fixed bytes, length-prefixed device ID, a 4-byte policy key, and
     * length-prefixed device type.
     */
    protected String base64EncodeQueryValue(ActiveSyncContext ctx, int commandCode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Version
        double version = Double.valueOf(ctx.getAttribute("ACTIVESYNC_PROTOCOL_VERSION"));
        // The version string becomes one byte of ten times its value, e.g. "14.1" gives 141.
        baos.write((byte) Math.round(version * 10d));
        // Command
        baos.write((byte) commandCode);
        // Locale
        baos.write(9);
        baos.write(4);
        // Device ID - length then value
        String deviceID = ctx.getAttribute("DEVICE_ID");
        // Each length prefix is a single byte taken from the string length.
        baos.write((byte)deviceID.length());
        baos.write(deviceID.getBytes(), 0, deviceID.length());  
        // Policy - length then value
        String policyKey = ctx.getPolicyKey();
        // The policy key always occupies four bytes, so its length prefix is fixed.
        baos.write(4);
        // LE int
        long policy = 0;
        // A missing or non-numeric policy key leaves the policy at 0, so four zero bytes are
        // written.
        try {
            policy = Long.valueOf(policyKey);
        } catch (Exception ex) {}
        // Little-endian order: key 16909060 (0x01020304) is written as 04 03 02 01.
        baos.write((byte) (policy & 0xFF));
        baos.write((byte) ((policy >> 8) & 0xFF));
        baos.write((byte) ((policy >> 16) & 0xFF));
        baos.write((byte) ((policy >> 24) & 0xFF));
        // Device Type - length then value
        String deviceType = ctx.getAttribute("DEVICE_TYPE");
        baos.write((byte)deviceType.length());
        baos.write(deviceType.getBytes(), 0, deviceType.length());
            
        return new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));
    }
    
    /**
     * A non-empty redirect replaces the whole scheme, server and path part, and the query is
     * appended to it as is.
     */
    private void addRequestQuery(StringBuilder sb, ActiveSyncContext ctx, String command, int commandCode) {
        String redirectServer = ctx.getServerRedirect();
        if (redirectServer == null || redirectServer.length() == 0) {
            sb.append(getScheme(ctx)).append(ctx.getServer()).append("/Microsoft-Server-ActiveSync");
        } else {
            sb.append(redirectServer);
        }
        // The plain query URI-encodes user, device ID and device type but appends the command name
        // unencoded.
        if (!isBase64EncodedQuery(ctx)) {
            // old way query
            sb.append("?")
              .append("Cmd=").append(command).append("&")
              .append("User=").append(Uri.encode(ctx.getUser())).append("&")
              .append("DeviceId=").append(Uri.encode(ctx.getAttribute("DEVICE_ID"))).append("&")
              .append("DeviceType=").append(Uri.encode(ctx.getAttribute("DEVICE_TYPE")));
        } else {
            // base64 encoded query way
            sb.append("?").append(base64EncodeQueryValue(ctx, commandCode));
        }
    }
    
    protected String createRequestURL(ActiveSyncContext ctx, String command, int commandCode) {
        StringBuilder sb = new StringBuilder();
        addRequestQuery(sb, ctx, command, commandCode);
        String requestURL = sb.toString();
        LogClass.d(HttpWbxmlUtils.class, "HTTP POST " + requestURL);
        return requestURL;
    }
    
    /**
     * The options request always builds its URL for FolderSync with code 9.
     */
    protected String createOptionsRequestURL(ActiveSyncContext ctx, boolean enforceBase64EncodedQuery) {
        // add URL schema
        StringBuilder sb = new StringBuilder();
        addRequestQuery(sb, ctx, "FolderSync", 9);
        String requestURL = sb.toString();
        LogClass.d(HttpWbxmlUtils.class, "HTTP OPTIONS " + requestURL);
        return requestURL;
    }
    
    protected String getScheme(ActiveSyncContext ctx) {
        if (ctx.getUseSsl()) {
            return "https://";
        } else {
            return "http://";
        }
    }
    
    /**
     * Spaces are removed and '&' becomes '+', e.g. "My Agent&1" gives "MyAgent+1"; a missing
     * attribute throws, which the header builders catch and log.
     */
    protected String getUserAgent(ActiveSyncContext ctx) {
        String userAgent = ctx
                .getAttribute("USER_AGENT");
        userAgent = userAgent.replace(" ", "");
        userAgent = userAgent.replace("&", "+");
        return userAgent;
    }
    private void populateCookiesHeaders(ActiveSyncContext ctx, OkHttpContext http) {
        List<String> cookies = ctx.getCookies();
        if (null != cookies) {
        	// addRequestProperty is used so that each stored cookie is sent as its own Cookie
        	// header.
        	for (String cookie : cookies) {
        		http.addRequestProperty("Cookie", cookie);
        	}
        }		    
    }
    private void populateAuthorizationHeaders(ActiveSyncContext ctx, OkHttpContext http ){
    	boolean isMicrosoft = ctx.getIsMicrosoftLogin();
        String credentials = "";
        if (isMicrosoft) {
            try {
                // For Microsoft logins the stored password holds a serialized token result; an
                // expired one is refreshed and written back into the context.
                MultiFactorAuthenticationResult result = MultiFactorAuthenticationResult.unserialize(ctx.getPassword());
                if (result != null){
                	if (result.isExpired()) {
                	    result = MultiFactorAuthenticationFactory.getInstance(ctx.getIsOffice365Login())
	                            .refreshTokenDirect(result.mRefreshToken, MultiFactorAuthenticationFactory.getScope(ctx.getIsOffice365Login()));
                	    ctx.setPassword(result.serialize(), true);
            		}
            	}else{
           	    	LogClass.d( getClass(), "MultiFactorAuthenticationResult is null " + (ctx.getPassword() != null ? ""+ctx.getPassword().length() : "0"));
            	}

                // If the result is null or refresh fails, the exception is caught and the header
                // is still set with an empty token.
                credentials = result.getAccessToken();
            } catch (Exception e) {
            	LogClass.d( this.getClass(), "", e);
            }
            http.setRequestProperty("Authorization", "Bearer " + credentials);
        } else {
            if (ctx.getDomain() != null)
                credentials = ctx.getDomain() + "\\";
            credentials = credentials + ctx.getUser() + ":" + ctx.getPassword();
            http.setRequestProperty("Authorization", "Basic " +
                    new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
        }
	}
    
    protected void populateHeaders(ActiveSyncContext ctx, OkHttpContext http) {
        try {
            
            // The compact query already carries the protocol version and policy key, so these
            // headers are sent only with the plain query.
            if (!isBase64EncodedQuery(ctx)) {
                // some headers are not needed for base64 encoded query - used only for non-base64 encoded queries
                http.setRequestProperty("MS-ASProtocolVersion", ctx.getAttribute("ACTIVESYNC_PROTOCOL_VERSION"));
            }
            
            String userAgent = getUserAgent(ctx);
            http.setRequestProperty("User-Agent", userAgent);
            
            http.setRequestProperty("Accept-Encoding", "gzip");
            
            if (!isBase64EncodedQuery(ctx)) {
                // some headers are not needed for base64 encoded query - used only for non-base64 encoded queries
                http.setRequestProperty("X-MS-PolicyKey", ctx.getPolicyKey());
                http.setRequestProperty("Accept", "*/*");
                http.setRequestProperty("Accept-Language", "en-us");
            }
            
            http.setRequestProperty("Content-Type",
                    "application/vnd.ms-sync.wbxml");
            
            // Any exception in this block is logged and swallowed, so headers set before the
            // failure remain on the connection.
            populateAuthorizationHeaders(ctx, http);
            populateCookiesHeaders(ctx, http);

        } catch (Exception e) {
            LogClass.d( AbstractHttpHandler.class, null, e);
        }
    }
    
    protected void populateOptionsHeaders(ActiveSyncContext ctx, OkHttpContext http) {
        try {
            // Options requests set no Content-Type, since they carry no WBXML body.
            http.setRequestMethod("OPTIONS");
            
            String userAgent = getUserAgent(ctx);
            http.setRequestProperty("User-Agent", userAgent);
            http.setRequestProperty("Accept", "*/*");
            
            populateAuthorizationHeaders(ctx, http);
            populateCookiesHeaders(ctx, http);
			
        } catch (Exception e) {
            LogClass.d( AbstractHttpHandler.class, null, e);
        }
    }
}
