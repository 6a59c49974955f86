package org.valrimex.sync.wbxml.decoder;

/**
 * A start tag, an end tag or a text, with the name of its element (for a text, the enclosing one).
 */
public class WbxmlEvent {
    public static final int START_TAG = 1;
    public static final int END_TAG = 2;
    public static final int TEXT = 3;

    private final int code;
    private final String elementName;

    public WbxmlEvent(int code, String elementName) {
        this.code = code;
        this.elementName = elementName;
    }

    public int getCode() {
        return code;
    }

    public String getElementName() {
        return elementName;
    }
}
