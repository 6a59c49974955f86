/*
 * Holds the WBXML global token values that the encoder and decoder share, and turns a WBXML stream
 * into XML text for logging. convertWbxmlToXml builds its own lookup over the given page array and
 * runs a WbxmlDecoder with it. It writes each start or end event as a tag and each text event as
 * escaped text. Element names come from field, which joins a page's name and a token's string.
 */
package org.valrimex.sync.wbxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;

/**
 * The WBXML global tokens, and a converter to readable XML over a set of code pages (for logs).
 * Element names are written as "Namespace:Name".
 */
public class WBXML {
    public static final int SWITCH_PAGE = 0x00;
    public static final int END = 0x01;
    public static final int STR_I = 0x03;
    /**
     * Opaque data follows this token as an mb_u_int32 length and then that many raw bytes.
     */
    public static final int OPAQUE = 0xC3;
    /** Set on a tag token that has content. */
    public static final int CONTENT = 0x40;

    private final CodePage[] codepages;

    /**
     * @param codepages the code pages, indexed by page number; null for pages not known
     */
    public WBXML(CodePage[] codepages) {
        this.codepages = codepages;
    }

    /**
     * Whatever was converted before a failure is still written to os.
     */
    public void convertWbxmlToXml(InputStream is, OutputStream os) throws IOException, WbxmlDecoderException {
        WbxmlDecoder decoder = new WbxmlDecoder(is, new CodePageLookup() {
            @Override
            public CodePageField lookup(int codePage, int token) {
                // A page number past the array, or a null entry, gives null, and the decoder then
                // skips that element and everything inside it.
                CodePage page = codePage < codepages.length ? codepages[codePage] : null;
                // Checking the token first means a token the page does not know also gives null,
                // so it is skipped instead of being named "Page:null".
                return page == null || !page.codepageStrings.containsKey(token) ? null : field(page, token);
            }

            @Override
            public CodePageField lookup(int codePage, String name) {
                CodePage page = codePage < codepages.length ? codepages[codePage] : null;
                return page == null || !page.codepageTokens.containsKey(name) ? null : field(page, page.codepageTokens.get(name));
            }
        });
        Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        try {
            // The declaration is written even if the decoder fails on the first token.
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            for (WbxmlEvent event; (event = decoder.next()) != null; ) {
                if (event.getCode() == WbxmlEvent.START_TAG)
                    out.write("<" + event.getElementName() + ">");
                else if (event.getCode() == WbxmlEvent.END_TAG)
                    out.write("</" + event.getElementName() + ">");
                else
                    out.write(decoder.text().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
        } finally {
            // Flushing in finally sends out the text converted before a decoder exception. The
            // writer is not closed, so os stays open for the caller.
            out.flush();
        }
    }

    /**
     * Builds the name on each call from the page's maps rather than keeping a copy.
     */
    private static CodePageField field(final CodePage page, final int token) {
        return new CodePageField() {
            @Override
            public int getToken() {
                return token;
            }

            @Override
            public int getNameSpaceIndex() {
                return page.codePageIndex;
            }

            @Override
            public String getFieldName() {
                // For a page named "Ping" whose token maps to "Status", this gives "Ping:Status".
                return page.codePageName + ":" + page.codepageStrings.get(token);
            }

            @Override
            public String getNameSpace() {
                return page.codePageName;
            }
        };
    }
}
