/*
 * Sends an ActiveSync Ping that asks the server to watch the given folders for one heartbeat, and
 * returns the parsed Ping reply. processAction keeps the open connection in a field so cancel can
 * disconnect it while the call is waiting. A deadline five seconds after the start lets a failure
 * that comes later be reported as a Ping with status "1", while an earlier failure returns null.
 * Interruptions are always rethrown to the caller. The inherited process method only returns null,
 * so callers use processAction.
 */
package org.valrimex.sync.activesync.control.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.Ping;
import org.valrimex.sync.activesync.wbxml.marschal.PingMarshaller;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class PingHandler extends AbstractHttpHandler<Ping> {

    private static final String COMMAND = "Ping";
    private static final PingMarshaller MARSHALLER = new PingMarshaller();
    /**
     * Connection of the Ping in progress, read by cancel.
     */
    private OkHttpContext connection;
    /**
     * Deadline set by processAction; checkRetryStatus reads it, so it must run after processAction
     * has started.
     */
    private Calendar timeout;

    /**
     * Copies the field to a local first so a concurrent change cannot slip in between the null
     * check and disconnect; any error while disconnecting is ignored.
     */
    public void cancel() {
        try {
            OkHttpContext connection = this.connection;
            if (connection != null)
                connection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Returns a Ping with status "1" once the five-second deadline has passed, otherwise null.
     */
    public Ping checkRetryStatus() {
        // Compare current time versus Ping timeout
        if (timeout.getTime().before(new Date())) {
            Ping ping = new Ping();
            ping.setStatus("1");
            return ping;
        } else {
            return null;
        }
    }

    public Ping processAction(ActiveSyncContext context, int heartbeat, ArrayList<Folder> folders) throws HandlerException, InterruptedIOException {
        try {
            timeout = Calendar.getInstance();
            timeout.add(Calendar.SECOND, 5);
            OkHttpContext connection = context.openConnection(createRequestURL(context, COMMAND, 18));
            this.connection = connection;
            // The heartbeat is in seconds. The server answers a quiet heartbeat only when it ends, so
            // the read waits 30 s longer: 480 gives 510000 ms.
            connection.client.readTimeout((heartbeat + 30) * 1000, TimeUnit.MILLISECONDS);
            try {
                populateHeaders(context, connection);
                HttpWbxmlUtils.postData(connection, createRequest(context, heartbeat, folders), null);
                try {
                    // Interruptions are rethrown; other decode failures are logged and the method
                    // falls through to return null.
                    return MARSHALLER.unmarshal(HttpWbxmlUtils.getResponse(connection));
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (Exception ex) {
                    LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(connection), ex);
                }
            } finally {
                // Closes the connection on every path out of the request, including the successful
                // return.
                connection.close();
            }
            this.connection = null;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (Throwable e) {
            // Failure example: an error 7 s after the start returns status "1", while one after 2
            // s returns null.
            LogClass.d(getClass(), null, e);

            // Stop here if we timedout
            Ping r = checkRetryStatus();
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Encodes the heartbeat and every given folder into one WBXML Ping request.
     */
    private byte[] createRequest(ActiveSyncContext context, int heartbeat, ArrayList<Folder> folders) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(stream);

        Ping ping = new Ping();
        ping.setHeartbeatInterval(heartbeat);
        ping.getFolders().addAll(folders);

        MARSHALLER.marshal(stream, ping);
        return stream.toByteArray();
    }

    @Override
    public Ping process(ActiveSyncContext context) throws HandlerException {
        return null;
    }
}
