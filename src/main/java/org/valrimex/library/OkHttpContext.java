package org.valrimex.library;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP exchange on okhttp with the static API of HttpUtils. client and request stay open to
 * changes until the request runs, which is the first getResponse, getInputStream or
 * getResponseCode; close() or setUrl() make it ready to run again.
 */
public class OkHttpContext {

	public static final int HTTP_OK = 200;

	// Clients built from it share its connection pool and threads.
	private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

	public OkHttpClient.Builder client;
	public Request.Builder request;
	public Response response;
	public RequestBody body;

	private Call call;
	private IOException failure;

	public static OkHttpContext openConnection(Context context, String url, boolean trustAll, String certAlias) throws IOException {
		OkHttpContext http = new OkHttpContext();
		http.client = BASE_CLIENT.newBuilder()
				.connectTimeout(HttpUtils.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(HttpUtils.READ_TIMEOUT, TimeUnit.MILLISECONDS)
				// TLSSocketFactory decides the TLS versions and cipher suites
				.connectionSpecs(Arrays.asList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.allEnabledTlsVersions().allEnabledCipherSuites().build(), ConnectionSpec.CLEARTEXT));
		try {
			http.request = new Request.Builder().url(url);
		} catch (IllegalArgumentException e) {
			throw new MalformedURLException(e.getMessage());
		}

		try {
			X509TrustManager trustManager;
			if (trustAll) {
				http.client.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
				trustManager = new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[] {};
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
						// Do Nothing, any client is trusted!
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
						// Do Nothing, any server is trusted!
					}
				};
			} else {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				trustManager = null;
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager)
						trustManager = (X509TrustManager) tm;
				}
			}

			KeyManager[] keyManagers = null;
			if (certAlias != null && context != null) {
				keyManagers = new KeyManager[] { KeyChainKeyManager.fromAlias(context, certAlias) };
			}

			http.client.sslSocketFactory(new TLSSocketFactory(keyManagers, new X509TrustManager[] { trustManager }, new SecureRandom()), trustManager);
		} catch (Exception e) {
			LogClass.d(OkHttpContext.class, null, e);
		}
		return http;
	}

	public static void postData(OkHttpContext http, byte[] data, String contentType) throws IOException {
		http.body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), data);
		http.request.post(http.body);
	}

	/** The body, gunzipped if the server sent it gzipped; a reply other than 2xx throws. */
	public static InputStream getResponse(OkHttpContext http) throws IOException {
		InputStream stream = http.getInputStream();
		String encoding = http.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip"))
			return new GZIPInputStream(stream);
		return stream;
	}

	public static String getConnectionErrorResponse(OkHttpContext http) {
		try {
			return "HTTP Response: " + http.getResponseCode() + " " + http.getResponseMessage() + "\n"
					+ (http.response != null ? http.response.headers().toString() : "");
		} catch (Exception e) {
		}
		return "";
	}

	/** Runs the request once; after a failure the same exception is thrown again. */
	private void execute() throws IOException {
		if (response != null)
			return;
		if (failure != null)
			throw failure;
		try {
			call = client.build().newCall(request.build());
			response = call.execute();
		} catch (IOException e) {
			failure = e;
			throw e;
		}
	}

	public void setRequestProperty(String name, String value) {
		if (value == null)
			request.removeHeader(name);
		else
			request.header(name, value);
	}

	public void addRequestProperty(String name, String value) {
		request.addHeader(name, value);
	}

	public void setRequestMethod(String method) {
		request.method(method, body);
	}

	public void setUrl(String url) {
		close();
		request.url(url);
	}

	/** The status code, or -1 when the request failed without a reply. */
	public int getResponseCode() throws IOException {
		if (response == null && failure == null)
			execute();
		return response != null ? response.code() : -1;
	}

	public String getResponseMessage() {
		return response != null ? response.message() : null;
	}

	public String getHeaderField(String name) {
		return response != null ? response.header(name) : null;
	}

	/** The raw body; a reply other than 2xx throws. */
	public InputStream getInputStream() throws IOException {
		execute();
		if (!response.isSuccessful())
			throw new IOException("HTTP " + response.code() + " " + response.message());
		return response.body().byteStream();
	}

	public String getContentEncoding() {
		return getHeaderField("Content-Encoding");
	}

	public void close() {
		if (response != null)
			response.close();
		response = null;
		failure = null;
		call = null;
	}

	/** Aborts the running request, also from another thread. */
	public void disconnect() {
		Call running = call;
		if (running != null)
			running.cancel();
	}
}
