/*
 * Turns a WBXML byte stream into start, end and text events that the caller pulls one at a time.
 * The first call to next() reads and discards the header. Each later call reads tokens until one
 * of them yields an event. Three fields carry the state between calls: a stack of open elements
 * used to name end tags, an end event held back for an element without content, and a depth count
 * for unknown elements being skipped. text() gives the value of the most recent text event, so it
 * has to be read before the next call to next(). Malformed or truncated input raises
 * WbxmlDecoderException.
 */
package org.valrimex.sync.wbxml.decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.CodePageLookup;
import org.valrimex.sync.wbxml.WBXML;

/**
 * Reads a WBXML document as a series of events. Tags are named through the lookup; an element
 * whose token the lookup does not know is skipped with everything inside it. An element without
 * content gives a start and an end event. String tables, entities, attributes and extensions are
 * not supported.
 */
public class WbxmlDecoder {
    private final InputStream in;
    private final CodePageLookup lookup;
    /**
     * Known elements with content that are still open. The innermost one is on top and names the
     * next END and any text.
     */
    private final Deque<CodePageField> open = new ArrayDeque<>();
    private boolean headerRead;
    private int page;
    /**
     * Set for a known element without content. Its end event is returned at the start of the
     * following call, before more bytes are read.
     */
    private CodePageField pendingEnd;
    /**
     * Number of unknown elements with content still open. While it is above zero, tags and text
     * are dropped.
     */
    private int skipDepth;
    private String text;

    public WbxmlDecoder(InputStream in, CodePageLookup lookup) {
        this.in = in;
        this.lookup = lookup;
    }

    /**
     * Returns the next event, or null at the end of the document.
     */
    public WbxmlEvent next() throws IOException, WbxmlDecoderException {
        if (!headerRead) {
            readHeader();
            headerRead = true;
        }
        if (pendingEnd != null) {
            WbxmlEvent end = new WbxmlEvent(WbxmlEvent.END_TAG, pendingEnd.getFieldName());
            pendingEnd = null;
            return end;
        }
        for (int token; (token = in.read()) != -1; ) {
            String value = null;
            if (token == WBXML.SWITCH_PAGE) {
                // The page stays in force for all following tags until the next SWITCH_PAGE.
                page = readByte();
                continue;
            } else if (token == WBXML.END) {
                // An END inside skipped content closes one skipped level and produces no event.
                if (skipDepth > 0) {
                    skipDepth--;
                    continue;
                }
                if (open.isEmpty())
                    throw new WbxmlDecoderException("END with no open element");
                return new WbxmlEvent(WbxmlEvent.END_TAG, open.pop().getFieldName());
            } else if (token == WBXML.STR_I) {
                value = readString();
            } else if (token == WBXML.OPAQUE) {
                // The opaque length is read as an mb_u_int32, and the bytes are decoded as UTF-8
                // text.
                value = new String(readBytes(readInt()), StandardCharsets.UTF_8);
            } else if ((token & 0x3F) < 5 || (token & 0x80) != 0) {
                throw new WbxmlDecoderException("Unsupported token 0x" + Integer.toHexString(token));
            } else {
                boolean hasContent = (token & WBXML.CONTENT) != 0;
                // Inside skipped content no lookup is made, so every nested tag is handled as
                // unknown.
                CodePageField field = skipDepth > 0 ? null : lookup.lookup(page, token & 0x3F);
                if (field == null) {
                    // Only an unknown element with content adds a level, since one without content
                    // gets no END. Example: unknown A with content holding an empty B gives depth
                    // 1, B is ignored, and A's END brings the depth back to 0.
                    if (hasContent)
                        skipDepth++;
                    continue;
                }
                if (hasContent)
                    open.push(field);
                else
                    pendingEnd = field;
                return new WbxmlEvent(WbxmlEvent.START_TAG, field.getFieldName());
            }
            if (skipDepth > 0)
                continue;
            // Text must sit inside a known element, because the event is named after it.
            if (open.isEmpty())
                throw new WbxmlDecoderException("Text outside an element");
            text = value;
            return new WbxmlEvent(WbxmlEvent.TEXT, open.peek().getFieldName());
        }
        // Running out of bytes with elements still open is an error. A clean end returns null.
        if (!open.isEmpty() || skipDepth > 0)
            throw new WbxmlDecoderException("Unexpected end of data");
        return null;
    }

    /**
     * The text of the last text event.
     */
    public String text() {
        return text;
    }

    /**
     * Reads the stream to its end in 8 KB chunks. It does not close the stream.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void readHeader() throws IOException, WbxmlDecoderException {
        readByte(); // version
        // A zero public identifier means a string table index follows, which is read and
        // discarded.
        if (readInt() == 0) // public identifier given as a string table index
            readInt();
        readInt(); // charset, taken as UTF-8
        // The string table is read only to move past it. No token here refers to it.
        readBytes(readInt()); // string table
    }

    private int readByte() throws IOException, WbxmlDecoderException {
        int b = in.read();
        if (b == -1)
            throw new WbxmlDecoderException("Unexpected end of data");
        return b;
    }

    private int readInt() throws IOException, WbxmlDecoderException {
        int value = 0;
        int b;
        do {
            b = readByte();
            // Seven bits per byte, high bit meaning more bytes follow. For example, 0x81 0x20
            // gives (1 << 7) | 0x20 = 160.
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) != 0);
        return value;
    }

    private byte[] readBytes(int length) throws IOException, WbxmlDecoderException {
        byte[] data = new byte[length];
        for (int off = 0, n; off < length; off += n) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full.
            n = in.read(data, off, length - off);
            if (n == -1)
                throw new WbxmlDecoderException("Unexpected end of data");
        }
        return data;
    }

    private String readString() throws IOException, WbxmlDecoderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The terminating zero byte is consumed but not included in the string.
        for (int b; (b = readByte()) != 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}
