/*
 * Serializable holder of extra item attributes; ItemObject.isFlag treats a non-null flag_reason as
 * flagged.
 */
package org.valrimex.inote;

import java.io.Serializable;

/** Extra item attributes */
class ItemExtras implements Serializable {
	static final long serialVersionUID = -2536923918266228320L;

	@SuppressWarnings("unused")
	 String from;
	 String flag_reason;
}
