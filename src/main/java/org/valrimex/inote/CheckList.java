/*
 * Parses note text into checklist items and writes it back. Text before the CHECKLIST_ID marker is
 * the list, one item per line or separator run, and text after it is a free note kept as HTML; a
 * line starting with "[X]" is checked and a wholly bracketed line is a group heading. Items sit
 * either in list or in checked, which holds checked items moved out; operations move, sort and
 * drop items, and get rebuilds text with the marker and note appended.
 */
package org.valrimex.inote;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.valrimex.library.HtmlTools;
import org.valrimex.library.StringClass;

public class CheckList {
	// Members
	public static final String CHECKLIST_ID = "[!CheckList!]";
	public static final String CHECKED_ID = "[X]";
	/**
	 * HTML after the marker, or empty when there is no marker.
	 */
	private String note;
	public ArrayList<CheckObject> list = new ArrayList<CheckObject>();
	public ArrayList<CheckObject> checked = new ArrayList<CheckObject>();

	// Methods
	public static boolean isCheckList(String text, boolean html) {
		try {
			return (text.contains(CheckList.CHECKLIST_ID));
		} catch (Exception e) {
			return (false);
		}
	}

	public static boolean isGroup(String item) {
        try {
            // The whole string must be bracketed, e.g. "[Fruit]" is a group and "Fruit" is not; a
            // null item is caught and gives false.
            return item.matches("^(?!(\\[x\\]))(\\[.*\\])$");
        } catch (Exception e) { }
		return (false);
	}

	public CheckList(String text, boolean html, boolean separateChecked) {
        this(text, html, separateChecked, null);
    }

	/**
	 * The separators are inserted into a regex character class, so each character splits items on
	 * its own.
	 */
	public CheckList(String text, boolean html, boolean separateChecked, String separators) {
		int id;

		list.clear();
		checked.clear();

		id = text.indexOf(CheckList.CHECKLIST_ID);
		if (id != -1) {
			// Everything after the marker is the note; it is trimmed and converted to HTML, or,
			// for HTML input, parsed, trimmed and re-rendered, so surrounding whitespace is
			// dropped.
			note = text.substring(id + CheckList.CHECKLIST_ID.length());
			if (!html) {
				note = HtmlTools.stringToHTMLString(note.trim());
			} else {
				if (note.length() > 0) {
					Spannable sp = HtmlTools.fromHtml(note);
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(StringClass.getTrimmed(sp));
					note = HtmlTools.toHtml(ssb);
				}
			}
			text = text.substring(0, id);
		} else {
			note = "";
		}

		if (html)
			text = HtmlTools.fromHtmlToString(text);

		if (text.length() > 0) {
			String[] values;
			if ((separators != null) && (separators.length() > 0))
				values = text.split("(\n)|([" + separators + "]+)");
			else
				values = text.split("\n");
			for (int i = 0; i < values.length; i++) {
				CheckObject object = new CheckObject();
                object.setChecked(values[i].startsWith(CheckList.CHECKED_ID));
				if (object.getChecked())
					values[i] = values[i].substring(CheckList.CHECKED_ID.length());
				// Replaced first because trim only removes characters up to plain space, so a
				// leading non-breaking space would survive.
				values[i] = values[i].replace('\u00A0', ' ');     // Replace non-breaking space with white space
				object.setItem(values[i].trim());
				// Blank lines are dropped; checked items go to checked only when separateChecked
				// is set.
				if (!object.isBlank()) {
					if (separateChecked && object.getChecked())
						checked.add(object);
					else
						list.add(object);
				}
			}
		}
	}

	/**
	 * Everything in checked counts, whatever its flag; in list only flagged items count.
	 */
	public int getCheckedCount() {
		int count = 0;
		count = checked.size();
		for (int i=0; i < list.size(); i++) {
			if (list.get(i).getChecked())
				count++;
		}

		return (count);
	}

	public int getCount() {
		return (checked.size() + list.size());
	}

	public String getText() {
		return (get(false, false));
	}

	public String getTextNoId() {
		return (get(false, true));
	}

	public String getText(boolean html) {
		String text = getText();
		if (!html)
			text = HtmlTools.fromHtmlToString(text);
		return (text);
	}

	public String getNote() {
		return (note);
	}

	public String setNote(String note) {
		return ( this.note = note );
	}

	public String getPreview(boolean html) {
		String text = get(true, true);
		if (!html)
			text = HtmlTools.fromHtmlToString(text);
		return (text);
	}

