package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the ComposeMail Code Page for ActiveSync
 */
public class ComposeMailCodePage extends CodePage {
    public ComposeMailCodePage() {
        addFields(ComposeMailCodePageField.values());
    }
}
