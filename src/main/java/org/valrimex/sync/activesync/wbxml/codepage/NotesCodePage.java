package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Notes Code Page for ActiveSync
 */
public class NotesCodePage extends CodePage {
    public NotesCodePage() {
        addFields(NotesCodePageField.values());
    }
}
