package org.valrimex.sync.wbxml;

/**
 *
 * The code page lookup is used on the decoder to decode Activesync docs.
 * All active sync docs are encoded in WBXML format.
 */

public interface CodePageLookup {
    /**
     * looks up a code page field from codePage and token
     * @param codePage   the code page index
     * @param token      the token within the code page
     * @return the code page field
     */
    CodePageField lookup(int codePage, int token);

    /**
     * looks up a code page field from code page and name
     * @param codePage   the code page index
     * @param name       the field name
     * @return the code page field
     */
    CodePageField lookup(int codePage, String name);
}
