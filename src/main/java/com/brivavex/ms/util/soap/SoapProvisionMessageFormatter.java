/*
 * Converts between the order-relation sync messages and their SOAP XML form. The two
 * makePostBodyEntries overloads build DOM elements from a response or request message, and the
 * caller places them in a SOAP body. The two unmarshall methods read the first header child as the
 * transaction ID and the first body child as the message, filling a new message object field by
 * field. Reading maps UserIDType values to internal number types through convertType, while
 * writing maps them with an inline test. The int constants hold hRet codes, action IDs and action
 * reasons, and the two string arrays name reasons and actions by index.
 */
package com.brivavex.ms.util.soap;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationReqMessage;
import com.brivavex.ms.server.logic.provision.cmcc.message.SyncOrderRelationRespMessage;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;
import com.brivavex.tools.text.XmlUtil;

import java.util.Date;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

public class SoapProvisionMessageFormatter {
	
	/**
	 * hRet result codes written into and read from the hRet element;
	 * unmarshallToSyncOrderRelationRespMessage falls back to HRET_UNKNOWN_ERROR when reading
	 * fails.
	 */
	public static int HRET_SUCCESS = 0;
	public static int HRET_UNKNOWN_ERROR = 1;
	public static int HRET_INVALID_MSGTYPE = 4000;
	public static int HRET_INVALID_ACTION_ID = 4001;
	public static int HRET_INVALID_ACTION_REASONID = 4002;
	public static int HRET_INVALID_SP_ID = 4003;
	public static int HRET_INVALID_SERVICEID = 4004;
	public static int HRET_INVALID_PSEUDOCODE = 4005;
	public static int HRET_INVALID_ACCESSMODE = 4006;
	
	
	
	public static int HRET_SP_ORDERED_NORMAL = 4007;
	public static int HRET_SP_NOORDER_FAILURE = 4008;
	public static int HRET_SP_ORDERED_PAUSE = 4009;
	public static int HRET_SP_ORDERED_CANCEL_FAILURE = 4010;
	
	public static int HRET_MISC_STOP_SP_NOORDER = 4011;          //停机导致计费失败
	public static int HRET_MISC_PAUSE_SP_ORDERED_PAUSE_FAILURE = 4012;//暂停导致计费失败
	public static int HRET_MISC_PAUSE_SP_NOORDER = 4013;	//用户不在网导致暂停计费失败
	public static int HRET_MISC_PAUSE_SP_ORDERED_PAUSE = 4014;//用户订购关系已经暂停
	
	public static int HRET_MISC_ACTIVE_SP_ORDERED_NORMAIL = 4015;//用户已订购
	public static int HRET_MISC_ACTIVE_SP_NOORDER = 4016;//用户不在网或不允许订购
	public static int HRET_MISC_ACTIVE_SP_ORDERED_ACTIVE_FAILURE = 4017;//计费失败
	
	public static int HRET_9000 = 9000;
	public static int HRET_9001 = 9001;
	public static int HRET_9002 = 9002;
	public static int HRET_9003 = 9003;
	public static int HRET_9004 = 9004;
	public static int HRET_9005 = 9005;
	public static int HRET_9006 = 9006;
	
	public static int HRET_9007 = 9007;
	public static int HRET_DSMP_EXCEPTION = 9008;
	public static int HRET_SERVICE_GATEWAY_EXCEPTION = 9009;
	public static int HRET_9010 = 9010;
	public static int HRET_9011 = 9011;
	public static int HRET_VERSION_UNSUPPORTED = 9012;
	public static int HRET_MESSAGE_TYPE_ERROR = 9013;
	public static int HRET_INVALID_SOAP_XML_FEILD = 9014;
	public static int HRET_9015 = 9015;
	
	/**
	 * Action codes used as indexes into ACTION_DESC, so ACTION_UNSUB (2) gives "quit" and
	 * ACTION_PAUSE (4) gives "pause".
	 */
	public static final int ACTION_UNKNOWN = 0;
	//订购
	public static final int ACTION_SUB = 1;
	//退订
	public static final int ACTION_UNSUB = 2;
	//激活
	public static final int ACTION_ACTIVATE = 3;
	//暂停
	public static final int ACTION_PAUSE = 4;

