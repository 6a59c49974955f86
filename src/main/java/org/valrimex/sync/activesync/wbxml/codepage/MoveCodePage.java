/*
 * Fills the Move code page's name-to-token table, derives the token-to-name table from it, and
 * fixes the page index at 5.
 */
package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePage;

/**
 * org.valrimex.sync.activesync.wbxml.codepage.MoveCodePage
 * <p>
 * Represents the Move Code Page for ActiveSync
 */
public class MoveCodePage extends CodePage {
    public MoveCodePage() {
        codepageTokens.put("MoveItems", 0x05);
        codepageTokens.put("Move", 0x06);
        codepageTokens.put("SrcMsgId", 0x07);
        codepageTokens.put("SrcFldId", 0x08);
        codepageTokens.put("DstFldId", 0x09);
        codepageTokens.put("Response", 0x0A);
        codepageTokens.put("Status", 0x0B);
        codepageTokens.put("DstMsgId", 0x0C);
        // Inverting after all puts keeps both maps in step; tokens 0x05 to 0x0C are distinct, so
        // no name is lost.
        for (String s : codepageTokens.keySet()) {
            codepageStrings.put(codepageTokens.get(s), s);
        }
        codePageIndex = 5;
        codePageName = "Move";
    }
}
