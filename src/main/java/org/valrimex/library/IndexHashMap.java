/*
 * Extends an insertion-ordered LinkedHashMap with positional access. put with an index moves later
 * entries behind the new key by removing and reinserting each of them. indexOf and get with an int
 * walk the values linearly, so each takes time linear in the map size.
 */
package org.valrimex.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndexHashMap<K, O> extends LinkedHashMap<K, O> {

	private static final long serialVersionUID = 1L;

	/**
	 * With keys a, b, c, put(1, x, v) collects b and c, appends x to give a, b, c, x, then
	 * reinserts b and c to give a, x, b, c. An index at or past the size simply appends.
	 */
	public void put(int index, K key, O value) {
		int i = 0;
		List<Map.Entry<K, O>> entries = new ArrayList<Map.Entry<K, O>>();
		for (Map.Entry<K, O> e : this.entrySet()) {
			if (i++ >= index) {
				entries.add(e);
			}
		}
		this.put(key, value);
		for (i = 0; i < entries.size(); i++) {
			this.remove(entries.get(i).getKey());
			this.put(entries.get(i).getKey(), entries.get(i).getValue());
		}

	}

	public int indexOf(O value) {
		int i = 0;
		for (O o: this.values()) {
			// A null stored value makes equals throw NullPointerException. The first matching
			// position is returned, or -1 if none matches.
			if (o.equals(value)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public O get(int index) {
		int i = 0;
		for (O o: this.values()) {
			if (i == index) {
				return o;
			}
			i++;
		}
		// An out-of-range index returns null, the same as a stored null value.
		return null;
	}
}
