package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * The ActiveSync code pages this client knows, indexed by page number (null where none).
 * Building them also registers every page's fields with ActiveSyncCodePageLookup.
 */
public class ActiveSyncCodepages {
    public static final CodePage[] CODEPAGES = new CodePage[25];

    static {
        CodePage[] pages = {new AirSyncCodePage(), new EmailCodePage(), new MoveCodePage(),
                new FolderHierarchyCodePage(), new TasksCodePage(), new PingCodePage(),
                new ProvisionCodePage(), new AirSyncBaseCodePage(), new SettingsCodePage(),
                new ComposeMailCodePage(), new NotesCodePage()};
        for (CodePage page : pages) {
            CODEPAGES[page.getCodePageIndex()] = page;
        }
        // Folder hierarchy fields are only registered by their enum
        FolderHierachyCodePageField.values();
    }
}
