/*
 * Subclass of NoteList that adds nothing, so it behaves identically.
 */
package org.valrimex.inote;

public class StarterActivity extends NoteList {


}
