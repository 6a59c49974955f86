package org.valrimex.library;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Undo and redo of the edits made to a text field. A new helper on a field replaces the one
 * before it, so its history starts with the text the field holds then.
 */
public class UndoRedoHelper {

    private static final WeakHashMap<TextView, TextWatcher> watchers = new WeakHashMap<TextView, TextWatcher>();

    private static class Edit {
        int start;
        String before;
        String after;
    }

    private final TextView textView;
    private final ArrayList<Edit> history = new ArrayList<Edit>();
    // number of edits of history that are applied; those after it can be redone
    private int position;
    private boolean replaying;

    private final TextWatcher watcher = new TextWatcher() {
        private String before;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!replaying)
                before = s.subSequence(start, start + count).toString();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (replaying)
                return;
            Edit edit = new Edit();
            edit.start = start;
            edit.before = this.before;
            edit.after = s.subSequence(start, start + count).toString();
            // a new edit drops the edits that could be redone
            while (history.size() > position)
                history.remove(history.size() - 1);
            history.add(edit);
            position++;
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public UndoRedoHelper(TextView textView) {
        this.textView = textView;
        TextWatcher previous = watchers.put(textView, watcher);
        if (previous != null)
            textView.removeTextChangedListener(previous);
        textView.addTextChangedListener(watcher);
    }

    public void undo() {
        if (position == 0)
            return;
        Edit edit = history.get(--position);
        replace(edit.start, edit.after.length(), edit.before);
    }

    public void redo() {
        if (position >= history.size())
            return;
        Edit edit = history.get(position++);
        replace(edit.start, edit.before.length(), edit.after);
    }

    private void replace(int start, int length, String text) {
        Editable editable = textView.getEditableText();
        if (editable == null)
            return;
        replaying = true;
        editable.replace(start, start + length, text);
        replaying = false;
        Selection.setSelection(editable, start + text.length());
    }
}
