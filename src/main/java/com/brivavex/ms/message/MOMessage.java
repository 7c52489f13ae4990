/*
 * Holds one inbound message with its routing, billing and content fields, plus a Properties bag
 * for free-form attributes. The main constructor normalizes input: null ids become empty strings,
 * toicp is trimmed and checked as numeric, a missing innerId is generated, and content over 1024
 * bytes is refused. Several getters replace a null field with a default and store it, so later
 * reads agree. equals compares a fixed set of identity fields, and hashCode uses innerId alone.
 */
package com.brivavex.ms.message;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 会话消息.
 */
public class MOMessage implements Serializable{
	/** 序列化唯一标识 */
	private static final long serialVersionUID = 3783061622610863071L;
	
	/** 没有上游消息Id */
	public static final String NO_EXISTED_LINKID = "";

	/** 消息内容的最大长度 */
	public static final int MO_CONTENT_MAX_LENGTH = 1024;

	/** 没有计费类型 */
	public final static String UNKNOWN_CHANNEL = "UNKNOWN_UNKNOWN_UNKNOWN";

	/** 消息属性常量 - CHANNEL_TYPE */
	public static final String CHANNEL_TYPE = "CHANNEL_TYPE";
	
	/** 消息属性常量 - CHANNEL_GROUP */
	public static final String CHANNEL_GROUP = "CHANNEL_GROUP";
	
	/** 消息属性常量 - CHANNEL_ITEM */
	public static final String CHANNEL_ITEM = "CHANNEL_ITEM";

	/** 消息属性常量 - CHANNEL_RATE */
	public static final String CHANNEL_RATE = "CHANNEL_RATE";

	/** 消息属性常量- AREA_SILENTNUM */
	public static final String AREA_SILENTNUM = "AREA_SILENTNUM";
	
	/** 消息属性常量 - AREA_HIGHPRICE */
	public static final String AREA_HIGHPRICE = "AREA_HIGHPRICE";

	/** 没有产品 */
	public static final String UNKNOWN_PRODUCT = "UNKNOWN_PRODUCT";

	/** 没有资费类型 */
	public static final String UNKNOWN_FEECODE = "UNKNOWN_FEECODE";

	/** TEXT 消息内容类型 */
	public static final String CONTENT_TYPE_TEXT = "TEXT";

	/** BINARY 消息内容类型 */
	public static final String CONTENT_TYPE_BINARY = "BINARY";

	/** 外部网关标识**/
	public static final String OUTER_GATEWAG_FLAG = "OUTER_GATEWAG_FLAG";

	/** SP提供商 */
	protected String spId;

	/** 服务代码 */
	protected String toicp;

	/** 代码 */
	protected String spCode;
	
	/** feecode */
	protected String feecode;
	
	/** 资费 */
	protected int feePrice;

	/** 资费类型 */
	protected String feeType;
	
	/** 公司Code */
	protected String companyCode;
	
	/** 公司资费类型 */
	protected String feeCategory;

	/** 源手机号码 */
	protected MSISDN fromMobile;

	/** 通道Id */
	protected String channel;

	/** 消息Id */
	protected String innerId;

	/** 连接Id */
	protected String linkId;

	/** 是否同步 */
	protected boolean isSync;

	/** 模拟 */
	protected boolean simulate;

	/** 消息类型 */
	protected String contentType;

	/** 编码 */
	protected String contentEncoding;

	/** 长短信发送方式 */
	protected int smppFormat;

	/** 内容 */
	protected byte[] content;
	
	/** 节点Id */
	protected String nodeId;
	
	/** 产品 */
	protected String product;

	/**主要用于业务属性**/
	protected Properties props;
	
	/** 创建时间 */
	protected Date createTime;
	
	
	/**
	 * Delegates to the full constructor, leaving the code and feecode fields null.
	 */
	protected MOMessage(String spid,String toicp,MSISDN fromMobile,String channel,String innerId,
			String linkId,boolean simulate,String contentType,String contentEncoding,
			byte[] content,String nodeId){
		
		this(spid, toicp, fromMobile, channel, innerId, linkId, simulate, contentType, contentEncoding,content,nodeId, null, null);
	}
	
