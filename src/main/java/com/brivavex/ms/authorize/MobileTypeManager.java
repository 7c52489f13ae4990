/*
 * Keeps in memory the mobile types, the music-type names with their integer codes, and the
 * provider names read from one configuration file, and answers lookups on them, chiefly matching a
 * user-agent string to a type. setConfigFile must come before init(), which loads the file through
 * updateData, registers this object for change notices and only then publishes it as the shared
 * instance. A later change to the file reloads all three tables through fileChanged. Edit methods
 * that change a table do so under the instance lock and then rewrite the whole file from memory
 * through updateFile, returning that write's result.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MobileTypeManager implements ConfigFileChangedListener {
	protected static Logger logger = Logger.getLogger(MobileTypeManager.class);

	/**
	 * Set only by init() after the first load succeeds, so getInstance() returns null until then,
	 * and a later init() on another instance replaces it.
	 */
	protected static MobileTypeManager self = null;

	/**
	 * 配置文件所在的路径
	 */
	protected File m_oMobileConfFile = null;

	/**
	 * 所有的MobileType
	 */
	protected ArrayList m_ArrListTable = new ArrayList();

	/**
	 * 所有的小铃音Code和显示名称之间的对应关系
	 */
	protected Hashtable m_htMusicTypes = new Hashtable();

	/**
	 * 可能需要使用的运营商的名字列表，在修改资源被限制的手机类型时使用
	 */
	protected ArrayList m_oProviderList = new ArrayList();

	public static MobileTypeManager getInstance() {
		return self;
	}

	/**
	 * Only records the path; nothing is read until init(), so calling init() first fails on the
	 * null file and throws.
	 */
	public void setConfigFile(String file) {
		m_oMobileConfFile = new File(file);
	}

	public void init() throws Exception {
		if (!updateData(m_oMobileConfFile)) {
			throw new Exception("initialize failed cause updateData() method failed");
		}

		// Reached only after a successful load, so a bad file at startup throws before any reload
		// hook or shared instance exists.
		ConfigFileChangedAdapter adapter = ConfigFileChangedAdapter.getInstance();
		adapter.addListener(m_oMobileConfFile, this);

		self = this;

	}

	/**
	 * 从配置文件中读取信息到内存的方法
	 * 
	 * @param MobileConfFile
	 */
	protected synchronized boolean updateData(File MobileConfFile) {
		Configuration c;
		try {
			if (MobileConfFile == null || !MobileConfFile.exists() || !MobileConfFile.isFile()) {
				logger.info("[updateData] [failed] [No conf file specified !]");
				return false;
			}

			DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
			c = builder.buildFromFile(MobileConfFile);

			// Mobile types are built first, so a bad entry leaves the loaded lists untouched
			Configuration[] mtc = c.getChild("mobile-types").getChildren("mobile-type");
			ArrayList newTypes = new ArrayList();
			int iMtLength = mtc == null ? 0 : mtc.length;
			for (int i = 0; i < iMtLength; i++) {
				newTypes.add(new MobileType(mtc[i]));
			}

			// 从配置文件中获取相应的小铃音code和name之间的对应关系
			Configuration[] cc = c.getChild("music-types").getChildren("music-type");
			m_htMusicTypes.clear();
			int iLength = cc == null ? 0 : cc.length;
			for (int i = 0; i < iLength; i++) {
				String strName = cc[i].getAttribute("name", "").trim();
				int iValue = cc[i].getAttributeAsInteger("value", -1);
				// Entries with an empty name or a missing or negative value are skipped but still
				// logged, so every stored code is 0 or more; a repeated name overwrites the
				// earlier entry.
				if (strName.length() > 0 && iValue >= 0) {
					m_htMusicTypes.put(strName, new Integer(iValue));
				}
				logger.info("[updateData] [load music types] [" + strName + " --> " + iValue + "]");
			}

			// 可能需要使用的运营商的名字列表，在修改资源被限制的手机类型时使用
			m_oProviderList.clear();
			cc = c.getChild("mobile-providers").getChildren("mobile-provider");
			iLength = cc == null ? 0 : cc.length;
			for (int i = 0; i < iLength; i++) {
				// Names are trimmed but not checked, so empty and repeated names are kept as
				// given; delMobileProvider later removes every copy of a name.
				m_oProviderList.add(cc[i].getAttribute("name", "").trim());
			}

			// The nodes are read again only for their count; the objects themselves come from
			// newTypes, index for index, since both lists have the same length.
			cc = c.getChild("mobile-types").getChildren("mobile-type");
			m_ArrListTable.clear();
			iLength = cc == null ? 0 : cc.length;
			for (int i = 0; i < iLength; i++) {
				MobileType mt = (MobileType) newTypes.get(i);
				m_ArrListTable.add(mt);
				logger.info("[updateData] [load successfully] [" + mt.getDisplayName() + "]");
			}

			return true;
		} catch (Throwable e) {
			// Any error, including a MobileType constructor failure, ends here and is reported as
			// false instead of being thrown.
			logger.info("[updateData] [load failed] [" + e + "]");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 将memory中所有对象重新写入到配置文件的方法
	 */
	protected boolean updateFile() {
		// Rebuilds the whole document from memory and overwrites the file: music types in
		// Hashtable key order, then providers and mobile types in list order, so the file's
		// earlier music-type order and any content not held in these three tables are not kept.
		DefaultConfiguration oConf = new DefaultConfiguration("airinbox-mobile", "-");
		DefaultConfiguration oSubConf = new DefaultConfiguration("music-types", "-");
		// 所有的小铃声类型对象
		Enumeration e = m_htMusicTypes.keys();
		while (e.hasMoreElements()) {
			String strName = (String) e.nextElement();
			Integer oValue = (Integer) m_htMusicTypes.get(strName);
			DefaultConfiguration oSubSubConf = new DefaultConfiguration("music-type", "-");
			oSubSubConf.setAttribute("name", strName);
			oSubSubConf.setAttribute("value", oValue.intValue() + "");
			oSubConf.addChild(oSubSubConf);
		}
		oConf.addChild(oSubConf);

		// 所有的手机类型提供商
		oSubConf = new DefaultConfiguration("mobile-providers", "-");
		int iLength = m_oProviderList.size();
		for (int i = 0; i < iLength; i++) {
			String strName = (String) m_oProviderList.get(i);
			DefaultConfiguration oSubSubConf = new DefaultConfiguration("mobile-provider", "-");
			oSubSubConf.setAttribute("name", strName);
			oSubConf.addChild(oSubSubConf);
		}
		oConf.addChild(oSubConf);

		// 所有的手机类型
		oSubConf = new DefaultConfiguration("mobile-types", "-");
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			oSubConf.addChild(oType.serialize());
		}
		oConf.addChild(oSubConf);

		// 写入文件
		DefaultConfigurationSerializer oSerializer = new DefaultConfigurationSerializer();
		try {
			oSerializer.serializeToFile(m_oMobileConfFile, oConf);
		} catch (Throwable ee) {
			logger.info("[updateFile] [load failed] [" + ee + "]");
			ee.printStackTrace();
			return false;
		}
		logger.info("[updateFile] [sucess] [Conf in the memory has been serialized into the conf file]");
		return true;
	}

	/**
	 * -1 means unknown; it can't clash with a stored code, because loading keeps only values of 0
	 * or more and addMusicType stores at least 1.
	 */
	public int getMusicTypeIndex(String key) {
		Integer oInt = (Integer) m_htMusicTypes.get(key);
		if (oInt != null) {
			return oInt.intValue();
		}
		return -1;
	}

	/**
	 * Method getMobileTypeByName.
	 * 
	 * @param name
	 *            String
	 * @return MobileType
	 */
	public MobileType getMobileTypeByName(String name) {
		if (name == null) {
			return null;
		}

		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			if (oType.getName().equals(name)) {
				return oType;
			}
		}
		return null;
	}
	/**
	 * True only when at least two types accept the agent, e.g. matches at positions 1 and 4 give k
	 * = 2.
	 */
	public boolean isMultiMobileTypes(String useragent){
		if (useragent == null) {
			return false;
		}
		int k = 0;
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			if (oType.matchesUA(useragent)) {
				k++;
			}
		}
		if(k>1) return true;
		return false;
		
	}
	/**
	 * Returns every accepting type in list order, or an empty array when none match.
	 */
	public MobileType[] getMultiMobileTypeByUserAgent(String useragent) {
		ArrayList al = new ArrayList();
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			if (oType.matchesUA(useragent)) {
				al.add(oType);
			}
		}
		return (MobileType[]) al.toArray(new MobileType[0]);
	}
	/**
	 * List order is match priority: the first type whose matchesUA accepts the agent wins, which
	 * is why updateMobileType lets callers pick a position.
	 */
	public synchronized MobileType getMobileTypeByUserAgent(String useragent) {
		if (useragent == null) {
			return null;
		}
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			if (oType.matchesUA(useragent)) {
				return oType;
			}
		}
		logger.info("[get mt by ua] [mt not found] [" + useragent + "]");
		return null;
	}

	/**
	 * Method getMobileTypeByMobile.
	 * 
	 * @param mobile
	 *            MSISDN
	 * @param defaultReturnMt
	 *            String
	 * @return MobileType
	 */
	public MobileType getMobileTypeByMobile(MSISDN mobile, String defaultReturnMt) {
		// The mobile argument is not read; when the first lookup returns null, defaultReturnMt is
		// itself matched as a user agent, not looked up as a type name.
		String uagent = "";
		

		MobileType mt = getMobileTypeByUserAgent(uagent);
		if (mt == null) {
			mt = getMobileTypeByUserAgent(defaultReturnMt);
		}
		return mt;
	}

	/**
	 * Returns a new array, so callers can't reorder or shrink the stored list through it.
	 */
	public MobileType[] getMobileTypes() {
		return (MobileType[]) m_ArrListTable.toArray(new MobileType[0]);
	}

	public synchronized boolean delMobileTypeByName(String strName) {
		MobileType oType = null;
		// Walks backwards so removing index i doesn't shift entries not yet visited; every type
		// with the name is removed, and the file is rewritten even when none matched.
		for (int i = m_ArrListTable.size() - 1; i >= 0; i--) {
			oType = (MobileType) m_ArrListTable.get(i);
			if (oType.getName().equals(strName)) {
				m_ArrListTable.remove(i);
			}
		}
		return updateFile();
	}

	/**
	 * 将一个手机类型对象放在一个合适的位置
	 * 
	 * @param oNewType
	 * @param iOrder
	 */
	public synchronized boolean updateMobileType(MobileType oNewType, int iOrder) {
		int iOldOrder = -1;
		MobileType oType = null;
		String strName = oNewType.getName();
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			oType = (MobileType) m_ArrListTable.get(i);
			if (oType.getName().equals(strName)) {
				iOldOrder = i;
				break;
			}
		}

		// 将oNewType放到合适的位置
		if (iOldOrder >= 0 && iOldOrder < m_ArrListTable.size()) {
			m_ArrListTable.remove(iOldOrder);
		}
		// iOrder indexes the shortened list, so with [B,C] an iOrder of 2, or any negative value,
		// appends to give [B,C,A].
		if (iOrder >= 0 && iOrder < m_ArrListTable.size()) {
			m_ArrListTable.add(iOrder, oNewType);
		} else {
			m_ArrListTable.add(oNewType);
		}
		return updateFile();
	}

	public synchronized boolean delMusicType(String strName) {
		if (strName == null) {
			return false;
		}

		if (m_htMusicTypes.remove(strName) != null) {
			return updateFile();
		}
		return false;
	}

	public synchronized boolean addMusicType(String strName) {
		if (strName == null || strName.trim().length() <= 0) {
			return false;
		}
		strName = strName.trim();

		if (m_htMusicTypes.containsKey(strName)) {
			return false;
		}

		// Starting from 0 and taking the largest stored code, new codes are max + 1: codes 0, 3
		// and 5 give 6, and an empty table gives 1.
		int soundvalue = 0;
		// 找到最大的一个soundvalue
		Enumeration e = m_htMusicTypes.keys();
		while (e.hasMoreElements()) {
			String strKey = (String) e.nextElement();
			Integer oIndex = (Integer) m_htMusicTypes.get(strKey);
			int iIndex = oIndex.intValue();
			if (iIndex > soundvalue) {
				soundvalue = iIndex;
			}
		}
		//将新的strName放入到table中
		m_htMusicTypes.put(strName, new Integer(soundvalue + 1));
		return updateFile();
	}

	public String[][] getMusicTypeList() {
		// Row 0 holds the names and row 1 their codes as strings, aligned by index and in the
		// table's key order, not file order.
		String[][] strRetArr = new String[2][];
		strRetArr[0] = (String[]) m_htMusicTypes.keySet().toArray(new String[0]);
		int iLength = strRetArr[0] == null ? 0 : strRetArr[0].length;
		strRetArr[1] = new String[iLength];
		for (int i = 0; i < iLength; i++) {
			strRetArr[1][i] = ((Integer) m_htMusicTypes.get(strRetArr[0][i])).toString();
		}
		return strRetArr;
	}

	/**
	 * Names only, in the table's key order; use getMusicTypeIndex or getMusicTypeList for the
	 * codes.
	 */
	public String[] getMusicTypes() {
		ArrayList mulist = new ArrayList();
		Enumeration e = m_htMusicTypes.keys();
		while (e.hasMoreElements()) {
			String strKey = (String) e.nextElement();
			mulist.add(strKey);
		}
		return (String[]) mulist.toArray(new String[0]);
	}

	public String[] getMobileTypeProviders() {
		return (String[]) m_oProviderList.toArray(new String[0]);
	}

	/**
	 * Provider names must match exactly, case included; a null argument gives an empty array.
	 */
	public MobileType[] getMobileTypesByProvider(String strProvider) {
		if (strProvider == null) {
			return new MobileType[0];
		}

		ArrayList arrtmpMT = new ArrayList();
		for (int i = 0; i < m_ArrListTable.size(); i++) {
			MobileType oType = (MobileType) m_ArrListTable.get(i);
			if (oType.getMobileProvider().equals(strProvider)) {
				arrtmpMT.add(oType);
			}
		}

		return (MobileType[]) arrtmpMT.toArray(new MobileType[0]);
	}

	public synchronized boolean delMobileProvider(String strName) {
		if (strName == null) {
			return false;
		}

		boolean bChanged = false;
		// Backward walk removes every copy of the name; the file is rewritten only if something
		// was removed, otherwise false is returned without writing.
		for (int i = m_oProviderList.size() - 1; i >= 0; i--) {
			String strProvName = (String) m_oProviderList.get(i);
			if (strProvName.equals(strName)) {
				m_oProviderList.remove(i);
				bChanged = true;
			}
		}

		if (bChanged) {
			return updateFile();
		}

		return false;
	}

	public synchronized boolean updateMobileProvider(String strName, int iOrder) {
		if (strName == null || strName.trim().length() <= 0) {
			return false;
		}
		strName = strName.trim();

		int iOldOrder = -1;
		for (int i = 0; i < m_oProviderList.size(); i++) {
			String strProvName = (String) m_oProviderList.get(i);
			if (strProvName.equals(strName)) {
				iOldOrder = i;
				break;
			}
		}

		// Same move-or-insert rule as updateMobileType: remove the existing copy, then insert at
		// iOrder in the shortened list or append when iOrder is out of range.
		if (iOldOrder >= 0 && iOldOrder < m_oProviderList.size()) {
			m_oProviderList.remove(iOldOrder);
		}
		if (iOrder >= 0 && iOrder < m_oProviderList.size()) {
			m_oProviderList.add(iOrder, strName);
		} else {
			m_oProviderList.add(strName);
		}
		return updateFile();
	}

	/**
	 * The reload result is dropped, so a failed reload shows only in the log.
	 */
	public void fileChanged(File file) {
		updateData(file);
	}

}
