/*
 * Declares a single send for an MTMessage that may throw any exception.
 */
package com.brivavex.ms.client.mt;

import com.brivavex.ms.message.MTMessage;

public interface MTTransport
{

	void send(MTMessage msg) throws java.lang.Exception;

}
