/*
 * Holds a URL string with a start and an end offset in package-private fields, with no behaviour.
 */
package org.valrimex.library;

class LinkSpec {

	String url;

	int start;

	int end;

}
