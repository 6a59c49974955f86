/*
 * NoteList screen that presets preselect_default_folder to the default notes folder type before
 * NoteList's onCreate runs.
 */
package org.valrimex.inote;

import android.os.Bundle;

import org.valrimex.sync.activesync.model.FolderType;

public class NewNote extends NoteList {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        preselect_default_folder = FolderType.DEFAULT_NOTES;
        super.onCreate(savedInstanceState);
    }
}
