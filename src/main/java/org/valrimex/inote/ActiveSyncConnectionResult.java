/*
 * Carries a connection attempt's success flag, last status code and reasons.
 */
package org.valrimex.inote;

class ActiveSyncConnectionResult {

	boolean result = false;
	int	lastStatusCode = -1;
	String lastStatusReason,lastSyncStatusCode;

}
