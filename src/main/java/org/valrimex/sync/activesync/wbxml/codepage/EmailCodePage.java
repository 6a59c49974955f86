package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Email Code Page for ActiveSync
 */
public class EmailCodePage extends CodePage {
    public EmailCodePage() {
        addFields(EmailCodePageField.values());
    }
}
