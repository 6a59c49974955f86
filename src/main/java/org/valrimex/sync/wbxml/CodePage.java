package org.valrimex.sync.wbxml;

import java.util.HashMap;
import java.util.Map;

/**
 * One WBXML code page: its number, its namespace name and its tag tokens, by name and by token.
 */
public abstract class CodePage {
    protected final Map<String, Integer> codepageTokens = new HashMap<>();
    protected final Map<Integer, String> codepageStrings = new HashMap<>();
    protected int codePageIndex;
    protected String codePageName;

    /**
     * Fills both maps, the index and the name from the fields of one page. Naming the enum's
     * values() also initialises the enum, which registers its fields for decoding.
     */
    protected void addFields(CodePageField[] fields) {
        for (CodePageField field : fields) {
            codepageTokens.put(field.getFieldName(), field.getToken());
            codepageStrings.put(field.getToken(), field.getFieldName());
            codePageIndex = field.getNameSpaceIndex();
            codePageName = field.getNameSpace();
        }
    }

    public int getCodePageIndex() {
        return codePageIndex;
    }
}
