/*
 * Keeps a tree of operators in memory, each with nodes that carry province and feeCode settings,
 * keyed by spid, and reads and writes that tree as an XML configuration file. Callers set the file
 * name, then call init, which runs load and publishes the instance as the static singleton that
 * getInstance returns; before init, getInstance returns null. load adds or updates entries through
 * addOperator and the add methods of each level, and never removes existing ones. save rebuilds
 * the XML from the current tree and writes it, first moving older copies to .bak and .bak2 files.
 */
package com.brivavex.ms.server.logic.itemreplace;

import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 通道管理器，对运营商信息的增加、删除以及修改
 * 
 *  -ms 文件配置范例：
 *  
	<root enabled="true">
		<!-- 单个运营配置范例 -->
		<operator spid="sp1234" enabled="true">
			<!-- 节点配置范例 -->
			<node nodeId="01" enabled="true" lifetime="300">
				<!-- 指定省份配置 -->
				<province province="广东" enabled="true" cacheSize="3000" canReplaceWappush="true" canOtherProvince="true" canOtherNode="true"/>
				<!-- feeCode下各省份的通道数目，格式为【省份=数目】，多个用逗号分隔，可不配置 -->
				<feeCode feeCode="10086" enabled="true" replaceNum="2" provSpecialNum="广东=2,湖南=0" />
			</node>
		</operator>
		
		<!-- 单个运营配置范例 -->
		<operator spid="spcode" enabled="true">
			<!-- 节点配置范例 -->
			<node nodeId="desk_001" enabled="true" lifetime="5">
				<!-- 指定省份配置 -->
				<province province="全国" enabled="true" cacheSize="2" canReplaceWappush="true" canOtherProvince="true" canOtherNode="true"/>
				<feeCode feeCode="12345" enabled="true" replaceNum="2" />
			</node>
		</operator>
	</root>
 */
public class ItemReplaceManager {
	
	private static Logger logger = Logger.getLogger(ItemReplaceManager.class);
	
	/**
	 * Module-wide switch taken from the root element's enabled attribute; it defaults to false,
	 * unlike every other enabled flag in load, which defaults to true.
	 */
	private boolean enabled;
	
	/**
	 * Keyed by spid; because this is a HashMap, the order of getOperators and of the operators
	 * written by save is not defined.
	 */
	private Map<String,ROperator> operatorMap = new HashMap<String,ROperator>();
	
	/**
	 * Assigned only in init, and assigned even when load failed.
	 */
	private static ItemReplaceManager self;
	
	/**
	 * Must be set before init or save, since both open it with new File.
	 */
	private String configFileName;


	/**
	 * 增加一个运营商，添加一个空的ROperator对象
	 * @param spid 对应的spid
	 * @return 返回对应的ROperator对象
	 */
	public ROperator addOperator(String spid){
		//判断是否存在，如果有，就返回当前的
		ROperator ro = getOperator(spid);
		// A repeated spid returns the existing operator, so a second operator element with the
		// same spid adds its nodes to the first one.
		if(ro != null){
			return ro;
		}
		//如果不存在，则创建
		ro = new ROperator();
		ro.setSpid(spid);
		// load passes an empty spid when the attribute is missing, so all operators without a spid
		// share the key "".
		operatorMap.put(spid,ro);
		return ro;
	}

	/**
	 * 根据指定的spid，找到与其对应的ROperator
	 */
	public ROperator getOperator(String spid){
		return operatorMap.get(spid);
	}
	
	public ROperator[] getOperators(){
		// Returns an array copy of the map's values, so adding or removing operators later does
		// not change an array already returned.
		return operatorMap.values().toArray(new ROperator[0]);
	}
	
	/**
	 * 删除一个运营商，连同这个运营上的节点，feeCode等一起删除
	 */
	public void removeOperator(String spid){
		//FIXME 检查下在运营商下面是否还有feeCode 
		operatorMap.remove(spid);
	}
	
	
	/**
	 * Returns null when the operator is unknown, and otherwise whatever ROperator.getNode returns
	 * for nodeId.
	 */
	public RNode getNode(String spid,String nodeId){
		ROperator ro = getOperator(spid);
		if(ro != null){
			RNode rn = ro.getNode(nodeId);
			return rn;
		}else{
			return null;
		}
	}
	
