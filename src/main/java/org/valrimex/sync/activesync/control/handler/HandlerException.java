package org.valrimex.sync.activesync.control.handler;

/**
 * A failure of a handler's server command.
 */
public class HandlerException extends Exception {
    private static final long serialVersionUID = 1L;
}
