/*
 * Declares process, which runs one ActiveSync request against a context.
 */
package org.valrimex.sync.activesync.control.handler;

import org.valrimex.sync.activesync.context.ActiveSyncContext;

public interface Handler<T> {
	T process(ActiveSyncContext context) throws HandlerException;
}
