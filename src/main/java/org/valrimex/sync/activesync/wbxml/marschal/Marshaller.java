package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface that should be implemented by all marshallers to and from the
 * WBXML format, only those supported.
 */
public interface Marshaller<T>
{
    /**
     * Marshals the specified object to WBXML format from the specified 
     * output stream.
     * @param os The stream to marshal to.
     * @param object The object to marshal.
     * @throws IOException in the event of an I/O error occurring.
     */
    void marshal(OutputStream os, T object) throws IOException;
    /**
     * Marshals the specified object from WBXML format from the specified 
     * input stream.
     * @param is The stream to marshal from.
     * @return The object that has been unmarshalled.
     * @throws IOException in the event of an I/O error occurring.
     */
    T unmarshal(InputStream is) throws IOException;
}
