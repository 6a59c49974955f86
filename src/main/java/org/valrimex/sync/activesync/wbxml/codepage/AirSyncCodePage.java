package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the AirSync Code Page for ActiveSync
 */
public class AirSyncCodePage extends CodePage {
    public AirSyncCodePage() {
        addFields(AirSyncCodePageField.values());
    }
}
