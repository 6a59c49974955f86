/*
 * Sends one outgoing mail as a WBXML ActiveSync request and reports whether the server answered
 * without error. The process method returns nothing; callers use processAction, which opens the
 * connection, sets the headers, encodes the mail and posts it.
 */
package org.valrimex.sync.activesync.control.handler;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.ComposeMail;
import org.valrimex.sync.activesync.wbxml.marschal.ComposeMailMarshaller;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class ComposeMailHandler extends AbstractHttpHandler<ComposeMail> {

    private static final ComposeMailMarshaller MARSHALLER = new ComposeMailMarshaller();
    
    @Override
    public ComposeMail process(ActiveSyncContext ctx) throws HandlerException {
        return null;
    }

    public boolean processAction(ActiveSyncContext ctx, ComposeMail mail) throws HandlerException { 
        try {
            // The command name and code come from the mail, so the same handler serves each
            // command the mail object reports.
            OkHttpContext newHttp = ctx.openConnection(createRequestURL(ctx, mail.getCommand(), mail.getCommandCode()));
            populateHeaders(ctx, newHttp);
            
            // write send mail wbxml data in separate output stream
            ByteArrayOutputStream composedMailData = new ByteArrayOutputStream();
            // The preamble must be written before the marshalled body so the stream forms a
            // complete WBXML document.
            WbxmlEncoder.writePreamble(composedMailData);
            MARSHALLER.marshal(composedMailData, mail);
            
            // send it to server
            HttpWbxmlUtils.postData(newHttp, composedMailData.toByteArray(), null);
            try {
                // The response body is not used; reading it only makes an error response raise an
                // exception.
                HttpWbxmlUtils.getResponse(newHttp); // just to handle exceptions
                
                // close current connection
                newHttp.close();
                
                return true;
            } catch (Exception e) {
                // send failed
                ctx.setLastStatusCode(newHttp.getResponseCode());
                LogClass.d( this.getClass(), OkHttpContext.getConnectionErrorResponse(newHttp), e);
                // The status reason is recorded only when no InterruptedIOException is in the
                // cause chain, so interrupted or timed-out sends keep the earlier reason.
                if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1) {
                    ctx.setLastStatusReason(newHttp.getResponseCode() + " " + newHttp.getResponseMessage());
                }
                newHttp.close();
                return false;
            }
        } catch (Throwable ex) {        	
            LogClass.d( this.getClass(), null, ex);
        }

        return false;
    }
}
