/*
 * Tests several library helpers. Serializer must round-trip objects as base64 text and give null
 * for bad input, and EvalClass must compute filter arithmetic and reject malformed expressions.
 * The default preferences must be the file named in the backup, and HttpUtils.downloadFile is run
 * against local MockWebServer instances for certificate checks, credentials sent on a challenge,
 * and multipart streams.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

   @Test
   public void serializerRoundTripsAndRejectsGarbage() {
      HashMap<String, Integer> map = new HashMap<String, Integer>();
      map.put("a", 1);
      // an equal object built the same way serializes alike (EditorClass compares recurrences so)
      HashMap<String, Integer> same = new HashMap<String, Integer>();
      same.put("a", 1);
      String text = Serializer.getString(map);
      // Two equal maps give the same text, so the text can be used to compare objects.
      assertEquals(text, Serializer.getString(same));
      // The output uses only base64 characters.
      assertTrue(text.matches("[A-Za-z0-9+/=]+"));
      Object back = Serializer.setString(text);
      // Reading the text back gives a new object equal to the original, not the same instance.
      assertNotSame(map, back);
      assertEquals(map, back);

      assertNull(Serializer.getString(null));
      assertNull(Serializer.setString(null));
      assertNull(Serializer.setString("not base64 at all!"));
      // Both text that is not base64 and well-formed base64 that holds no serialized object give
      // null instead of throwing.
      assertNull(Serializer.setString("AAAA"));
   }

   @Test
   public void evalComputesFilterDates() {
      // what Tools.formatCustomFilter leaves of "(%today%-%is_task%*86400000)/2 + -1" for a task
      assertEquals((1700000000000.0 - 86400000) / 2 - 1, EvalClass.eval("(1700000000000-1*86400000)/2 + -1"), 0);
      assertEquals(-6, EvalClass.eval("-(2+4)"), 0);
      // Each input must throw IllegalArgumentException: a placeholder that was not replaced, an
      // unclosed parenthesis, two numbers with no operator, and empty text.
      for (String bad : new String[] {"%today%+1", "2*(3", "1 2", ""}) {
         try {
            EvalClass.eval(bad);
            fail(bad);
         } catch (IllegalArgumentException expected) {
         }
      }
   }

   @Test
   public void defaultPreferencesAreTheFileTheBackupNames() {
      Context context = RuntimeEnvironment.getApplication();
      PreferenceWrapper.getDefaultSharedPreferences(context).edit().putString("_language", "de").commit();
      // Resolves the full path of the named preferences file. The key written above must appear in
      // it, proving the default preferences use that file.
      File file = new File(PreferenceWrapper.getSharedPreferencesFileName(context, "org.valrimex.inote_preferences"));
      assertTrue(StringClass.fileToString(file.getPath()).contains("_language"));
   }

   @Test
   public void downloadChecksCertificatesAndLendsCredentialsToItsOwnHostAlone() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      File file = new File(context.getCacheDir(), "download");
      File store = new File(context.getCacheDir(), "self.p12");
      // keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store. The test
      // stops here if it exits with anything but 0.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "self",
            "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").start();
      assertEquals(0, keytool.waitFor());
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(new FileInputStream(store), "secret".toCharArray());
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, "secret".toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      // Only key managers are set, because the server needs its own key and checks no client
      // certificates.
      ssl.init(factory.getKeyManagers(), null, null);
      MockWebServer selfSigned = new MockWebServer();
      selfSigned.useHttps(ssl.getSocketFactory(), false);
      selfSigned.enqueue(new MockResponse().setBody("forged"));
      // The self-signed certificate is not trusted, so the download fails and no file is left
      // behind.
      assertFalse(HttpUtils.downloadFile(context, selfSigned.url("/f").toString(), file.getPath()));
      assertFalse(file.exists());

      MockWebServer own = new MockWebServer(), other = new MockWebServer();
      for (MockWebServer server : new MockWebServer[] {own, other}) {
         // Each server first answers with a Basic challenge and then serves the body.
         server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"files\""));
         server.enqueue(new MockResponse().setBody("mine"));
      }
      // Credentials in the URL are sent only in answer to the challenge from that same host, and
      // the retry gets the body.
      assertTrue(HttpUtils.downloadFile(context, own.url("/f").toString().replace("//", "//ann:pw@"), file.getPath()));
      // fileToString returns the content with a trailing newline, although the body has none.
      assertEquals("mine\n", StringClass.fileToString(file.getPath()));
      assertFalse(HttpUtils.downloadFile(context, other.url("/f").toString(), file.getPath() + "2"));
      // The other host gets no credentials, so the 401 is final and the second queued response is
      // never requested.
      assertEquals(1, other.getRequestCount());
   }

   @Test
   public void multipartDownloadKeepsTheFirstPartAndFailsOnAReadError() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      File file = new File(context.getCacheDir(), "frame");
      // Two parts, each separated by the "frame" boundary.
      String parts = "--frame\r\nContent-Type: text/plain\r\n\r\nfirst\r\n--frame\r\nContent-Type: text/plain\r\n\r\nsecond\r\n";
      MockWebServer server = new MockWebServer();
      // For a multipart stream only the first part is saved, including the CRLF that comes before
      // the next boundary.
      server.enqueue(new MockResponse().setHeader("Content-Type", "multipart/x-mixed-replace;boundary=frame").setBody(parts));
      server.enqueue(new MockResponse().setHeader("Content-Type", "multipart/x-mixed-replace;boundary=frame").setBody(parts)
            .throttleBody(40, 3, TimeUnit.SECONDS));
      assertTrue(HttpUtils.downloadFile(context, server.url("/cam").toString(), file.getPath()));
      assertEquals("first\r\n", new String(Files.readAllBytes(file.toPath())));

      // the stream stalls after "fir"
      HttpUtils.READ_TIMEOUT = 1000;
      boolean saved = HttpUtils.downloadFile(context, server.url("/cam").toString(), file.getPath() + "2");
      HttpUtils.READ_TIMEOUT = 30 * 1000;
      assertFalse(saved);
      // A download that fails partway removes its partial file.
      assertFalse(new File(file.getPath() + "2").exists());
   }
}
