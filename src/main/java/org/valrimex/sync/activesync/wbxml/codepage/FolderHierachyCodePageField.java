/*
 * Maps FolderHierarchy element names, used by the FolderSync, FolderCreate, FolderDelete and
 * FolderUpdate messages, to WBXML tokens in page 7. Each constant registers itself with
 * ActiveSyncCodePageLookup from its constructor. ActiveSyncCodepages calls values() on this enum
 * explicitly so that the registration runs.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.FolderHierachyCodePageField</code>
 * <p>
 * ActiveSync FolderHierarchy Code Page (the enum name keeps the "Hierachy" spelling of its callers). Tokens from the MS-ASWBXML token table.
 */
public enum FolderHierachyCodePageField implements CodePageField {
    Folders(0x5),
    Folder(0x6),
    DisplayName(0x7),
    /**
     * Names such as ServerId, Status, SyncKey and Add also exist on other pages; the page number
     * keeps them apart. ServerId here has the key 7 << 8 | 0x8 = 0x708, while in AirSync it has
     * 0x0D.
     */
    ServerId(0x8),
    ParentId(0x9),
    Type(0xA),
    Response(0xB),
    Status(0xC),
    ContentClass(0xD),
    Changes(0xE),
    Add(0xF),
    Delete(0x10),
    Update(0x11),
    SyncKey(0x12),
    FolderCreate(0x13),
    FolderDelete(0x14),
    FolderUpdate(0x15),
    FolderSync(0x16),
    Count(0x17),
    Version(0x18);

    /**
     * Page 7, giving name keys such as "7:Folder".
     */
    public static final int NAMESPACE_IDX = 0x7;
    public static final String NAMESPACE_NAME = "FolderHierarchy";
    private final int idx;

    FolderHierachyCodePageField(final int theIndex) {
        idx = theIndex;
        // Registers both the token key and the name key.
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
