/*
 * Maps Ping element names to WBXML tokens in page 0xD (13). Each constant registers itself with
 * ActiveSyncCodePageLookup while the enum initialises.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.PingCodePageField</code>
 * <p>
 * ActiveSync Ping Code Page. Tokens from the MS-ASWBXML token table.
 */
public enum PingCodePageField implements CodePageField {
    Ping(0x5),
    AutdState(0x6),
    /**
     * Status is 0x7 here but 0xE in AirSync; the page keeps them apart, giving the key 13 << 8 | 7
     * = 0xD07.
     */
    Status(0x7),
    HeartbeatInterval(0x8),
    Folders(0x9),
    Folder(0xA),
    Id(0xB),
    Class(0xC),
    MaxFolders(0xD);

    /**
     * Page 13, giving name keys such as "13:Folder".
     */
    public static final int NAMESPACE_IDX = 0xD;
    public static final String NAMESPACE_NAME = "Ping";
    private final int idx;

    PingCodePageField(final int theIndex) {
        idx = theIndex;
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        return idx;
    }

    @Override
    public String getFieldName() {
        return name();
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE_NAME;
    }

    @Override
    public int getNameSpaceIndex() {
        return NAMESPACE_IDX;
    }
}
