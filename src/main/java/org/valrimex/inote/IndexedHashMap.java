/*
 * Package-visible alias of the library IndexHashMap with the same type parameters.
 */
package org.valrimex.inote;

import org.valrimex.library.IndexHashMap;

class IndexedHashMap<K, O> extends IndexHashMap<K,O> {
}