	/**
	 * 构造函数 .
	 * 
	 * @param spid
	 *            SP账号
	 * @param toicp
	 *            服务号码
	 * @param fromMobile
	 *            源手机号码
	 * @param channel
	 *            计费类型
	 * @param innerId
	 *            消息唯一标识
	 * @param linkId
	 *            上游消息标识
	 * @param simulate
	 *            是否模拟
	 * @param contentType
	 *            消息类型
	 * @param contentEncoding
	 *            编码
	 * @param content
	 *            内容
	 * @param nodeId
	 *            节点Id
	 * @param spcode
	 *            代码
	 * @param feecode
	 *            feecode
	 */
	public MOMessage(String spid, String toicp, MSISDN fromMobile,
			String channel, String innerId, String linkId, boolean simulate,
			String contentType, String contentEncoding, byte[] content, String nodeId, String spcode, String feecode) {		

		if (spid == null) {
			this.spId = "";
		}else{
			this.spId = spid;
		}
	
		if (toicp == null) {
			toicp = "";
		}

		// The text is trimmed before the check, so " 10658 " is stored as "10658".
		toicp = toicp.trim();
		
		try{
			// An empty toicp is allowed. Otherwise the whole string must parse as a long: "106a"
			// and values beyond the long range fail, but a signed value such as "-1" passes.
			if(toicp.length()>0){
				Long.parseLong(toicp);
			}
		}catch (NumberFormatException e) {
			throw new NumberFormatException("toicp contains no digital char , toicp=[ "+toicp+"]");
		}
		
		this.toicp = toicp;

		this.fromMobile = fromMobile;

		this.channel = channel;
		
		if(innerId==null){
			// The generated id is the current time formatted to milliseconds (17 chars), followed
			// by StringUtil.randomIntegerString(6).
			innerId = DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS")+ StringUtil.randomIntegerString(6);
		}

		this.innerId = innerId;

		if(linkId == null){
			linkId = "";
		} 
		
		// Null becomes "" and the value is trimmed. setLinkId stores its argument without either
		// step.
		this.linkId = linkId.trim();

		this.simulate = simulate;

		this.contentType = contentType;

		this.contentEncoding = contentEncoding;
		
		// A null content array throws NullPointerException here. Exactly 1024 bytes is accepted,
		// while 1025 is rejected.
		if(content.length>MO_CONTENT_MAX_LENGTH){
			throw new IllegalArgumentException("mo content length ["+content.length+"] > ["+MO_CONTENT_MAX_LENGTH+"],is too long");
		}
		
		if(nodeId == null){
			this.nodeId = "";
		}else{
			this.nodeId = nodeId;
		}
		
		// Every property method and setOriginalMOMessageId relies on this bag, which is created
		// only here. Properties rejects null keys or values with NullPointerException.
		this.props = new Properties();
		
		this.createTime = new Date();
		
		this.content = content;
		
		this.spCode = spcode;
		
		this.feecode = feecode;
	}
	
	/**
	 * Applies the same rules as the constructor: null becomes "", then trim, then the numeric
	 * check. setToicp relies on it so that later changes meet those rules too.
	 */
	private final String normalizeToicp(String toicp){
		if (toicp == null) {
			toicp = "";
		}

		toicp = toicp.trim();
		
		try{
			if(toicp.length()>0){
				Long.parseLong(toicp);
			}
		}catch (NumberFormatException e) {
			throw new NumberFormatException("toicp contains no digital char , toicp=[ "+toicp+"]");
		}
		
		return toicp;
	}

	/**
	 * 获取内容
	 * 
	 * @return 信息的字节数组
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * 获取内容编码格式
	 * 
	 * @return 信息内容编码
	 */
	public String getContentEncoding() {
		if (contentEncoding == null) {
			return "";
		}
		return contentEncoding;
	}

	/**
	 * 获取消息类型
	 * 
	 * @return 消息类型
	 */
	public String getContentType() {
		// Lazily fixes a null type to TEXT and keeps it, so equals and getContentAsString always
		// compare a non-null value.
		if (contentType == null) {
			contentType = MOMessage.CONTENT_TYPE_TEXT;
		}
		return contentType;
	}

	/**
	 * 获取源手机号码
	 * 
	 * @return 手机号码信息
	 */
	public MSISDN getFromMobile() {
		return fromMobile;
	}

	/**
	 * 获取消息唯一标识
	 * 
	 * @return 消息唯一标识
	 */
	public String getInnerId() {

		// The constructor already fills innerId. This covers a null set later, and the generated
		// id is stored so that repeated calls and hashCode stay stable.
		if (innerId == null) {
			innerId = DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS")+ StringUtil.randomIntegerString(6);
		}
		return innerId;
	}