	public RProvince getProvince(String spid,String nodeId,String province){
		RNode rn = getNode(spid,nodeId);
		if(rn != null){
			return rn.getProvince(province);
		}else{
			return null;
		}
		
	}
	
	public void init(){
		try{
			// Any exception is logged, not thrown, so an operator tree that was only partly loaded
			// can stay in place.
			load();
			logger.info("[ItemReplaceManager] [load] [ok] [-ms] -- [" + configFileName + "]");
		}catch(Exception e){
			logger.error("[ItemReplaceManager] [load] [error] [-ms] -- [" + configFileName + "]",e);
		}
		self = this;
	}

	public static ItemReplaceManager getInstance() {
		return self;
	}

	protected void load() throws Exception{
		File file = new File(configFileName);
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.buildFromFile(file);
		//解析ms模块的各项属性enabled
		boolean isEnabled = root.getAttributeAsBoolean("enabled",false);
		setEnabled(isEnabled);
		//解析运营商配置
		Configuration[] operatorcs = root.getChildren("operator");
		for(int i=0; i<operatorcs.length; i++){
			Configuration operatorc = operatorcs[i];
			// Missing attributes fall back to defaults: an empty spid and enabled true.
			ROperator ro = this.addOperator(operatorc.getAttribute("spid", ""));
			ro.setEnabled(operatorc.getAttributeAsBoolean("enabled", true));
			//解析节点配置
			Configuration[] nodecs = operatorc.getChildren("node");
			for(int j=0; j<nodecs.length; j++){
				Configuration nodec = nodecs[j];
				RNode node = ro.addNode(nodec.getAttribute("nodeId", ""));
				node.setEnabled(nodec.getAttributeAsBoolean("enabled", true));
				// lifetime defaults to 0 when the attribute is absent.
				node.setLifetime(nodec.getAttributeAsInteger("lifetime", 0));
				//解析节点下指定省份的配置
				Configuration[] provincecs = nodec.getChildren("province");
				for(int k=0; k<provincecs.length; k++){
					Configuration provincecsc = provincecs[k];
					RProvince province = node.addProvince(provincecsc.getAttribute("province", ""));
					province.setCacheSize(provincecsc.getAttributeAsInteger("cacheSize", 0));
					province.setEnabled(provincecsc.getAttributeAsBoolean("enabled", true));
					province.setCanReplaceWappush(provincecsc.getAttributeAsBoolean("canReplaceWappush", true));
					province.setCanOtherProvince(provincecsc.getAttributeAsBoolean("canOtherProvince", true));
					province.setCanOtherNode(provincecsc.getAttributeAsBoolean("canOtherNode", true));
				}
				//解析节点下feeCode的配置
				Configuration[] feeCodecs = nodec.getChildren("feeCode");
				for(int k=0; k<feeCodecs.length; k++){
					Configuration feeCodec = feeCodecs[k];
					RFeeCode feeCode = node.addFeeCode(feeCodec.getAttribute("feeCode", ""));
					feeCode.setEnabled(feeCodec.getAttributeAsBoolean("enabled", true));
					feeCode.setReplaceNum(feeCodec.getAttributeAsInteger("replaceNum", 0));
					//拼接省份通道数目
					String provs = feeCodec.getAttribute("provSpecialNum","");
					// Example: "广东=2,湖南=0" gives {广东=2, 湖南=0}; an item "江西" splits into one part
					// and is skipped; "江西=x" throws NumberFormatException, which is printed and
					// skipped. Spaces are not trimmed, so ", 湖南=0" stores the key " 湖南".
					if(!"".equals(provs)){
						Map<String,Integer> provNumb = new HashMap<String,Integer>();
						for(String prov:provs.split(",")){
							String[] pn = prov.split("=");
							//跳过缺少数目的项
							if(pn.length < 2){
								continue;
							}
							try{
								provNumb.put(pn[0], Integer.parseInt(pn[1]));
							}catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						// Set only when the attribute is non-empty, so a feeCode without
						// provSpecialNum keeps whatever value it already had.
						feeCode.setProvSpecialNum(provNumb);
					}
				}
			}
		}
	}
	
	public void save(){
		
		DefaultConfiguration root = new DefaultConfiguration("root","-");
        root.setAttribute("enabled",String.valueOf(this.isEnabled()));
		//保存运营商信息
        ROperator[] operators = getOperators();
        for(int i=0; i<operators.length; i++){
        	ROperator operator = operators[i];
        	DefaultConfiguration oc = new DefaultConfiguration("operator","-");
        	oc.setAttribute("spid",operator.getSpid());
        	oc.setAttribute("enabled",String.valueOf(operator.isEnabled()));
        	root.addChild(oc);
        	
        	//运营商下节点配置信息
        	RNode[] nodes = operator.getNodes();
        	for(int j=0; j<nodes.length; j++){
        		RNode node = nodes[j];
        		DefaultConfiguration nc = new DefaultConfiguration("node","-");
        		nc.setAttribute("nodeId",node.getNodeId());
        		nc.setAttribute("enabled",String.valueOf(node.isEnabled()));
        		nc.setAttribute("lifetime",String.valueOf(node.getLifetime()));
        		oc.addChild(nc);
        		
        		//保存指定省份的配置信息
        		RProvince[] provinces = node.getProvinces();
        		for(int k=0; k<provinces.length; k++){
        			DefaultConfiguration pc = new DefaultConfiguration("province","-");
        			pc.setAttribute("cacheSize",String.valueOf(provinces[k].getCacheSize()));
        			pc.setAttribute("province",provinces[k].getProvince());
        			pc.setAttribute("enabled",String.valueOf(provinces[k].isEnabled()));
        			pc.setAttribute("canOtherNode",String.valueOf(provinces[k].isCanOtherNode()));
                    pc.setAttribute("canOtherProvince",String.valueOf(provinces[k].isCanOtherProvince()));
                    pc.setAttribute("canReplaceWappush",String.valueOf(provinces[k].isCanReplaceWappush()));
                    nc.addChild(pc);
        		}
        		//提取节点下的feecode配置信息
        		RFeeCode[] feeCodes = node.getFeeCodes();
        		for(int k=0; k<feeCodes.length; k++){
        			DefaultConfiguration fc = new DefaultConfiguration("feeCode","-");
        			fc.setAttribute("feeCode", feeCodes[k].getFeeCode());
        			fc.setAttribute("enabled",String.valueOf(feeCodes[k].isEnabled()));
        			fc.setAttribute("replaceNum",String.valueOf(feeCodes[k].getReplaceNum()));
        			//解析指定省份通道数目
        			Map<String, Integer> provNumb = feeCodes[k].getProvSpecialNum();
        			String provNumbStr = "" ;
        			// An empty or null map writes no provSpecialNum attribute, which load reads
        			// back as absent.
        			if(provNumb != null && provNumb.size() > 0){
        				for(String prov:provNumb.keySet()){
        					// Builds ",广东=2,湖南=0", and the substring(1) below removes the leading
        					// comma; entries follow map iteration order, not the order in the
        					// file.
        					provNumbStr += "," + prov + "=" + provNumb.get(prov);
        				}
        				if(provNumbStr.length() > 1){
        					fc.setAttribute("provSpecialNum",provNumbStr.substring(1));
        				}
        			}
        			nc.addChild(fc);
        		}
        	}
        }
		try{
			DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
			File configFile = new File(configFileName);
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Serialization happens in memory first, so if it fails, the existing file and its
			// backups are not touched.
			serializer.serialize(output, root);
			// Rotation: delete .bak2, rename .bak to .bak2, then rename the current file to .bak.
			// The rename results are not checked.
			if(configFile.isFile() && configFile.exists()){

				File f2 = new File(configFile.getAbsolutePath() + ".bak2");
				if(f2.exists()){
					f2.delete();
				}
				File f = new File(configFile.getAbsolutePath() + ".bak");
				if(f.exists()){
					f.renameTo(f2);
				}
				configFile.renameTo(f);
			}
			// Creates or overwrites the config file with the serialized bytes; the finally block
			// closes the stream even when the write fails.
			FileOutputStream fout = new FileOutputStream(configFile);
			try{
				fout.write(output.toByteArray());
			}finally{
				fout.close();
			}
			
		}catch(Exception e){
			// Errors are only logged, so a caller cannot tell whether the save succeeded.
			logger.error("[save] [error] [-ms] -- [" + configFileName + "]",e);
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}
	
}
