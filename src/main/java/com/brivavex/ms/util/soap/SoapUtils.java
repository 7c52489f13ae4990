/*
 * Builds SOAP 1.1 envelopes for Axis with a fixed set of namespace prefixes, wraps DOM elements as
 * header and body entries in the dsmp namespace, and reads servlet objects from the current Axis
 * message context. As main shows, a typical sequence is createEnvelope, then addHeader with
 * createEnvelopeHeader, then adding a body entry made by createBodyRootElement from an element
 * such as one built by SoapProvisionMessageFormatter.
 */
package com.brivavex.ms.util.soap;

import com.brivavex.tools.text.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Name;

import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.schema.SchemaVersion;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.utils.Mapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapUtils {
	public static final String NS_PREFIX_SOAP_ENV = "SOAP-ENV";
	public static final String NS_PREFIX_SOAP_ENC = "SOAP-ENC";
	public static final String ATTR_XMLNS = "xmlns";
	
	public static final String NS_PREFIX_DSMP = "dsmp";
	public static final String URI_DSMP = "http://www.monternet.com/dsmp/schemas/";
	public static final String GET_MO_MESSAGE = "getMOMessage";
	public static final String QUERY_PRODUCT_QUEUE_INFO = "queryProductQueueInfo";
	public static final String GET_PRODUCT_QUEUE_INFO = "getProductQueueInfo";
	public static final String SEND_MO_MESSAGE = "sendMOMessage";
	public static final String SEND_MT_MESSAGE = "sendMTMessage";
	public static final String GET_MT_MESSAGE = "getMTMessage";
	public static final String PROCESS_MISC_REQ = "processSyncOrderRelationReqMessage";
	
	public static SOAPEnvelope createEnvelope() {
		return createEnvelope(null,null);
	}
	
	/**
	 * Registers the five default prefixes first and appends any caller mappings after them; either
	 * argument may be null. Each extra attribute is set by its Name's URI and local name, so the
	 * Name's prefix is not used.
	 */
	public static SOAPEnvelope createEnvelope(List<Mapping> mappings, Map<Name,String> attrs) {
		SOAPEnvelope env = new SOAPEnvelope(false,SOAPConstants.SOAP11_CONSTANTS,  SchemaVersion.SCHEMA_2001);
		ArrayList<Mapping> mappingList = new ArrayList<Mapping>();
		mappingList.add(new Mapping(env.getSOAPConstants().getEnvelopeURI(),NS_PREFIX_SOAP_ENV));
		mappingList.add(new Mapping(env.getSOAPConstants().getEncodingURI(),NS_PREFIX_SOAP_ENC));
		mappingList.add(new Mapping(env.getSchemaVersion().getXsdURI(),"xsd"));
		mappingList.add(new Mapping(env.getSchemaVersion().getXsiURI(),"xsi"));
		mappingList.add(new Mapping(URI_DSMP,NS_PREFIX_DSMP));
		
		if (mappings != null) mappingList.addAll(mappings);
		
		env.setNSMappings(mappingList);
		
		// encodingStyle is placed in the envelope namespace, so it is written with the SOAP-ENV
		// prefix mapped above.
		env.addAttribute(env.getSOAPConstants().getEnvelopeURI(), "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		if (attrs != null) {
			for(Name n: attrs.keySet() ) {
				env.setAttribute(n.getURI(), n.getLocalName(), attrs.get(n));
			}
		}
		return env;
	}
	
	/**
	 * Resets the envelope's mappings to the same five defaults that createEnvelope uses, without
	 * any caller-supplied extras.
	 */
	public static void formatSOAPEnvelope(SOAPEnvelope env) {
		ArrayList<Mapping> mappingList = new ArrayList<Mapping>();
		mappingList.add(new Mapping(env.getSOAPConstants().getEnvelopeURI(),NS_PREFIX_SOAP_ENV));
		mappingList.add(new Mapping(env.getSOAPConstants().getEncodingURI(),NS_PREFIX_SOAP_ENC));
		mappingList.add(new Mapping(env.getSchemaVersion().getXsdURI(),"xsd"));
		mappingList.add(new Mapping(env.getSchemaVersion().getXsiURI(),"xsi"));
		mappingList.add(new Mapping(URI_DSMP,NS_PREFIX_DSMP));
		env.setNSMappings(mappingList);	
	}
	
	public static SOAPHeaderElement createEnvelopeHeader(String transactionId) {
		SOAPHeaderElement ele = new SOAPHeaderElement(new QName(URI_DSMP,"TransactionID",NS_PREFIX_DSMP),transactionId);
		return ele;
	}
	
	/**
	 * Same TransactionID header element, with a random six-character string from
	 * StringUtil.randomString(6) as its value.
	 */
	public static SOAPHeaderElement createEnvelopeHeader() {
		SOAPHeaderElement ele = new SOAPHeaderElement(new QName(URI_DSMP,"TransactionID",NS_PREFIX_DSMP),StringUtil.randomString(6));
		return ele;
	}
	
	/**
	 * Sets the default xmlns to URI_DSMP on the caller's own element before wrapping it, so the
	 * element passed in is changed.
	 */
	public static SOAPBodyElement createBodyRootElement(Element ele) {
		ele.setAttribute(ATTR_XMLNS,URI_DSMP);
		SOAPBodyElement be = new SOAPBodyElement(ele);
		return be;
	}
	
	/**
	 * Creates a new Document on each call and returns its TransactionID element without appending
	 * it. On failure the exception is printed and null is returned.
	 */
	public static Element createHeaderElemenet(String transactionId) {
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();      
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document dom = db.newDocument();
	        Element te = dom.createElement("TransactionID");
	        te.setAttribute(ATTR_XMLNS,URI_DSMP);
	        te.appendChild(dom.createTextNode(transactionId));
	        return te;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
	}
	
	/**
	 * This accessor and the next three read properties of MessageContext.getCurrentContext(), so
	 * they only work on the thread handling an Axis request that came through a servlet.
	 */
	public static ServletContext getServletContext() {
		HttpServlet srv = (HttpServlet)MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLET);
		return srv.getServletContext();
	}
	
	public static HttpServletRequest getServletRequest() {
		return (HttpServletRequest)MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
	}
	
	public static HttpServletResponse getServletResponse() {
		return (HttpServletResponse)MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
	}
	
	public static String getRemostHost() {
		return (String)MessageContext.getCurrentContext().getProperty("remoteaddr");
	}
	
	public static void setResponseTextXml(SOAPEnvelope response) {
	}
	
	/**
	 * Prints a sample envelope with header value 11111, using a TransactionID element from
	 * createHeaderElemenet as its body entry.
	 */
	public static void main(String args[]) throws Exception{
		SOAPEnvelope env = createEnvelope(null,null);
		env.addHeader(createEnvelopeHeader("11111"));
		env.getBody().addChildElement(createBodyRootElement(createHeaderElemenet("22222")));
		System.out.println(env);
	}
}
