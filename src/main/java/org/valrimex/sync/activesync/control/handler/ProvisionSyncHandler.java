/*
 * Performs the ActiveSync Provision exchange. It sends the context's policy key, the remoteWipe
 * flag and a policy type chosen by protocol version, and returns the status, policy key and
 * remote-wipe value the server sends back. Any failure returns null and leaves the HTTP status
 * and, unless the call was interrupted, a reason in the context. If opening or posting fails, the
 * status code stays -1.
 */
package org.valrimex.sync.activesync.control.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.ProvisionSyncResponse;
import org.valrimex.sync.activesync.wbxml.marschal.ProvisionMarshaller;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class ProvisionSyncHandler extends AbstractHttpHandler<ProvisionSyncResponse> {

    private static final String COMMAND = "Provision";
    private static final ProvisionMarshaller MARSHALLER = new ProvisionMarshaller();

    /**
     * The remote-wipe flag set here is sent with the next request, so it must be set before
     * process.
     */
    public boolean getRemoteWipe() {
        return remoteWipe;
    }

    public void setRemoteWipe(boolean remoteWipe) {
        this.remoteWipe = remoteWipe;
    }

    private boolean remoteWipe;

    @Override
    public ProvisionSyncResponse process(ActiveSyncContext context) throws HandlerException {
        // Clears the previous outcome so the caller sees only what this call records.
        context.setLastStatusCode(-1);
        context.setLastStatusReason(null);

        try {
            OkHttpContext connection = context.openConnection(createRequestURL(context, COMMAND, 20));
            populateHeaders(context, connection);

            HttpWbxmlUtils.postData(connection, createRequest(context), null);

            try {
                // The finally block still records the response code and closes the connection
                // after a successful return.
                return unmarshal(HttpWbxmlUtils.getResponse(connection));
            } catch (Exception ex) {
                LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(connection), ex);
                // No reason is recorded when the cause chain holds an InterruptedIOException.
                if (ExceptionUtils.indexOfType(ex, InterruptedIOException.class) == -1)
                    context.setLastStatusReason(connection.getResponseCode() + " " + connection.getResponseMessage());
            } finally {
                context.setLastStatusCode(connection.getResponseCode());
                connection.close();
            }
        } catch (IOException e) {
            // Errors from opening or posting land here before any response code is recorded, so
            // the code stays -1.
            LogClass.d(getClass(), null, e);
            if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1)
                context.setLastStatusReason(e.getMessage());
        }

        return null;
    }

    private byte[] createRequest(ActiveSyncContext context) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(stream);

        ProvisionSyncResponse provision = new ProvisionSyncResponse();
        provision.setPolicyKey(context.getPolicyKey());
        provision.setRemoteWipe(remoteWipe);

        // Protocol versions below 12.0 use the WAP provisioning format
        if (ActiveSyncContext.isBelowVersion(context.getAttribute("ACTIVESYNC_PROTOCOL_VERSION"), "12.0"))
            provision.setPolicyType("MS-WAP-Provisioning-XML");
        else
            provision.setPolicyType("MS-EAS-Provisioning-WBXML");

        MARSHALLER.marshal(stream, provision);

        return stream.toByteArray();
    }

    /**
     * Copies only the status, policy key and remote-wipe flag into a new object, so no other
     * parsed field reaches the caller.
     */
    private ProvisionSyncResponse unmarshal(InputStream is) throws IOException {
        ProvisionSyncResponse response = new ProvisionSyncResponse();
        ProvisionSyncResponse parsed = MARSHALLER.unmarshal(is);
        response.setStatus(parsed.getStatus());
        response.setPolicyKey(parsed.getPolicyKey());
        response.setRemoteWipe(parsed.getRemoteWipe());

        return response;
    }

}
