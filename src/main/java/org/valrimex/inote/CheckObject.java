/*
 * Holds one checklist line: its text, its checked flag, and whether it is a bracketed group
 * heading, which never reads as checked.
 */
package org.valrimex.inote;

class CheckObject {
	// Members
	private boolean checked;
	private boolean group;
	private String item;

	public void setChecked(boolean check) {
		if (!group)
			checked = check;
	}

	/**
	 * Masked because CheckList sets the flag before setItem decides whether the line is a group.
	 */
	public boolean getChecked() {
		return (checked && !group);
	}

	public void toggle() {
		if (!group)
			setChecked(!checked);
	}

	public boolean isBlank() {
		return (item.length() == 0);
	}

	public void setItem(String item) {
		// Groups store their text without brackets, e.g. "[Fruit]" keeps "Fruit"; getItem adds
		// them back.
		if (group = CheckList.isGroup(item)) {
			this.item = item.substring(1, item.length()-1);
		} else {
			this.item = item;
		}
	}

	public boolean getGroup() {
		return (group);
	}

	public String getItem() {
		return ((group) ? "[" + item + "]" : item);
	}

	public String getTitle() {
		return (item);
	}
}
