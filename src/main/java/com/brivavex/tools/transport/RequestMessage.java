/*
 * Marks messages the reader dispatches to the handler on the request pool.
 */
package com.brivavex.tools.transport;

public interface RequestMessage extends Message {
}
