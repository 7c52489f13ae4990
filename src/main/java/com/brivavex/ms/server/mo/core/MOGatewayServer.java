package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.message.MOMessage;

/**
 * Accepts newly received MO messages; product is null when unknown.
 */
public interface MOGatewayServer {
    
    /**
     * 将一条新收到的MO消息放入队列
     * 
     * @param product 上行消息所属的产品，如果上行消息未带产品信息，这里传null
     * @param m 上行消息
     */
    public void putMOMessage(String product, MOMessage m) ;
    

}
