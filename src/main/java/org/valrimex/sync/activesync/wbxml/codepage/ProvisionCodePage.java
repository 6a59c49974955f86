package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Provision Code Page for ActiveSync
 */
public class ProvisionCodePage extends CodePage {
    public ProvisionCodePage() {
        addFields(ProvisionCodePageField.values());
    }
}
