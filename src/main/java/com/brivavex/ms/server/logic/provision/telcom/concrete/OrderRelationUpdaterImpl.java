/*
 * Answers a telecom order-relation sync request by checking the caller, finding its operator node
 * and fee code, and updating subscriptions through the injected services. A subscribe request is
 * also turned into a simulated MO message for the gateway, and an unsubscribe request into one
 * message per matched product. Each outcome is counted per sp/node in a shared statistics map and
 * written as a comma-separated raw provision log line. Every path returns a response carrying the
 * request's streaming number and a return value.
 */
package com.brivavex.ms.server.logic.provision.telcom.concrete;

import com.brivavex.ms.authorize.BlackListManager;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.Product;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.logic.provision.telcom.OrderRelationUpdater;
import com.brivavex.ms.server.logic.provision.telcom.message.ISMGRequestMessage;
import com.brivavex.ms.server.logic.provision.telcom.message.ISMGResponseMessage;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeItemImpl;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;
import com.brivavex.ms.server.mo.core.StampService;
import com.brivavex.ms.util.soap.SoapProvisionMessageFormatter;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class OrderRelationUpdaterImpl implements OrderRelationUpdater {
	
	
	/**
	 * Holds the last instance that ran init, so getInstance returns null until init has been
	 * called.
	 */
	protected static OrderRelationUpdaterImpl m_self = null;
	
	public void init() throws Exception
	{
		m_self = this;
	}
	
	public static OrderRelationUpdaterImpl getInstance()
	{
		return m_self;
	}

	protected static Logger rawProvisionLogger = Logger.getLogger("rawprovision");

	
	protected static Logger logger = Logger.getLogger("telcomOrderRelationUpdateNotify");
	

	/**
	 * Collaborators are filled in by the setters below and must all be set before requests arrive;
	 * gateway alone may stay null, which only skips the simulated MO sending.
	 */
	protected OperatorNodeManager operatorNodeManager;
	protected ProductManager productManager;
	protected StampService stampService;
	protected ProductSubscribeService subscribeService;
	protected MessageArrivedListener gateway;
	protected SubscribeManager subscribeManager;
	

	public void setOperatorNodeManager(OperatorNodeManager opndmgr) {
		this.operatorNodeManager = opndmgr;
	}

	public void setProductManager(ProductManager pmgr) {
		this.productManager = pmgr;
	}
	

	public void setStampService(StampService service) {
		this.stampService = service;
	}

	public void setSubscribeService(ProductSubscribeService service) {
		this.subscribeService = service;
	}


	public void setMessageArrivedListener(MessageArrivedListener gw) {
		this.gateway = gw;
	}	
	
	public void setSubscribeManager(SubscribeManager subscribeManager) {
		this.subscribeManager = subscribeManager;
	}
	
	protected String name = "telcom-provision";	
	
	/**
	 * Works through the checks in order, returning early on each: blacklist (13), no node (0), no
	 * fee code (14). Any Throwable after that returns 99 and a full pass returns 0. All paths
	 * except the blacklist one write the raw provision log.
	 */
	public ISMGResponseMessage handleSyncOrderRelationRequestMessage(ISMGRequestMessage req,String remoteHost)
	{
		long startTime = System.currentTimeMillis();
		String spid = null;
		// A prefix match at index 0 picks the spid used to match the user's stored subscription
		// items. For example, a product id "1351234" gives "telcom-2000", and any other prefix
		// leaves spid null, so no item can match.
		if(req.getProductID().indexOf("135") == 0) {
			spid = "telcom-2000";
		} else if(req.getProductID().indexOf("111") == 0) {
			spid = "telcom-7000";
		} else if(req.getProductID().indexOf("112") == 0) {
			spid = "ctelzj-10622000";
		}
		
		//正常返回，即error=0
		ISMGResponseMessage res = OrderRelationUpdaterImpl.res(req);
		// Declared outside the try so the catch block can still credit the failure to the node's
		// sp and node id once it is known.
		Node node = null;
		
		int opType = 0;
		try
		{
			opType = req.getOpType();
			MSISDN mobile = req.getFeeUserIDMSISDN();			
			
			BlackListManager blm = BlackListManager.getInstance();
			// A missing BlackListManager instance disables this check rather than failing the
			// request.
			if(blm != null && blm.isBlackListUser(mobile.getUserMobile()))
			{
				res.setReturnValue(13);
				
				String msg = "[user-in-blacklist]";
				msg += " [fail-terminate] [" + req + "]";
				msg += " [" + (System.currentTimeMillis() - startTime) + "ms]";
				logger.info(msg);
				return res;
			}

			// The company code is tried first and the remote host IP second, both together with
			// the user's MSISDN.
			String companyCode = req.getCompanyCode();
			
			// 0 and 2 are the subscribe actions
			boolean isSub = (opType == 0 || opType == 2);
			//用甲方代码来找到node
			node = operatorNodeManager.getNodeByCompanyCode(companyCode, mobile);
			
			//找不到，则再用来源ip找node 
			if(node == null)
			{
				node = operatorNodeManager.getNodeByMiscIp(remoteHost, mobile);
			}
			
			if(node == null)
			{
				
				this.doStat("unknown", "unknown", opType, false);
				// A request with no node still answers 0 and is counted under "unknown.unknown".
				res.setReturnValue(0);
					
				long costTime = (System.currentTimeMillis() - startTime);
				String msg = "[provision-node-not-found]";
				msg += " [fail-terminate] [" + req + "]";
				msg += " [" + costTime + "ms]";
				
				logger.info(msg);
				printRawProvisionLog(req,remoteHost,res);
				return res;
			}
			//找到feecode
			FeeCode feecode = operatorNodeManager.getFeeCode(node.getSpId(), node.getNodeId(), req.getProductID());
			if(feecode == null)
			{
				this.doStat(node.getSpId(), node.getNodeId(), opType, false);
				res.setReturnValue(14);
				
				long costTime = (System.currentTimeMillis() - startTime);
				String msg = "[provision-feecode-not-found]";
				msg += " [fail-terminate] [" + req + "]";
				msg += " [" + costTime + "ms]";
				
				logger.info(msg);
				printRawProvisionLog(req,remoteHost,res);
				return res;
			}
			
			String cmd = null;
			String spCode = null;
			String toicp = null;
			
			// Looks for a stored item with the same fee code and spid, and reuses its CMDTOICP
			// property. The first space splits the command from the destination, so "TD 1065"
			// gives cmd "TD" and toicp "1065". The property has to contain a space, because a
			// single-element split fails at index 1 and ends in the 99 catch.
			SubscribeItemImpl[] subItems = subscribeManager.querySubscribeItems(req.getUserID(), true);
			for(SubscribeItemImpl subItem : subItems)
			{
				if(subItem.getFeecode().equals(req.getProductID()) && subItem.getSpid().equals(spid))
				{
					String[] cmdtoicp = subItem.getProperty("CMDTOICP"," ").split(" ",2);
					cmd = cmdtoicp[0];
					toicp = cmdtoicp[1];
					break;
				}

			}
			
			// The fee code is the fallback only when both values are blank, which includes the " "
			// default. Subscribe uses its sub command and destination, and unsubscribe uses its
			// unsub command with an empty destination.
			if((cmd == null || cmd.trim().length() == 0) && (toicp == null || toicp.trim().length() == 0))
			{
				if(isSub)
				{
					toicp = feecode.getSubToicp();
					cmd = feecode.getSubCmd();
					logger.debug("[provision-findcmdtoicp-from-feecode] [" + req + "] [" + toicp +"] [" + cmd + "]");
				}
				else
				{
					cmd = feecode.getUnSubCmd();
					toicp = "";
				}
			}
			
			// Blank fallbacks become empty strings so the message constructor never gets null
			// command or destination.
			if((cmd == null || cmd.trim().length() == 0) && (toicp == null || toicp.trim().length() == 0))
			{
				cmd = "";
				toicp = "";
			}
			
			SmSMOMessage message = new SmSMOMessage(node.getSpId(), spCode, toicp, mobile, cmd);
			message.setNode(node.getNodeId());
			// Stamping fills in the message's product, which the subscribe branch then looks up.
			// An unknown product is recorded as "UNKNOWN_PRODUCT".
			stampService.stamp(message);
			
			if(isSub)
			{								
				Product p = productManager.getProduct(message.getProduct());
				
				subscribeService.doSubscribeByProvision(p==null?"UNKNOWN_PRODUCT":p.getProductId(),message, convertProvisionActionToSubStatus(opType), feecode);
				
				// The provision flags and fee fields are set after doSubscribeByProvision, so only
				// the gateway sees them.
				message.setProvisionMO(true, true);
				message.setFeeCode(feecode.getCodeId());
				message.setFeePrice(feecode.getPrice());
				
				
				if(logger.isDebugEnabled()) logger.debug("[provision-doSubscribe-normal] [success-continue] ["+req+"] ["+((SmSMOMessage)message).getProduct()+"] ["+((SmSMOMessage)message).getChannel()+"] ["+ SoapProvisionMessageFormatter.ACTION_DESC[opType] +"]");
				

				if(gateway != null)
				{
					gateway.sendMOMessage(message, "provision:" + remoteHost);
					if(logger.isDebugEnabled()) logger.debug("[provision-simulatemo-success] [success-continue] ["+req+"] ["+("provision:" + remoteHost)+"]");
				
				}
				else
				{
					if(logger.isDebugEnabled()) logger.debug("[provision-simulatemo-failed] [warnning-continue] ["+req+"] ["+("provision:" + remoteHost)+"]");
				}
			}
			else
			{
				// Unsubscribe affects every product this user holds under the fee code. A null
				// array skips the loop, and the request is still counted as a success.
				String[] productIds = subscribeService.getProductsByUserAndFeeCode(mobile, feecode);
				for(int i=0;productIds != null && i<productIds.length;i++)
				{
					subscribeService.doSubscribeByProvision(productIds[i], message, convertProvisionActionToSubStatus(opType), feecode);
					if(logger.isDebugEnabled()) logger.debug("[provision-doSubscribe-loopUnSubscribe] [warnning-continue] ["+req+"] ["+(productIds[i])+"] ["+((SmSMOMessage)message).getChannel()+"] ["+ SoapProvisionMessageFormatter.ACTION_DESC[opType] +"]");
					if(gateway != null)
					{
						// A fresh message per product keeps each gateway send tied to its own
						// product id, with the second provision flag false.
						message = new SmSMOMessage(node.getSpId(), spCode, toicp, mobile, cmd);
						message.setNode(node.getNodeId());
						message.setProduct(productIds[i]);
						message.setProvisionMO(true, false);
						message.setFeeCode(feecode.getCodeId());
						message.setFeePrice(feecode.getPrice());
						
						gateway.sendMOMessage(message, "provision:" + remoteHost);						
						if(logger.isDebugEnabled()) logger.debug("[provision-simulatemo-success] [success-continue] ["+req+"] ["+("provision:" + remoteHost)+"]");
					}
					else
					{
						if(logger.isDebugEnabled()) logger.debug("[provision-simulatemo-failed] [warnning-continue] ["+req+"] ["+("provision:" + remoteHost)+"]");
					}
				}
			}
			// Only a fully completed path reaches this success count.
			this.doStat(node.getSpId(), node.getNodeId(), opType, true);
		}
		catch(Throwable e)
		{
			if(node != null)
			{
				this.doStat(node.getSpId(), node.getNodeId(), opType, false);
			}
			else
			{
				this.doStat("unknown", "unknown", opType, false);
			}
			// Any failure after node lookup, including service or gateway errors, answers 99 and
			// is logged at debug level only.
			res.setReturnValue(99);
			printRawProvisionLog(req,remoteHost,res);
			
			long costTime = (System.currentTimeMillis() - startTime);
			if(logger.isDebugEnabled()) logger.debug("[provision-catch-exception] [failed-terminate] ["+req+"] ["+costTime+"ms]",e);
			return res;
		}
		
		res.setReturnValue(0);
		long costTime = (System.currentTimeMillis() - startTime);
		logger.debug("[provision-ok] [success-terminate] ["+req+"] ["+costTime+"ms]");
		printRawProvisionLog(req,remoteHost,res);
		return res;
	}
	

	/**
	 * Every response starts as 0 with the request's streaming number echoed back, and callers only
	 * overwrite the return value.
	 */
	private static ISMGResponseMessage res(ISMGRequestMessage req) {
		ISMGResponseMessage ret = new ISMGResponseMessage();
		ret.setStreamingNO(req.getStreamingNo());
		ret.setReturnValue(0);
		return ret;
	}

	/**
	 * Maps "spid.nodeId" to eight counters. Each opType 1 to 4 gets an attempts/successes pair at
	 * indexes 2*(op-1) and 2*(op-1)+1.
	 */
	protected HashMap<String, int[]> statMap = new HashMap<String, int[]>();  

	public HashMap<String, int[]> getStatMap() {
		return statMap;
	}

	/**
	 * Synchronized because concurrent requests share statMap. For example, doStat("sp","n",2,true)
	 * increments k[2] and k[3], while opTypes 0 and 5 create the key but count nothing.
	 */
	protected synchronized void doStat(String spid, String node, int action, boolean succ)
	{
		String key = spid + "." + node;
		int[] k = statMap.get(key);
		if(k == null)
		{
			k = new int[8];
			statMap.put(key, k);
		}
		if(action == 1)
		{
			k[0]++;
			if(succ) k[1]++;
		}
		else if(action == 2)
		{
			k[2]++;
			if(succ) k[3]++;
		}
		else if(action == 3)
		{
			k[4]++;
			if(succ) k[5]++;
		}
		else if(action == 4)
		{
			k[6]++;
			if(succ) k[7]++;
		}
	}
	
	/**
	 * Maps 0 and 2 to 11, 1 and 5 to 62, and 3 and 4 to 99. Any other opType gives -1.
	 */
	protected int convertProvisionActionToSubStatus(int opType)
	{
		switch(opType)
		{
		case 0:
			return 11;
		case 1:
			return 62;
		case 2:
			return 11;
		case 3:
			return 99;
		case 4:
			return 99;
		case 5:
			return 62;
		}
		return -1;
	}

	/**
	 * Writes one line with twelve comma-separated fields in the order listed below. A null request
	 * or response writes nothing.
	 */
	public void printRawProvisionLog(ISMGRequestMessage req, String remoteHost, ISMGResponseMessage resp)
	{
		
//		日志加入原始请求信息： 
//			动作类型,
//		甲方代码,
//		商品包ID,
//		计费代码,
//		计费代码类型,
//		计费号码,
//		流水号,
//		IP地址,
//		产品ID,
//		返回码,
//		错误描述,
//		省份代码

        if (req == null || resp == null ) {
            return ;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(req.getOpType()).append(",");
        sb.append(req.getCompanyCode()).append(",");
        sb.append(req.getPackageID()).append(",");
        sb.append(req.getUserID()).append(",");
        sb.append(req.getUserIDType()).append(",");
        sb.append(req.getFeeUserIDMSISDN().getUserMobile()).append(",");
        sb.append(req.getStreamingNo()).append(",");
        sb.append((remoteHost==null?"":remoteHost)).append(",");
        sb.append(req.getProductID()).append(",");
        sb.append(resp.getReturnValue()).append(",");
        sb.append(resp.getReturnValue() == 0 ? "successful" : "error "+resp.getReturnValue()).append(",");
        // The province field reuses the company code, so both fields carry the same value.
        sb.append(req.getCompanyCode() == null ? "" : req.getCompanyCode()); //provinceCode
        		
        rawProvisionLogger.info(sb.toString());
    }
	
}
