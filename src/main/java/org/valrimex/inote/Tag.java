/*
 * A serializable tag or custom view: a non-empty `filter` makes it a view, otherwise a tag. New
 * instances get a random color and empty `filter` and `params`.
 */
package org.valrimex.inote;

import java.io.Serializable;

class Tag implements Serializable {
	private static final long serialVersionUID = -3194512862601188765L;
	
	String key;
	boolean display = true;
	int color;
	String filter;
	String params;
	int calendar_integration = 0;
	
	public Tag() {
		color = Tools.randomColor();
		filter = "";
		params = "";
	}
	
	/**
	 * Writes this tag's fields into the argument, not the reverse.
	 */
	public void copy(Tag tag) {
		tag.color = color;
		tag.filter = filter;
		tag.params = params;
		tag.key = key;
		tag.display = display;
		tag.calendar_integration = calendar_integration;
	}

	public boolean isView() {
		return filter != null && filter.length() > 0;  
	}

	public boolean isTag() {
		return !isView();
	}
}
