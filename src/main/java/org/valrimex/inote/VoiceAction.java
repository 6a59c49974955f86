/*
 * One rule line: the item field to set and its ordered alternatives.
 */
package org.valrimex.inote;

import java.util.ArrayList;

class VoiceAction {
    String field;
    ArrayList<VoiceSubAction> subactions;

    VoiceAction() {
        subactions=new ArrayList<VoiceSubAction>();
    }
}
