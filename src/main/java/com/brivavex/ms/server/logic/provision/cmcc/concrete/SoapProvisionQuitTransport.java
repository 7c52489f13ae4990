/*
 * Sends a subscription-cancel sync request to a remote SOAP endpoint through Apache Axis and
 * parses the reply. init() must run before any send, because it creates the DOM builder and the
 * Axis Service that sendSyncOrderRelationReqMessage uses; the constructor only sets the timeout.
 * Each send builds an envelope from the node's namespace mappings and attributes. It adds a header
 * carrying the transaction ID and a body built from the message, invokes the given URL and
 * unmarshals the returned envelope into a response message.
 */
package com.brivavex.ms.server.logic.provision.cmcc.concrete;

import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationReqMessage;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationRespMessage;
import com.brivavex.ms.util.soap.SoapProvisionMessageFormatter;
import com.brivavex.ms.util.soap.SoapUtils;
import com.brivavex.tools.text.StringUtil;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;

public class SoapProvisionQuitTransport {

	/**
	 * Random 10-character value, generated once when the class loads and shared by every instance.
	 */
	public static final String JSESSIONID = StringUtil.randomString(10);
	DocumentBuilder db;
	Service service;
	/**
	 * Timeout in milliseconds given to each Axis Call; 300000 by default, which is five minutes.
	 */
	public int m_timeout;
		
	public SoapProvisionQuitTransport(){
		m_timeout = 300000;
	}
	
	public void setTimeout(int timeout){
		this.m_timeout = timeout;
	}
	
	
	
	/**
	 * Creates the shared builder and Service, with session maintenance switched on for the Service
	 * from which every Call here is created.
	 */
	protected void init() throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();		
		db = dbf.newDocumentBuilder();
        service = new Service();
        service.setMaintainSession(true);
	}
	
	/**
	 * 发送取消订购消息,里面内含同步信息
	 */
	public SyncOrderRelationRespMessage sendSyncOrderRelationReqMessage(SyncOrderRelationReqMessage message,String url, Node miscNode) throws Throwable{
		// The thread is renamed to include the message for the length of the call, and the saved
		// name is put back in finally whatever the outcome.
		String name = Thread.currentThread().getName();
		try{
			Thread.currentThread().setName("ProvisionSoapMessageHandler.sendSyncOrderRelationReqMessage"+message);
			
				Document dom = db.newDocument();
				
				SOAPEnvelope env = 
					SoapUtils.createEnvelope(miscNode.getEnvMappings(), miscNode.getEnvAttrs());
				SOAPHeaderElement header = SoapUtils.createEnvelopeHeader(message.getTransactionID());
				env.addHeader(header);
				
				SOAPBodyElement body = SoapUtils.createBodyRootElement(SoapProvisionMessageFormatter.makePostBodyEntries(dom, message));
				env.addBodyElement(body);
				
				Call call = (Call)service.createCall();
				call.setTimeout(m_timeout);
				
				call.setTargetEndpointAddress(new URL(url));
			
				// Blocks until the reply arrives or m_timeout elapses; the returned envelope
				// replaces the request envelope in env.
				env = call.invoke(env);
			
				SyncOrderRelationRespMessage returnMessage = null;
				try{
					returnMessage = SoapProvisionMessageFormatter.unmarshallToSyncOrderRelationRespMessage(env, "");
				}catch(Exception ex){					
					ex.printStackTrace();
					throw ex;
				}
				return returnMessage;
				
			} catch (ParserConfigurationException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex){
				ex.printStackTrace();
				throw ex;
			} finally{
				Thread.currentThread().setName(name);
			}
	}
	
}
