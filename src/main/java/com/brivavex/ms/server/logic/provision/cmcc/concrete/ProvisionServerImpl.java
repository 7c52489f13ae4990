/*
 * Handles operator order-relation sync requests and also sends reverse unsubscribe requests.
 * handleSyncOrderRelationReqMessage resolves the operator node and the fee code for an incoming
 * request. It derives a command and toicp from the feature string or from the fee code, records
 * the subscription change through the subscribe service, and forwards a simulated MO message to
 * the gateway. It then returns a response whose HRet reports the outcome. reverseUnsubProduct goes
 * the other way: it sends an UnSubscribeServiceReq for each monthly fee code through the message
 * handler and updates the month subscription items. Collaborators are injected through setters,
 * init must run before getInstance returns this object, and per-node counters build up in statMap.
 */
package com.brivavex.ms.server.logic.provision.cmcc.concrete;

import com.brivavex.ms.authorize.BlackListManager;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.logic.product.Product;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.logic.provision.ReverseUnsubManager;
import com.brivavex.ms.server.logic.provision.cmcc.ProvisionServer;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationReqMessage;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationRespMessage;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;
import com.brivavex.ms.server.mo.core.StampService;
import com.brivavex.ms.util.soap.SoapProvisionMessageFormatter;
import com.brivavex.tools.text.DateUtil;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ProvisionServerImpl implements ProvisionServer,ReverseUnsubManager {
	/**
	 * Receives one comma-separated line per handled request from printRawProvisionLog.
	 */
	protected static Logger rawProvisionLogger = Logger.getLogger("rawprovision");
	protected static Logger logger = Logger.getLogger("com.brivavex.ms.server.logic.provision.cmcc");
	protected static Logger reverselogger = Logger.getLogger("com.brivavex.ms.server.logic.reverse.cmcc"); 
	/**
	 * Set by init and read by getInstance; it stays null until init has run, so callers such as
	 * the SOAP handler get no server before then.
	 */
	protected static ProvisionServerImpl m_self = null;

	protected OperatorNodeManager operatorNodeManager;
	protected ProductManager productManager;
	protected StampService stampService;
	protected ProductSubscribeService subscribeService;
	protected MessageArrivedListener gateway;
	protected String name = "cmcc-provision";
	boolean m_debug = false;

	/**
	 * Used by reverseUnsubProduct to send each unsubscribe request, so it must be set through
	 * setMessageHandler before a reverse unsubscribe on a CMCC_DSMP node.
	 */
	protected SoapProvisionQuitTransport messageHandler;
	
	/**
	 * Protected, so instances come from subclasses or this package and are then wired through the
	 * setters.
	 */
	protected ProvisionServerImpl(){
		
	}
	
	public void setOperatorNodeManager(OperatorNodeManager opndmgr){
		this.operatorNodeManager = opndmgr;
	}

	public void setProductManager(ProductManager pmgr){
		this.productManager = pmgr;
	}
	
	public void setStampService(StampService service){
		this.stampService = service;
	}
	
	public void setSubscribeService(ProductSubscribeService service){
		this.subscribeService = service;
	}
	
	public void setMessageArrivedListener(MessageArrivedListener gw){
		this.gateway = gw;
	}

	/**
	 * Publishes this instance as the one getInstance returns; a later init on another instance
	 * replaces it.
	 */
	public void init() throws Exception{
		m_self = this;
	}

	public static ProvisionServer getInstance(){
		return m_self;
	}

	/**
	 * Maps a request action ID to the subscription status passed to doSubscribeByProvision:
	 * actions 0, 1 and 3 give 11, actions 2 and 4 give 99, and any other value gives -1. For
	 * example, an incoming action 4 records status 99.
	 */
	protected int convertProvisionActionToSubStatus(int actionId){
		switch(actionId){
		case 0: return 11;
		case 1: return 11;
		case 2: return 99;
		case 3: return 11;
		case 4: return 99;
		default: return -1;
		}
	}
	
	/**
	 * Keyed by "spid.node"; each value holds eight counters, a total and a success count for each
	 * of actions 1 to 4. getStatMap hands out the map itself, while doStat writes it under this
	 * object's lock.
	 */
	protected HashMap<String,int[]> statMap = new HashMap<String,int[]>();
	public HashMap<String,int[]> getStatMap(){
		return statMap;
	}
	
	/**
	 * Counts one request for the spid/node pair and creates the counter array the first time the
	 * pair is seen. Action n in 1..4 increments slot 2(n-1) and, on success, slot 2(n-1)+1; a
	 * successful action 3 raises k[4] and k[5]. Any other action, such as 0, creates the entry but
	 * changes no counter.
	 */
	protected synchronized void doStat(String spid,String node,int action,boolean succ){
		String key = spid+"."+node;
		int[] k = statMap.get(key);
		if(k==null){
			k = new int[8];
			statMap.put(key, k);
		}
		if(action == 1){
			k[0]++;
			if(succ)k[1]++;
		}else if(action == 2){
			k[2]++;
			if(succ)k[3]++;
		}else if(action == 3){
			k[4]++;
			if(succ)k[5]++;
		}else if(action == 4){
			k[6]++;
			if(succ)k[7]++;
		}
	}

	/**
	 * Processes one sync request and returns the response built by resp. HRet is 0 on success,
	 * 4008 for a blacklisted fee user, 4004 when the node has no fee code for the service ID, and
	 * 1 when no node is found or any Throwable is thrown. Every path except the blacklist return
	 * writes a raw provision line and updates statMap.
	 */
	public SyncOrderRelationRespMessage handleSyncOrderRelationReqMessage(SyncOrderRelationReqMessage sorr , String remoteHost){
		long startTime = System.currentTimeMillis();
		SyncOrderRelationRespMessage sorrp = resp(sorr);
		Node node = null;
		// Declared before the try so the catch block can still record the action in statMap.
		int actionId = 0;
		try{
			actionId = sorr.getActionID();
			MSISDN mobile = sorr.getFeeUserIDMSISDN();
			
			// The blacklist check is skipped when no BlackListManager instance exists.
			BlackListManager blm = BlackListManager.getInstance();
			if(blm != null && blm.isBlackListUser(mobile.getUserMobile()) ){
				sorrp.setHRet(4008);
				logger.info("[user-in-blacklist] [fail-terminate] [" + sorr + "] [" + (System.currentTimeMillis()-startTime) + "ms]");
				return sorrp;
			}

			String spCode=null,toicp=null,cmd=null;
			
			String qiyeDaima = sorr.getCompanyCode();
			
			// Actions 1 and 3 count as subscriptions; every other action, including 0, 2 and 4,
			// takes the unsubscribe branch below.
			boolean isSub = (actionId==1 || actionId==3);
			// Node lookup tries the company code first and falls back to the calling host's
			// address.
			node = operatorNodeManager.getNodeByCompanyCode(qiyeDaima, mobile);
			if(node==null){
				node = operatorNodeManager.getNodeByMiscIp(remoteHost, mobile);
			}
			if(node==null){
               doStat("unknown","unknown",actionId,false);
               int hRetUnknownError = 1;
               sorrp.setHRet(hRetUnknownError);
               long costTime = System.currentTimeMillis()-startTime;
               logger.info("[provision-node-not-found] [fail-terminate] [" + sorr + "] [" + costTime + "ms]");
               printRawProvisionLog(sorr, remoteHost, sorrp);
               return sorrp;
			}
            FeeCode feecode = operatorNodeManager.getFeeCode(node.getSpId(), node.getNodeId(), sorr.getSPServiceID());
            if(feecode==null){
                   doStat(node.getSpId(),node.getNodeId(),actionId,false);
                   int hRetUnknowServiceCodeError = 4004;
                   sorrp.setHRet(hRetUnknowServiceCodeError);
                   long costTime = System.currentTimeMillis()-startTime;
                   logger.info("[provision-feecode-not-found] [fail-terminate] [" + sorr + "] [" + costTime + "ms]");
                   printRawProvisionLog(sorr, remoteHost, sorrp);
                   return sorrp;
            }


            // 用FeatureStr方式进行解析
			String featureStr = sorr.getFeatureStr();
			// A feature string of the form "<code+toicp> <cmd>" supplies all three values. A first
			// token starting with 106 gives its first eight characters as spCode, any other token
			// its first four, and the rest of the token becomes toicp. For example, "10661234ABC
			// DG" gives spCode "10661234", toicp "ABC" and cmd "DG". Without a space nothing is
			// taken here, and the fee code supplies the values.
			if(featureStr!=null && featureStr.trim().length()>0){
				int temp = featureStr.indexOf(' ');
				if(temp!=-1){
					toicp = featureStr.substring(0,temp);
					if(toicp.startsWith("106")){
						spCode = featureStr.substring(0,8);
						toicp = toicp.substring(8);
					}else{
						spCode = featureStr.substring(0,4);
						toicp = toicp.substring(4);
					}
					cmd = featureStr.substring(temp+1).trim();
					if(logger.isDebugEnabled())logger.debug("[provision-hascmdtoicp] [success-continue] ["+sorr+"] ["+toicp+"] ["+cmd+"]");
				}
			}
			
			// FeatureStr中没有时，从计费代码中取
			if(toicp==null || cmd==null){
				// Reached when the feature string gave no toicp or cmd. A subscription takes the
				// fee code's subscribe toicp and command; an unsubscribe takes its unsubscribe
				// command with an empty toicp.
				if(isSub){
					toicp = feecode.getSubToicp();
					cmd = feecode.getSubCmd();
				}else{
					cmd = feecode.getUnSubCmd();
					toicp = "";
				}
				// When both values are blank, for example an unsubscribe whose fee code has no
				// unsubscribe command, cmd becomes "0000".
				if((cmd==null || cmd.trim().length()==0) && (toicp==null || toicp.trim().length()==0)){
					cmd = "0000";
					toicp = "";
				}
				if(logger.isDebugEnabled())logger.debug("[provision-findcmdtoicp-from-feecode] [success-continue] ["+sorr+"] ["+toicp+"] ["+cmd+"]");
			}
			
			// spCode stays null when the values came from the fee code. The stamp service
			// processes this message before the subscribe branch reads message.getProduct to look
			// up the product.
			SmSMOMessage message = new SmSMOMessage(node.getSpId(),spCode,toicp,mobile,cmd);
			message.setNode(node.getNodeId());
			stampService.stamp(message);
			
			if(isSub){
				// If no product is found, the subscription is recorded under the literal
				// "UNKNOWN_PRODUCT".
				Product p = productManager.getProduct(message.getProduct());
				subscribeService.doSubscribeByProvision(p==null?"UNKNOWN_PRODUCT":p.getProductId(), message, convertProvisionActionToSubStatus(actionId), feecode);
				
				// The message is marked as a provision MO and given the fee code's ID and price
				// before the gateway receives it.
				message.setProvisionMO(true,true);
                message.setFeeCode(feecode.getCodeId());
				message.setFeePrice(feecode.getPrice());
				
				if(logger.isDebugEnabled())logger.debug("[provision-doSubscribe-normal] [success-continue] ["+sorr+"] ["+message.getProduct()+"] ["+message.getChannel()+"] ["+SoapProvisionMessageFormatter.ACTION_DESC[actionId]+"]");
				
				// Without a gateway the subscription is still recorded and the request still
				// succeeds; only the simulated MO is skipped.
				if(gateway!=null){
					gateway.sendMOMessage(message, "provision:" + remoteHost);
					if(logger.isDebugEnabled())logger.debug("[provision-simulatemo-success] [success-continue] ["+sorr+"] ["+"provision:" + remoteHost+"]");
				}else{
					if(logger.isDebugEnabled())logger.debug("[provision-simulatemo-failed] [warnning-continue] ["+sorr+"] ["+"provision:" + remoteHost+"]");
				}
			}else{
				// An unsubscribe covers every product the user holds under this fee code. With
				// none (null or empty), nothing is recorded and the response still reports
				// success.
				String[] productIds = subscribeService.getProductsByUserAndFeeCode(mobile,feecode);
				for(int i=0;productIds!=null && i<productIds.length;i++){
					subscribeService.doSubscribeByProvision(productIds[i], message, convertProvisionActionToSubStatus(actionId), feecode);
					if(logger.isDebugEnabled())logger.debug("[provision-doSubscribe-loopUnSubscribe] [warnning-continue] ["+sorr+"] ["+productIds[i]+"] ["+message.getChannel()+"] ["+SoapProvisionMessageFormatter.ACTION_DESC[actionId]+"]");

					if(gateway!=null){
						// The gateway gets a new message for each product, carrying that product
						// ID, the second provision flag false, and the fee code's ID and price.
						message = new SmSMOMessage(node.getSpId(),spCode,toicp,mobile,cmd);
						message.setNode(node.getNodeId());
						message.setProduct(productIds[i]);
						message.setProvisionMO(true,false);
	                    message.setFeeCode(feecode.getCodeId());
	                    message.setFeePrice(feecode.getPrice());
						gateway.sendMOMessage(message, "provision:" + remoteHost);
						if(logger.isDebugEnabled())logger.debug("[provision-simulatemo-success] [success-continue] ["+sorr+"] ["+"provision:" + remoteHost+"]");
					}else{
						if(logger.isDebugEnabled())logger.debug("[provision-simulatemo-failed] [warnning-continue] ["+sorr+"] ["+"provision:" + remoteHost+"]");
					}
				}
			}
			
			// Reached only when nothing above threw, so the success count matches the HRet 0 set
			// below.
			doStat(node.getSpId(),node.getNodeId(),actionId,true);
		}catch(Throwable e){
			// Any failure here, including one raised by the subscribe service or the gateway after
			// some work was done, gives HRet 1; node is still null if the lookup itself threw.
			if(node!=null){
               doStat(node.getSpId(),node.getNodeId(),actionId,false);
			}else{
               doStat("unknown","unknown",actionId,false);
			}
			int hRetUnknownError = 1;
			sorrp.setHRet(hRetUnknownError);
			printRawProvisionLog(sorr, remoteHost, sorrp);
			long costTime = System.currentTimeMillis() - startTime;
			logger.error("[provision-catch-exception] [failed-terminate] [" + sorr + "] [" + costTime + "ms]",e);
			return sorrp;
		}
		int hRetSuccess = 0;
		sorrp.setHRet(hRetSuccess);
		long costTime = System.currentTimeMillis() - startTime;
		if(logger.isDebugEnabled())logger.debug("[provision-ok] [success-terminate] [" + sorr + "] [" + costTime + "ms]");
		printRawProvisionLog(sorr, remoteHost, sorrp);
		return sorrp;

	}
    
    /**
     * Cancels a user's monthly product on the operator side, and the result always counts one
     * request. successcount is 1 in two cases. The node is not of type CMCC_DSMP: items are then
     * updated locally with status 93 and nothing is sent. Or every monthly fee code was
     * acknowledged with HRet 0, and each acknowledged code is updated with status 90. A lookup
     * failure, a send exception, an unacknowledged code or an empty fee code list gives 0.
     */
    public ResultObject reverseUnsubProduct(String spid, MSISDN mobile, String productId,String caller){
        String nodeId ="";
        int totalcount = 1;
        int successcount = 0;
        int hRet = -1;
        Node operatorNode=null;
        try {
            operatorNode = operatorNodeManager.getNodeBySpId(spid,mobile);
        } catch (Exception e) {
            reverselogger.info("[reverse-unsub] [failed] [operatorNode-not-found] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]",e);
            return new ResultObject(totalcount, successcount, "operatorNode-not-found [" + spid +","+mobile+"]");
        }
    	// spid is replaced by the node's own SP ID, which is what gets logged and written to the
    	// subscription items.
    	spid = operatorNode.getSpId();
    	nodeId = operatorNode.getNodeId();
        String miscType = operatorNode.getMiscType();
        String dsmpId = operatorNode.getDeviceId();
        String url = operatorNode.getReverseUnSubUrl();
        String qiyedaima = operatorNode.getCompanyCode();
        String[] serviceIds=null;
        try {
            // Only monthly fee codes are fetched; a failed lookup ends the call before any request
            // is sent.
            serviceIds = subscribeService.getAllFeeCodeByUserAndProduct(mobile, productId, FeeCategory.MONTH);
        } catch (Exception ex1) {
            reverselogger.info("[reverse-unsub] [failed] [serviceId-not-configured] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]");
            return new ResultObject(totalcount, successcount, "serviceId-not-configured [" + spid +","+nodeId+"] ");
        }


        if(!miscType.equalsIgnoreCase("CMCC_DSMP")){//不是cmcc的通道，则不发送反向退订
            reverselogger.info("[reverse-unsub] [success] [noneed-reverse-unsub] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]");
            successcount =1;
            for(int i=0;i<serviceIds.length;i++){
            	subscribeService.updateMonthSubscribeItem(mobile.getUserMobile(), spid, productId, null,93, "reverseUnsub",null,"MONTH",serviceIds[i]);
            }
            return new ResultObject(totalcount, successcount, "noneed-reverse-unsub,miscType_not_dsmp[" + miscType + "]");
        }
        // Becomes false once any fee code uses up its retries, so a later success cannot make the
        // overall result succeed.
        boolean allSent = true;
        for(int i=0;i<serviceIds.length;i++){

            //构造一个请求对象
            SyncOrderRelationReqMessage reqMessage = new SyncOrderRelationReqMessage();
            //立即生成并设置交易流水
            reqMessage.setTransactionID(DateUtil.formatDate(new Date(),operatorNode.getTransactionIdFormat()));
            
            //设置必填字段
            int deviceTypeMisc = 400;
            // The sender is device type 400 with the node's company code; the receiver is device
            // type 0 with the node's device ID.
            reqMessage.setSendAddressDeviceType(deviceTypeMisc);
            //发送地址，sp接入编码
            reqMessage.setSendAddressDeviceID(qiyedaima);
            //目的地址，我们定的协议中为0
            int deviceTypeSp = 0;
            reqMessage.setDestAddressDeviceType(deviceTypeSp);
            //dsmp地址
            reqMessage.setDestAddressDeviceID(dsmpId);
            //用户和目的用户均是用户手机号
            reqMessage.setFeeUserIDMSISDN(mobile);
            reqMessage.setDestUserIDMSISDN(mobile);
            reqMessage.setSPServiceID(serviceIds[i]);
            reqMessage.setCompanyCode(qiyedaima);//这个貌似没要求
            reqMessage.setVersion("1.5.0");//必须设置版本号
            //设置包头消息类型
            reqMessage.setMsgType("UnSubscribeServiceReq");
            //发送反向消息，最多尝试3次
            SyncOrderRelationRespMessage respMessage=null;
            // Reset for each fee code, so before allSent is applied it reflects only the current
            // code.
            successcount = 0;
            try{
            	// Up to three attempts, with a one-second sleep after each non-zero HRet; replies
            	// 1, 1, 0 succeed on the third try after two seconds. An exception on any attempt
            	// skips the remaining fee codes and returns failure.
            	for(int j=0;j<3;j++){
            		respMessage =messageHandler.sendSyncOrderRelationReqMessage(reqMessage, url, operatorNode);
            		hRet = respMessage.getHRet();
                    if ((String.valueOf(hRet)).equals("0"))
                    {
                    	successcount =1;
                    	break;
                    }
                    Thread.sleep(1000);
            	}
            }catch(Throwable ex){
                reverselogger.info("[reverse-unsub] [failed] [send-message-failed] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]",ex);
                return new ResultObject(totalcount, successcount, "send-message-failed");
            }
            if(successcount==1){
                reverselogger.info("[reverse-unsub] [success] [send-message-success] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]");
                subscribeService.updateMonthSubscribeItem(mobile.getUserMobile(), spid, productId, null,90, "reverseUnsub",null,"MONTH",serviceIds[i]);
            }else{
                allSent = false;
            }
            
        }
        // The hRet shown in the result text is the last reply received: the final attempt for the
        // last fee code.
        if(!allSent)successcount = 0;
        if(successcount>0){
        	return new ResultObject(totalcount, successcount, "success ["+hRet+"]");
        }else{
        	reverselogger.info("[reverse-unsub] [failed] [send-message-not-properly] [" + spid +"] ["+nodeId+"] ["+mobile+"] ["+productId+"] ["+caller+"] ["+hRet+"]");
        	return new ResultObject(totalcount, successcount, "failed ["+hRet+"]");
        }
    }
    
    /**
     * Runs reverseUnsubProduct for each monthly product the user holds under spid and returns the
     * result of the last one processed; returns null when the user has none.
     */
    public ResultObject reverseUnsubAllProducts(String spid, MSISDN mobile, String caller){
    	String[] prds = subscribeService.getProductsByUser(mobile, spid, FeeCategory.MONTH);
    	if(prds==null || prds.length==0)return null;
    	ResultObject ro = null;
    	for(String p:prds){
    		ro = reverseUnsubProduct(spid,mobile,p,caller);
    	}
    	return ro;
    }
    
	/**
	 * Echoes the request's transaction ID and version with HRet 0; callers overwrite HRet on
	 * failure.
	 */
	private static SyncOrderRelationRespMessage resp(SyncOrderRelationReqMessage sorrq) {

		SyncOrderRelationRespMessage sorrp = new SyncOrderRelationRespMessage();
		sorrp.setMsgType("SyncOrderRelationResp");
		sorrp.setTransactionID(sorrq.getTransactionID());
		sorrp.setVersion(sorrq.getVersion());
		int hRetSuccess = 0;
		sorrp.setHRet(hRetSuccess);
		return sorrp;
	}

	public void setMessageHandler(SoapProvisionQuitTransport messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	/**
	 * Writes one line: action, service ID, mobile, access mode, remote host, feature string, HRet,
	 * "successful" or "error" followed by the code, and company code. HRet 4004 yields
	 * "4004,error4004" in that part. Nothing is written if either message is null.
	 */
	public void printRawProvisionLog(SyncOrderRelationReqMessage req,
			String remoteHost, SyncOrderRelationRespMessage resp) {
		if (req != null && resp != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(req.getActionID()); //请求动作
			sb.append(",");
			sb.append(req.getSPServiceID());//产品ID
			sb.append(",");
			sb.append(req.getFeeUserIDMSISDN().getUserMobile());//用户手机号
			sb.append(",");
			sb.append(req.getAccessMode());//接入方式
			sb.append(",");
			sb.append(remoteHost==null?"":remoteHost);//服务IP(客户端ip)
			sb.append(",");
			sb.append(req.getFeatureStr()==null?"":req.getFeatureStr());//FeatureStr
			sb.append(",");
			sb.append(resp.getHRet());
			sb.append(",");
			sb.append(resp.getHRet()==0?"successful":"error"+resp.getHRet());
			sb.append(",");
			sb.append(req.getCompanyCode()==null?"":req.getCompanyCode());//companyCode
			rawProvisionLogger.info(sb.toString());
		}
	}
}
