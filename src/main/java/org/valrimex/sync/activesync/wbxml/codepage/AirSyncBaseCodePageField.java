/*
 * Maps each AirSyncBase element name to its WBXML token in page 0x11. Every constant registers
 * itself with ActiveSyncCodePageLookup while the enum initialises, after which the element can be
 * found by page and token or by page and name. The element name is the constant name itself.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.AirSyncBaseCodePageField</code>
 * <p>
 * ActiveSync AirSyncBase Code Page: body preferences, bodies and attachments. Tokens from the MS-ASWBXML token table.
 */
public enum AirSyncBaseCodePageField implements CodePageField {
    /**
     * Tokens 0x9 and below 0x5 have no constant, so a token lookup for them returns null.
     */
    BodyPreference(0x5),
    Type(0x6),
    TruncationSize(0x7),
    AllOrNone(0x8),
    Body(0xA),
    Data(0xB),
    EstimatedDataSize(0xC),
    Truncated(0xD),
    Attachments(0xE),
    Attachment(0xF),
    DisplayName(0x10),
    FileReference(0x11),
    Method(0x12),
    ContentId(0x13),
    ContentLocation(0x14),
    IsInline(0x15),
    NativeBodyType(0x16),
    ContentType(0x17),
    Preview(0x18),
    BodyPartPreference(0x19),
    BodyPart(0x1A),
    Status(0x1B);

    /**
     * Page 0x11 is 17, so the token key is 17 << 8 | token; Type, for example, gives 0x1106 and
     * the name key "17:Type".
     */
    public static final int NAMESPACE_IDX = 0x11;
    public static final String NAMESPACE_NAME = "AirSyncBase";
    private final int idx;

    AirSyncBaseCodePageField(final int theIndex) {
        idx = theIndex;
        // Registration happens in this constructor, so these fields are found only once the enum
        // has been initialised.
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        return idx;
    }

    @Override
    public String getFieldName() {
        // The constant name is both the written element name and the name lookup key, so renaming
        // a constant changes both.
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
