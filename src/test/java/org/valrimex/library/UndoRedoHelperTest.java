/*
 * Checks UndoRedoHelper on an EditText: undo and redo step through edits, a new edit clears redo,
 * and a second helper on the same view replaces the first one's TextWatcher and keeps its own
 * history.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoRedoHelperTest {

   @Test
   public void undoRedoAndTakeOver() {
      EditText view = new EditText(RuntimeEnvironment.getApplication());
      view.setText("note");
      // The helper records edits made after it is created, so "note" is the oldest state it can
      // return to.
      UndoRedoHelper first = new UndoRedoHelper(view);
      Editable text = view.getText();
      text.append(" one");
      text.replace(0, 4, "memo");
      // The first undo reverts the replace, taking "memo one" back to "note one".
      first.undo();
      assertEquals("note one", view.getText().toString());
      // The second undo removes " one"; the third has nothing left and leaves "note".
      first.undo();
      first.undo();
      assertEquals("note", view.getText().toString());
      first.redo();
      assertEquals("note one", view.getText().toString());
      // a new edit drops what could be redone
      view.getText().append("!");
      // Redo has nothing left after the append, so the text stays "note one!".
      first.redo();
      assertEquals("note one!", view.getText().toString());

      // the next note's helper replaces the first one's watcher and starts from the text then
      int watchers = shadowOf(view).getWatchers().size();
      // Built while the text is "note one!", so that is the oldest state this helper knows.
      UndoRedoHelper second = new UndoRedoHelper(view);
      // The watcher count is unchanged, so the old watcher was removed when the new one was added.
      assertEquals(watchers, shadowOf(view).getWatchers().size());
      view.getText().insert(0, "x");
      // One undo removes the "x"; the second finds nothing older and changes nothing.
      second.undo();
      second.undo();
      assertEquals("note one!", view.getText().toString());
      // Redo puts the "x" back, giving "xnote one!".
      second.redo();
      assertEquals("xnote one!", view.getText().toString());
   }
}
