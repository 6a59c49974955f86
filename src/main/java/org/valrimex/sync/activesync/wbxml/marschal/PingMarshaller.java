/*
 * Encodes a Ping request as WBXML and reads the status and heartbeat of a Ping reply into a new
 * Ping. marshal switches to the Ping code page and nests its elements: Ping holds
 * HeartbeatInterval and Folders, and Folders holds one Folder per folder with its Id and Class.
 * Each element opened with content is closed by a popElement, innermost first. unmarshal pulls
 * events from a WbxmlDecoder built on the ActiveSync lookup, acts only on text events, and
 * rethrows decoder failures as IOException.
 */
package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.Ping;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.PingCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.PingCodePageField;
import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * Marshals a Ping request (heartbeat, and each folder's id and class) and reads the status and
 * heartbeat of the reply.
 */
public class PingMarshaller implements Marshaller<Ping> {
    private static final CodePage CODEPAGE = new PingCodePage();

    @Override
    public void marshal(OutputStream os, Ping ping) throws IOException {
        WbxmlEncoder.switchCodePage(os, CODEPAGE);
        WbxmlEncoder.pushElement(os, PingCodePageField.Ping, true);
        // The interval goes out as decimal text in an inline-string leaf, so 480 is written as
        // "480". The String overload closes the leaf itself.
        WbxmlEncoder.pushElement(os, PingCodePageField.HeartbeatInterval, String.valueOf(ping.getHeartbeatInterval()));
        WbxmlEncoder.pushElement(os, PingCodePageField.Folders, true);
        for (Folder folder : ping.getFolders()) {
            WbxmlEncoder.pushElement(os, PingCodePageField.Folder, true);
            WbxmlEncoder.pushElement(os, PingCodePageField.Id, folder.getServerId());
            // If getFolderClass() returns null, the String overload writes an empty Class element
            // that needs no pop.
            WbxmlEncoder.pushElement(os, PingCodePageField.Class, folder.getType().getFolderClass());
            // Closes Folder. Id and Class closed themselves when they were written.
            WbxmlEncoder.popElement(os);
        }
        // Each END closes the innermost open element, so Folders must be closed before Ping.
        WbxmlEncoder.popElement(os);
        WbxmlEncoder.popElement(os);
    }

    @Override
    public Ping unmarshal(InputStream is) throws IOException {
        Ping ping = new Ping();
        try {
            WbxmlDecoder decoder = new WbxmlDecoder(is, ActiveSyncCodePageLookup.getInstance());
            for (WbxmlEvent event; (event = decoder.next()) != null; ) {
                // Start and end events carry no value, so only text events are looked at. A text
                // event's name is its enclosing element as the lookup names it.
                if (event.getCode() != WbxmlEvent.TEXT)
                    continue;
                if ("Status".equals(event.getElementName()))
                    ping.setStatus(decoder.text());
                else if ("HeartbeatInterval".equals(event.getElementName()))
                    ping.setHeartbeatInterval(Integer.parseInt(decoder.text()));
            }
        } catch (WbxmlDecoderException wde) {
            // Keeps the decoder exception as the cause, so callers only have to handle
            // IOException.
            throw new IOException("Exception raised unmarshalling: " + wde.getMessage(), wde);
        }
        // Fields missing from the reply keep the defaults of a new Ping.
        return ping;
    }
}
