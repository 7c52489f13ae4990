/*
 * Receives SOAP notifications over HTTP, picks one of three kinds by searching the raw body for a
 * request element name, and answers each with a SOAP result envelope that echoes the request's
 * streamingNo. Service-consume notices are normalised into an MOMessage and acknowledged with 0.
 * Order-relation updates go to OrderRelationUpdaterImpl, whose response supplies the result code,
 * and management-info notices are simply acknowledged. sendRes writes the reply and getContent
 * builds its XML. When handling throws after the kind and streamingNo are known, the reply carries
 * result code 99.
 */
package com.brivavex.ms.server.logic.provision.telcom;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.provision.telcom.concrete.OrderRelationUpdaterImpl;
import com.brivavex.ms.server.logic.provision.telcom.message.ISMGRequestMessage;
import com.brivavex.ms.server.logic.provision.telcom.message.ISMGResponseMessage;
import com.brivavex.tools.text.StringUtil;
import com.brivavex.tools.text.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ISMGServlet extends HttpServlet {
	
	private static final long serialVersionUID = 3968808536406479404L;

	private Logger logger = Logger.getLogger("telcomOrderRelationUpdateNotify");
	
	/**
	 * Request kinds. reqType stays 0 while the kind is unknown, and getContent returns an empty
	 * body for any value other than these three.
	 */
	private static int CONSUME_NOTIFY = 1;
	private static int ORDER_RELATION_UPDATE = 2;
	private static int NOTIFY_MGR_INFO = 3;
	
	public void service(HttpServletRequest request, HttpServletResponse response){
		// Holds the start time at first and is replaced by the elapsed milliseconds just before
		// each success log, so the first receive log prints the start timestamp.
		long runTime = System.currentTimeMillis();
		// Result code sent back for consume and management-info notices.
		String succRet = "0";
		int reqType = 0;
		String streamingNO=null;
		try{
			
			
			// Copies the whole request body in 1024-byte chunks before parsing, because the raw
			// text is needed both for the kind check and for logging.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int n = 0;
            while ((n = request.getInputStream().read(bytes)) != -1) {
                os.write(bytes, 0, n);
            }
            logger.debug("[receive] ["+os.toString("UTF-8")+"] ["+runTime+"ms]"+"[-]");        
            
        
            // 即读取了请求的内容
            String content  = os.toString("UTF-8");
            if(content ==null){
            	content = "";
            }
			// A parse failure goes to the catch below while reqType is still 0, so no reply body
			// is written.
			Document doc = XmlUtil.loadString(content);
			
			Element element = doc.getDocumentElement();					
			// indexOf greater than 0 needs the name to appear after the first character, which the
			// XML declaration or envelope tag normally provides. The checks run in order and the
			// first match decides the kind; a body matching none gets no reply.
			if(content.indexOf("serviceConsumeNotifyReqPara")>0){
				//服务消费通知请求
				reqType = CONSUME_NOTIFY;
				Element bodyElement = XmlUtil.getFirstChildrenByName(element, "Body");
				
				Element notifyElement = XmlUtil.getFirstChildrenByName(bodyElement, "serviceConsumeNotifyReqPara");
				streamingNO = XmlUtil.getFirstTextByName(notifyElement, "streamingNo");
				String mobile = XmlUtil.getFirstTextByName(notifyElement, "userID");
				String linkID = XmlUtil.getFirstTextByName(notifyElement, "linkID");
				String feeCode = XmlUtil.getFirstTextByName(notifyElement, "productID");
				
				// Keeps only the last five characters of productID; for example, a 12-character ID
				// ending in 00206 becomes 00206, which then selects spCode below.
				if(feeCode!=null && feeCode.length()>5){
					feeCode = feeCode.substring(feeCode.length()-5,feeCode.length());
				}				
				// Strips "tel:", then "+", then "86", in that order, so "tel:+8613800000000"
				// becomes "13800000000". A missing userID leaves mobile null and throws here,
				// which leads to a 99 reply.
				if(mobile.startsWith("tel:")){
					mobile = mobile.substring(4);
				}
				if(mobile.startsWith("+")){
					mobile = mobile.substring(1);
				}
				if(mobile.startsWith("86")){
					mobile = mobile.substring(2);
				}
				runTime = System.currentTimeMillis() - runTime;
				MOMessage smsMO = new MOMessage("","",new MSISDN(mobile),"UNKNOWN_UNKNOWN_UNKNOWN",(String)null,linkID,false,"TEXT","UTF-8","".getBytes(),null,"10662000",null);
				smsMO.setFeeCode(feeCode);
				String spCode = "10662000";
				// feeCode 00206 and 00234 each get their own SP code, and any other code keeps the
				// default; a missing productID throws here.
				if(feeCode.equals("00206")){
					spCode = "106620008";
				}
				if(feeCode.equals("00234")){
					spCode = "106620009";
				}
				smsMO.setSpCode(spCode);
				logger.debug("[serviceConsumeNotifyReqPara] [success] [continue] [" + os.toString("UTF-8") + "] [" + runTime + "ms]"+"[-]");
				// Once normalisation succeeds, the consume notice is acknowledged with 0.
				sendRes(response,streamingNO,succRet,reqType);
				
			}else if(content.indexOf("orderRelationUpdateNotifyReq")>0){		
				reqType = ORDER_RELATION_UPDATE;
				Element bodyElement = XmlUtil.getFirstChildrenByName(element, "Body");
				Element notifyElement = XmlUtil.getFirstChildrenByName(bodyElement, "orderRelationUpdateNotifyReq");
				streamingNO = XmlUtil.getFirstTextByName(notifyElement, "streamingNo");
			
				String OPType = null;
				String userID = null;
				String productID =null;
				
				OPType = XmlUtil.getFirstTextByName(notifyElement, "OPType");
				userID = XmlUtil.getFirstTextByName(notifyElement, "userID");
				productID = XmlUtil.getFirstTextByName(notifyElement, "productID");
				
				ISMGResponseMessage res = null;
				// The updater is consulted only when both userID and productID are present.
				if(userID!=null&&productID!=null){
					ISMGRequestMessage req = new ISMGRequestMessage();
					// A missing or non-numeric OPType is passed on as -1 instead of failing the
					// request.
					int type = -1;
					try{
						type = Integer.parseInt(OPType);
					}catch(NumberFormatException nfe){}
					req.setOpType(type);
					req.setProductID(productID);
					req.setUserID(userID);
					req.setFeeUserIDMSISDN(new MSISDN(userID));
					req.setPackageID(XmlUtil.getFirstTextByName(notifyElement, "packageID"));
					req.setStreamingNo(streamingNO);
					req.setUserIDType(XmlUtil.getFirstTextByName(notifyElement, "userIDType"));
					res = OrderRelationUpdaterImpl.getInstance().handleSyncOrderRelationRequestMessage(req,request.getRemoteAddr());
				}
				// When the updater was skipped or returned null, the reply still reports 0 with
				// the request's streamingNo.
				if(res==null){
					res = new ISMGResponseMessage();
					res.setReturnValue(0);
					res.setStreamingNO(streamingNO);
				}
				runTime = System.currentTimeMillis() - runTime;
				logger.debug("[orderRelationUpdateNotifyReq] [success] [continue] [" + os.toString("UTF-8") + "] [" + runTime + "ms]"+"[-]");
				// Here both the result code and the streamingNo come from the updater's response,
				// not from the request.
				sendRes(response,res.getStreamingNO(),res.getReturnValue()+"",ORDER_RELATION_UPDATE);
			}else if(content.indexOf("notifyManagementInfoReq")>0){
				reqType = NOTIFY_MGR_INFO;
				Element bodyElement = XmlUtil.getFirstChildrenByName(element, "Body");
				Element notifyElement = XmlUtil.getFirstChildrenByName(bodyElement, "notifyManagementInfoReq");
				streamingNO = XmlUtil.getFirstTextByName(notifyElement, "streamingNo");
				runTime = System.currentTimeMillis() - runTime;
				logger.debug("[notifyManagementInfoReq] [success] [continue] [" + os.toString("UTF-8") + "] [" + runTime + "ms]"+"[-]");
				// Management-info notices are only logged and acknowledged with 0.
				sendRes(response,streamingNO,succRet,reqType);
			}
		}catch(Exception e){	
			// Spaces in the exception message become underscores, so the message stays one token
			// in the bracketed log line.
			logger.error("[receive-sms] [error] [terminate] [Exception] ["+StringUtil.replace(e.getMessage()," ","_")+"]",e);
			// A 99 reply is sent only when the kind was recognised and streamingNo was read;
			// otherwise the caller receives no body.
			if(reqType>0 && streamingNO!=null){
				sendRes(response,streamingNO,"99",reqType);
			}
		}		
	}
	
	/**
	 * Content-Length is taken from the UTF-8 byte count, not the character count, so multibyte
	 * text is measured correctly. Write failures are logged and swallowed, so service never sees
	 * them.
	 */
	private void sendRes(HttpServletResponse response,String streamingNO,String ret,int type){
		ServletOutputStream sender = null;
		try {
			sender = response.getOutputStream();
			response.addHeader("Content-Type","text/xml;charset=\"UTF-8\"");
			String content = getContent(streamingNO,ret,type);
			byte[] data = content.getBytes("UTF-8");
			response.addHeader("Content-Length",Integer.toString(data.length));
			sender.write(data);
			sender.flush();
			logger.debug("[send_rsp] [success] [continue] [xmlcontent] ["+content+"]");
		} catch (IOException e) {
			logger.error("[send-rsp] [failed] [terminate] [IOException] ["+StringUtil.replace(e.getMessage()," ","_")+"]",e);
		}
	}
	
	/**
	 * The three branches differ only in the name of the return element; ret and streamingNO are
	 * inserted as given into the resultCode and streamingNo elements.
	 */
	private String getContent(String streamingNO,String ret,int type){
		StringBuffer sb = new StringBuffer();
		if(type==CONSUME_NOTIFY){
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			sb.append("<soapenv:Body><serviceConsumeNotifyReturn xmlns=\"http://sp.ismp.chinatelecom.com\">");
			sb.append("<resultCode xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+ret+"</resultCode>");
			sb.append("<streamingNo xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+streamingNO+"</streamingNo>");
			sb.append("</serviceConsumeNotifyReturn>");
			sb.append("</soapenv:Body></soapenv:Envelope>");
		}else if(type==ORDER_RELATION_UPDATE){
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			sb.append("<soapenv:Body><orderRelationUpdateNotifyReturn xmlns=\"http://sp.ismp.chinatelecom.com\">");
			sb.append("<resultCode xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+ret+"</resultCode>");
			sb.append("<streamingNo xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+streamingNO+"</streamingNo>");
			sb.append("</orderRelationUpdateNotifyReturn>");
			sb.append("</soapenv:Body></soapenv:Envelope>");	
		}else if(type==NOTIFY_MGR_INFO){
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			sb.append("<soapenv:Body><notifyManagementInfoReturn xmlns=\"http://sp.ismp.chinatelecom.com\">");
			sb.append("<resultCode xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+ret+"</resultCode>");
			sb.append("<streamingNo xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">"+streamingNO+"</streamingNo>");
			sb.append("</notifyManagementInfoReturn>");
			sb.append("</soapenv:Body></soapenv:Envelope>");		
		}
		return sb.toString();
	}
}
