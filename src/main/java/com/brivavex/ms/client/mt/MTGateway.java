/*
 * Declares three ways to send an MTMessage; only sendDirectly declares a checked exception.
 */
package com.brivavex.ms.client.mt;

import com.brivavex.ms.message.MTMessage;

public interface MTGateway
{

    void send(MTMessage msg);

    void send(MTMessage msg,long timeout);
    
    void sendDirectly(MTMessage msg) throws Exception;
}
