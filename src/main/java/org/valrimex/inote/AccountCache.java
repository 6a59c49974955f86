/*
 * Groups a calendars map and a folders map of AccountObject entries keyed by string; both start
 * null.
 */
package org.valrimex.inote;

class AccountCache {
	IndexedHashMap<String,AccountObject> calendars;
	IndexedHashMap<String,AccountObject> folders;
	
	public AccountCache() {		
	}
}