	/**
	 * Action reason codes 1 to 9, used as indexes into ACTIONBY_DESC, where index 0 is "unknown";
	 * for example ACTIONBY_HALT (3) gives "halt".
	 */
	public static final int ACTIONBY_USER = 1;
	public static final int ACTIONBY_ADMIN1860 = 2;
	public static final int ACTIONBY_HALT = 3;
	public static final int ACTIONBY_OPEN = 4;
	public static final int ACTIONBY_TRANSFER = 5;
	public static final int ACTIONBY_DESTROY = 6;
	public static final int ACTIONBY_CHANGE = 7;
	public static final int ACTIONBY_CANCEL = 8;
	public static final int ACTIONBY_OTHER = 9;
	
	/**
	 * ACTIONBY_DESC has 10 entries and ACTION_DESC has 5, so a code outside 0-9 or 0-4 throws
	 * ArrayIndexOutOfBoundsException when used as an index.
	 */
	public static final String ACTIONBY_DESC[] = {"unknown", "user", "Admin1860", "halt", "open", "transfer", "destroy", "change", "cancel", "other"};
	public static final String ACTION_DESC[] = {"unknown", "sub", "quit", "activate", "pause"};
	
	/**
	 * Builds a SyncOrderRelationResp element with MsgType, Version and hRet children in that
	 * order, with hRet written as decimal text. The element is created by dom but not attached to
	 * it, so the caller must place it, for example through SoapUtils.createBodyRootElement.
	 * Exceptions are printed and rethrown.
	 */
	public static Element makePostBodyEntries(Document dom, SyncOrderRelationRespMessage sorrp) throws Exception {
		try {
			Element root = dom.createElement("SyncOrderRelationResp");
			Element messageType = dom.createElement("MsgType");
			messageType.appendChild(dom.createTextNode(sorrp.getMsgType()));
			root.appendChild(messageType);
			
			Element version = dom.createElement("Version");
			version.appendChild(dom.createTextNode(sorrp.getVersion()));
			root.appendChild(version);
			
			Element hRet = dom.createElement("hRet");
			hRet.appendChild(dom.createTextNode(String.valueOf(sorrp.getHRet())));
			root.appendChild(hRet);
			
			return root;			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Builds the request under a root named UnSubscribeServiceReq, with Version before MsgType,
	 * followed by the Send_Address, Dest_Address, FeeUser_ID, DestUser_ID and Service_ID groups.
	 * PseudoCode, AccessNo and FeatureStr are written as empty elements. As in the response
	 * overload, the root is returned unattached, and exceptions are printed and rethrown.
	 */
	public static Element makePostBodyEntries(Document dom, SyncOrderRelationReqMessage sorrq) throws Exception {
		try {
			Element root = dom.createElement("UnSubscribeServiceReq");
			
			Element Version = dom.createElement("Version");
			Version.appendChild(dom.createTextNode(sorrq.getVersion()));
			root.appendChild(Version);
			
			Element messageType = dom.createElement("MsgType");
			messageType.appendChild(dom.createTextNode(sorrq.getMsgType()));
			root.appendChild(messageType);
			
			Element Send_Address = dom.createElement("Send_Address");
			root.appendChild(Send_Address);
			
			Element DeviceType = dom.createElement("DeviceType");
			DeviceType.appendChild(dom.createTextNode(String.valueOf(sorrq.getSendAddressDeviceType())));
			Send_Address.appendChild(DeviceType);
			
			Element DeviceID = dom.createElement("DeviceID");
			DeviceID.appendChild(dom.createTextNode(sorrq.getSendAddressDeviceID()));
			Send_Address.appendChild(DeviceID);
			
			Element Dest_Address = dom.createElement("Dest_Address");
			root.appendChild(Dest_Address);
			
			Element Dest_AddressDeviceType = dom.createElement("DeviceType");
			Dest_AddressDeviceType.appendChild(dom.createTextNode(String.valueOf(sorrq.getDestAddressDeviceType())));
			Dest_Address.appendChild(Dest_AddressDeviceType);
			
			Element Dest_AddressDeviceID = dom.createElement("DeviceID");
			Dest_AddressDeviceID.appendChild(dom.createTextNode(sorrq.getDestAddressDeviceID()));
			Dest_Address.appendChild(Dest_AddressDeviceID);
			
			Element FeeUser_ID = dom.createElement("FeeUser_ID");
			root.appendChild(FeeUser_ID);
			
			Element FeeUser_IDUserIDType = dom.createElement("UserIDType");
			// Internal type 0 is written as UserIDType 1, and any other internal type as 0;
			// convertType reads 1 back as 0, so an internal 0 keeps its value through a write and
			// a read.
			FeeUser_IDUserIDType.appendChild(dom.createTextNode(String.valueOf(
				sorrq.getFeeUserIDMSISDN().getUserMobileType() == 0 ? 1 : 0)));
			FeeUser_ID.appendChild(FeeUser_IDUserIDType);
			
			Element FeeUser_IDMSISDN = dom.createElement("MSISDN");
			FeeUser_IDMSISDN.appendChild(dom.createTextNode(sorrq.getFeeUserIDMSISDN().getUserMobile()));
			FeeUser_ID.appendChild(FeeUser_IDMSISDN);
			
			
			Element FeeUser_IDPseudoCode = dom.createElement("PseudoCode");
			FeeUser_ID.appendChild(FeeUser_IDPseudoCode);
			
			Element DestUser_ID = dom.createElement("DestUser_ID");
			root.appendChild(DestUser_ID);
			
			Element DestUser_IDUserIDType = dom.createElement("UserIDType");
			// Same mapping as FeeUser_ID: internal 0 becomes 1 and everything else becomes 0.
			DestUser_IDUserIDType.appendChild(dom.createTextNode(String.valueOf(
				sorrq.getDestUserIDMSISDN().getUserMobileType() == 0 ? 1 : 0)));
			DestUser_ID.appendChild(DestUser_IDUserIDType);
			
			Element DestUser_IDMSISDN = dom.createElement("MSISDN");
			DestUser_IDMSISDN.appendChild(dom.createTextNode(sorrq.getDestUserIDMSISDN().getUserMobile()));
			DestUser_ID.appendChild(DestUser_IDMSISDN);
			
			Element DestUser_IDPseudoCode = dom.createElement("PseudoCode");
			DestUser_ID.appendChild(DestUser_IDPseudoCode);
			
			Element Service_ID = dom.createElement("Service_ID");
			root.appendChild(Service_ID);
			
			//目前ServiceIDType都填1
			Element ServiceIDType = dom.createElement("ServiceIDType");
			ServiceIDType.appendChild(dom.createTextNode("1"));
			Service_ID.appendChild(ServiceIDType);
			
			Element SPID = dom.createElement("SPID");
			// SPID carries the message's company code, the same field the request reader fills
			// from SPID.
			SPID.appendChild(dom.createTextNode(sorrq.getCompanyCode()));
			Service_ID.appendChild(SPID);
			
			Element SPServiceID = dom.createElement("SPServiceID");
			SPServiceID.appendChild(dom.createTextNode(sorrq.getSPServiceID()));
			Service_ID.appendChild(SPServiceID);
			
			Element AccessNo = dom.createElement("AccessNo");
			Service_ID.appendChild(AccessNo);
			
			Element FeatureStr = dom.createElement("FeatureStr");
			Service_ID.appendChild(FeatureStr);
			
			return root;			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Only the first header child is read, and its text is trimmed to give the transaction ID. Any
	 * exception is printed, not thrown. The caller then gets a partly filled message: hRet is set
	 * to HRET_UNKNOWN_ERROR, other fields set before the failure are kept and later ones stay
	 * unset. A non-numeric hRet, for example, leaves MsgType and Version unset.
	 */
	public static SyncOrderRelationRespMessage unmarshallToSyncOrderRelationRespMessage(SOAPEnvelope env, String miscId) {
		SyncOrderRelationRespMessage sorr = new SyncOrderRelationRespMessage();
		try {
			SOAPHeader header = env.getHeader();
			// Iterator.next() on a header with no children throws NoSuchElementException, which
			// ends in the catch below.
			Element eHeader = (Element)header.getChildElements().next();
			sorr.setTransactionID(XmlUtil.getText(eHeader).trim());
							
			SOAPBody body = env.getBody();
			
			Element eBody = (Element)body.getChildElements().next();
			 
			sorr.setHRet(
				Integer.parseInt(XmlUtil.getChildText(eBody, "hRet"))
			);
			
			sorr.setMsgType(XmlUtil.getChildText(eBody, "MsgType"));
			
			sorr.setVersion(XmlUtil.getChildText(eBody, "Version"));			
		}catch(Exception e) {
			e.printStackTrace();
			sorr.setHRet(HRET_UNKNOWN_ERROR);
		}
		return sorr;
	}
	
	/**
	 * Reads a request envelope field by field, in the order the statements appear. Any exception
	 * is printed and swallowed, so the caller gets a message holding only the fields set before
	 * the failure, with no marker of the error. For example, a non-numeric Send_Address DeviceType
	 * leaves every field from FeeUser_ID onward unset.
	 */
	public static SyncOrderRelationReqMessage unmarshallToSyncOrderRelationReqMessage(SOAPEnvelope env) {
		
		SyncOrderRelationReqMessage sorr = new SyncOrderRelationReqMessage();
		
		try {
			SOAPHeader header = env.getHeader();
			// Only the first header child is read, and its trimmed text becomes the transaction
			// ID.
			Element eHeader = (Element)header.getChildElements().next();
			sorr.setTransactionID( XmlUtil.getText(eHeader).trim());
					
			SOAPBody body = env.getBody();
			Element eBody = (Element)body.getChildElements().next();
			
			sorr.setMsgType(XmlUtil.getChildText(eBody, "MsgType"));
			sorr.setVersion(XmlUtil.getChildText(eBody, "Version"));
			
			sorr.setSendAddressDeviceID(
				XmlUtil.getChildText(XmlUtil.getChildByName(eBody,"Send_Address"), "DeviceID")
			);
			sorr.setSendAddressDeviceType(
				Integer.parseInt(
					XmlUtil.getChildText(XmlUtil.getChildByName(eBody,"Send_Address"), "DeviceType")
				)
			);
			
			// UserIDType is parsed as a number and passed through convertType, so wire value 2
			// becomes internal type 1 in the MSISDN.
			int feeUserType = Integer.parseInt(
				XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "FeeUser_ID"), "UserIDType")
			);
			
			String feeUserStr = XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "FeeUser_ID"), "MSISDN");
			MSISDN feeUser = new MSISDN(feeUserStr, convertType(feeUserType));
			sorr.setFeeUserIDMSISDN(feeUser);
			sorr.setFeeUserIDPseudoCode(XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "FeeUser_ID"), "PseudoCode"));
			
