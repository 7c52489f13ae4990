/*
 * Abstract base for an outgoing message. It carries the sender id, a numeric toicp, the recipient
 * and fee numbers, product and fee data, channel, priority, the raw content bytes with their
 * encoding, and a Properties map of extra attributes. The constructor passes every value through
 * initMt, which rejects nulls, out-of-range priorities and content over 8192 bytes, and fills
 * defaults for encoding, channel and message id. The message id is created lazily from the current
 * time and is the basis of both equals and hashCode. Subclasses supply the content type, SMPP
 * format and splitting, and toString hands the message to MessageLogFormatter.
 */
package com.brivavex.ms.message;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public abstract class MTMessage implements Serializable {

	private static final long serialVersionUID = -4586726949734503253L;

	/**
	 * getLinkId returns this value when no link id was set, so equals and the log line never see a
	 * null link id.
	 */
	public static final String NO_EXISTED_LINKID = "";

	/****************************************************************************
	 * 默认值属性
	 ****************************************************************************/
	public static final String UNKNOWN_PRODUCT = "UNKNOWN_PRODUCT";

	public static final String UNKNOWN_FEECODE = "UNKNOWN_FEECODE";

	public static final String UNKNOWN_CHANNEL = "UNKNOWN_UNKNOWN_UNKNOWN";

	public static final String CHANNEL_RATE = "CHANNEL_RATE";

	// 行为类型
	public static final String ACTION_TYPE = "ACTION_TYPE";

	// 行为项目
	public static final String ACTION_ITEM = "ACTION_ITEM";

	public static final String MO_CONTENT = "MO_CONTENT";

	public static final String MO_TOICP = "MO_TOICP";

	/**
	 * Together with MIN_PRIORITY this bounds the inclusive range 1 to 12 that initMt and
	 * setPriority accept.
	 */
	public static final int MAX_PRIORITY = 12;

	public static final int MID_PRIORITY = 8;

	public static final int MIN_PRIORITY = 1;

	/**
	 * Compared with the byte length of the content in initMt, not the character count: 8192 bytes
	 * passes, 8193 throws.
	 */
	public static final int MT_CONTENT_MAX_LENGTH = 8192;

	
	// ServiceProvider
	protected String spid;

	protected String spCode;// 通道的服务代码

	// 接收或者发送方
	protected String toicp;

	// 计费码
	protected String feecode;

	// 金额
	protected int feeprice;

	// 计费类型
	protected String feetype;

	// 消息类型
	protected int type = 0;

	// 接收方号码
	protected MSISDN toMobile;

	// 被收取费用号码
	protected MSISDN feeMobile;

	protected String product;

	protected String feecatetory;

	// 消息通道
	protected String channel;

	// 消息优先级
	protected int priority;

	// 消息内容
	protected String contentEncoding;

	protected byte[] content;

	protected String innerId;

	// 关联短信的ID
	protected String moMsgId;

	// 关联短信的ID
	protected String linkId;

	protected boolean isSync = false;

	protected String node;

	/**
	 * Set when the object is created; setSentTime may replace it, and MessageLogFormatter prints
	 * "-" when it is null.
	 */
	protected Date sentTime = new Date();

	// 属性
	protected Properties props;

	protected void initMt(String spid, String toicp, int priority,
			MSISDN toMobile, MSISDN feeMobile, String productName,
			String productFee, String contentEncoding, byte[] content,
			String innerId, String linkId, String channel) {
		// props is created only here, so the property methods and the action accessors depend on
		// initMt having run.
		props = new Properties();
		if (spid == null)
			throw new IllegalArgumentException("mt spid is null");
		this.spid = spid;

		// NumberFormatException is a subclass of IllegalArgumentException, so callers catching
		// IllegalArgumentException also get a bad toicp.
		this.toicp = normalizeToicp(toicp);

		// Both ends are inclusive: 1 and 12 are accepted, 0 and 13 throw.
		if (priority > MAX_PRIORITY || priority < MIN_PRIORITY)
			throw new IllegalArgumentException("invalid message priority "
					+ priority);
		this.priority = priority;

		if (toMobile == null)
			throw new IllegalArgumentException("mt toMobile is null");
		this.toMobile = toMobile;

		if (feeMobile == null)
			throw new IllegalArgumentException("mt feeMobile is null");
		this.feeMobile = feeMobile;

		if (productName == null)
			throw new IllegalArgumentException("mt productName is null");
		this.product = productName;

		// productFee may be null; nothing checks it.
		this.feecatetory = productFee;
		// A null encoding falls back to GBK; the encoding is stored only as a name next to the
		// bytes, which stay unconverted.
		if (contentEncoding == null)
			contentEncoding = "GBK";
		this.contentEncoding = contentEncoding;

		// A null content becomes a zero-length array, so the length check below and later
		// getContent callers never see null.
		if (content == null)
			content = "".getBytes();

		if (content.length > MT_CONTENT_MAX_LENGTH)
			throw new IllegalArgumentException("mt content length ["
					+ content.length + "] > [" + MT_CONTENT_MAX_LENGTH
					+ "],is too long");
		this.content = content;

		// On a fresh object this.innerId is still null, so the else branch makes getMessageId
		// generate a new id.
		if (innerId != null) {
			this.innerId = innerId;
		} else {
			this.innerId = this.getMessageId();
		}

		// linkId may stay null here; getLinkId replaces null with NO_EXISTED_LINKID when it is
		// read.
		this.linkId = linkId;

		if (channel == null)
			channel = UNKNOWN_CHANNEL;

		this.channel = channel;
	}

	protected MTMessage(String spid, String toicp, int priority,
			MSISDN toMobile, MSISDN feeMobile, String productName,
			String productFee, String contentEncoding, byte[] content,
			String innerId, String linkId, String channel) {
		this.initMt(spid, toicp, priority, toMobile, feeMobile, productName,
				productFee, contentEncoding, content, innerId, linkId, channel);
	}

	/**
	 * Null becomes an empty string, which is accepted. Any other value is trimmed and must parse
	 * as a long: " 10086 " is stored as "10086". Long.parseLong also accepts a leading sign, and
	 * more than 19 digits overflow and throw.
	 */
	private static final String normalizeToicp(String toicp) {
		if (toicp == null)
			toicp = "";
		toicp = toicp.trim();
		try {
			// 仅校验是否为数字
			if (toicp.length() > 0) {
				Long.parseLong(toicp);
			}
			return toicp;
		} catch (NumberFormatException e) {
			// Rethrown with the trimmed value in the message, so the log shows what was rejected.
			throw new NumberFormatException("toicp contains no digital char "
					+ ", toicp=[ " + toicp + "]");
		}
	}

	public void setSpCode(String sc) {
		this.spCode = sc;
	}

	public String getSpCode() {
		return spCode;
	}

	/**
	 * Lazily builds the id from a 14-character yyyyMMddHHmmss timestamp followed by
	 * StringUtil.randomIntegerString(4), then keeps it. Later calls return the same id until it is
	 * reset or set again.
	 */
	public String getMessageId() {
		if (innerId == null) {
			innerId = DateUtil.formatDate(new Date(), "yyyyMMddHHmmss")
					+ StringUtil.randomIntegerString(4);
		}
		return innerId;
	}

	/**
	 * 重新生成消息ID
	 */
	public void resetMessageId() {
		// Changing the id also changes equals and hashCode, so a message must not be reset while
		// it sits in a hash-based collection.
		innerId = DateUtil.formatDate(new Date(), "yyyyMMddHHmmss")
				+ StringUtil.randomIntegerString(4);
	}

	/**
	 * 重新设置消息ID
	 */
	public void setMessageId(String messageId) {
		// Setting null is allowed: the next getMessageId call then generates a fresh id.
		innerId = messageId;
	}

	public String getChannel() {
		// setChannel may store null, so the default is filled in again when the channel is read.
		if (channel == null) {
			channel = MTMessage.UNKNOWN_CHANNEL;
		}
		return channel;
	}

	public void setChannel(String ch) {
		channel = ch;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change the message content.
	 */
	public byte[] getContent() {
		if (content == null)
			content = new byte[0];
		return content;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public MSISDN getFeeMobile() {
		return feeMobile;
	}

	public void setFeeMobile(MSISDN m) {
		this.feeMobile = m;
	}

	/**
	 * 获取消息的优先级
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * 设置消息的优先级，范围：MIN_PRIORITY - MAX_PRIORITY
	 * 
	 * @throws IllegalArgumentException
	 */
	public void setPriority(int priority) {
		// Same inclusive 1 to 12 check as initMt.
		if (priority > MAX_PRIORITY || priority < MIN_PRIORITY)
			throw new IllegalArgumentException("invalid message priority "
					+ priority);
		this.priority = priority;
	}

	/**
	 * 获取产品名称
	 */
	public String getProduct() {
		return product;
	}

	public String getFeeCategory() {
		return feecatetory;
	}

	public void setFeeCategory(String feecate) {
		this.feecatetory = feecate;
	}

	/**
	 * 获取ServiceProvider
	 */
	public String getSpid() {
		return spid;
	}

	/**
	 * 设置ServiceProvider
	 */
	public void setSpid(String id) {
		this.spid = id;
	}

	/**
	 * 获取接收或者发送方
	 */
	public String getToicp() {
		return toicp;
	}

	/**
	 * 设置接收或者发送方
	 */
	public void setToicp(String s) {
		// Validated the same way as in the constructor, so a non-numeric toicp throws here too.
		this.toicp = normalizeToicp(s);
	}

	/**
	 * 获取接收方号码
	 */
	public MSISDN getToMobile() {
		return toMobile;
	}

	public void setToMobile(MSISDN m) {
		this.toMobile = m;
	}

	/**
	 * 这个消息关联的上行消息，可以没有设置
	 */
	public void setMOMessageId(String messageId) {
		this.moMsgId = messageId;
	}

	public String getMOMessageId() {
		return moMsgId;
	}

	/**
	 * 设置消息属性
	 */
	public void setProperty(String key, String value) {
		// Properties rejects a null key or value with NullPointerException, and setActionType and
		// setActionItem inherit this.
		props.setProperty(key, value);
	}

	/**
	 * 枚举消息所有属性
	 */
	public Enumeration propertyNames() {
		return props.propertyNames();
	}

	/**
	 * 获取消息属性 , 返回值可能是null
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	/**
	 * 获取消息属性
	 */
	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/**
	 * 获取消息属性的整数形式,当解析属性的整数形式失败后或者没有对应Key，返回缺省值
	 */
	public int getPropertyAsInteger(String key, int defaultValue) {
		// "12" gives 12. "1.5", "abc" or a missing key gives defaultValue.
		String s = props.getProperty(key);
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 获取消息属性的浮点数形式，当解析浮点数失败或者没有对应Key，返回缺省值
	 */
	public float getPropertyAsFloat(String key, float defaultValue) {
		String s = props.getProperty(key);
		if (s == null)
			return defaultValue;
		try {
			// "1.5" gives 1.5f. "abc" or a missing key gives defaultValue.
			return Float.parseFloat(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 获取消息链路ID
	 */
	public String getLinkId() {
		if (linkId == null) {
			linkId = NO_EXISTED_LINKID;
		}
		return linkId;
	}

	public void setLinkId(String id) {
		linkId = id;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = true;
		if (! (obj instanceof MTMessage)) return false;
		MTMessage objmessage = (MTMessage) obj; 
		if (this.getSmppFormat() != objmessage.getSmppFormat())
			return false; 
		
		if(!this.getContentType().equals(objmessage.getContentType())){
			return false; 
		}
		
		if (!this.getSpid().equals(objmessage.getSpid())) {
			isEquals = false;
			return isEquals;
		}
		if (!this.getFeeMobile().equals(objmessage.getFeeMobile())) {
			isEquals = false;
			return isEquals;
		}
		if (!this.getMessageId().equals(objmessage.getMessageId())) {
			isEquals = false;
			return isEquals;
		}
		if (!this.getLinkId().equals(objmessage.getLinkId())) {
			isEquals = false;
			return isEquals;
		}
		if (this.priority != objmessage.getPriority()) {
			isEquals = false;
			return isEquals;
		}
		if (!this.getProduct().equals(objmessage.getProduct())) {
			isEquals = false;
			return isEquals;
		}
		if (!this.getToMobile().equals(objmessage.getToMobile())) {
			isEquals = false;
			return isEquals;
		}

		return isEquals;
	}

	@Override
	public int hashCode() {
		// Calling getMessageId may generate and store an id as a side effect.
		return this.getMessageId().hashCode();
	}

	/**
	 * 设置信息对应的product
	 */
	public void setProduct(String productId) {
		this.product = productId;
	}

	/**
	 * 获取消息内容类型
	 */
	abstract public String getContentType();

	/**
	 * 获取消息文本内容
	 */
	public abstract String getContentAsString();

	/**
	 * 在SMPP中消息格式
	 */

	public abstract int getSmppFormat();

	/**
	 * 判断信息是否需要拆分
	 */
	public abstract boolean isNeedSplit();

	/**
	 * 拆分信息
	 */
	public abstract byte[][] splitContent();

	/**
	 * 设置消息内容及其编码
	 * 
	 * @param contents
	 *            消息内容
	 * @param encoding
	 *            内容编码
	 */
	public void setContent(byte[] contents, String encoding) {
		// Unlike initMt, this applies no null default or length check; getContent still turns a
		// null array into an empty one when read.
		content = contents;
		contentEncoding = encoding;
	}

	public String getFeeCode() {
		return feecode;
	}

	public void setFeeCode(String feecode) {
		this.feecode = feecode;
	}

	public void setFeePrice(int feeprice) {
		this.feeprice = feeprice;
	}

	public int getFeePrice() {
		return feeprice;
	}

	public void setFeeType(String feetype) {
		this.feetype = feetype;
	}

	public String getFeeType() {
		return feetype;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public void setSentTime(Date d) {
		this.sentTime = d;
	}

	public Date getSentTime() {
		return sentTime;
	}

	public String getActionType() {
		// Falls back to "UNKNOWN_ACTION" when the property is absent, and getActionItem uses the
		// same default.
		return getProperty(ACTION_TYPE, "UNKNOWN_ACTION");
	}

	public String getActionItem() {
		return getProperty(ACTION_ITEM, "UNKNOWN_ACTION");
	}

	public void setActionType(String type) {
		this.setProperty(ACTION_TYPE, type);
	}

	public void setActionItem(String item) {
		this.setProperty(ACTION_ITEM, item);
	}

	@Override
	public String toString() {
		// The log line includes the full content text, so this string grows with the message.
		return MessageLogFormatter.format(this);
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}
	
}
