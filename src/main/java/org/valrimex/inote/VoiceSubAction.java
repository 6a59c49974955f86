/*
 * One alternative of a rule action: group template, optional test regex, value template.
 */
package org.valrimex.inote;

import java.util.regex.Pattern;

class VoiceSubAction {
    Pattern regex;
    String group;
    String value;
}
