package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Ping Code Page for ActiveSync
 */
public class PingCodePage extends CodePage {
    public PingCodePage() {
        addFields(PingCodePageField.values());
    }
}
