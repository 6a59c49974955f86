/*
 * Groups an account name, a numeric id and an AccountBundleClass instance.
 */
package org.valrimex.inote;

class AuthObject {

	String accountName;
	long id;
	AccountBundleClass accb;

}
