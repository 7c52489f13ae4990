/*
 * Intercepts mobile-originated messages in the before-stamp pass for four fixed SP ids. It turns
 * subscribe (DG, 1001), unsubscribe (QX, 1002) and unsubscribe-all (1003) commands into
 * provisioning calls on the subscribe service. init must run first to load the spid,nodeid,feecode
 * to product map, which getProductFromFeeCode reads with fallbacks to default entries. Each
 * handled command sends a confirmation MT through the gateway to the original sender. For tel-2000
 * on node beijing it may return a new MO built from the fee code's first trigger; other handled
 * commands return null, and anything unmatched is returned unchanged.
 */
package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.operator.concrete.FeeTrigger;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mo.core.MOFilter;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;
import com.brivavex.tools.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.FileReader;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TelMoSubscribeFilter implements MOFilter {

	protected static Logger logger = Logger.getLogger("server.mo.core.filter.telmosubfilter");

	/**
	 * Key is "spid,nodeid,feecode" and value is the product, both taken from one config line.
	 */
	private HashMap<String, String> subMap = new HashMap<String,String>();

	private String configFile;

	private ProductSubscribeService subservice;

	private MTGateway mtgw;

	private OperatorNodeManager opndmgr;
	
	/**
	 * Property key and action type set on every confirmation MT this filter sends.
	 */
	public static String SUBMITMSGTYPE = "SUBMITMSGTYPE";
	public static String SUBREPLY = "SUBREPLY";
	
	private DefaultReceiverManager rcvmgr;

	/**
	 * 配置文件每行: spid,nodeid,feecode,product
	 * nodeid 和 feecode 可以写 default
	 */
	public void setConfigFile(String f) {
		this.configFile = f;
	}

	public void setProductSubscribeService(ProductSubscribeService s) {
		this.subservice = s;
	}

	public void setMTGateway(MTGateway gw) {
		this.mtgw = gw;
	}

	public void setOperatorNodeManager(OperatorNodeManager o) {
		this.opndmgr = o;
	}
	
	public void setDefaultReceiverManager(DefaultReceiverManager m) {
		this.rcvmgr = m;
	}

	/**
	 * Must run after setConfigFile. Lines with fewer than four comma fields are skipped and fields
	 * after the fourth are ignored. A later line with the same key replaces an earlier one. A
	 * missing file or read error is only logged, so the map keeps whatever lines were read before
	 * it.
	 */
	public void init() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(configFile));
			if (br == null) {
				logger.error("[subfilter] [init] [error] [file:" + configFile + "] [not-exist]");
				return;
			}
			String configLine = null;
			while ((configLine = br.readLine()) != null) {
				String[] cs = configLine.split(",");
				if (cs.length < 4) {
					if (logger.isDebugEnabled())
						logger.debug("[subfilter] [init] [warn] [skip-proper-line] [" + configLine + "]");
					continue;
				}
				subMap.put(cs[0] + "," + cs[1] + "," + cs[2], cs[3]);
			}
		} catch (Exception e) {
			logger.error("[subfilter] [init] [error] ", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("[subfilter] [init] [error] ", e);
				}
			}
		}
	}

	/*
	 * feecode与product的对应关系,以feecode为key是不准的. 因此需要有一个 spid, nodeid, feecode, product 的 map
	 */
	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {

		// Acts only in the before-stamp pass; the other two filters here act only after stamping.
		if (!beforeStamp) return message;

		try {

			// A null SP id throws here; the outer catch logs it and the message passes through.
			if(!message.getSpId().equals("tel-2000") && !message.getSpId().equals("cnc-lcl-9210") && !message.getSpId().equals("tel-lcl-1920") && !message.getSpId().equals("tel-lcl-1461")){
				return message;
			}

			
			// The trailing space in each prefix means a bare "DG" with no arguments does not
			// match.
			if (message.getContentAsString().startsWith("DG ") || message.getContentAsString().startsWith("1001 "))  {

				String[] params = StringUtil.split(message.getContentAsString(), ' ');
				// Needs command, fee code and a third token, e.g. "DG 500 x" gives fee code "500".
				if (params == null || params.length < 3) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [sub] [terminate] [cmd-not-proper] " + message);
					return message;
				}
			
				String feeCode = params[1];
			
				String product = this.getProductFromFeeCode(message.getSpId(), message.getNode(), feeCode);
				if (product == null) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [sub] [terminate] [cant-find-product-by-feecode] " + message);
					return message;
				}
			
				// Checked after the product lookup, so a message with no configured product still
				// passes on even when the service is missing.
				if (subservice == null) {
					logger.error("[do-filter] [sub] [terminate] [subservice-is-null] " + message);
					return null;
				}

				FeeCode fc = opndmgr.getFeeCode(message.getSpId(), message.getNode(), feeCode);
				if (fc == null) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [sub] [terminate] [cant-find-feecode] " + message);
					return message;
				}
				
				
				// Captured before the 1001 branch overwrites the sender. The confirmation MT goes
				// to this original number, while provisioning and any trigger MO use params[2].
				MSISDN fromMobile =  message.getFromMobile();
				if(message.getContentAsString().startsWith("1001 ")){
					//1001 产品编码 手机号码
					message.setFromMobile(new MSISDN(params[2]));
				}
				
				// Action code 11 marks a subscribe; the unsubscribe branches pass 99 with the same
				// arguments.
				subservice.doSubscribeByProvision(product, message, 11, fc);


				// E.g. "1001 P01 13800000000" with product "prodA" builds "1001 0 P01 prodA
				// 13800000000".
				String content = "";
				if(message.getContentAsString().startsWith("DG ")){
					//订购成功后给用户发送确认受理短信：DG 产品编码 号码
					content = "DG "+feeCode+"  " + message.getFromMobile().getUserMobile();
				}else if(message.getContentAsString().startsWith("1001 ")){
					//订购成功后给用户发送确认受理短信：1001 0 产品编码 产品名称 用户合作方账号
					content = "1001 0 "+feeCode+" "+product+" " +params[2];
				}else{
					return null;
				}
				
				
				// The MT is sent from and to the original sender under fee category "MONTH",
				// carrying the link id and node of the incoming message.
				MTTextMessage mt = new MTTextMessage(
						message.getSpId(),
						message.getToicp(),
						product,
						"MONTH",
						message.getChannel(),
						fromMobile,
						fromMobile, 
						content);
				mt.setFeeCode(feeCode);
				mt.setProperty(SUBMITMSGTYPE, "15");
				mt.setLinkId(message.getLinkId());
				mt.setActionType(SUBREPLY);
				mt.setNode(message.getNode());
				mt.setProperty("skip.filter.blacklist", "true");
				this.mtgw.sendDirectly(mt);

				if(logger.isInfoEnabled()) logger.info("[do-filter] [sub] [success] [product:" + product + "] [feecode:" + feeCode + "] "  + message);
				
				// Only for tel-2000 on node beijing. The first subscribe trigger's command is
				// GB2312-encoded into a new MO addressed to the trigger's toicp. That MO is
				// returned in place of null so the trigger command continues down the chain.
				if(message.getSpId().equals("tel-2000") && message.getNode().equals("beijing")){
					//订购时按第一个订购触发器生成一条新的MO
					FeeTrigger[] fts = fc.getSubTriggers();
					if(fts!=null && fts.length > 0){
						FeeTrigger ft = fts[0];
						MOMessage mo = new MOMessage(
								message.getSpId(),
								ft.getToicp(),
								message.getFromMobile(),
								message.getChannel(),
								"",
								"",
								true,
								"TEXT",
								"GB2312",
								ft.getCmd().getBytes("GB2312"),
								"",
								message.getSpCode(),
								feeCode);
						mo.setNode(message.getNode());
						mo.setCompanyCode(message.getCompanyCode());
						mo.setLinkId(message.getLinkId());
						return mo;
					}
				}
				return null;
			}

			
			// Mirrors the subscribe branch, but passes action code 99 and uses the unsubscribe
			// triggers.
			if (message.getContentAsString().startsWith("QX ") || message.getContentAsString().startsWith("1002 ")) {

				String[] params = StringUtil.split(message.getContentAsString(), ' ');
				if (params == null || params.length < 3) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [unsub] [terminate] [cmd-not-proper] " + message);
					return message;
				}

				String feeCode = params[1];
				
				

				String product = this.getProductFromFeeCode(message.getSpId(), message.getNode(), feeCode);
				if (product == null) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [unsub] [terminate] [cant-find-product-by-feecode] " + message);
					return message;
				}
			
				if (subservice == null) {
					logger.error("[do-filter] [unsub] [terminate] [subservice-is-null] " + message);
					return null;
				}
				FeeCode fc = opndmgr.getFeeCode(message.getSpId(), message.getNode(), feeCode);
				if (fc == null) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [unsub] [terminate] [cant-find-feecode] " + message);
					return message;
				}
				
				
				// Same capture as in the subscribe branch, so the reply reaches the original
				// sender even when 1002 names another number.
				MSISDN fromMobile =  message.getFromMobile();
				if(message.getContentAsString().startsWith("1002 ")){
					//1002 产品编码 手机号码
					message.setFromMobile(new MSISDN(params[2]));
				}
				
				subservice.doSubscribeByProvision(product, message, 99, fc);

				String content = "";
				if(message.getContentAsString().startsWith("QX ")){
					//退订成功后给用户发送确认受理短信：QX 产品编码 号码
					content = "QX "+feeCode+"  " + message.getFromMobile().getUserMobile();
				}else if(message.getContentAsString().startsWith("1002 ")){
					//退订成功后给用户发送确认受理短信：1002 0 产品编码 产品名称 用户合作方账号
					content = "1002 0 "+feeCode+" "+product+" " +params[2];
				}else{
					return null;
				}
				
				
				MTTextMessage mt = new MTTextMessage(
						message.getSpId(),
						message.getToicp(),
						product,
						"MONTH",
						message.getChannel(),
						fromMobile,   
						fromMobile, 
						content);
				mt.setFeeCode(feeCode);
				mt.setProperty(SUBMITMSGTYPE, "15");
				mt.setLinkId(message.getLinkId());
				mt.setActionType(SUBREPLY);
				mt.setNode(message.getNode());
				mt.setProperty("skip.filter.blacklist", "true");
				this.mtgw.sendDirectly(mt);

				
				if(logger.isInfoEnabled()) logger.info("[do-filter] [unsub] [success] [subscribe] [product:" + product + "] [feecode:" + feeCode + "] "  + message);
				
				
				
				
				// Uses getUnSubTriggers here, where the subscribe branch uses getSubTriggers.
				if(message.getSpId().equals("tel-2000") && message.getNode().equals("beijing")){
					//退订时按第一个退订触发器生成一条新的MO
					
					FeeTrigger[] fts = fc.getUnSubTriggers();
					if(fts!=null && fts.length > 0){
						FeeTrigger ft = fts[0];
						MOMessage mo = new MOMessage(
								message.getSpId(),
								ft.getToicp(),
								message.getFromMobile(),
								message.getChannel(),
								"",
								"",
								true,
								"TEXT",
								"GB2312",
								ft.getCmd().getBytes("GB2312"),
								"",
								message.getSpCode(),
								feeCode);
						mo.setNode(message.getNode());
						mo.setCompanyCode(message.getCompanyCode());
						mo.setLinkId(message.getLinkId());
						
						return mo;
					}
				}
				
				return null;
			}
			
			if (message.getContentAsString().startsWith("1003 ")) {
				//1003 手机号码
				//1003表示注销操作
				
				String[] params = StringUtil.split(message.getContentAsString(), ' ');
				// Only two tokens are needed: the command and the mobile number to deregister.
				if (params == null || params.length < 2) {
					if (logger.isDebugEnabled()) logger.debug("[do-filter] [unsub-all] [terminate] [cmd-not-proper] " + message);
					return message;
				}
				
				MSISDN fromMobile =  message.getFromMobile();
				String mobileStr = params[1];
				// A user with no monthly products under this SP id gets no reply, and the message
				// is still consumed with null.
				String[] prds = subservice.getProductsByUser(new MSISDN(mobileStr),message.getSpId(), FeeCategory.MONTH);
				if(prds == null || prds.length <= 0){
					logger.info("[do-filter] [unsub-all] [success] [user-has-no-subitem] ");
					return null;
				}
				
				
				boolean haveSend = false;
				// Set once before the loop, so every provisioning call below targets the named
				// number.
				message.setFromMobile(new MSISDN(mobileStr));
				// Products whose fee code cannot be found for the user or on this node are
				// skipped. Only the first product actually unsubscribed sends a reply, which
				// echoes the original command text under that product's fee code. If every product
				// is skipped, no MT is sent.
				for(int i=0;i<prds.length;i++){
					String fcStr = subservice.getFeeCodeByUserAndProduct(new MSISDN(mobileStr), prds[i],FeeCategory.MONTH);
					if(fcStr != null){
						FeeCode fc = opndmgr.getFeeCode(message.getSpId(), message.getNode(), fcStr);
						if(fc == null){
							continue;
						}
						subservice.doSubscribeByProvision(prds[i], message, 99, fc);
						
						//只用第一个退订的产品发送一条确认短信
						if(!haveSend){
							MTTextMessage mt = new MTTextMessage(
									message.getSpId(),
									message.getToicp(),
									prds[i],
									"MONTH",
									message.getChannel(),
									fromMobile,   
									fromMobile, 
									message.getContentAsString());
							mt.setFeeCode(fcStr);
							mt.setProperty(SUBMITMSGTYPE, "15");
							mt.setLinkId(message.getLinkId());
							mt.setActionType(SUBREPLY);
							mt.setNode(message.getNode());
							mt.setProperty("skip.filter.blacklist", "true");
							this.mtgw.sendDirectly(mt);
							haveSend = true;
						}
					}
				}
				
				if(logger.isInfoEnabled()) logger.info("[do-filter] [unsub-all] [success] [subscribe] " + message);
				
				return null;
			}
		} catch (Exception e) {
			logger.error("[do-filter] [error] " + message, e);
		}


		return message;
	}

	/**
	 * E.g. spid tel-2000, node beijing, fee 500 tries "tel-2000,beijing,500", then
	 * "tel-2000,beijing,default", then "tel-2000,default,default". A null node becomes the text
	 * "null" in the key.
	 */
	private String getProductFromFeeCode(String spid, String nodeid, String feeCode) {
		
		String fc = this.subMap.get(spid + "," + nodeid + "," + feeCode);
		if (fc == null)
			fc = this.subMap.get(spid + "," + nodeid + "," + "default");
		if (fc == null)
			fc = this.subMap.get(spid + "," + "default" + "," + "default");

		return fc;
	}

	
	public String getName() {
		return "TelMoSubscribeFilter";
	}

}