			int destUserType = Integer.parseInt(
				XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "DestUser_ID"), "UserIDType")
			);
			String destUserStr = XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "DestUser_ID"), "MSISDN");
			MSISDN destUser = new MSISDN(destUserStr,convertType(destUserType));
			
			
			sorr.setDestUserIDMSISDN(destUser);
			sorr.setDestUserIDPseudoCode(XmlUtil.getChildText(XmlUtil.getChildByName(eBody, "DestUser_ID"), "PseudoCode"));
			
			sorr.setLinkID(XmlUtil.getChildText(eBody, "LinkID"));
			
			String actionId = XmlUtil.getChildText(eBody, "ActionID");
			// An empty ActionID defaults to 1 (ACTION_SUB). A non-empty, non-numeric value throws
			// and stops the parse here.
			sorr.setActionID(actionId.length() >0 ? Integer.parseInt(actionId) : 1);
			
			String actionReasonId = XmlUtil.getChildText(eBody, "ActionReasonID");
			// An empty ActionReasonID defaults to 1, the value of ACTIONBY_USER.
			sorr.setActionReasonID(actionReasonId.length() > 0 ? Integer.parseInt(actionReasonId) : 1);
			
			sorr.setCompanyCode(XmlUtil.getChildText(eBody, "SPID"));
			
			sorr.setSPServiceID(XmlUtil.getChildText(eBody, "SPServiceID"));
				
			//AccessMode为空时默认为3
			String accessMode = XmlUtil.getChildText(eBody, "AccessMode");
			sorr.setAccessMode(accessMode.length() >0 ? Integer.parseInt(accessMode) : 3);
			
			
			// FeatureStr arrives Base64 encoded. The decoded bytes are read as GBK.
			String featureStr = XmlUtil.getChildText(eBody, "FeatureStr");
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
			// Malformed Base64 throws IllegalArgumentException, which leaves FeatureStr unset.
			sorr.setFeatureStr(new String(Base64.getMimeDecoder().decode(featureStr), "GBK"));
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sorr;
	}
	
	//将报文中的UserIDType转换为内部号码类型
	protected static int convertType(int destUserType) {
		// Maps wire UserIDType 1 to 0, 2 to 1 and 3 to 4; any other value, including 0 or a
		// negative number, also becomes 0.
		if(destUserType == 1) {
			destUserType = 0;
		}else if(destUserType == 2) {
			destUserType = 1;
		}else if(destUserType == 3) {
			destUserType = 4;
		}else {
			destUserType = 0;
		}
		return destUserType;
	}
	
	public static String makeTraceChannelId(SyncOrderRelationReqMessage message) {
		// The current time as yyyyMMddHHmmss (14 digits) followed by
		// StringUtil.randomIntegerString(4). IDs made within the same second differ only in that
		// random suffix.
		String dateId = DateUtil.formatDate(new Date(),"yyyyMMddHHmmss") + StringUtil.randomIntegerString(4);
		return dateId;
	}
	
	
}
