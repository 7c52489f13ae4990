/*
 * Stamps an incoming MO message with a fee code, type and price by matching the message text and
 * toicp against every trigger of every fee code on the message's node. setOperatorNodeManager must
 * be called before stampFeeCode, because the manager supplies the node, the priority comparison
 * between triggers and lookups of a fee code by id. When no trigger matches, or the message
 * already carries a different code, the message keeps its own code and is priced from
 * configuration where possible.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mo.core.FeeCodeService;

import org.apache.log4j.Logger;

/**
 * 默认情况下使用的根据Operator，Node等实现的FeeCodeService，在这个类中实现的
 * 就是对计费代码进行判断的作标戳算法。
 *
 */
public class DefaultFeeCodeService implements FeeCodeService{
	private XmlOperatorNodeManager opndmgr;
	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private FeeCodeService m_self ;
	protected static Logger logger = Logger.getLogger("server.logic.operator.feecodestamp");

	public void setOperatorNodeManager(XmlOperatorNodeManager opndmgr){
		this.opndmgr = opndmgr;
	}
	public void init(){
		m_self = this ;
	}

	public FeeCodeService getInstance(){
		return m_self ;
	}
	
        public boolean stampFeeCode(MOMessage message){
            if(message == null){
                logger.error("[stampFeecode] [error] [message-is-null]");
                return false ;
            }
                String spid = message.getSpId();
                String nodeid = message.getNode();
                String cmd = message.getContentAsString();
                String toicp = message.getToicp();
                // The whole message text is the cmd each trigger tests; all four values must be
                // non-null, which also keeps FeeTrigger.match from dereferencing null.
                if(spid == null || nodeid == null || cmd == null || toicp == null){
                    logger.error("[stampFeecode] [error] [illegal-argument] " + message);
                    return false;
                }
                Node nd = opndmgr.getNode(spid,nodeid);
                if(nd == null){
                    if(logger.isDebugEnabled()){
                        logger.debug("[stampFeecode] [terminate] [node-not-exist] [spid:"+spid+"] [nodeid:"+nodeid+"] "+message);
                    }
                    return false ;
                }
                FeeCode[] fcs = nd.getFeecodes();
                if(fcs == null || fcs.length == 0){
                    if(logger.isDebugEnabled()){
                        logger.debug("[stampFeecode] [terminate] [feecode-not-exist] [spid:"+spid+"] [nodeid:"+nodeid+"] "+message);
                    }
                    return false ;
                }
                FeeTrigger oldone = null ;
                FeeCode feecode = null ;
                // Picks one best trigger across all codes: a later match replaces the current one
                // only when comparePrio(oldone, t) is negative, so on a zero result the first
                // match in array order is kept.
                for(FeeCode fc : fcs){
                    FeeTrigger[] ts = fc.getAllTriggers();
                    for(FeeTrigger t : ts){
                        // Each trigger is matched with its own case flag rather than one shared by
                        // the whole service.
                        if( t.match(cmd , toicp ,t.isIgnoreCase() )){
                            if(oldone == null){
                                oldone = t ;
                                feecode = fc ;
                            }else{
                                // 优先级更高的触发器取代原来匹配的触发器
                                if(opndmgr.comparePrio(oldone , t) < 0){
                                    oldone = t ;
                                    feecode = fc ;
                                }
                            }
                        }
                    }
                }
                // With no matching trigger, a message without a code gets UNKNOWN_FEECODE, price 0
                // and the FREE category; a message with a code keeps it and takes that code's
                // configured price and type, or price 0 and ITEM when the code is not configured
                // on this node. Stamping still reports success in both cases.
                if(feecode == null){
                    if(message.getFeeCode() == null || message.getFeeCode().trim().length() == 0){
                        message.setFeeCode("UNKNOWN_FEECODE");
                        message.setFeePrice(0);
                        message.setFeeType(FeeCategory.FREE.toString());
                    }else{
                        FeeCode f = opndmgr.getFeeCode(spid, nodeid, message.getFeeCode());
                        if(f != null){
                            message.setFeePrice(f.getPrice());
                            message.setFeeType(f.getType());
                        }else{
                            message.setFeePrice(0);   //这里设置为按条计费了
                            message.setFeeType("ITEM");
                        }
                    }
                    // Warns only when the message brought a real code of its own that no trigger
                    // confirmed.
                    if(message.getFeeCode() != null && message.getFeeCode().trim().length() > 0 && !message.getFeeCode().equals("UNKNOWN_FEECODE"))
                        logger.warn("[stampFeecode] [warn] [feecode-not-match] [stamped:UNKNOWN_FEECODE] [fromMsg:"+message.getFeeCode()+"] "+message);
                    return true ;

                }
                String feecodeId = feecode.getCodeId();
                String feeCodeFromMsg = message.getFeeCode();
                // A blank code from the message is logged here and then replaced by the matched
                // code below.
                if(feeCodeFromMsg == null || feeCodeFromMsg.trim().length() == 0){
                    logger.warn("[stampFeecode] [warn] [feecode-not-match] [stamped:"+feecodeId+"] [fromMsg:"+message.getFeeCode()+"] "+message);
                }
                // A different code from the message wins over the matched one: with matched A and
                // message B, the message keeps B and gets B's price and type if B is configured,
                // otherwise A's price and type.
                if(feeCodeFromMsg != null && feeCodeFromMsg.trim().length() > 0 && !feeCodeFromMsg.equals("UNKNOWN_FEECODE") && !feecodeId.equals(feeCodeFromMsg)){
                    logger.warn("[stampFeecode] [warn] [feecode-not-match] [stamped:"+feecodeId+"] [fromMsg:"+message.getFeeCode()+"] "+message);
                    FeeCode f = opndmgr.getFeeCode(spid, nodeid, feeCodeFromMsg);
                    if(f == null){
                        logger.warn("[stampFeecode] [warn] [feecode-not-configured] [fromMsg:"+message.getFeeCode()+"] "+message);
                        message.setFeePrice(feecode.getPrice());
                        message.setFeeType(feecode.getType());
                    }else{
                        message.setFeePrice(f.getPrice());
                        message.setFeeType(f.getType());
                    }
                    return true ;
                }
                // Reached when the message code was blank, equal to the matched id, or
                // UNKNOWN_FEECODE, so the matched code overwrites it.
                message.setFeeCode(feecodeId);
                message.setFeeType(feecode.getType());
                message.setFeePrice(feecode.getPrice());
                if(logger.isDebugEnabled()){
                    logger.debug("[stampFeecode] [success] "+message);
                }

                return true ;
        }
}
