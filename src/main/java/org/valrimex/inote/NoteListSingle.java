/*
 * NoteList variant whose back press finishes the activity unless handleBack() consumes it.
 */
package org.valrimex.inote;

public class NoteListSingle extends NoteList {

	@Override
	public void onBackPressed(){
        if (handleBack()) return;

        finish();
    }

}
