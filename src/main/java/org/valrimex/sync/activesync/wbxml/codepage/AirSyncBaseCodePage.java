package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the AirSyncBase Code Page for ActiveSync
 */
public class AirSyncBaseCodePage extends CodePage {
    public AirSyncBaseCodePage() {
        addFields(AirSyncBaseCodePageField.values());
    }
}