	/**
	 * 获取是否为模拟
	 * 
	 * @return 如果模拟则返回true，否则返回false
	 */
	public boolean isSimulate() {
		return simulate;
	}

	/**
	 * 获取网关SPID
	 * 
	 * @return 网关SPID
	 */
	public String getSpId() {
		return spId;
	}

	/**
	 * 获取服务代码
	 * 
	 * @return 服务代码
	 */
	public String getToicp() {
		return toicp;
	}

	/**
	 * 获取计费类型
	 * 
	 * @return 计费类型
	 */
	public String getChannel() {
		// A null channel is replaced by UNKNOWN_CHANNEL and that value is kept.
		if (channel == null) {
			channel = UNKNOWN_CHANNEL;
		}
		return channel;
	}

	/**
	 * 获取节点Id
	 * @return 节点Id
	 */
	public String  getNode() {
		if(nodeId == null){
			nodeId = "";
		}
		return nodeId;
	}
	
	/**
	 * 设置产品
	 * @param product 产品
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	public String getProduct() {
		if (product == null) {
			product = "";
		}
		return product;
	}
	
	/**
	 * 上游消息标识
	 * 
	 * @return 上游消息标识
	 */
	public String getLinkId() {
		
		if(linkId==null){
			linkId = "";
		}
		
		return linkId;
	}
	
	/**
	 * 判断是否订购相关的MO
	 * 
	 * @return boolean
	 */
	public boolean isProvisionMO(){
		// This class always answers false.
		return false;
	}
	
	/**
	 * 判断是否订购MO
	 * 
	 * @return boolean
	 */
	public boolean isProvisionSubscribe(){
		return false;
	}
	
	/**
	 * 返回当前消息的创建时间
	 * 
	 * @return Date
	 */
	public Date getCreateDate(){
		return this.createTime;
	}
	
	public void setCreateDate(Date d){
		this.createTime=d;
	}
	
	public void setOriginalMOMessageId(String originalMOMessageId){
		// Stored in the property bag rather than a field, so it shares the namespace of
		// setProperty and propertyNames.
		this.props.setProperty("sms.mo.server.originalMOMessageId",originalMOMessageId);
		
	}
	
	public  String getOriginalMOMessageId(){
		// Returns "" when no original id was set.
		return this.props.getProperty("sms.mo.server.originalMOMessageId","");
	}
	
	/**
	 * 设置上游消息Id
	 * 
	 * @param linkId
	 *            上游消息Id
	 */
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	/**
	 * 变更通道
	 * 
	 * @param channel
	 *            通道类型
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * 变更服务代码
	 * 
	 * @param toicp
	 *            服务代码
	 */
	public void setToicp(String toicp) {
		// Unlike the constructor, which normalizes toicp inline, this setter goes through
		// normalizeToicp, and invalid input throws NumberFormatException.
		this.toicp = normalizeToicp(toicp);
	}

	public String getDesc() {
		return "";
	}

	/**
	 * 设置节点Id
	 * 
	 * @param node
	 *            节点Id
	 */
	public void setNode(String node) {
		this.nodeId = node;
	}

	/**
	 * 设置一个属性
	 * 
	 * @param key
	 *            属性名称
	 * @param value
	 *            属性内容
	 */
	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * 获取一个属性
	 * 
	 * @param key
	 *            属性名称
	 * @param defaultValue
	 *            缺省值
	 */
	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public Enumeration propertyNames() {
		return props.propertyNames();
	}

	/**
	 * 获取消息内容对应的字符串
	 * 
	 * @return 如果内容类型是text，则返回相应的字符串，否则返回BINARY-CONTENT
	 */
	public String getContentAsString() {
		// TEXT content is decoded with the stored encoding, or with the platform default when the
		// encoding is blank. An unknown encoding name raises an exception that the catch turns
		// into a default-charset decode. Every other type yields the literal "BINARY-CONTENT".
		if (this.getContentType().equals(MOMessage.CONTENT_TYPE_TEXT)) {
			try {
				if (this.getContentEncoding() == null
						|| this.getContentEncoding().trim().length() == 0) {
					return new String(this.getContent());
				} else {
					return new String(this.getContent(), this
							.getContentEncoding());
				}
			} catch (Exception exp) {
				return new String(this.getContent());
			}
		}
		return "BINARY-CONTENT";
	}

