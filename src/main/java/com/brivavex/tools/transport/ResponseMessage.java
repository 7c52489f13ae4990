/*
 * Marks replies that the reader pairs with pending requests by sequence number.
 */
package com.brivavex.tools.transport;

public interface ResponseMessage extends Message {
}
