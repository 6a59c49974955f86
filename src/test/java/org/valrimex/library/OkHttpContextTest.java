/*
 * Runs OkHttpContext against a MockWebServer. One test posts a request, lets it follow a 302
 * redirect and has getResponse un-gzip the body; the other shows that an error status makes
 * getResponse throw while the status stays readable, and that setUrl lets the same object send a
 * new request.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpContextTest {
   /**
    * A fresh server for each test: start() opens it before the test and stop() shuts it down
    * after.
    */
   private MockWebServer server;

   @Before
   public void start() throws IOException {
      server = new MockWebServer();
      server.start();
   }

   @After
   public void stop() throws IOException {
      server.shutdown();
   }

   private static String read(InputStream in) throws IOException {
      // Reads the whole response body into a String.
      return SystemClass.copyInputToString(in);
   }

   @Test
   public void followsRedirectsAndGunzips() throws Exception {
      Buffer gzipped = new Buffer();
      // Closing the sink in try-with-resources flushes it and writes the gzip trailer into the
      // buffer, so the body below is a complete gzip stream.
      try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
         sink.writeUtf8("<ok/>");
      }
      // Replies are served in order: the 302 answers /start and sends the client on to /next,
      // which returns the gzipped body.
      server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
      server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));

      // The first argument is left null for this test.
      OkHttpContext http = OkHttpContext.openConnection(null, server.url("/start").toString(), true, null);
      // the sync handlers ask for gzip themselves, so okhttp leaves the body to getResponse
      http.setRequestProperty("Accept-Encoding", "gzip");
      OkHttpContext.postData(http, "<q/>".getBytes("UTF-8"), "text/xml");
      // The Content-Encoding gzip header makes getResponse hand back the decoded "<ok/>" rather
      // than the compressed bytes.
      assertEquals("<ok/>", read(OkHttpContext.getResponse(http)));
      assertEquals(OkHttpContext.HTTP_OK, http.getResponseCode());
      // Both requests reached the server in order, so the one getResponse call followed the
      // redirect.
      assertEquals("/start", server.takeRequest().getPath());
      assertEquals("/next", server.takeRequest().getPath());
      http.close();
   }

   @Test
   public void errorCodeThrowsAndStaysReadable() throws Exception {
      // The 449 reply comes first; "again" waits for the retry.
      server.enqueue(new MockResponse().setResponseCode(449).setBody("retry"));
      server.enqueue(new MockResponse().setBody("again"));

      OkHttpContext http = OkHttpContext.openConnection(null, server.url("/sync").toString(), false, null);
      // No content type is given, so postData is called with null.
      OkHttpContext.postData(http, new byte[] {3, 1}, null);
      try {
         OkHttpContext.getResponse(http);
         fail("449 read as success");
      } catch (IOException expected) {
      }
      // The code is still 449 after the exception, and only one request was made, so reading the
      // code does not send the request again.
      assertEquals(449, http.getResponseCode());
      assertEquals(1, server.getRequestCount());

      // reusable with a new URL, as AutoDiscover's redirects and fallbacks do
      http.setUrl(server.url("/retry").toString());
      // After setUrl, getResponse sends a second request, as the count of 2 shows, and reads the
      // queued "again".
      assertEquals("again", read(OkHttpContext.getResponse(http)));
      assertEquals(2, server.getRequestCount());
   }
}
