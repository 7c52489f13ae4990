/*
 * Declares one handler that turns a SyncOrderRelationReqMessage plus an endpoint description into
 * a SyncOrderRelationRespMessage. Its ROLE matches ReverseUnsubManager's.
 */
package com.brivavex.ms.server.logic.provision.cmcc;

import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationReqMessage;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationRespMessage;

public interface ProvisionServer 
{

    public static final String ROLE = "provisionServer";
    
    public SyncOrderRelationRespMessage handleSyncOrderRelationReqMessage(SyncOrderRelationReqMessage msg, String endPointDesc);
    
}
