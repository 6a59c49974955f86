/*
 * Provides helpers around HttpURLConnection: opening connections, posting bytes, reading
 * gzip-aware responses and formatting status and headers. openConnection applies the shared
 * timeouts and, for https URLs, installs a TLSSocketFactory with an optional KeyChain client key
 * and optional trust managers. downloadFile ties these together. It writes into fileName plus
 * ".tmp" and renames that file only after a successful, non-empty transfer. Credentials from a
 * forced string or the URL's user info are installed as the process-wide default Authenticator and
 * cleared in a finally block. verifyCert checks that a KeyChain private key matches its
 * certificate.
 */
package org.valrimex.library;

import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
	
	/**
	 * Both timeouts are in milliseconds (30 s). They are mutable statics, so a change affects
	 * every later openConnection call in the process.
	 */
	public static int	CONNECT_TIMEOUT = 30 * 1000;
	public static int READ_TIMEOUT = 30 * 1000;
  
	/**
	 * Signs fixed bytes with the alias's private key and verifies them with the first
	 * certificate's public key, so the result is true only when the two form a key pair. Any
	 * exception, such as an unknown alias, null chain or signing failure, yields false.
	 */
	public static boolean verifyCert(Context ctx, String alias) {
		  PrivateKey key;
		  X509Certificate[] cert_chain;
		  byte[] plaintext_in;
		  Signature sig;
		  byte[] signedbytes;

		  try {
			  key = KeyChain.getPrivateKey(ctx, alias);
			  cert_chain = KeyChain.getCertificateChain(ctx, alias);

			  plaintext_in = "foobar".getBytes("ASCII");

			  sig = Signature.getInstance("SHA1withRSA");

			  sig.initSign(key);
			  sig.update(plaintext_in);
			  signedbytes = sig.sign();

			  sig.initVerify(cert_chain[0].getPublicKey());
			  sig.update(plaintext_in);

			  return sig.verify(signedbytes);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }	
	return false;
	}
	
	public static String getConnectionAllHeaders(HttpURLConnection conn)
	{
		  String headers = "";
		  // The status line comes back under a null key and is printed without a prefix. Values
		  // print as lists, e.g. "Content-Type: [text/html]".
		  for (Map.Entry<String, List<String>> header: conn.getHeaderFields().entrySet()) {
		      headers += (header.getKey() != null ? header.getKey() + ": " : "") + header.getValue() + "\n";
		  }
		  
		return headers;
	}
	
	public static String getConnectionErrorResponse(HttpURLConnection conn)
	{
		try {
			// getResponseCode sends the request if it has not been sent yet; any failure gives an
			// empty string.
			return "HTTP Response: " + conn.getResponseCode() + " " + conn.getResponseMessage() + "\n" + getConnectionAllHeaders(conn);
		}
		catch (Exception e){
		}
		return "";
	}
	
	public static HttpURLConnection openConnection(Context context, String url, boolean accept_all_certs, String privatekey_alias) throws IOException {
		// openConnection does not connect, so the timeouts and socket factory set below still take
		// effect.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		
		try {
			// Only https connections are cast to HttpsURLConnection and get the custom socket
			// factory.
			if (new URL(url).getProtocol().toLowerCase().equals("https"))
	        {
			X509TrustManager[] trustAllCerts = null;
			if (accept_all_certs) {
			// Create a trust manager that does not validate certificate
			// chains
			((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});

			trustAllCerts = new X509TrustManager[] { new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[] {};
					}

					@Override
					public void checkClientTrusted(
							X509Certificate[] certs, String authType)
							throws java.security.cert.CertificateException {
						// Do Nothing, any client is trusted!
					}

					@Override
					public void checkServerTrusted(
							X509Certificate[]  certs, String authType)
							throws java.security.cert.CertificateException {
						// Do Nothing, any server is trusted!
					}
				}
			};
			}

			KeyManager[]  keyManagers = null;
			
			// A client key is offered only when both an alias and a context are given; otherwise
			// null is passed.
			if (privatekey_alias != null && context != null) {
				keyManagers = new KeyManager[]  {
						KeyChainKeyManager.fromAlias(context, privatekey_alias)
				};
			}	
			 
			
				
  	        ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory(keyManagers, trustAllCerts, new SecureRandom()));
	        };
    } catch (Exception e) {
		// Any failure in the TLS setup is logged and the connection is still returned, without the
		// custom factory if it was not yet set.
		LogClass.d(HttpUtils.class, null,  e);
    };
    
		return conn;
	}

	public static void postData(HttpURLConnection conn, byte[] data) throws IOException {
		// Output must be enabled before getOutputStream. The stream is closed here, so each
		// connection takes one body.
		conn.setDoOutput(true);
		
		OutputStream o = conn.getOutputStream();
		o.write(data);
		o.flush();
		o.close();
	}

	public static InputStream getResponse(HttpURLConnection conn) throws IOException {
		InputStream stream = conn.getInputStream();
		
		String encoding = conn.getContentEncoding();

		// The stream is wrapped only when the server declares gzip Content-Encoding; the
		// GZIPInputStream constructor reads the gzip header at once.
		if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
			return new GZIPInputStream(stream);
		}
		
		return stream;
	}

	public static boolean downloadFile(Context context, String url, String fileName) {
		// This overload uses no forced credentials, no trust override, no client key and a GET
		// request.
		return downloadFile(context, url, fileName, null, false, null);
		}
	
	public static boolean downloadFile(Context context, String url, String fileName, String force_username_password, boolean accept_all_certs, String privatekey_alias) {
		return downloadFile(context, url, fileName, force_username_password, accept_all_certs, privatekey_alias, null, null);
	}
	
	public static boolean downloadFile(Context context, String url, String fileName, String force_username_password, boolean accept_all_certs, String privatekey_alias, String postData, String contentType) {
		boolean bReturn = false;

		// The download goes into a side file so that fileName is replaced only after a complete
		// transfer.
		String tmpfileName = fileName + ".tmp";
		try {
			HttpURLConnection conn = openConnection(context, url, accept_all_certs, privatekey_alias);
			String username = null;
			String password = null;
			
			try {
				Uri uri = Uri.parse(url);
			
				// Forced credentials override the URL's user info. For example, "user:pass" gives
				// username "user" and password "pass". A string without a colon becomes the
				// username with a null password. With "user:pa:ss", split stops the password at
				// "pa".
				String username_password = force_username_password != null ? force_username_password :  uri.getUserInfo();
				URI referer = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
				if (username_password != null) {
					String[] parts = username_password.split(":");
					username = username_password;
					if (parts.length > 1) {
						username = parts[0];
						password = parts[1];
					}
				}
				try {
					conn.setRequestProperty("Referer", referer.toString() + "/");
				}
				catch (Exception e2) {
					
				}
			} catch (Exception e) {
				
			}
			// Content-Type is set here because request headers must be set before the body stream
			// is opened below.
			if (contentType != null)
			{
				conn.setRequestProperty("Content-Type", contentType);
			}
		
			// The Authenticator is installed only for a non-empty username.
			if (username != null && username.length() > 0){
				final String userf = username;
				final String passf = password;
				Authenticator.setDefault(new Authenticator() {
					int counter = 0;
					static final int MAX_BAD_AUTH = 3;

						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							// The counter is incremented before the check, so the first two calls
							// return credentials and the third returns null, ending the retries.
							counter++;
							if (counter >= MAX_BAD_AUTH)
								return null;
							// A missing password is sent as an empty char array.
							return new PasswordAuthentication(userf, passf != null ? passf.toCharArray() : new char[0]);
						}
					});
	            }
		
		
			if (postData != null){
				// postData is written as UTF-8 text and closed, which commits the POST before the
				// response is read.
				conn.setRequestMethod("POST");
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(postData);

				writer.flush();
				writer.close();
				os.close();
			
			}
				InputStream stream = null;

				if ((conn != null) && HTTPMultipartReader.isMultipart(conn)){
					
					// For a multipart response only the first part, as returned by readPacket, is
					// saved.
					HTTPMultipartReader reader = new HTTPMultipartReader(conn);
					byte[] data = reader.readPacket();
					
					FileOutputStream o = new FileOutputStream(tmpfileName);
					o.write(data);
					o.flush();
					o.close();
					bReturn = true;
			}
				else {
				
					stream = conn.getInputStream();

					if (stream == null) {
						stream = conn.getInputStream();
						if (stream == null) {
							return false;
						}
					}

					// The copy runs in 4096-byte chunks. bReturn becomes true only after end of
					// stream is reached; an IOException mid-copy leaves it false, and both streams
					// are closed in finally.
					FileOutputStream o = new FileOutputStream(tmpfileName);
					try {
						int d;
						byte[] buffer = new byte[4096];
						while ((d = stream.read(buffer)) != -1) {
							o.write(buffer, 0, d);
						}
						bReturn = true;

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						stream.close();
						o.flush();
						o.close();
					}
				}

		} catch (Exception e) {
			e.printStackTrace();
			// An exception outside the copy loop returns early and skips the rename and delete
			// step below.
			return bReturn;
		} finally {
			// the credentials were for this download alone
			Authenticator.setDefault(null);
		}

		try {
    		File tmpFile = new File(tmpfileName);
			// A zero-length temp file is treated like a failed transfer and deleted rather than
			// renamed.
			if (bReturn == true && tmpFile.length() > 0) {
        		tmpFile.renameTo(new File(fileName));
			} else {
    			tmpFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bReturn;
	}
}
