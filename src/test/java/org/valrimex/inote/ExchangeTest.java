package org.valrimex.inote;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrimex.sync.activesync.control.AutoDiscover;
import org.valrimex.sync.activesync.standin.ActiveSyncServer;

/** The Exchange jobs through the app's own classes against the ActiveSync stand-in on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
   private ActiveSyncServer server;

   @Before
   public void start() throws Exception {
      server = new ActiveSyncServer(0, "secret");
   }

   @After
   public void stop() {
      server.stop();
   }

   @Test
   public void autodiscoverFillsTheServer() throws Exception {
      java.net.ServerSocket free = new java.net.ServerSocket(0);
      int port = free.getLocalPort();
      free.close();
      server.startHttps(port);
      Bundle found = new AutoDiscover().tryAutodiscover("ann@localhost:" + port, "secret");
      assertEquals(AutoDiscover.AUTO_DISCOVER_BUNDLE_ERROR_OK, found.getInt(AutoDiscover.AUTO_DISCOVER_BUNDLE_ERROR_CODE));
      assertEquals("localhost", found.getString(AutoDiscover.AUTO_DISCOVER_BUNDLE_SERVER));
      assertEquals("ann@localhost:" + port, found.getString(AutoDiscover.AUTO_DISCOVER_BUNDLE_EMAIL));
   }
}