	/**
	 * 判断两个MOMessage对象是否相同
	 * 
	 */
	public boolean equals(Object obj) {
		// Equality depends only on content type, encoding, source mobile, innerId, spId, toicp and
		// the simulate flag. Content, channel, linkId and properties are not compared.
		if (!(obj instanceof MOMessage))
			return false;
		MOMessage objmessage = (MOMessage) obj;
		boolean isequals = true;
		if (!getContentType().equals(objmessage.getContentType())) {
			return false;
		} else if (!getContentEncoding().equals(objmessage.getContentEncoding())) {
			return false;
		} else if (!getFromMobile().equals(objmessage.getFromMobile())) {
			return false;
		} else if (!getInnerId().equals(objmessage.getInnerId())) {
			return false;
		} else if (!getSpId().equals(objmessage.getSpId())) {
			return false;
		} else if (!getToicp().equals(objmessage.getToicp())) {
			return false;
		} else if (!(isSimulate() == objmessage.isSimulate())) {
			return false;
		}
		return isequals;
	}

	/**
	 * 与equals保持一致的哈希值
	 * 
	 */
	public int hashCode() {
		// Hashing on innerId stays consistent with equals, because equal messages must share
		// innerId.
		return getInnerId().hashCode();
	}

	/**
	 * 设置SPID
	 * 
	 * @param spId
	 *            SPID
	 */
	public void setSpId(String spId) {
		this.spId = spId;
	}

	/**
	 * 变更手机号码
	 * 
	 * @param mobile
	 *            手机号码
	 */
	public void setMobile(MSISDN mobile) {
		this.fromMobile = mobile;
	}

	/**
	 * 设置消息内容
	 * 
	 * @param content
	 *            字节数组
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	public Properties getProperties() {
		return props;
	}

	public void setFeeCode(String feecode){
		this.feecode = feecode;
	}
	
	public String getFeeCode(){
		return this.feecode;
	}
	
	public void setSpCode(String spcode){
		this.spCode = spcode;
	}
	
	public String getSpCode(){
		return this.spCode;
	}

	/**
	 * 返回公司编号
	 * @return 公司编号
	 */
	public String getCompanyCode(){
		return this.companyCode;
	}
	/**
	 * 设置公司编号
	 * @param companyCode 公司编号
	 */
	public void setCompanyCode(String companyCode){
		this.companyCode=companyCode;
	}
	
	/**
	 * 返回商品类型（公司资费类型）
	 * @return 公司资费类型
	 */
	public String getFeeCategory() {
		return feeCategory;
	}

	/**
	 * 设置商品类型
	 * @param s 公司资费类型
	 */
	public void setFeeCategory(String s) {
		this.feeCategory=s;
	}
	
	/**
	 * 设置资费
	 */
	public void setFeePrice(int price) {
		this.feePrice = price;
	}
	
	/**
	 * 返回资费
	 */
	public int getFeePrice() {
		return this.feePrice;
	}
	
	/**
	 * 设置当前网关消息使用的Fee_Type
	 */
	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}
	
	/**
	 * 返回当前网关消息使用的Fee_Type
	 */
	public String getFeeType() {
		return this.feeType;
	}
	
	/**
	 * 设置源手机号码
	 * 
	 * @param fromMobile 手机号码信息
	 */
	public void setFromMobile(MSISDN fromMobile) {
		this.fromMobile = fromMobile;
	}
	
	/*
	 * 长短信的发送方式
	 */
	public int getSmppFormat(){
		return this.smppFormat;
	}
	
	public void setSmppFormat(int format){
		this.smppFormat = format;
	}
	/**
	 * A missing or unparseable value returns the default. For example, "12" gives 12, while "12.5"
	 * or "abc" gives defaultValue.
	 */
	public int getPropertyAsInteger(String key,int defaultValue){
		String s = this.props.getProperty(key);
		if(s==null) return defaultValue;
		try{
			return Integer.parseInt(s);
		}catch(Exception e){
			return defaultValue;
		}
	}
	
	/**
	 * Same rule as getPropertyAsInteger but parsed as float. For example, "12.5" gives 12.5f, and
	 * a missing key gives defaultValue.
	 */
	public float getPropertyAsFloat(String key,float defaultValue){
		String s = this.props.getProperty(key);
		if(s==null) return defaultValue;
		try{
			return Float.parseFloat(s);
		}catch(Exception e){
			return defaultValue;
		}
	}
	
	
	public String toString(){
		// Text form comes entirely from MessageLogFormatter.format.
		return MessageLogFormatter.format(this);
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}
	
}
