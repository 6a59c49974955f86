package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.valrimex.sync.activesync.model.ComposeMail;
import org.valrimex.sync.activesync.wbxml.codepage.ComposeMailCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.ComposeMailCodePageField;
import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * Marshals a mail to send under the element its command names (SendMail, SmartReply or
 * SmartForward). The MIME text goes as opaque data, as the protocol asks.
 */
public class ComposeMailMarshaller {
    private static final CodePage CODEPAGE = new ComposeMailCodePage();

    public void marshal(OutputStream os, ComposeMail mail) throws IOException {
        WbxmlEncoder.switchCodePage(os, CODEPAGE);
        WbxmlEncoder.pushElement(os, ComposeMailCodePageField.valueOf(mail.getCommand()), true);
        WbxmlEncoder.pushElement(os, ComposeMailCodePageField.ClientId, mail.getClientId());
        WbxmlEncoder.pushElement(os, ComposeMailCodePageField.Mime, mail.getMime().getBytes(StandardCharsets.UTF_8));
        WbxmlEncoder.popElement(os);
    }
}
