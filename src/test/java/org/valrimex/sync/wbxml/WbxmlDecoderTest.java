/*
 * Builds small ActiveSync WBXML documents with WbxmlEncoder and checks the events WbxmlDecoder
 * reads back. events() flattens each event to its code and element name, plus the text for text
 * events. The expected lists show code 1 opening an element, 3 carrying text and 2 closing it. One
 * test switches code page inside an open element; the other mixes in an element of a page with no
 * table, then truncates the data.
 */
package org.valrimex.sync.wbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.EmailCodePageField;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class WbxmlDecoderTest {
    private static final CodePage AIRSYNC = ActiveSyncCodepages.CODEPAGES[AirSyncCodePageField.NAMESPACE_IDX];

    private static List<String> events(byte[] data) throws Exception {
        WbxmlDecoder decoder = new WbxmlDecoder(new ByteArrayInputStream(data), ActiveSyncCodePageLookup.getInstance());
        List<String> out = new ArrayList<>();
        // next() returns null once the data is used up, which ends the loop.
        for (WbxmlEvent e; (e = decoder.next()) != null; )
            out.add(e.getCode() + " " + e.getElementName() + (e.getCode() == WbxmlEvent.TEXT ? " " + decoder.text() : ""));
        return out;
    }

    @Test
    public void pageSwitchInsideElement() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        WbxmlEncoder.switchCodePage(os, AIRSYNC);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ApplicationData, true);
        WbxmlEncoder.switchCodePage(os, ActiveSyncCodepages.CODEPAGES[EmailCodePageField.NAMESPACE_IDX]);
        // Subject's token is MoreAvailable's on the AirSync page
        WbxmlEncoder.pushElement(os, EmailCodePageField.Subject, "Hi");
        // With false, Read has no content, so it decodes as an open directly followed by its
        // close, with no text event.
        WbxmlEncoder.pushElement(os, EmailCodePageField.Read, false);
        WbxmlEncoder.popElement(os);
        // Subject must decode under the Email page even though its token is MoreAvailable's on
        // AirSync, and ApplicationData still closes last, so the page switch does not change which
        // element is open.
        assertEquals(Arrays.asList("1 ApplicationData", "1 Subject", "3 Subject Hi", "2 Subject",
                "1 Read", "2 Read", "2 ApplicationData"), events(os.toByteArray()));
    }

    @Test
    public void unknownTokenSkipsItsElement() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        WbxmlEncoder.switchCodePage(os, AIRSYNC);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Sync, true);
        // An element of page 22, which has no table here, holding a known AirSync token
        os.write(new byte[] {0x00, 0x16, 0x49, 0x00, 0x00, 0x4E, 0x03, 'x', 0x00, 0x01, 0x01});
        // No event is expected between Sync and this Status, so the unknown element and everything
        // it holds are skipped.
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Status, "1");
        WbxmlEncoder.popElement(os);
        byte[] data = os.toByteArray();
        assertEquals(Arrays.asList("1 Sync", "1 Status", "3 Status 1", "2 Status", "2 Sync"), events(data));

        try {
            // Without the last byte, written by the final popElement, the data ends while Sync is
            // still open.
            events(Arrays.copyOf(data, data.length - 1));
            fail("an open element at the end of the data is an error");
        } catch (WbxmlDecoderException expected) {
        }
    }
}
