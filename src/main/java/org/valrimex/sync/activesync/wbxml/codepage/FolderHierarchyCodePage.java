/*
 * Builds the FolderHierarchy code page's two lookup tables, element name to WBXML tag token and
 * token back to name, and sets the page's index and name, all once in the constructor.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * <code>FolderHierarchyCodePage</code>
 * <p>
 * Represents the FolderHierarchy Code Page for ActiveSync
 */
public class FolderHierarchyCodePage extends CodePage {
    public FolderHierarchyCodePage() {
        // Tokens start at 0x05 because WBXML reserves 0x00 to 0x04 on every page for global
        // tokens.
        codepageTokens.put("Folders", 0x05);
        codepageTokens.put("Folder", 0x06);
        codepageTokens.put("DisplayName", 0x07);
        codepageTokens.put("ServerId", 0x08);
        codepageTokens.put("ParentId", 0x09);
        codepageTokens.put("Type", 0x0A);
        codepageTokens.put("Response", 0x0B);
        codepageTokens.put("Status", 0x0C);
        codepageTokens.put("ContentClass", 0x0D);
        codepageTokens.put("Changes", 0x0E);
        codepageTokens.put("Add", 0x0F);
        codepageTokens.put("Delete", 0x10);
        codepageTokens.put("Update", 0x11);
        codepageTokens.put("SyncKey", 0x12);
        codepageTokens.put("FolderCreate", 0x13);
        codepageTokens.put("FolderDelete", 0x14);
        codepageTokens.put("FolderUpdate", 0x15);
        codepageTokens.put("FolderSync", 0x16);
        codepageTokens.put("Count", 0x17);
        codepageTokens.put("Version", 0x18);
        // The reverse map is built only after every name is added; each token here is distinct, so
        // every token maps back to exactly one name.
        for (String s :codepageTokens.keySet()) {
            codepageStrings.put(codepageTokens.get(s), s);
        }
        codePageIndex = FolderHierachyCodePageField.NAMESPACE_IDX;
        codePageName = "FolderHierarchy";
    }
}
