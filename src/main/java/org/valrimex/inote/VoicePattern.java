/*
 * One voice rule: a condition regex and the actions applied when it matches.
 */
package org.valrimex.inote;

import java.util.ArrayList;
import java.util.regex.Pattern;

class VoicePattern {
    Pattern condition;
    ArrayList<VoiceAction> actions;

    VoicePattern() {
        actions=new ArrayList<VoiceAction>();
    }
}
