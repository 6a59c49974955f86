package org.valrimex.sync.activesync.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.wbxml.WBXML;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;

/**
 * Passes requests and responses straight through, and when DEBUG is set also logs the WBXML body
 * decoded as XML and, with DEBUG_WBXML, as hex.
 */
public class HttpWbxmlUtils extends OkHttpContext {
    private static WBXML wbxml = new WBXML(ActiveSyncCodepages.CODEPAGES);
    public static boolean DEBUG = false;
    public static boolean DEBUG_WBXML = false;

    public static void postData(OkHttpContext http, byte[] data, String contentType) throws IOException {
        if (DEBUG) {
            // first try to convert it to xml for friendly output
            ByteArrayOutputStream convertedData = new ByteArrayOutputStream();
            try {
                // A body that fails to decode is still logged, as whatever partial or empty XML
                // was produced.
                wbxml.convertWbxmlToXml(new ByteArrayInputStream(data), convertedData);
            } catch (Exception e) {
                // ignore the exception - logging only
            }
            LogClass.d(HttpWbxmlUtils.class, ">>> " + convertedData.toString());
            
            if (DEBUG_WBXML && data.length > 0) {
                // we have WBXML and we have DEBUG enabled - log WBXML contents in HEX format
                String hexFormat = "%0" + (data.length << 1) + "X"; // length = data.length * 2
                // Signum 1 keeps a first byte of 0x80 or more from being read as negative, which
                // would print a minus sign.
                LogClass.d(HttpWbxmlUtils.class, ">>> WBXML " + String.format(hexFormat, new BigInteger(1, data)));
            }
        }
        
        // execute regular request
        OkHttpContext.postData(http, data, contentType);
    }
    
    /**
     * With DEBUG on, the whole response is buffered in memory and a new stream over that copy is
     * returned instead of the connection stream.
     */
    public static InputStream getResponse(OkHttpContext http) throws IOException {
        InputStream in = OkHttpContext.getResponse(http);
        
        if (DEBUG) {
            // must save the input so we have two instances of the same data - inputStream is NOT resettable!
            byte[] savedData = WbxmlDecoder.toByteArray(in);
            
            // try to convert the content in readable form so it can be logged
            InputStream savedDataStream = new ByteArrayInputStream(savedData);
            if (savedDataStream.markSupported()) {
                // Mark at position 0, so the reset below rewinds to the start after the decoder
                // has consumed the copy.
                savedDataStream.mark(savedData.length);
            }
            ByteArrayOutputStream convertedData = new ByteArrayOutputStream();
            try {
                wbxml.convertWbxmlToXml(savedDataStream, convertedData);
            } catch (Exception e) {
                // ignore the exception - logging only
            }
            LogClass.d(HttpWbxmlUtils.class, "<<< " + convertedData.toString());
            
            if (DEBUG_WBXML && savedData.length > 0) {
                // we have WBXML and we have DEBUG enabled - log WBXML contents in HEX format
                String hexFormat = "%0" + (savedData.length << 1) + "X"; // length = data.length * 2
                LogClass.d(HttpWbxmlUtils.class, "<<< WBXML " + String.format(hexFormat, new BigInteger(1, savedData)));
            }
            
            // reset the stream so the internal logic is able to read the data as fresh
            savedDataStream.reset();
            
            return savedDataStream;
        } else {
            return in;
        }
    }
}
