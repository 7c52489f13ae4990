/*
 * Axis SOAP entry point for order-relation sync requests. It unmarshals the request envelope,
 * passes the request and caller address to the ProvisionServer, and writes the returned response
 * into the response envelope. The server comes from the setter or, when none was set, from
 * ProvisionServerImpl.getInstance on first use. A failure while handling produces a response with
 * the formatter's unknown-error HRet, echoing whatever transaction ID and version were read. Only
 * a failure while building the reply reaches the caller.
 */
package com.brivavex.ms.server.logic.provision.cmcc.concrete;

import com.brivavex.ms.server.logic.provision.cmcc.ProvisionServer;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationReqMessage;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationRespMessage;
import com.brivavex.ms.util.soap.SoapProvisionMessageFormatter;
import com.brivavex.ms.util.soap.SoapUtils;
import com.brivavex.tools.text.StringUtil;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ProvisionSoapMessageHandler {
	
	ProvisionServer provisionServer;
	/**
	 * Reused on every call to create the DOM document that holds the response body entries.
	 */
	DocumentBuilder db;
	protected static Logger logger = Logger.getLogger(ProvisionSoapMessageHandler.class);
	public int m_timeout = 5000;

    public void setProvisionServer(ProvisionServer provisionServer) {
		this.provisionServer = provisionServer;
	}

	public ProvisionServer getProvisionServer() {
		if(this.provisionServer==null)this.provisionServer=ProvisionServerImpl.getInstance();
		return provisionServer;
	}

	/**
	 * Must be constructed inside an Axis call, because it asks the current MessageContext to keep
	 * the session.
	 */
	public ProvisionSoapMessageHandler() throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		db = dbf.newDocumentBuilder();
		MessageContext.getCurrentContext().setMaintainSession(true);
	}
    
	/**
	 * Returns the caller address that the Axis context stores under "remoteaddr", or null when
	 * that property is absent.
	 */
	protected static String getRemostHost(){
		return (String)MessageContext.getCurrentContext().getProperty("remoteaddr");
	}

	public void SyncOrderRelationReq(SOAPEnvelope request, SOAPEnvelope response) throws Throwable{
		logger.info("[get] [request] [message]");
		processSyncOrderRelationReqMessage(request,response);
	}

	public void processSyncOrderRelationReqMessage(SOAPEnvelope request, SOAPEnvelope response) throws Throwable{
		long startTime = System.currentTimeMillis();
		// These are a random ten-digit transaction ID and a default version, used in the error
		// response if the request cannot be parsed.
		String transactionID = StringUtil.randomIntegerString(10);
		String version="1.5.0";
		String remoteHost = "unknown-remotehost";

		SyncOrderRelationReqMessage reqMessage = null;
		SyncOrderRelationRespMessage respMessage = null;
		try{
			if(response == null) response = SoapUtils.createEnvelope();

			SoapUtils.formatSOAPEnvelope(response);

			reqMessage = SoapProvisionMessageFormatter.unmarshallToSyncOrderRelationReqMessage(request);
			
			transactionID = reqMessage.getTransactionID();
			version = reqMessage.getVersion();
			
			ProvisionServer server = getProvisionServer();
			remoteHost = getRemostHost();
			
			// Checked after the remote host is read, so the error log can still show the caller.
			if(server == null) throw new Exception("provision server handler is not start!");
			
			respMessage = server.handleSyncOrderRelationReqMessage(reqMessage,remoteHost);
			
			logger.info("[handle] [ok] [cost:"+(System.currentTimeMillis()-startTime)+"] [" + remoteHost + "] -- " + reqMessage + " -- " + respMessage);
		}catch(Throwable e){
			respMessage = new SyncOrderRelationRespMessage();
			respMessage.setMsgType("SyncOrderRelationResp");
			respMessage.setTransactionID(transactionID);
			respMessage.setVersion(version);
			respMessage.setHRet(SoapProvisionMessageFormatter.HRET_UNKNOWN_ERROR);
			logger.error("[handle] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [" + remoteHost + "] -- " + reqMessage + " -- " + respMessage,e);
		}

		//设置soapbody的内容
		try{
			// The header carries the response's transaction ID, which on the error path is either
			// the parsed one or the random one.
			Document dom = db.newDocument();
			SOAPHeaderElement header = SoapUtils.createEnvelopeHeader(respMessage.getTransactionID());
			response.addHeader(header);
			
			SOAPBodyElement body = SoapUtils.createBodyRootElement(SoapProvisionMessageFormatter.makePostBodyEntries(dom, respMessage));
			response.addBodyElement(body);
			SoapUtils.setResponseTextXml(response);
			
			logger.info("[response] [success] [" + remoteHost + "] -- " + respMessage);
			
		}catch(Exception e){
			logger.error("[response] [error] [" + remoteHost + "] -- " + respMessage,e);
			// Rethrown so the SOAP layer sees a reply that could not be built, unlike handling
			// errors, which become an error response.
			throw e;
		}
	}
}
