/*
 * Maps the ComposeMail element names used for sending, replying to and forwarding mail to their
 * WBXML tokens in page 0x15. Like the other field enums, each constant registers itself with
 * ActiveSyncCodePageLookup as the enum initialises.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.ComposeMailCodePageField</code>
 * <p>
 * ActiveSync ComposeMail Code Page: SendMail, SmartForward and SmartReply. Tokens from the MS-ASWBXML token table.
 */
public enum ComposeMailCodePageField implements CodePageField {
    SendMail(0x5),
    SmartForward(0x6),
    SmartReply(0x7),
    SaveInSentItems(0x8),
    ReplaceMime(0x9),
    /**
     * Token 0xA has no constant, so a token lookup for it returns null.
     */
    Source(0xB),
    FolderId(0xC),
    ItemId(0xD),
    LongId(0xE),
    InstanceId(0xF),
    Mime(0x10),
    ClientId(0x11),
    Status(0x12),
    AccountId(0x13);

    /**
     * Page 0x15 is 21; Mime, for example, has the token key 0x15 << 8 | 0x10 = 0x1510 and the name
     * key "21:Mime".
     */
    public static final int NAMESPACE_IDX = 0x15;
    public static final String NAMESPACE_NAME = "ComposeMail";
    private final int idx;

    ComposeMailCodePageField(final int theIndex) {
        idx = theIndex;
        // Runs once per constant during enum initialisation.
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
