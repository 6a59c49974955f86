package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Settings Code Page for ActiveSync
 */
public class SettingsCodePage extends CodePage {
    public SettingsCodePage() {
        addFields(SettingsCodePageField.values());
    }
}
