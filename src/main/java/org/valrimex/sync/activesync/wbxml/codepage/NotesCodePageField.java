package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.NotesCodePageField</code>
 * <p>
 * ActiveSync Notes Code Page
 *
 */

public enum NotesCodePageField implements CodePageField {
    /**
     *  The subject of the note.
     */
    Subject(0x5),

    /**
     * The message class of the note.
     */
    MessageClass(0x6),

    /**
     * Last modification date of note.
     */
    LastModifiedDate(0x7),

    /**
     * Categories associated with a note.
     */
    Categories(0x8),

    /**
     * A category for this note.
     */
    Category(0x9);

    /**
     * Code page 23 (0x17), sent after SWITCH_PAGE. Subject is token 0x05 on this page, while Email
     * and Tasks give the same name different tokens.
     */
    public static final int NAMESPACE_IDX = 0x17;
    public static final String NAMESPACE_NAME = "Notes";
    private final int idx;

    NotesCodePageField(final int theIndex) {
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