	/**
	 * Walks backwards so removals don't shift unvisited items, and inserting each at the old end
	 * of checked keeps their order, e.g. list [a✓, b, c✓] leaves list [b] and appends [a, c].
	 */
	public void hideChecked(boolean bottom) {
		int checkStart = checked.size();
		for (int i = list.size() - 1; i >= 0; i--) {
			CheckObject object = list.get(i);
			if (object.getChecked()) {
				list.remove(i);
				if (bottom)
					checked.add(checkStart, object);
				else
					checked.add(checkStart, object);
			}
		}
	}

	/**
	 * Groups stay unchecked anyway, since setChecked ignores them.
	 */
	public void resetChecked() {
		list.addAll(checked);
		checked.clear();
		for (int i = 0; i < list.size(); i++) {
			CheckObject object = list.get(i);
			object.setChecked(false);
		}
	}

	public void deleteChecked() {
		for (int i = list.size() - 1; i >= 0; i--) {
			CheckObject object = list.get(i);
			if (object.getChecked())
				list.remove(i);
		}
		checked.clear();
	}

	public void showChecked() {
		for (int i = 0; i < checked.size(); i++)
			list.add(checked.get(i));
		checked.clear();
	}

	public void removeBlank() {
		for (int i = list.size() - 1; i >= 0; i--) {
			CheckObject object = list.get(i);
			if (object.isBlank())
				list.remove(i);
		}
	}

	/**
	 * Blank items are removed first. With sortAll, unchecked items come before checked ones, each
	 * group ordered by text; otherwise checked items move to the end in their original order, e.g.
	 * [a✓, b, c✓] becomes [b, a, c].
	 */
	public void checkedToBottom(boolean sortAll) {
		removeBlank();
		if (sortAll) {
			Collections.sort(list, new Comparator<CheckObject>() {
				public int compare(CheckObject arg0, CheckObject arg1) {
					if (arg0.getChecked() == arg1.getChecked())
						return (arg0.getItem().compareTo(arg1.getItem()));
					else if (!arg0.getChecked() && arg1.getChecked())
						return (-1);
					else
						return (1);
				};
			});

		} else {
			ArrayList<CheckObject> movedList = new ArrayList<CheckObject>();
			for (int i = list.size() - 1; i >= 0; i--) {
				CheckObject object = list.get(i);
				if (object.getChecked()) {
					movedList.add(object);
					list.remove(i);
				}
			}
			for (int i = movedList.size() - 1; i >= 0; i--) {
				list.add(movedList.get(i));
			}
		}
	}

	/**
	 * Sorts each list separately with case-sensitive compareTo, so "Zebra" comes before "apple";
	 * group headings sort among the items too.
	 */
	public void sort() {

		removeBlank();

		Collections.sort(list, new Comparator<CheckObject>() {
			public int compare(CheckObject arg0, CheckObject arg1) {
				return (arg0.getItem().compareTo(arg1.getItem()));
			};
		});

		Collections.sort(checked, new Comparator<CheckObject>() {
			public int compare(CheckObject arg0, CheckObject arg1) {
				return (arg0.getItem().compareTo(arg1.getItem()));
			};
		});

	}

	/**
	 * A group heading after earlier text is preceded by a blank line, a checked item gets "[X] ",
	 * and every item ends with a newline.
	 */
	public String appendItem(String text, CheckObject object) {
		if ((text.length() != 0) & object.getGroup())
			text += "\n";
		if (object.getChecked())
			text += CHECKED_ID + " ";
		text += object.getItem() + "\n";
		return (text);
	}

	/**
	 * Builds plain lines, escapes them to HTML, then adds "<br>\n" plus the marker unless
	 * withoutId is set, two breaks and the note, so the constructor can find the marker again.
	 */
	public String get(boolean withoutCheckedList, boolean withoutId) {
		String text = "";
		for (int i = 0; i < list.size(); i++) {
			text = appendItem(text, list.get(i));
		}
		if (!withoutCheckedList) {
			for (int i = 0; i < checked.size(); i++) {
				text = appendItem(text, checked.get(i));
			}
		}
		String idText = "";
		if (!withoutId)
			idText = "<br>\n" + CheckList.CHECKLIST_ID;
		return (HtmlTools.stringToHTMLString(text) + idText + "<br>\n" + "<br>\n" + note);
	}

	/**
	 * An out-of-range location is caught and ignored.
	 */
	public void moveToLast(int location) {
		try {
			CheckObject o = list.remove(location);
			list.add(o);
		} catch (Exception e) { }
	}
}
