package org.valrimex.sync.wbxml.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.WBXML;

/**
 * Writes WBXML tokens straight to a stream. It keeps no state: the caller switches code pages
 * before pushing fields of another page, and pops each element pushed with content.
 */
public final class WbxmlEncoder {

    private WbxmlEncoder() {
    }

    /**
     * WBXML 1.3, unknown public identifier, UTF-8, empty string table.
     */
    public static void writePreamble(OutputStream os) throws IOException {
        os.write(new byte[] {0x03, 0x01, 0x6A, 0x00});
    }

    public static void switchCodePage(OutputStream os, CodePage codePage) throws IOException {
        os.write(WBXML.SWITCH_PAGE);
        os.write(codePage.getCodePageIndex());
    }

    /**
     * An element pushed without content is complete; one with content needs popElement.
     */
    public static void pushElement(OutputStream os, CodePageField field, boolean hasContent) throws IOException {
        os.write(field.getToken() | (hasContent ? WBXML.CONTENT : 0));
    }

    /**
     * A whole leaf holding an inline string; null text writes an empty element.
     */
    public static void pushElement(OutputStream os, CodePageField field, String text) throws IOException {
        pushElement(os, field, text != null);
        if (text != null) {
            os.write(WBXML.STR_I);
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.write(0);
            popElement(os);
        }
    }

    /**
     * A whole leaf holding opaque data.
     */
    public static void pushElement(OutputStream os, CodePageField field, byte[] data) throws IOException {
        pushElement(os, field, true);
        os.write(WBXML.OPAQUE);
        writeInt(os, data.length);
        os.write(data);
        popElement(os);
    }

    public static void popElement(OutputStream os) throws IOException {
        os.write(WBXML.END);
    }

    /**
     * mb_u_int32: seven bits a byte, most significant first, the high bit set on all but the last.
     */
    private static void writeInt(OutputStream os, int value) throws IOException {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (value >>> shift != 0) {
                os.write(value >>> shift & 0x7F | 0x80);
            }
        }
        os.write(value & 0x7F);
    }
}
