/*
 * Keeps the operator tree (operators, their nodes, each node's provinces and fee codes) read from
 * an XML file, and decides which node serves a mobile number. Lookups first pick the operators
 * whose region prefixes match the number, then narrow to nodes by spid, feature code, sp code,
 * company code or misc IP. They also use the province that mobileRegionManager returns for the
 * number. loadFrom builds a new map and swaps it in whole, saveTo writes the same tree back, and
 * save/load/fileChanged tie these to m_configFile. The setters must run before init, which loads
 * the file, may register for change events and publishes the instance through getInstance.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.operator.Province;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.Name;

import org.apache.axis.message.PrefixedQName;
import org.apache.axis.utils.Mapping;
import org.apache.log4j.Logger;

public class XmlOperatorNodeManager implements OperatorNodeManager,ConfigFileChangedListener {

	/**
	 * When true, init registers for file-change events, fileChanged reloads, and saveTo writes
	 * nothing, so save leaves the file alone.
	 */
	protected boolean watchdogModel = true;
	/**
	 * Path of the XML file; while it is null, init loads nothing and registers no watcher, and
	 * save and load return at once.
	 */
	protected String m_configFile;
	/**
	 * Must be set before any lookup that is given a non-null key or uses findNodeByMobile, because
	 * those call findRegion on it directly and would throw NullPointerException if it is unset.
	 */
	protected MobileRegionManager mobileRegionManager;

	/**
	 * Keyed by operator id (spid). loadFrom replaces the whole reference rather than editing it,
	 * and volatile makes the new map visible to other threads as one unit.
	 */
	protected volatile Map<String, Operator> m_operators = Collections.synchronizedMap(new HashMap<String, Operator>());

	protected static Logger logger = Logger.getLogger("server.logic.operator");

	/**
	 * Set only at the end of init, so getInstance returns null until some instance has been
	 * initialised; a later init replaces it.
	 */
	private static XmlOperatorNodeManager m_self;

	public void init() 
	{ 		   		
		long time = System.currentTimeMillis();
		if (m_configFile != null) 
		{
			try 
			{
				// If the file cannot be opened or parsed, the error is logged and init goes on;
				// because loadFrom swaps the map only at its end, the map keeps whatever it held
				// before.
				FileInputStream in = new FileInputStream(m_configFile);
				if (in != null) 
				{
					try {
						loadFrom(in);
					} finally {
						in.close();
					}
				}				
			} 
			catch (Exception e) 
			{
                if(logger.isInfoEnabled()) logger.info("OperatorNodeManger init failure");
				logger.error(e);
			}
			// Registration happens even when the first load failed, so a later corrected file is
			// still picked up through fileChanged.
			if(watchdogModel) 
			{                    
			    ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
			    watchdogAdapter.addListener(new File(m_configFile), this);
			}                  
		} 
        if(logger.isInfoEnabled()) logger.info("OperatorNodeManger init success");
		// Published only after loading, so a caller of getInstance sees the loaded operators.
		m_self = this;
		time = System.currentTimeMillis() - time;
		System.out.println(this.getClass().getName() + " Init cost:" + time
				+ "ms");
	}

	public static XmlOperatorNodeManager getInstance() {
		return m_self;
	}
	
	/**
	 * Read both in init and on each fileChanged call, so switching it off after init stops later
	 * reloads and enables saving.
	 */
	public void setWatchdogModel(boolean b)
    {
        this.watchdogModel = b;
    }

	public void setConfigFile(String configFile) {
		this.m_configFile = configFile;
	}

	public void setMobileRegionManager(MobileRegionManager m) {
		this.mobileRegionManager = m;
	}

	/**
	 * Adds an operator once per matching prefix, so prefixes "138" and "1380" on one operator both
	 * match 13800001111 and that operator appears twice. The order follows the map's iteration
	 * order, and the result is an empty array, never null, when nothing matches.
	 */
	public Operator[] findAllOperatorsByMobile(MSISDN mobile) {
		ArrayList<Operator> list = new ArrayList<Operator>();

		for (Operator op : m_operators.values()) {
			String[] regions = op.getRegionPrefixs();
			for (String prefix : regions) {
				if (mobile.getUserMobile().startsWith(prefix)) {
					list.add(op);
				}
			}
		}

		return list.toArray(new Operator[0]);
	}

	/**
	 * Returns null for an unknown spid; otherwise the operator itself resolves the province name.
	 */
	public Node getNodeByProvince(String spId, String provinceName) {
		if (this.getOperator(spId) == null) {
            if(logger.isDebugEnabled()) logger.debug("getNodebyprovince ["+spId+"] [failure] no such spid exists");
			return null;
		}

		return this.getOperator(spId).getNodeByProvince(provinceName);

	}

	/**
	 * Returns null, not an empty array, when the spid is unknown.
	 */
	public Node[] getNodes(String spId) {

		if (this.getOperator(spId) == null) {
            if(logger.isDebugEnabled()) logger.debug("getNodebyspid ["+spId+"] no such spid exists");
			return null;
		}

		return this.getOperator(spId).getNodes();

	}

	/**
	 * A null or number-less MSISDN gives null. A null spid falls back to the first entry of
	 * findNodeByMobile, which is a province node of the first matching operator or else its global
	 * node. A known spid leaves the choice to that operator's own findNodeByMobile.
	 */
	public Node getNodeBySpId(String spid, MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
            if(logger.isDebugEnabled()) logger.debug("getNodeBySpId [failure] [spid:"+spid+"] [mobile:"+(mobile == null ? null : mobile.getUserMobile())+"]");
			return null;
		}

		if (spid == null) {
			Node[] nodes = this.findNodeByMobile(mobile);
            if(logger.isDebugEnabled()) logger.debug("getNodeBySpId [success] [spid:"+spid+"] [mobile:"+mobile.getUserMobile()+"] [nodes num:"+(nodes == null ? 0 : nodes.length)+"]");
			return nodes == null || nodes.length == 0 ? null : nodes[0];
		}

		Operator o = this.getOperator(spid);
		if (o == null) {
            if(logger.isDebugEnabled()) logger.debug("getNodeBySpId ["+spid+"] [failure] no such operator");
			return null;
		}

		Node n = o.findNodeByMobile(mobile);
		return n;

	}

	/**
	 * A non-null featureCode matches by prefix: with featureCode "10661234", a node whose sp code
	 * is "1066" qualifies. The node's sp code is tried first, then the operator's new and old sp
	 * codes, and empty codes are ignored. A qualifying node is returned as soon as one of its
	 * provinces equals the caller's province; a node with no provinces never matches.
	 */
	public Node getNodeByFeatureCode(String featureCode, MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
			return null;
		}
		if (featureCode == null) {
			Node[] nd = this.findNodeByMobile(mobile);
			return nd == null || nd.length == 0 ? null : nd[0];
		} else {
			MobileRegionManager.RegionItem ri = this.mobileRegionManager
					.findRegion(mobile.getUserMobile());
			Operator[] os = this.findAllOperatorsByMobile(mobile);
			String provinceName = null;
			// If the region or its province is unknown, provinceName stays null, and the province
			// test below then accepts the first qualifying node that has any province.
			if (ri != null && ri.getProvince() != null) {
				provinceName = MobileRegionManager
						.ConvertProvChnNameToEnName(ri.getProvince());
			} else {
                if(logger.isDebugEnabled()) logger.debug("getNodebyFeatureCode ["+mobile.getUserMobile()+"] find region failure");
			}

			for (int i = 0; i < os.length; i++) {
				Node[] nodes = os[i].getNodes();
				for (int j = 0; j < nodes.length; j++) {
					// Reset for each node; the !flag guards only skip the later tests once one sp
					// code has matched.
					boolean flag = false;
					String spcode = nodes[j].getSpCode();
					if (!flag && spcode != null && spcode.length() > 0
							&& featureCode.startsWith(spcode))
						flag = true;

					// The operator-level codes are tested inside the node loop, so a match on them
					// makes every node of that operator eligible, subject to the province check.
					spcode = os[i].getNewSpCode();
					if (!flag && spcode != null && spcode.length() > 0
							&& featureCode.startsWith(spcode))
						flag = true;

					spcode = os[i].getOldSpCode();
					if (!flag && spcode != null && spcode.length() > 0
							&& featureCode.startsWith(spcode))
						flag = true;

					if (flag) {
						Province[] provs = nodes[j].getProvinces();
						for (int k = 0; k < provs.length; k++) {
							if (provinceName == null
									|| provinceName
											.equals(provs[k].getProvName())) {
								return nodes[j];
							}
						}
					}
				}
			}
            if(logger.isDebugEnabled()) logger.debug("getNodeByFeatureCode ["+featureCode+"] ["+provinceName+"][failure] return null");
			return null;
		}
	}

		
	/**
	 * Same search as getNodeByFeatureCode, but the codes must equal spCode exactly instead of
	 * being a prefix of it. Unlike that method, null codes are skipped, but an empty one is still
	 * compared.
	 */
	public Node getNodeBySpCode(String spCode, MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
			return null;
		}
		if (spCode == null) {
			Node[] nodes = this.findNodeByMobile(mobile);
			return nodes == null || nodes.length == 0 ? null : nodes[0];
		} else {
			MobileRegionManager.RegionItem ri = this.mobileRegionManager
					.findRegion(mobile.getUserMobile());
			Operator[] os = this.findAllOperatorsByMobile(mobile);
			String provinceName = null;
			if (ri != null && ri.getProvince() != null) {
				provinceName = MobileRegionManager
						.ConvertProvChnNameToEnName(ri.getProvince());
			} else {
                if(logger.isDebugEnabled()) logger.debug("getNodebySpCode ["+mobile.getUserMobile()+"] find region failure");
			}

			for (int i = 0; i < os.length; i++) {
				Node[] nodes = os[i].getNodes();
				for (int j = 0; j < nodes.length; j++) {					
					// A match on the operator's new or old sp code qualifies every node of that
					// operator, so the province check alone picks among them.
					if ((os[i].getNewSpCode() != null && os[i].getNewSpCode().equals(spCode)) || (os[i].getOldSpCode() != null && os[i].getOldSpCode().equals(spCode)) || (nodes[j].getSpCode() != null && nodes[j].getSpCode().equals(spCode))) {
						Province[] provs = nodes[j].getProvinces();
						for (int k = 0; k < provs.length; k++) {
							if (provinceName == null
									|| provinceName
											.equals(provs[k].getProvName())) {
								return nodes[j];
							}
						}
					}
				}
			}
            if(logger.isDebugEnabled()) logger.debug("getNodeBySpCode ["+spCode+"] ["+provinceName+"][failure] return null");
			return null;
		}
	}

	
	/**
	 * Only nodes reporting a company code take part, and the code must equal companyCode exactly.
	 * The province rule is the same as in the other lookups: a null provinceName accepts the first
	 * matching node that has at least one province.
	 */
	public Node getNodeByCompanyCode(String companyCode, MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
			return null;
		}
		if (companyCode == null) {
			Node[] nodes = this.findNodeByMobile(mobile);
			return nodes == null || nodes.length == 0 ? null : nodes[0];
		} else {
			MobileRegionManager.RegionItem ri = this.mobileRegionManager
					.findRegion(mobile.getUserMobile());
			String provinceName = null;
			if (ri != null && ri.getProvince() != null) {
				provinceName = MobileRegionManager.ConvertProvChnNameToEnName(ri
						.getProvince());
			} else {
                if(logger.isDebugEnabled()) logger.debug("getNodeByCompanyCode ["+mobile.getUserMobile()+"] cant find RegionItem");
			}

			Operator[] os = this.findAllOperatorsByMobile(mobile);
			if (os == null) {
                if(logger.isDebugEnabled()) logger.debug("getNodebyCompanyCode ["+mobile.getUserMobile()+"] findAllOperatorByMobile return null");
				return null;
			} else {
				for (int i = 0; i < os.length; i++) {
					Node[] nodes = os[i].getNodes();
					for (int j = 0; j < nodes.length; j++) {
						if (!nodes[j].isCompanyCodeExists())
							continue;

						if (nodes[j].getCompanyCode().equals(companyCode)) {
							Province[] provs = nodes[j].getProvinces();
							for (int k = 0; k < provs.length; k++) {
								if (provinceName == null
										|| provinceName.equals(provs[k]
												.getProvName())) {
                                    if(logger.isDebugEnabled()) logger.debug("getNodebyCompanyCode [mobile:"+mobile.getUserMobile()+"] [companyCode:"+companyCode+"] [prov:"+provinceName+"] [success] "+nodes[j]);
									return nodes[j];
								}
							}
						}
					}
				}
				if(logger.isDebugEnabled()) logger.debug("getNodebyCompanyCode [mobile:"+mobile.getUserMobile()+"] [companyCode:"+companyCode+"] [prov:"+provinceName+"] [failure] return null");
				return null;
			}
		}
	}

	/**
	 * Returns null rather than an empty array when the number is missing, its province is unknown,
	 * or nothing matches. The result is ordered operator by operator: each operator's nodes that
	 * list the province come first, then that operator's global node, which is added whatever its
	 * provinces. A node that lists the same province name twice is added twice.
	 */
	public Node[] findNodeByMobile(MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
            if(logger.isDebugEnabled()) logger.debug("findNodeByMobile failure, mobile is null");
			return null;
		}

		MobileRegionManager.RegionItem ri = this.mobileRegionManager
				.findRegion(mobile.getUserMobile());
		if (ri == null || ri.getProvince() == null) {
            if(logger.isDebugEnabled()) logger.debug("findNodeByMobile ["+mobile.getUserMobile()+"][failure] cant find region");
			return null;
		}

		Operator[] os = this.findAllOperatorsByMobile(mobile);
		ArrayList<Node> nodeList = new ArrayList<Node>();
		// provinceName cannot be null here only if the conversion returns non-null; the check
		// above covers just the region and its province.
		String provinceName = MobileRegionManager
				.ConvertProvChnNameToEnName(ri.getProvince());
		for (int i = 0; i < os.length; i++) {
			Node[] nodes = os[i].getNodes();
			for (int j = 0; j < nodes.length; j++) {
				Province[] provs = nodes[j].getProvinces();
				for (int k = 0; k < provs.length; k++) {
					if (provinceName.equals(provs[k].getProvName())) {
						nodeList.add(nodes[j]);
					}
				}
			}
			if (os[i].getGlobalNode() != null)
				nodeList.add(os[i].getGlobalNode());
		}
		if (nodeList.size() == 0) {
            if(logger.isDebugEnabled()) logger.debug("findNodeByMobile ["+mobile.getUserMobile()+"][failure] no match node found");
			return null;
		}
		return nodeList.toArray(new Node[0]);
	}

	/**
	 * Only nodes reporting a company code are examined, even though the match is on getMiscSubIp.
	 * When the IP matches but no province of that node fits, the operator's global node is
	 * returned at once, and it may be null; later nodes and operators are not tried.
	 */
	public Node getNodeByMiscIp(String ip, MSISDN mobile) {
		if (mobile == null || mobile.getUserMobile() == null) {
			return null;
		}
		if (ip == null) {
			Node[] nodes = this.findNodeByMobile(mobile);
			return nodes == null || nodes.length == 0 ? null : nodes[0];
		} else {
			MobileRegionManager.RegionItem ri = this.mobileRegionManager
					.findRegion(mobile.getUserMobile());
			String provinceName = null;
			if (ri != null && ri.getProvince() != null) {
				provinceName = MobileRegionManager.ConvertProvChnNameToEnName(ri
						.getProvince());
			} else {
                if(logger.isDebugEnabled()) logger.debug("getNodebyCompanyCode ["+mobile.getUserMobile()+"] find region failure");
			}

			Operator[] os = this.findAllOperatorsByMobile(mobile);

			for (int i = 0; i < os.length; i++) {
				Node[] nodes = os[i].getNodes();
				for (int j = 0; j < nodes.length; j++) {
					if (!nodes[j].isCompanyCodeExists())
						continue;

					if (nodes[j].getMiscSubIp() != null
							&& nodes[j].getMiscSubIp().equals(ip)) {
						Province[] provs = nodes[j].getProvinces();
						for (int k = 0; k < provs.length; k++) {
							if (provinceName == null
									|| provinceName.equals(provs[k]
											.getProvName())) {
								return nodes[j];
							}
						}
						return os[i].getGlobalNode();
					}
				}
			}
            if(logger.isDebugEnabled()) logger.debug("getNodeByMiscIp ["+ip+"] ["+provinceName+"][failure] return null");
			return null;
		}
	}

	public Operator getOperator(String id) {
		return m_operators.get(id);
	}

	/**
	 * Ids are sorted as strings, so "10" comes before "9". saveTo relies on this method, so the
	 * file lists operators in that order.
	 */
	public Operator[] getOperators() {
		ArrayList<Operator> ops = new ArrayList<Operator>();
		String[] opids = this.m_operators.keySet().toArray(new String[0]);
		Arrays.sort(opids);
		for (int i = 0; i < opids.length; i++) {
			ops.add(m_operators.get(opids[i]));
		}
		return ops.toArray(new Operator[0]);
	}

	/**
	 * An existing id is left untouched and returned as it stands. The arguments are passed to
	 * XmlOperator in the same order loadFrom uses, with displayName before global.
	 */
	public Operator addOperator(String id, String oldspcode, String newspcode,
			String global, String displayName) {
		if (!this.isOperatorExists(id)) {
			XmlOperator o = new XmlOperator(id, oldspcode, newspcode,
					displayName, global);
			m_operators.put(id, o);
		}
		return getOperator(id);
	}

	/**
	 * A null argument leaves that property unchanged, and the id itself cannot be changed. Returns
	 * false when no operator has that id.
	 */
	public boolean modifyOperator(String id, String oldspcode,
			String newspcode, String global, String displayName) {
		Operator op = this.getOperator(id);
		if (op != null) {
            if(logger.isInfoEnabled()) logger.info("modify operator ["+op+"] change to " + "[id:"+id+"] [oldspcode:"+oldspcode+"] " + "[newspcode:"+ newspcode +"] [global:"+global+"] [display:"+displayName+"]");
			// 指定修改的spid对应的operator存在
			if (displayName != null)
				op.setDisplayName(displayName);
			if (global != null)
				op.setGlobalNode(global);
			if (oldspcode != null)
				op.setOldSpCode(oldspcode);
			if (newspcode != null)
				op.setNewSpCode(newspcode);
			return true;
		}
		return false;
	}

	/**
	 * Returns false, and logs nothing, when the spid is unknown.
	 */
	public boolean removeOperator(String spid) {
		if (this.isOperatorExists(spid)) {
            if(logger.isInfoEnabled()) logger.info("remove operator ["+spid+"]");
			m_operators.remove(spid);
			return true;
		}
		return false;
	}

	/**
	 * Null when the spid is unknown; otherwise the node id is resolved by the operator.
	 */
	public Node getNode(String spid, String nodeId) {
		if (this.getOperator(spid) == null) {
			return null;
		}

		return this.getOperator(spid).getNode(nodeId);
	}

	@SuppressWarnings("unchecked")
	public void loadFrom(InputStream input) throws Exception 
	{
		// Builds the whole tree into tmp_operators and assigns it only at the end, so an exception
		// part-way through leaves the current operators in place. A later operator element with
		// the same id replaces an earlier one in the new map.
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);

		Map<String, Operator> tmp_operators = new HashMap<String, Operator>();

		Configuration oc = root.getChild("operators");
		Configuration[] cs = oc.getChildren("operator");
		for (int i = 0; i < cs.length; i++) {
			String id = cs[i].getAttribute("id");
			String newspCode = cs[i].getAttribute("new-sp-code");
			String oldspCode = cs[i].getAttribute("old-sp-code");
			// Missing attributes fall back to defaults: global "", display-name "NO_NAME", node
			// name = node id, company-code "", misc-type "NO_MISC", transaction-id-format
			// "yyyyMMddHHmmss".
			String global = cs[i].getAttribute("global", "");
			String name = cs[i].getAttribute("display-name", "NO_NAME");

			XmlOperator o = new XmlOperator(id, oldspCode, newspCode, name,
					global);
			tmp_operators.put(id, o);

			Configuration[] ns = cs[i].getChildren("node");
			for (int j = 0; j < ns.length; j++) {
				String nodeId = ns[j].getAttribute("id");
				String nodeName = ns[j].getAttribute("name", nodeId);
				String qiyeDaima = ns[j].getAttribute("company-code", "");			
				String nodeSpCode = ns[j].getAttribute("sp-code", null);							
				String miscType = ns[j].getAttribute("misc-type", "NO_MISC");
				String miscVersion = ns[j].getAttribute("misc-version",
						"SMPP_HUAWEI_INTERNAL");
				Node n = o.addNode(nodeId, nodeName, nodeSpCode, miscType,
						miscVersion);
				n.setCompanyCode(qiyeDaima);
				n.setDeviceId(ns[j].getAttribute("device-id", null));
				n.setReverseUnSubUrl(ns[j]
						.getAttribute("reverse-unsub-url", null));
				n.setTransactionIdFormat(ns[j].getAttribute(
						"transaction-id-format", "yyyyMMddHHmmss"));

				Configuration envMapsConf = ns[j].getChild("env-mappings");
				if (envMapsConf != null) {
					Configuration[] mapsConf = envMapsConf.getChildren("map");
					if (mapsConf != null) {
						for (int k = 0; k < mapsConf.length; k++) {
							n.addEnvMapping(new Mapping(mapsConf[k]
									.getAttribute("namespace-uri"), mapsConf[k]
									.getAttribute("prefix")));
						}
					}
				}

				Configuration envAttrsConf = ns[j].getChild("env-attrs");
				if (envAttrsConf != null) {
					Configuration[] mapsConf = envAttrsConf
							.getChildren("attr");
					if (mapsConf != null) {
						for (int k = 0; k < mapsConf.length; k++) {
							n.addEnvAttr(new PrefixedQName(mapsConf[k]
									.getAttribute("namespace-uri"),
									mapsConf[k].getAttribute("local-name"),
									mapsConf[k].getAttribute("prefix")),
									mapsConf[k].getAttribute("value"));
						}
					}
				}

				// Province names are stored as written in the file; the lookups compare them with
				// the converted name of the caller's region.
				Configuration[] proviencs = ns[j].getChild("provinces")
						.getChildren("province");
				for (int k = 0; k < proviencs.length; k++) {
					String provinceName = proviencs[k].getAttribute("name");
					if (provinceName != null) {
						n.addProvince(provinceName);
					}
				}

				Configuration[] feecodeConfs = ns[j].getChild("feecodes")
						.getChildren("feecode");
				for (int k = 0; k < feecodeConfs.length; k++) {
					String feecodeid = feecodeConfs[k].getAttribute("id");
					// A price that fails to parse is logged and left at 0, and the fee code is
					// still added.
					int feeprice = 0;
					try {
						feeprice = feecodeConfs[k].getChild("price")
								.getValueAsInteger();
					} catch (Exception e) {
						logger.error(e);
					}
					String feetype = feecodeConfs[k].getChild("type").getValue(
							"");
					String feecodestatus = feecodeConfs[k].getChild("status")
							.getValue("");
					String remark = feecodeConfs[k].getChild("remark").getValue(
							"");
					String displayName = feecodeConfs[k].getChild(
							"display-name").getValue(feecodeid);
                    // Defaults to false when the element has no value.
                    boolean isAllowMtWithoutMo = feecodeConfs[k].getChild(
							"allow-mt-without-mo").getValueAsBoolean(false);                                           
					FeeCode fc = n.addFeeCode(feecodeid, feetype, feeprice,
							feecodestatus, displayName, remark);

                    if(logger.isDebugEnabled()) logger.debug("[operatorInit] [spid:"+n.getSpId()+"] [node:"+n.getNodeId()+"] [feecode:"+feecodeid+"] [feetype:"+feetype+"] [feeprice:"+feeprice+"] [status:"+feecodestatus+"] [fclen:"+(n.getFeecodes() == null ? 0: n.getFeecodes().length )+"]");                                         
                    fc.setAllowMtWithoutMo(isAllowMtWithoutMo); 
					if (feecodeConfs[k].getChild("triggers") != null) {
						Configuration[] subtriggers = feecodeConfs[k].getChild(
								"triggers").getChildren("subtrigger");
						for (int w = 0; subtriggers != null
								&& w < subtriggers.length; w++) {
							String cmd = subtriggers[w].getAttribute("cmd");
							String toicp = subtriggers[w].getAttribute("toicp");
							// Triggers match case-insensitively unless ignoreCase="false" is
							// given.
							boolean ignoreCase = subtriggers[w]
									.getAttributeAsBoolean("ignoreCase", true);
							fc.addSubTrigger(cmd, toicp, ignoreCase);
						}

						Configuration[] unsubtriggers = feecodeConfs[k]
								.getChild("triggers").getChildren(
										"unsubtrigger");
						for (int w = 0; unsubtriggers != null
								&& w < unsubtriggers.length; w++) {
							String cmd = unsubtriggers[w].getAttribute("cmd");
							String toicp = unsubtriggers[w]
									.getAttribute("toicp");
							boolean ignoreCase = unsubtriggers[w]
									.getAttributeAsBoolean("ignoreCase", true);
							fc.addUnSubTrigger(cmd, toicp, ignoreCase);
						}
					}

					if (feecodeConfs[k].getChild("province-status-map") != null) {
						Configuration[] pcs = feecodeConfs[k].getChild(
								"province-status-map").getChildren(
								"province-status");
						for (int w = 0; w < pcs.length; w++) {
							String provinceChnName = pcs[w].getAttribute(
									"province", "");
							String status = pcs[w].getAttribute("status", "");
							// A per-province status is always set, as "" when the attribute is
							// missing. A per-province price is set only when it parses to
							// non-zero, so price="0" leaves no override and price="abc" is logged
							// and skipped while its status stays set.
							String price = pcs[w].getAttribute("price", "0");
							if (provinceChnName != null) {
								if (status != null)
									fc.setStatus(provinceChnName, status);
								try {
									if (price != null
											&& Integer.parseInt(price) != 0)
										fc.setPrice(provinceChnName,
												new Integer(price).intValue());
								} catch (Exception e) {
									logger.error(e);
								}
							}
						}
					}

				}

			}
		}

		// Runs after every operator has been built, because region prefixes are attached by
		// operator id through tmp_operators; a map naming an unknown operator is ignored.
		Configuration om = root.getChild("operator-maps");
		Configuration[] ms = om.getChildren("map");
		for (int i = 0; i < ms.length; i++) {
			String oid = ms[i].getAttribute("operator");
			Operator o = tmp_operators.get(oid);
			if (o != null) {
				Configuration[] rs = ms[i].getChildren("region");
				for (int k = 0; k < rs.length; k++) {
					String region = rs[k].getValue(null);
					if (region != null) {
						o.addRegionPrefix(region);
					}
				}
			}
		}

		// The single point where the new tree replaces the old one for readers.
		this.m_operators = Collections.synchronizedMap(tmp_operators);
        if(logger.isDebugEnabled()) logger.debug("operater-node.xml load [finish] ["+(System.currentTimeMillis()- startTime)+"ms]");
	}

    /**
     * Counts operators in the current map, so after a failed load it reports the previous count.
     */
    public int getLoadResultNum()
    {
    	return m_operators.size();
    }
	
	/**
	 * Returns without writing a byte when watchdogModel is true; save uses the empty output to
	 * skip the rewrite. Otherwise it writes operators in sorted id order, then an operator-maps
	 * section in the same order, matching the layout loadFrom reads.
	 */
	public void saveTo(OutputStream output) throws Exception
    {
        if(watchdogModel) {
            if(logger.isDebugEnabled()) logger.debug("watchdog model cant save configure");
            return;           
        }
        long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();

		DefaultConfiguration root = new DefaultConfiguration(
				"operator-node-config", "-");

		DefaultConfiguration osc = new DefaultConfiguration("operators", "-");
		Operator[] os = this.getOperators();
		for (int i = 0; i < os.length; i++) {
			DefaultConfiguration oc = new DefaultConfiguration("operator", "-");
			oc.setAttribute("id", os[i].getSpId());
			String oldspcode = os[i].getOldSpCode();
			String newspcode = os[i].getNewSpCode();
			oc.setAttribute("old-sp-code", oldspcode);
			oc.setAttribute("new-sp-code", newspcode);
			// Only the global node's id is written, and only when the operator has one.
			if (os[i].getGlobalNode() != null) {
				oc.setAttribute("global", os[i].getGlobalNode().getNodeId());
			}
			oc.setAttribute("display-name", os[i].getDisplayName());

			Node[] ns = os[i].getNodes();
			for (int j = 0; j < ns.length; j++) {
				DefaultConfiguration nc = new DefaultConfiguration("node", "-");
				nc.setAttribute("id", ns[j].getNodeId());
				nc.setAttribute("name", ns[j].getName());
				// Company and sp codes are written only when present, so loadFrom's defaults apply
				// to them on the next load.
				if (ns[j].isCompanyCodeExists())
					nc.setAttribute("company-code", ns[j].getCompanyCode());
				
				if (ns[j].isSpCodeExists())
					nc.setAttribute("sp-code", ns[j].getSpCode());

				nc.setAttribute("misc-type", ns[j].getMiscType());
				nc.setAttribute("misc-version", ns[j].getMiscVersion());
				nc.setAttribute("device-id", ns[j].getDeviceId());
				nc.setAttribute("reverse-unsub-url", ns[j].getReverseUnSubUrl());
				nc.setAttribute("transaction-id-format", ns[j]
						.getTransactionIdFormat());

				Province[] provincs = ns[j].getProvinces();
				if (provincs != null) {
					DefaultConfiguration provincesconf = new DefaultConfiguration(
							"provinces", "-");
					for (int k = 0; k < provincs.length; k++) {
						DefaultConfiguration province = new DefaultConfiguration(
								"province", "-");
						province.setAttribute("name", provincs[k]
								.getProvName());
						provincesconf.addChild(province);
					}
					nc.addChild(provincesconf);
				}

				Map<Name, String> envAttrs = ns[j].getEnvAttrs();
				if (envAttrs != null) {
					DefaultConfiguration envAttrsconf = new DefaultConfiguration(
							"env-attrs", "-");
					for (Name name : envAttrs.keySet()) {
						DefaultConfiguration envAttrConf = new DefaultConfiguration(
								"attr", "-");
						envAttrConf.setAttribute("namespace-uri", name.getURI());
						envAttrConf.setAttribute("local-name", name
								.getLocalName());
						envAttrConf.setAttribute("prefix", name.getPrefix());
						envAttrConf.setAttribute("value", envAttrs.get(name));
						envAttrsconf.addChild(envAttrConf);
					}
					nc.addChild(envAttrsconf);
				}

				List<Mapping> envMappings = ns[j].getEnvMappings();
				if (envMappings != null) {
					DefaultConfiguration envAttrsconf = new DefaultConfiguration(
							"env-mappings", "-");
					for (Mapping map : envMappings) {
						DefaultConfiguration envAttrConf = new DefaultConfiguration(
								"map", "-");
						envAttrConf.setAttribute("namespace-uri", map
								.getNamespaceURI());
						envAttrConf.setAttribute("prefix", map.getPrefix());
						envAttrsconf.addChild(envAttrConf);
					}
					nc.addChild(envAttrsconf);
				}

				FeeCode[] feecodes = ns[j].getFeecodes();
				if (feecodes != null) {
					DefaultConfiguration feecodesConf = new DefaultConfiguration(
							"feecodes", "-");
					for (int k = 0; k < feecodes.length; k++) {
						FeeCode feeCode = feecodes[k];
                        if(logger.isDebugEnabled()) logger.debug("[save-feecode] [spid:"+feeCode.getSpId()+"] [node:"+feeCode.getNodeId()+"] [feecode:"+feeCode.getCodeId()+"] [feetype:"+feeCode.getType()+"] [feeprice:"+feeCode.getPrice()+"] [status:"+feeCode.getStatus()+"] [k:"+k+"]");
						DefaultConfiguration feecode_root = new DefaultConfiguration(
								"feecode", "-");
						feecodesConf.addChild(feecode_root);
						feecode_root.setAttribute("id", feeCode.getCodeId());
						DefaultConfiguration feepricceConf = new DefaultConfiguration(
								"price", "-");
						// Price is written as element text, the form loadFrom reads back with
						// getValueAsInteger.
						feepricceConf.setValue(Integer.toString(feeCode
								.getPrice()));
						feecode_root.addChild(feepricceConf);

						DefaultConfiguration feetypeConf = new DefaultConfiguration(
								"type", "-");
						feetypeConf.setValue(feeCode.getType());
						feecode_root.addChild(feetypeConf);

						DefaultConfiguration feecodestatusConf = new DefaultConfiguration(
								"status", "-");
						feecodestatusConf.setValue(feeCode.getStatus());
						feecode_root.addChild(feecodestatusConf);

						DefaultConfiguration remarkConf = new DefaultConfiguration(
								"remark", "-");
						remarkConf.setValue(feeCode.getRemark());
						feecode_root.addChild(remarkConf);

						DefaultConfiguration xxconf = new DefaultConfiguration(
								"display-name", "-");
						xxconf.setValue(feeCode.getDisplayName());
						feecode_root.addChild(xxconf);

                        DefaultConfiguration allowconf = new DefaultConfiguration(
                                "allow-mt-without-mo", "-");
                        allowconf.setValue(String.valueOf(feeCode.isAllowMtWithoutMo()));
                        feecode_root.addChild(allowconf);
                        
						// The triggers element is always written, even when empty. loadFrom
						// accepts that, because it loops over whatever subtrigger and unsubtrigger
						// children exist.
						DefaultConfiguration triggersconf = new DefaultConfiguration(
								"triggers", "-");
						FeeTrigger[] triggers = feeCode.getSubTriggers();
						for (int m = 0; m < triggers.length; m++) {
							if (triggers[m] != null) {
								DefaultConfiguration triggerconf = new DefaultConfiguration(
										"subtrigger", "-");
								triggerconf.setAttribute("cmd", triggers[m]
										.getShowCmd());
								triggerconf.setAttribute("toicp", triggers[m]
										.getShowToicp());
								triggerconf.setAttribute("ignoreCase",
										String.valueOf(triggers[m].isIgnoreCase()));
								triggersconf.addChild(triggerconf);
							}
						}
						triggers = feeCode.getUnSubTriggers();
						for (int m = 0; m < triggers.length; m++) {
							DefaultConfiguration triggerconf = new DefaultConfiguration(
									"unsubtrigger", "-");
                            triggerconf.setAttribute("cmd", triggers[m]
                                                                    .getShowCmd());
                            triggerconf.setAttribute("toicp", triggers[m]
                                                                    .getShowToicp());
                            triggerconf.setAttribute("ignoreCase",
                                                              String.valueOf(triggers[m].isIgnoreCase()));							
							triggersconf.addChild(triggerconf);
						}
						feecode_root.addChild(triggersconf);

						DefaultConfiguration provinceStatusConf = new DefaultConfiguration(
								"province-status-map", "-");
						// Every province key is written with its status and price; a price of 0
						// written here sets no per-province price on the next load.
						for (String provinceName : feeCode.getProvinceMap()) {
							String status = feeCode.getStatus(provinceName);
							String price = Integer.toString(feeCode
									.getPrice(provinceName));
							DefaultConfiguration pc = new DefaultConfiguration(
									"province-status", "-");
							pc.setAttribute("province", provinceName);
							pc.setAttribute("status", status);
							pc.setAttribute("price", price);
							provinceStatusConf.addChild(pc);
						}
						feecode_root.addChild(provinceStatusConf);
					}
					nc.addChild(feecodesConf);
				}

				oc.addChild(nc);

			}
			osc.addChild(oc);
		}
		root.addChild(osc);

		DefaultConfiguration omc = new DefaultConfiguration("operator-maps",
				"-");
		for (int i = 0; i < os.length; i++) {
			DefaultConfiguration oc = new DefaultConfiguration("map", "-");
			oc.setAttribute("operator", os[i].getSpId());
			String[] regions = os[i].getRegionPrefixs();
			for (int k = 0; k < regions.length; k++) {
				DefaultConfiguration rc = new DefaultConfiguration("region",
						"-");
				rc.setValue(regions[k]);
				oc.addChild(rc);
			}
			omc.addChild(oc);
		}
		root.addChild(omc);

		serializer.serialize(output, root);

        if(logger.isDebugEnabled()) logger.debug("operater-node.xml saved [finish] ["+(System.currentTimeMillis()- startTime)+"ms]");
	}
	
	/**
	 * Null when the operator or node does not exist; otherwise the node looks up the fee code id.
	 */
	public FeeCode getFeeCode(String operatorSpid, String nodeId,
			String feecodeId) {
		Operator op = getOperator(operatorSpid);
		if (op == null)
			return null;
		Node node = op.getNode(nodeId);
		if (node == null)
			return null;
		return node.getFeeCode(feecodeId);
	}

	/**
	 * An unknown spid or node id gives an empty array instead of null.
	 */
	public FeeCode[] getFeeCodes(String spid, String nodeid) {
		Operator op = getOperator(spid);
		if (op == null) {
			return new FeeCode[0];
		}

		Node node = op.getNode(nodeid);
		if (node == null) {
			return new FeeCode[0];
		}

		return node.getFeecodes();
	}

	/**
	 * Null when the operator or node does not exist; otherwise the node decides which fee code is
	 * free.
	 */
	public FeeCode getFreeFeeCode(String spid, String nodeid) {
		Operator op = getOperator(spid);
		if (op == null)
			return null;
		Node node = op.getNode(nodeid);
		if (node == null)
			return null;
		return node.getFreeFeeCode();
	}

	public boolean isOperatorExists(String id) {
		return getOperator(id) != null;
	}

	/**
	 * Always returns a single-element array: "displayName type price" for a known fee code, or "-
	 * - - -" otherwise.
	 */
	public String[] getFeeCodeInfo(String spId, String nodeId, String codeId) {
		ArrayList<String> list = new ArrayList<String>();
		FeeCode fc = getFeeCode(spId, nodeId, codeId);
		if (fc != null) {
			list.add(fc.getDisplayName() + " " + fc.getType() + " "
					+ fc.getPrice());
		} else {
			list.add("- - - -");
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Returns quietly when no file is configured.
	 */
	public void save() {
		if (m_configFile == null) {
            if(logger.isDebugEnabled()) logger.debug("config file is null,cant save");
			return;
		}
		try {
			File f = new File(m_configFile);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmm");
			// The existing file is renamed to a .bak name stamped to the minute (pattern
			// yyyyMMddHHmm), so two saves within the same minute target the same backup name.
			// The document is built in memory first, and the target file is opened only after
			// saveTo has returned.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			// With watchdogModel true saveTo writes nothing, so this return leaves the file in
			// place and creates no backup.
			if (bout.size() == 0)
				return;
			f.renameTo(new File(m_configFile + ".bak"
					+ formatter.format(new Date())));
			FileOutputStream out = new FileOutputStream(m_configFile);
			out.write(bout.toByteArray());
			out.close();
		} catch (Exception e) {
            // Errors are logged and printed but not rethrown, so callers cannot tell whether the
            // file was written.
            if(logger.isDebugEnabled()) logger.debug("saveTo " + m_configFile + " error! " + e.getMessage(), e);
			e.printStackTrace();
		}
	}

	// Positive when t1 is the more specific trigger, negative when t2 is.
	public int comparePrio(FeeTrigger t1, FeeTrigger t2) {
		// Ties are broken in this order: exact toicp beats non-exact, then exact cmd beats
		// non-exact, then the longer toicp, then the longer cmd, then case-sensitive beats
		// ignoreCase. Zero means equal on all five. Example: t1 has an exact toicp and t2 has not,
		// so the result is 1 whatever the cmds are.
		if (t1.getToicpExact()) {
			if (!t2.getToicpExact())
				return 1;
		} else {
			if (t2.getToicpExact())
				return -1;
		}

		if (t1.getCmdExact()) {
			if (!t2.getCmdExact())
				return 1;
		} else {
			if (t2.getCmdExact())
				return -1;
		}

		if (t1.getToicp().length() > t2.getToicp().length())
			return 1;
		if (t1.getToicp().length() < t2.getToicp().length())
			return -1;

		if (t1.getCmd().length() > t2.getCmd().length())
			return 1;
		if (t1.getCmd().length() < t2.getCmd().length())
			return -1;

		if (!t1.isIgnoreCase()) {
			if (t2.isIgnoreCase()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			if (!t2.isIgnoreCase()) {				
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Tests every subscribe trigger of every fee code on the node, each with its own ignoreCase
	 * setting, and keeps the fee code whose matching trigger ranks highest by comparePrio. On a
	 * tie the first match found wins, because a later one replaces it only when comparePrio(old,
	 * new) < 0. Returns null when the node is unknown, has no fee codes or none match.
	 */
	public FeeCode stampFeeCode(String spid, String nodeid, String cmd,
			String toicp) {
		Node nd = getNode(spid, nodeid);
		if (nd == null)
			return null;

		FeeCode[] fcs = nd.getFeecodes();
		if (fcs == null || fcs.length == 0)
			return null;

		FeeTrigger oldone = null;
		FeeCode feecode = null;
		for (FeeCode fc : fcs) {
			FeeTrigger[] ts = fc.getSubTriggers();
			for (FeeTrigger t : ts) {
				if (t.match(cmd, toicp,t.isIgnoreCase())) {
					if (oldone == null) {
						oldone = t;
						feecode = fc;
					} else {
						if (comparePrio(oldone, t) < 0) {
							oldone = t;
							feecode = fc;
						}
					}
				}
			}
		}
		return feecode;
	}

    /**
     * Reloads from m_configFile without registering a watcher. A failure is logged and printed,
     * and the previous operators stay in place because loadFrom swaps the map only at the end.
     */
    public void load() 
    {
        if (m_configFile == null) {
            if(logger.isDebugEnabled()) logger.debug("config file is null,cant load");
            return;
        }
        try {            
            FileInputStream in = new FileInputStream(m_configFile);
            try {
                loadFrom(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if(logger.isDebugEnabled()) logger.debug("loadfrom " + m_configFile + " error! " + e.getMessage());
            e.printStackTrace();
        }
    }
        
    /**
     * The registered file is the configured one, so the file argument is not checked. The flag is
     * re-read on each event, so turning watchdogModel off after init stops reloads.
     */
    public void fileChanged(File file)
    {
        if(logger.isDebugEnabled()) logger.debug("file changged " + m_configFile + " ,load");
        if(watchdogModel) {
            load();
        }
    }	
}
