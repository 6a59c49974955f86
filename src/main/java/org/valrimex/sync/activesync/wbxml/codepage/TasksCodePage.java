package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * Represents the Tasks Code Page for ActiveSync
 */
public class TasksCodePage extends CodePage {
    public TasksCodePage() {
        addFields(TasksCodePageField.values());
    }
}
