/*
 * Runs mobile-sync autodiscovery for an email address: tryAutodiscover builds an XML request,
 * sends it to up to three candidate URLs derived from the address's domain, follows https
 * redirects, and parses a 200 reply into a Bundle. postAutodiscover and getAutodiscover send a
 * request, then hand the connection to handleRedirect, which may loop back into postAutodiscover
 * with the same connection. The parse methods descend the reply element by element and write into
 * the shared bundle field. That field, and the credentials read by basicAuthorization, are set by
 * tryAutodiscover, so it must run before the others.
 */
package org.valrimex.sync.activesync.control;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import android.util.Base64;
import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AutoDiscover {

	/**
	 * Values stored under AUTO_DISCOVER_BUNDLE_ERROR_CODE; ERR is the default and is replaced by
	 * OK only when a mobile-sync server host was parsed.
	 */
	public final static int AUTO_DISCOVER_BUNDLE_ERROR_OK = 0;
	public final static int AUTO_DISCOVER_BUNDLE_ERROR_ERR = -1;

	public static final String AUTO_DISCOVER_BUNDLE_SERVER = "SERVER";
	public static final String AUTO_DISCOVER_BUNDLE_USER = "USER";
	public static final String AUTO_DISCOVER_BUNDLE_PASS = "PASS";
	public static final String AUTO_DISCOVER_BUNDLE_ERROR_CODE = "ERROR_CODE";
	public static final String AUTO_DISCOVER_BUNDLE_EMAIL = "EMAIL";
	public static final String AUTO_DISCOVER_BUNDLE_DN = "DN";

	private static final String AUTO_DISCOVER_SCHEMA_PREFIX = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/";
	private static final String AUTO_DISCOVER_PAGE = "/autodiscover/autodiscover.xml";

	/**
	 * Result of the current tryAutodiscover call, recreated at its start and filled in by the
	 * parse methods.
	 */
	private Bundle bundle;
	/**
	 * Counts https redirects followed; checked against MAX_REDIRECTS.
	 */
	private int redirection_count;
	
	/**
	 * Set by tryAutodiscover before any request, because basicAuthorization reads both fields when
	 * building each POST.
	 */
	private String mUserName;
	private String mPassword;

	/**
	 * Try to handle an HTTP redirect after an autodiscover attempt.
	 */
	private OkHttpContext handleRedirect(OkHttpContext con, String data)
			throws Exception {
		if (con == null)
			return null;

		int code = con.getResponseCode();
		// Only 302, 301 and the controller's own redirect code trigger a redirect; any other
		// status returns the connection unchanged for the caller to judge.
		if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM || code == ActiveSyncController.HTTP_REDIRECT_REQUIRED) {
			String location = null;
			try {
				location = con.getHeaderField("Location");
				if (location == null) {
					// Falls back to X-MS-Location when no standard Location header is present.
					location = con.getHeaderField("X-MS-Location");
				}
			} catch (Exception e) { }

			// Only https targets are followed, compared without regard to case; an http or missing
			// location ends redirect handling.
			if (location != null && location.regionMatches(true, 0, "https://", 0, 8)) {
				LogClass.d(this.getClass(), "AutoDiscover Redirect " + location);

				redirection_count++;
				// Past the limit the redirect response itself is returned, so tryAutodiscover sees
				// a non-200 code and returns null.
				if (redirection_count <= MAX_REDIRECTS) {
					// Reuses the connection and posts the same request body to the new location,
					// which recurses through handleRedirect again.
					con = postAutodiscover(location, data, con);
				}

			}
		}

		return con;
	}

	/** POST an autodiscover request to the given URL */

	private OkHttpContext postAutodiscover(String url, String data, OkHttpContext con)
			throws Exception {

		if (con == null) {

			// Redirects are disabled on a fresh connection so redirect responses reach
			// handleRedirect, which applies the https and count rules; read timeout is three times
			// the connect timeout (20 s and 60 s).
			con = OkHttpContext.openConnection(null, url, true, null);
			con.client.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
			con.client.readTimeout(TIMEOUT * 3, TimeUnit.SECONDS);
			con.client.followRedirects(false);
			con.client.followSslRedirects(false);
			
			con.request.addHeader("Accept","*/*");
			con.request.addHeader("Accept-Language","en-us");
			con.request.addHeader("Authorization", basicAuthorization());

		} else {
			// A reused connection only needs a new URL and the Authorization header set again,
			// since getAutodiscover may have removed it.
			con.setUrl(url);
			con.request.header("Authorization", basicAuthorization());
		}

		if (url.length() > 0 && data.length() > 0)
			LogClass.d(AutoDiscover.class, ">>> AutoDiscover POST " + url + " " + data);

		// Sends the XML body as UTF-8 with a text/xml content type.
		OkHttpContext.postData(con, data.getBytes("utf-8"), "text/xml");

		return handleRedirect(con, data);
	}

	private String basicAuthorization() {
		// Encodes "user:password" with NO_WRAP so the header value contains no line breaks; the
		// user name is the full email address.
		return "Basic " + new String(Base64.encode( new StringBuilder(
				mUserName + ":" + mPassword).toString().getBytes(),
				Base64.NO_WRAP));
	}

	/** GET an autodiscover request to the given URL */

	private OkHttpContext getAutodiscover(String url, String data, OkHttpContext con)
			throws Exception {

		con.setUrl(url);
		// Turns a connection left over from a POST into a bodiless GET, and drops Authorization so
		// the plain-http request carries no credentials.
		con.body = null;
		con.request.removeHeader("Authorization");
		con.setRequestMethod("GET");

		if (url.length() > 0 && data.length() > 0)
			LogClass.d(AutoDiscover.class, ">>> AutoDiscover GET " + url);

		OkHttpContext.getResponse(con);

		return handleRedirect(con, data);
	}

	/**
	 * Autodiscover tries several URLs for the domain of the given address in
	 * turn: a POST to https://domain, a POST to https://autodiscover.domain and
	 * finally a GET to http://autodiscover.domain. Returns null if the server
	 * doesn't answer with 200 (OK).
	 */

	public Bundle tryAutodiscover(String email, String password) {
		OkHttpContext con = null;
		int code;

		XmlSerializer ser = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		bundle = new Bundle();

		// Starts as an error so any early exit or caught exception returns a bundle marked ERR.
		bundle.putInt(AUTO_DISCOVER_BUNDLE_ERROR_CODE, AUTO_DISCOVER_BUNDLE_ERROR_ERR);
		/*
		 * Create the request XML
		 */
		try {
			ser.setOutput(os, "UTF-8");
			ser.startDocument("UTF-8", null);
			ser.startTag(null, "Autodiscover");
			ser.attribute(null, "xmlns",
					"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006");
			ser.startTag(null, "Request");
			ser.startTag(null, "EMailAddress").text(email).endTag(null, "EMailAddress");
			ser.startTag(null, "AcceptableResponseSchema");
			ser.text(AUTO_DISCOVER_SCHEMA_PREFIX + "responseschema/2006");
			ser.endTag(null, "AcceptableResponseSchema");
			ser.endTag(null, "Request");
			ser.endTag(null, "Autodiscover");
			ser.endDocument();
			// The request has the form Autodiscover/Request with the email address and the 2006
			// mobilesync response schema as acceptable.
			String data = os.toString();

			mUserName = email;
			mPassword = password;
			
			int n = email.indexOf('@');
			// An address without '@' raises an exception that the outer catch turns into the ERR
			// bundle.
			if (n < 0) throw new RemoteException();

			String domain = email.substring(n + 1);

			InputStream is;

			/*
			 * First, POST to the domain itself
			 */
			try {

				con = postAutodiscover("https://" + domain + AUTO_DISCOVER_PAGE, data, null);
				is = con.getInputStream();

			} catch (Exception e) {

				LogClass.d(
						getClass(),
						con == null ? null : "HTTP Response: "
								+ con.getResponseCode()
								+ " "
								+ con.getResponseMessage(), e);
				// Each failed attempt logs the status when a connection exists and closes it
				// before the next attempt is tried.
				if (con != null)
					con.close();

				try {
					/*
					 * Try to auto construct the URL
					 */
					con = postAutodiscover("https://autodiscover." + domain + AUTO_DISCOVER_PAGE, data, con);
					is = con.getInputStream();

				} catch (Exception e2) {
					LogClass.d(
							getClass(),
							con == null ? null : "HTTP Response: "
									+ con.getResponseCode()
									+ " "
									+ con.getResponseMessage(), e2);
					if (con != null)
						con.close();

					try {
						con = getAutodiscover("http://autodiscover." + domain + AUTO_DISCOVER_PAGE, data, con);
						is = con.getInputStream();

					} catch (Exception e3) {
						LogClass.d(
								getClass(),
								con == null ? null : "HTTP Response: "
										+ con.getResponseCode()
										+ " "
										+ con.getResponseMessage(), e3);
						if (con != null)
							con.close();
						is = null;
					}
				}
			}

			/*
			 * Only a 200 (OK) response is interpreted
			 */
			code = con.getResponseCode();
			// Any other final status, including an unfollowed redirect, yields null rather than an
			// ERR bundle.
			if (code != OkHttpContext.HTTP_OK) {
				// the connection is closed in the finally block
				return null;
			}

			if (is != null) {
				try {
					String encoding = con.getContentEncoding();

					// The body is decompressed only when the server declares gzip content
					// encoding.
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int len;

					while ((len = is.read(buffer)) != -1) {
						baos.write(buffer, 0, len);
					}

					// The whole reply is buffered so it can be both logged as text and parsed from
					// a fresh stream.
					byte[] array = baos.toByteArray();

					ByteArrayInputStream bais = new ByteArrayInputStream(array);

					LogClass.d(AutoDiscover.class, "<<< AutoDiscover " + new String(array));

					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(bais, "UTF-8");

					// Parsing happens only if the first element is Autodiscover; otherwise the
					// bundle keeps its ERR code.
					if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
						if (parser.next() == XmlPullParser.START_TAG) {

							if (parser.getName().equals("Autodiscover")) {
								parseAutodiscover(parser);

								// Success is decided by the server host alone; email and display
								// name may be present even when the result stays ERR.
								if (bundle.getString(AUTO_DISCOVER_BUNDLE_SERVER) != null) {
									bundle.putInt(AUTO_DISCOVER_BUNDLE_ERROR_CODE, AUTO_DISCOVER_BUNDLE_ERROR_OK);
									bundle.putString(AUTO_DISCOVER_BUNDLE_USER, mUserName);
									bundle.putString(AUTO_DISCOVER_BUNDLE_PASS, mPassword);
									LogClass.d(AutoDiscover.class, "AutoDiscover User " + mUserName );
								}
							}
						}
					}

				} catch (XmlPullParserException e) {
					LogClass.d(AutoDiscover.class, null, e);
				} catch (Exception e) {
					LogClass.d(AutoDiscover.class, null, e);
				}
			}
		} catch (IllegalArgumentException e) {
			LogClass.d(AutoDiscover.class, null, e);
		} catch (IllegalStateException e) {
			LogClass.d(AutoDiscover.class, null, e);
		} catch (IOException e) {
			LogClass.d(AutoDiscover.class, null, e);
		} catch (Exception e) {
			LogClass.d(AutoDiscover.class, null, e);
		} finally {
			if (con != null)
				con.close();

		}

		// Reached on success and on every caught failure; the finally block has already closed the
		// connection.
		return bundle;
	}

	/**
	 * Reads one Server element up to its closing tag.
	 */
	void parseServer(XmlPullParser parser) throws XmlPullParserException, IOException {

		boolean mobileSync = false;

		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("Server")) {
				break;

			} else if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();

				if (name.equals("Type")) {

					// The flag stays set for the rest of this Server element, so a Url that
					// appears before its Type is ignored.
					if (parser.nextText().equals("MobileSync")) {
						mobileSync = true;
					}
				} else if (mobileSync && name.equals("Url")) {

					Uri uri = Uri.parse(parser.nextText().toLowerCase());
					bundle.putString(AUTO_DISCOVER_BUNDLE_SERVER, uri.getHost());
					LogClass.d(AutoDiscover.class, "AutoDiscover Server " + uri.getHost() );
				}
			}
		}
	}

	/**
	 * Each Server child of Settings is passed to parseServer, which consumes it through its end
	 * tag.
	 */
	void parseSettings(XmlPullParser parser) throws XmlPullParserException, IOException {

		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("Settings")) {
				break;

			} else if (type == XmlPullParser.START_TAG && parser.getName().equals("Server")) {

				parseServer(parser);
			}
		}
	}

	void parseAction(XmlPullParser parser) throws XmlPullParserException, IOException {

		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("Action")) {
				break;
			} else if (type == XmlPullParser.START_TAG) {

				String name = parser.getName();
				// Error and Redirect elements are recognized but read no values; their children
				// are skipped by this loop.
				if (name.equals("Error")) {

				} else if (name.equals("Redirect")) {

				} else if (name.equals("Settings")) {

					parseSettings(parser);
				}
			}
		}
	}

	/**
	 * Stores the EMailAddress and DisplayName texts in the bundle, where a later duplicate
	 * replaces an earlier one.
	 */
	void parseUser(XmlPullParser parser) throws XmlPullParserException, IOException {

		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("User")) {
				break;
			} else if (type == XmlPullParser.START_TAG) {

				String name = parser.getName();
				if (name.equals("EMailAddress")) {

					String email = parser.nextText();
					bundle.putString(AUTO_DISCOVER_BUNDLE_EMAIL, email);
					LogClass.d(AutoDiscover.class, "AutoDiscover Email " + email);

				} else if (name.equals("DisplayName")) {

					String dn = parser.nextText();
					bundle.putString(AUTO_DISCOVER_BUNDLE_DN, dn);
					LogClass.d(AutoDiscover.class, "AutoDiscover Display Name " + dn);

				}
			}
		}
	}

	/**
	 * Hands User and Action elements to their parsers; each returns positioned on its own end tag,
	 * so this loop resumes after it.
	 */
	void parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("Response")) {
				break;
			} else if (type == XmlPullParser.START_TAG) {

				String name = parser.getName();
				if (name.equals("User")) {

					parseUser(parser);

				} else if (name.equals("Action")) {

					parseAction(parser);
				}
			}
		}
	}

	void parseAutodiscover(XmlPullParser parser) throws XmlPullParserException, IOException {

		while (true) {
			// nextTag skips whitespace but throws on other text, which tryAutodiscover catches and
			// logs, leaving the ERR result.
			int type = parser.nextTag();
			if (type == XmlPullParser.END_TAG && parser.getName().equals("Autodiscover")) {
				break;
			} else if (type == XmlPullParser.START_TAG && parser.getName().equals("Response")) {
				parseResponse(parser);
			}
		}

	}

	/** We normally don't allow more than this many redirects */
	private static final int MAX_REDIRECTS = 20;

	/**
	 * Seconds; used for the connect timeout and, tripled, for the read timeout.
	 */
	private static int TIMEOUT = 20;

}
