/*
 * Describes one handset type: its name, a user-agent regular expression, display names, screen
 * size and colour depth, capability flags, a bitmask of supported music file kinds, and a
 * free-form table of string properties. An instance is built either from explicit arguments or
 * from a Configuration tree. serialize writes the same element and attribute names that the
 * Configuration constructor reads, so a serialized type can be loaded again. matchesUA reuses the
 * pattern compiled once in the constructor. Equality and hashing go by name alone.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

public final class MobileType {
	/**
	 * Identity of the type: equals and hashCode use only this field, so it must be non-null and
	 * distinct among types kept in the same set or map.
	 */
	protected final String		name;
	
	/**
	 * Holds a regular expression, not a literal agent string; it is compiled into objPattern when
	 * the object is built.
	 */
	protected final String		userAgent;
	protected final String		displayName;				// 终端类型显示名称
	protected final String		standardUserAgent;
	protected final String		shortDisplayName;			// 终端类型简短显示名称
	protected final String		mobileProvider;			// 终端支持运营商
	protected final int			width;						// 终端屏幕宽度 [单位：像素]
	protected final int			height;						// 终端屏幕高度 [单位：像素]
	protected final int			bits;						// 终端颜色位数 [单位：使用多少位进行编码]
	protected final boolean		mms;						// 是否支持彩信
	protected final boolean		emms;						//是否支持E彩信
	protected final boolean		color;						// 是否支持彩色显示
	protected final boolean		useSmil;						// 彩信是否使用SMIL文件
	protected final boolean		audioUseSmil;				// 彩铃是否使用SMIL文件
	protected final boolean		java;						// 是否支持Java扩展
	protected final boolean		gprs;						// 是否支持GPRS
	protected final boolean		imagebr;					// 支持图片换行
	protected final boolean		inputbr;					// 支持输入框换行
	
	protected final boolean		wapring;					// 是否支持wap彩铃 
	protected final boolean		wappic;						// 是否支持wap彩图
	protected final boolean		wapclickring;				// 是否支持wap点击彩铃 
	protected final boolean		wapclickpic;				// 是否支持wap点击彩图
	protected final boolean     mmfmms;                     //是否支持firemms
	
	protected final int			chord;						// 金和弦级别
	/**
	 * Bit n set means music file kind n is supported; only bits 0 to 31 exist.
	 */
	protected final int			support;					// 各种前向声音支持情况
															// [每一位表示是否支持一种音乐文件]
	
	protected Hashtable			m_htProperties	= new Hashtable();
	
	protected Pattern objPattern = null;
	
	/**
	 * Same as the next constructor, with emms fixed to false.
	 */
	public MobileType(
			String strName, 
			String strUserAgent, 
			String strDisplayName, 
			String strShortDisplayName, 
			String strStandardUserAgent, 
			String strMobileProvider,
			int iWidth, int iHeight, int iBits, 
			boolean bMms, boolean bColor, 
			boolean bUseSmil, boolean bAudioUseSmil, 
			boolean bJava, boolean bgprs, boolean bImageBr, 
			boolean bInputBr, boolean bWapring, boolean bWappic, 
			boolean bWapclickring,	boolean bWapclickpic, 
			boolean bMmfmms, int iChord,
			int[] iSupportIndexArr, 
			String strPropNameArr[], 
			String strPropValueArr[]) {
		this(strName,strUserAgent,strDisplayName,strShortDisplayName,strStandardUserAgent,strMobileProvider,iWidth,iHeight,iBits,bMms, false,bColor,bUseSmil, bAudioUseSmil,bJava,bgprs,bImageBr,bInputBr,bWapring,bWappic,bWapclickring,bWapclickpic,bMmfmms,iChord,iSupportIndexArr,strPropNameArr,strPropValueArr);
	}
	
	public MobileType(
			String strName, 
			String strUserAgent, 
			String strDisplayName, 
			String strShortDisplayName, 
			String strStandardUserAgent, 
			String strMobileProvider,
			int iWidth, int iHeight, int iBits, 
			boolean bMms, boolean bEmms,boolean bColor, 
			boolean bUseSmil, boolean bAudioUseSmil, 
			boolean bJava, boolean bgprs, boolean bImageBr, 
			boolean bInputBr, boolean bWapring, boolean bWappic, 
			boolean bWapclickring,	boolean bWapclickpic, 
			boolean bMmfmms, int iChord,
			int[] iSupportIndexArr, 
			String strPropNameArr[], 
			String strPropValueArr[]) {
		name = strName;
		userAgent = strUserAgent;
		displayName = strDisplayName;
		standardUserAgent = strStandardUserAgent;
		shortDisplayName = strShortDisplayName;
		mobileProvider = strMobileProvider;
		// Pattern.compile throws PatternSyntaxException for an invalid expression and
		// NullPointerException for a null one, so a bad user-agent argument makes construction
		// fail.
		objPattern = Pattern.compile(userAgent);
		width = iWidth;
		height = iHeight;
		bits = iBits;
		mms = bMms;
		emms = bEmms;
		color = bColor;
		useSmil = bUseSmil;
		audioUseSmil = bAudioUseSmil;
		java = bJava;
		gprs = bgprs;
		imagebr = bImageBr;
		inputbr = bInputBr;
			
		wapring = bWapring;
		wappic = bWappic ;
		wapclickring = bWapclickring;
		wapclickpic = bWapclickpic;
		mmfmms = bMmfmms;
		
		chord = iChord;
		int iTempSupport = 0;
		
		// 最多支持32种音乐文件
		int iLength = (iSupportIndexArr == null) ? 0 : iSupportIndexArr.length;
		// Indexes outside 0 to 31 are skipped silently, and duplicates add nothing; for example
		// {0, 3, 3, 40} gives 1 | 8 = 9.
		for (int i = 0; i < iLength; i++) {
			if (iSupportIndexArr[i] >= 0 && iSupportIndexArr[i] <= 31) {
				iTempSupport = iTempSupport | (1 << iSupportIndexArr[i]);
			}
		}
		support = iTempSupport;
		
		
		// 解析属性
		m_htProperties.clear();
		// Names and values are paired by position up to the shorter array, so extra entries in the
		// longer array are ignored. A null name or value within that range makes Hashtable.put
		// throw NullPointerException.
		iLength = Math.min((strPropNameArr == null) ? 0
				: strPropNameArr.length, (strPropValueArr == null) ? 0
				: strPropValueArr.length);
		for (int i = 0; i < iLength; i++) {
			m_htProperties.put(strPropNameArr[i], strPropValueArr[i]);
		}
	}
	
	public MobileType(Configuration oConf) {
		name = oConf.getAttribute("name", "");
		
		userAgent = oConf.getAttribute("useragent", "");
		
		// With the default empty expression the pattern matches only the empty string, so
		// matchesUA is then false for any real agent.
		objPattern = Pattern.compile(userAgent);

		displayName = oConf.getChild("displayname").getValue("");
		standardUserAgent = oConf.getChild("standarduseragent").getValue("");
		
		shortDisplayName = oConf.getChild("shortdisplayname").getValue("");
		mobileProvider = oConf.getChild("mobileprovider").getValue("");

		// Fallback values passed here are width 101, height 80 and bits 1; below, chord falls back
		// to 1 and support to 0.
		width = oConf.getChild("width").getValueAsInteger(101);
		
		height = oConf.getChild("height").getValueAsInteger(80);
		
		bits = oConf.getChild("bits").getValueAsInteger(1);
		
		mms = oConf.getChild("mms").getValueAsBoolean(false);
		emms = oConf.getChild("emms").getValueAsBoolean(false);
		color = oConf.getChild("color").getValueAsBoolean(false);
		useSmil = oConf.getChild("usesmil").getValueAsBoolean(false);
		audioUseSmil = oConf.getChild("audiousesmil").getValueAsBoolean(false);
		java = oConf.getChild("java").getValueAsBoolean(false);
		gprs = oConf.getChild("gprs").getValueAsBoolean(false);
		imagebr = oConf.getChild("imagebr").getValueAsBoolean(false);
		inputbr = oConf.getChild("inputbr").getValueAsBoolean(false);
		
		wapring = oConf.getChild("wapring").getValueAsBoolean(false); 
		wappic = oConf.getChild("wappic").getValueAsBoolean(false);
		wapclickring = oConf.getChild("wapclickring").getValueAsBoolean(false); 
		wapclickpic = oConf.getChild("wapclickpic").getValueAsBoolean(false);
		mmfmms = oConf.getChild("mmfmms").getValueAsBoolean(false);

		chord = oConf.getChild("chord").getValueAsInteger(1);
		
		// Read as the already combined bitmask that serialize writes, not as a list of indexes as
		// in the argument constructor.
		support = oConf.getChild("support").getValueAsInteger(0);
		
		Configuration[] oConfArr = oConf.getChildren("property");
		int iLength = (oConfArr == null) ? 0 : oConfArr.length;

		// 解析属性
		m_htProperties.clear();
		for (int i = 0; i < iLength; i++) {
			// Names and values are trimmed, and entries with an empty name are dropped; the
			// argument constructor keeps every pair.
			String strName = oConfArr[i].getAttribute("name", "").trim();
			String strValue = oConfArr[i].getAttribute("value", "").trim();
			if (strName.length() > 0) {
				m_htProperties.put(strName, strValue);
			}
		}
	}
	
	/**
	 * Builds a mobile-type element with name and useragent attributes, one child per field holding
	 * its text, and one property child per table entry.
	 */
	public Configuration serialize() {
		DefaultConfiguration oConf = new DefaultConfiguration("mobile-type", "-");
	
		oConf.setAttribute("name", name);
		oConf.setAttribute("useragent", this.userAgent);
		DefaultConfiguration oSubConf = new DefaultConfiguration("displayname", "-");
		oSubConf.setValue(displayName);
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("standarduseragent", "-");
		// Concatenating with "" writes a null field as the text null.
		oSubConf.setValue(standardUserAgent + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("shortdisplayname", "-");
		oSubConf.setValue(shortDisplayName + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("mobileprovider", "-");
		oSubConf.setValue(mobileProvider + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("width", "-");
		oSubConf.setValue(width + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("height", "-");
		oSubConf.setValue(height + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("bits", "-");
		oSubConf.setValue(bits + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("mms", "-");
		oSubConf.setValue(mms + "");
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("emms", "-");
		oSubConf.setValue(emms + "");
		oConf.addChild(oSubConf);

		
		oSubConf = new DefaultConfiguration("color", "-");
		oSubConf.setValue(color + "");
		oConf.addChild(oSubConf);
	
		oSubConf = new DefaultConfiguration("usesmil", "-");
		oSubConf.setValue(useSmil + "");
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("audiousesmil", "-");
		oSubConf.setValue(audioUseSmil + "");
		oConf.addChild(oSubConf);

		
		oSubConf = new DefaultConfiguration("java", "-");
		oSubConf.setValue(java + "");
		oConf.addChild(oSubConf);

		
		oSubConf = new DefaultConfiguration("gprs", "-");
		oSubConf.setValue(gprs + "");
		oConf.addChild(oSubConf);

		
		oSubConf = new DefaultConfiguration("imagebr", "-");
		oSubConf.setValue(imagebr + "");
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("inputbr", "-");
		oSubConf.setValue(inputbr + "");
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("chord", "-");
		oSubConf.setValue(chord + "");
		oConf.addChild(oSubConf);

		oSubConf = new DefaultConfiguration("support", "-");
		oSubConf.setValue(support + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("wapring", "-");
		oSubConf.setValue(wapring + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("wappic", "-");
		oSubConf.setValue(wappic + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("wapclickring", "-");
		oSubConf.setValue(wapclickring + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("wapclickpic", "-");
		oSubConf.setValue(wapclickpic + "");
		oConf.addChild(oSubConf);
		
		oSubConf = new DefaultConfiguration("mmfmms", "-");
		oSubConf.setValue(mmfmms + "");
		oConf.addChild(oSubConf);
		
		
		// Hashtable enumeration order is unspecified, so the property children may come out in any
		// order.
		Enumeration e = m_htProperties.keys();
		while (e.hasMoreElements()) {
			String strName =(String) e.nextElement();
			String strValue = (String) m_htProperties.get(strName);
			
			oSubConf = new DefaultConfiguration("property", "-");
			oSubConf.setAttribute("name", strName);
			oSubConf.setAttribute("value", strValue);
			oConf.addChild(oSubConf);
		}
		return oConf;
	}

	public String getName() {
		return name;
	}
	
	public String getUserAgentRegEx() {
		return userAgent;
	}

	
	/**
	 * Returns the standard agent string, the same value as getStandardUserAgent; the regular
	 * expression comes from getUserAgentRegEx.
	 */
	public String getUserAgent() {
		return standardUserAgent;
	}


	public String getDisplayName() {
		return displayName;
	}

	public String getStandardUserAgent() {
		return standardUserAgent;
	}

	/**
	 * Falls back to a fixed default agent name when no mmsagent property is set.
	 */
	public String getMmsAgent() {
		return getProperty("mmsagent", "SonyEricssonT68");
	}
	
	public String getMmsAgent(String defaultValue) {
		return getProperty("mmsagent", defaultValue);
	}
	
	public String getShortDisplayName() {
		return shortDisplayName;
	}

	public String getMobileProvider() {
		return mobileProvider;
	}

	
	public boolean isMmsSupport() {
		return mms;
	}

	public boolean isEmmsSupport() {
		return emms;
	}

	
	public boolean isColor() {
		return color;
	}

	public boolean useSmil() {
		return useSmil;
	}

	public boolean audioUseSmil() {
		return audioUseSmil;
	}

	
	public boolean isJavaSupport() {
		return java;
	}

	
	public boolean isGprsSupport() {
		return gprs;
	}
	
	public boolean isImagebrSupport() {
		return imagebr;
	}
	
	public boolean isInputbrSupport() {
		return inputbr;
	}

	public boolean isWapringSupport() {
		return wapring;
	}

	public boolean isWappicSupport() {
		return wappic;
	}

	public boolean isWapclickringSupport() {
		return wapclickring;
	}

	public boolean isWapclickpicSupport() {
		return wapclickpic;
	}

	public boolean isMmfmmsSupport() {
		return mmfmms;
	}
	
	public int getChord() {
		return chord;
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public int getBits() {
		return bits;
	}
	
	/**
	 * Java masks a shift count to its low five bits, so index 33 tests bit 1 and index -1 tests
	 * bit 31.
	 */
	public boolean isMusicTypeSupported(int iIndex) {
		return ((support & (1 << iIndex)) != 0);
	}

	public int getSupportFlag() {
		return support;
	}	
	
	public boolean matchesUA(String strUA) {
		// matches() requires the whole agent to match: the expression ABC.* accepts ABC123/2.0,
		// but the expression ABC alone does not.
		if (objPattern != null && objPattern.matcher(strUA).matches()) {
			return true;
		}
		return false;
	}
	
	public String getProperty(String strName) {
		if (strName == null) {
			return null;
		}
		// Returns null both for a null name and for a name that has no entry.
		return (String)m_htProperties.get(strName);
	}
	
	public String getProperty(String key, String defaultValue) {
		if(key == null || key.length() == 0) {
        	return defaultValue;
        } else {
        	// Tests for the key rather than the value, so the default is returned only for a
        	// missing or empty key.
        	if(!m_htProperties.containsKey(key)) {
            	return defaultValue;
            } else {                	
            	return (String)m_htProperties.get(key);                	
            }
        }       		
	}

	/**
	 * Consistent with equals, which also compares only name; a null name makes this throw.
	 */
	public int hashCode() {
		return name.hashCode();
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		
		if (o instanceof MobileType) {
			return ((MobileType) o).name.equals(name);
		}
		return false;
	}
	
	public String toString() {
		return displayName;
	}
}
