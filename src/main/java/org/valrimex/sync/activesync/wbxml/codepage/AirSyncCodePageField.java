/*
 * Maps AirSync element names to WBXML tokens in page 0, the page the Sync request is written in.
 * Each constant registers itself with ActiveSyncCodePageLookup while the enum initialises. The
 * marshaller names these constants directly when writing. When reading, it compares the decoder's
 * element names with these constant names.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.AirSyncCodePageField</code>
 * <p>
 * ActiveSync AirSync Code Page, the page of the Sync command. Tokens from the MS-ASWBXML token table.
 */
public enum AirSyncCodePageField implements CodePageField {
    Sync(0x5),
    Responses(0x6),
    /**
     * Add, Change, Delete and Fetch must keep the names of AirSyncCommand.CommandType, because the
     * marshaller converts between them with valueOf.
     */
    Add(0x7),
    Change(0x8),
    Delete(0x9),
    Fetch(0xA),
    SyncKey(0xB),
    ClientId(0xC),
    ServerId(0xD),
    Status(0xE),
    Collection(0xF),
    Class(0x10),
    /**
     * Token 0x11 has no constant, so a token lookup for it returns null.
     */
    CollectionId(0x12),
    GetChanges(0x13),
    MoreAvailable(0x14),
    WindowSize(0x15),
    Commands(0x16),
    Options(0x17),
    FilterType(0x18),
    Conflict(0x1B),
    Collections(0x1C),
    ApplicationData(0x1D),
    DeletesAsMoves(0x1E),
    Supported(0x20),
    SoftDelete(0x21),
    MIMESupport(0x22),
    MIMETruncation(0x23),
    Wait(0x24),
    Limit(0x25),
    Partial(0x26),
    ConversationMode(0x27),
    MaxItems(0x28),
    HeartbeatInterval(0x29);

    /**
     * Page 0, so a token key is the bare token: Sync gives 0 << 8 | 0x5 = 0x05, and its name key
     * is "0:Sync".
     */
    public static final int NAMESPACE_IDX = 0x0;
    public static final String NAMESPACE_NAME = "AirSync";
    private final int idx;

    AirSyncCodePageField(final int theIndex) {
        idx = theIndex;
        // Registration happens here, so a lookup finds nothing from this page until the enum has
        // been touched.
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
