/*
 * Describes one WBXML code page entry: token, name and namespace.
 */
package org.valrimex.sync.wbxml;

public interface CodePageField {
    int getToken();
    int getNameSpaceIndex();
    String getFieldName();
    String getNameSpace();
}
