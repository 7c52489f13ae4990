/*
 * Converts some WAP push downlinks into plain text messages whose body is the push title and URL
 * joined by a colon. doMTFilter tries two cases in order: first a free IVR push from cmcc-2000
 * whose recipient number maps to the 江苏 region, then any cmcc-2000 push whose fee code node is
 * sichuan. The first case that matches returns a new MTTextMessage built from the original's
 * addressing and fee fields. Otherwise the message is returned unchanged. The filter name is held
 * in a field with a lazy default.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;

import org.apache.log4j.Logger;

public class SetSichuanNoWapushFilter implements MTFilter {

    protected static Logger logger = Logger.getLogger(SetSichuanNoWapushFilter.class);
    /**
     * Null until set. getMTFilterName then fills in the class name, so a name given through
     * setMTFilterName takes precedence over the default.
     */
    private String mtFilterName;
    public String getMTFilterName() {
        if(mtFilterName==null){
            mtFilterName = "SetSichuanNoWapushFilter";
        }
        return mtFilterName;
    }

    public void setMTFilterName( String mtFilterName ) {
        this.mtFilterName = mtFilterName;
    }

    public MTMessage doMTFilter( MTMessage message, FeeCode feecode ) throws MSException {

        // Product and spid use exact, case-sensitive equals here, unlike the case-insensitive spid
        // test of the second case. The instanceof test comes first, so non-push messages skip the
        // region lookup.
        if (
                message instanceof MTWapushMessage 
                && message.getProduct().equals("ivr_freepush")
                && message.getSpid().equals("cmcc-2000")) {
        	
        	MobileRegionManager mrm = MobileRegionManager.getInstance();
            // Without a region manager instance the first case is skipped, and the message falls
            // through to the second test.
            if(mrm!=null) {
            	MobileRegionManager.RegionItem ri = mrm.findRegion(message.getToMobile().getUserMobile());
                // The region is looked up by recipient number. An unknown number gives null and
                // also falls through to the second test.
                if (ri != null && ri.getProvince().equals("江苏")){
                    MTWapushMessage pushMT = (MTWapushMessage)message;
                    MTTextMessage textMT = new MTTextMessage(message.getSpid(), message.getToicp(), message.getProduct(), message.getFeeCategory(), message.getChannel(), message.getToMobile(), message.getFeeMobile(), pushMT.getTitle()+":"+pushMT.getUrl());
                    textMT.setLinkId(message.getLinkId());
                    textMT.setActionType(message.getActionType());
                    textMT.setActionItem(message.getActionItem());
                    textMT.setSpCode(message.getSpCode());

                    // Optional fields are copied only when present, so otherwise the new message
                    // keeps its own defaults. The fee price is copied together with the fee type,
                    // so a price without a type is not carried over.
                    if (message.getFeeCode()!=null) {
                        textMT.setFeeCode(message.getFeeCode());
                    }
                    if (message.getFeeType()!=null) {
                        textMT.setFeeType(message.getFeeType());
                        textMT.setFeePrice(message.getFeePrice());
                    }
                    if (message.getMOMessageId()!=null) {
                        textMT.setMOMessageId(message.getMOMessageId());
                    }
                    if(logger.isDebugEnabled()) logger.debug("[change-js-to-text] "+textMT);
                    return textMT;
                }
            }
        }
        // Spid is tested before the fee code, so feecode may be null for other SPs. It must be
        // non-null for cmcc-2000 messages that reach this test, since getNodeId is called on it. A
        // push already converted by the first case never gets here.
        if (
                message.getSpid().equalsIgnoreCase("cmcc-2000")
                        && feecode.getNodeId().equalsIgnoreCase("sichuan")
                        && message instanceof MTWapushMessage
                ) {
            MTWapushMessage pushMT = (MTWapushMessage)message;
            // This is the same conversion as in the first case. Only the debug tag differs, which
            // tells the two cases apart in the log.
            MTTextMessage textMT = new MTTextMessage(message.getSpid(), message.getToicp(), message.getProduct(), message.getFeeCategory(), message.getChannel(), message.getToMobile(), message.getFeeMobile(), pushMT.getTitle()+":"+pushMT.getUrl());
            textMT.setLinkId(message.getLinkId());
            textMT.setActionType(message.getActionType());
            textMT.setActionItem(message.getActionItem());
            textMT.setSpCode(message.getSpCode());

            if (message.getFeeCode()!=null) {
                textMT.setFeeCode(message.getFeeCode());
            }
            if (message.getFeeType()!=null) {
                textMT.setFeeType(message.getFeeType());
                textMT.setFeePrice(message.getFeePrice());
            }
            if (message.getMOMessageId()!=null) {
                textMT.setMOMessageId(message.getMOMessageId());
            }

            if(logger.isDebugEnabled()) logger.debug("[change-to-text] "+textMT);
            return textMT;         
        }
        
        return message;
    }


}
