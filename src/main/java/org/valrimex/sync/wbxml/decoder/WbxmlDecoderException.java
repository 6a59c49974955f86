package org.valrimex.sync.wbxml.decoder;

/**
 * Thrown when a WBXML document is malformed or uses a construct the decoder does not support.
 */
public class WbxmlDecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public WbxmlDecoderException(String message) {
        super(message);
    }
}
