/*
 * Routes each MTMessage to a DefaultMTGatewaySender picked by the node's operator id and node id,
 * and keeps the operator, node and sender layout in a configuration file. init reads that file
 * into MTSenderOperator and MTSenderNode objects and fills senderMap with an "operatorId-nodeId"
 * key for every node, plus an "operatorId-default_node_id" key for the operator's default node.
 * Senders must already be set through setSenderList, because loading looks them up by name and
 * fails on an unknown name. The node-editing methods update both the lists and senderMap and then
 * rewrite the whole file. dispatch sets a warning flag on any failure, and the flag stays set
 * until clearDispatchWarning is called.
 */
package com.brivavex.ms.server.mt.core.concrete;

import com.brivavex.ms.exception.DispatcherNotExistsException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultMTDispatcher {
	protected static Logger logger = Logger.getLogger("server.mt.core.dispather");
	
	/**
	 * Set by init only after loading succeeds, so getInstance returns null before init or when
	 * loading threw.
	 */
	protected static DefaultMTDispatcher m_self = null;
	
	public static DefaultMTDispatcher getInstance(){
		return m_self;
	}
	
	/**
	 * Key suffix for each operator's fallback entry in senderMap.
	 */
	private String DEFAULT_NODE_ID = "default_node_id";
	
	private OperatorNodeManager operatorNodeManager;
	
	/**
	 * Operator and node descriptions read from or edited into the config; saveMTGatewaySender
	 * writes out this list, not senderMap.
	 */
	private List<MTSenderOperator> senderOperatorList = new ArrayList<MTSenderOperator>();
	
	/**
	 * Maps "operatorId-nodeId" and "operatorId-default_node_id" keys to senders; dispatch resolves
	 * senders through this map only.
	 */
	private Map<String,DefaultMTGatewaySender> senderMap = new HashMap<String,DefaultMTGatewaySender>();
	
	/**
	 * Pool of senders looked up by name while loading and adding nodes; it must be set before
	 * init.
	 */
	private List<DefaultMTGatewaySender> senderList = new LinkedList<DefaultMTGatewaySender>();
	
	private String configFileName;
	
	public OperatorNodeManager getOperatorNodeManager() {
		return operatorNodeManager;
	}

	public void setOperatorNodeManager(OperatorNodeManager operatorNodeManager) {
		this.operatorNodeManager = operatorNodeManager;
	}
	
	public void setConfigFileName(String configFileName){
		this.configFileName = configFileName;
	}
	
	public String getConfigFileName(){
		return configFileName;
	}
	public void setSenderList(List<DefaultMTGatewaySender> list){
		this.senderList = list;
	}
	
	public List<DefaultMTGatewaySender> getSenderList(){
		return this.senderList;
	}
	
	/**
	 * Linear scan by name; the first match wins if names repeat, and null means no sender has that
	 * name.
	 */
	private DefaultMTGatewaySender getSender(String senderName){
		for(DefaultMTGatewaySender sender : senderList){
			if(sender.getName().equals(senderName)){
				return sender;
			}
		}
		return null;
	}
	public void init() throws Exception {
		this.loadMTGatewaySender();
		m_self = this;
	}
	
	/**
	 * Set by dispatch on any failure; a later success does not clear it, only clearDispatchWarning
	 * does.
	 */
	private boolean dispatchWarning = false;
	
	public boolean isDispatchWarning(){
		return dispatchWarning;
	}
	
	public void clearDispatchWarning(){
		dispatchWarning = false;
	}
	
	/**
	 * Only hands the message to the sender, whose send enqueues it, so a failure here means no
	 * route or a full queue rather than a delivery error. Any non-MSException is wrapped, keeping
	 * only its toString text.
	 */
	public void dispatch(Node node, MTMessage message) throws MSException {
		try{
			DefaultMTGatewaySender sender = this.getSenderByNode(node);
			if(sender == null){
				throw new DispatcherNotExistsException("NO sender for ["+node.getSpId()+","+node.getNodeId()+"]");
			}
			sender.send(message);
		}catch(MSException e){
			this.dispatchWarning = true;
			throw e;
		}catch(Exception e){
			this.dispatchWarning = true;
			throw new MSException(e.toString());
		}
		
	}
	
	/**
	 * Falls back to the operator's default entry. For example, spId "A" and nodeId "3" tries "A-3"
	 * first, then "A-default_node_id", and returns null if neither key is present.
	 */
	public DefaultMTGatewaySender getSenderByNode(Node node){
		DefaultMTGatewaySender sender = senderMap.get(node.getSpId()+"-"+node.getNodeId());
		if(sender == null){
			sender = senderMap.get(node.getSpId()+"-"+DEFAULT_NODE_ID);
		}
		return sender;
	}
	
	/**
	 * Stops at the first node whose sender name is unknown; operators and nodes handled before
	 * that point stay in senderOperatorList and senderMap. The default key is stored only when
	 * some node's id equals the operator's default attribute, so without such a node the operator
	 * has no fallback.
	 */
	protected void loadMTGatewaySender() throws Exception {
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration configRoot = builder.buildFromFile(this.getConfigFileName());
		Configuration[] operators = configRoot.getChildren("operator");
		for(Configuration operator:operators){
			String operatorId = operator.getAttribute("id");
			String defaultNodeId = operator.getAttribute("default");
			
			MTSenderOperator so = new MTSenderOperator();
			so.setOperatorId(operatorId);
			so.setDefaultNodeId(defaultNodeId);
			this.senderOperatorList.add(so);
			
			Configuration[] nodes = operator.getChildren("node");
			for(Configuration node:nodes){
				String nodeId = node.getAttribute("id");
				String senderId = node.getAttribute("sender");
				String nodeName = node.getAttribute("name");
				
				MTSenderNode sn = new MTSenderNode();
				sn.setNodeId(nodeId);
				sn.setNodeName(nodeName);
				sn.setSenderId(senderId);
				
				so.addNode(sn);
				

				// A node id shared by two operators maps to separate keys, because each key is
				// prefixed with the operator id.
				DefaultMTGatewaySender sender = getSender(senderId);
				if(sender != null){
					senderMap.put(operatorId+"-"+nodeId, sender);
				}else{
					throw new Exception("GatewaySender ["+senderId+"] not exists.");
				}
				if(nodeId.equals(defaultNodeId)){
					senderMap.put(operatorId+"-"+DEFAULT_NODE_ID, sender);
				}
				
			}
		}
	}
	
	/**
	 * Errors are logged and swallowed, so callers are never told that a save failed.
	 */
	protected void saveMTGatewaySender(){
		// Rebuilds the full tree from senderOperatorList on every call, so an operator added
		// without nodes is written too.
		Configuration configRoot = new DefaultConfiguration("dispatcher-config","-");
		
		for(MTSenderOperator senderOperator:senderOperatorList){
			Configuration operator = new DefaultConfiguration("operator","-");
			operator.setAttribute("id",senderOperator.getOperatorId());
			operator.setAttribute("default",senderOperator.getDefaultNodeId());
			configRoot.addChild(operator);
			List<MTSenderNode> senderNodeList = senderOperator.getMTSenderNodeList();
			for(MTSenderNode senderNode:senderNodeList){
				Configuration node = new DefaultConfiguration("node","-");
				node.setAttribute("id",senderNode.getNodeId());
				node.setAttribute("name", senderNode.getNodeName());
				node.setAttribute("sender",senderNode.getSenderId());
				operator.addChild(node);
			}
		}
		
		try{
			DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
			File configFile = new File(this.configFileName);
			// Serializes into memory first, so a serialization error is thrown before any file is
			// renamed or truncated.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			serializer.serialize(output,configRoot);
		
			
			// Rotates backups before writing: the old .bak2 is deleted, .bak becomes .bak2, and
			// the current file becomes .bak. The new content then goes to the original path.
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
			
			FileOutputStream fout = new FileOutputStream(configFile);
			try{
				fout.write(output.toByteArray());
			}finally{
				fout.close();
			}
		}catch(Exception e){
			logger.error("[saveMTGatewaySender][error]",e);
		}
	}
	
	
	
	
	/**
	 * Returns the live list, so changes a caller makes to it are what the next save writes.
	 */
	public List<MTSenderOperator> getMTSenderOperatorList(){
		return senderOperatorList;
	}
	
	public MTSenderOperator getMTSenderOperator(String operatorId){
		for(MTSenderOperator senderOperator:senderOperatorList){
			// A null operatorId never matches, so the method returns null.
			if(operatorId != null && operatorId.equals(senderOperator.getOperatorId())){
				return senderOperator;
			}
		}
		return null;
	}
	
	public MTSenderNode getMTSenderNode(String operatorId,String nodeId){
		MTSenderOperator operator = this.getMTSenderOperator(operatorId);
		if(operator != null){
			List<MTSenderNode> senderNodeList = operator.getMTSenderNodeList();
			for(MTSenderNode senderNode : senderNodeList){
				if(senderNode.getNodeId().equals(nodeId)){
					return senderNode;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true whether or not anything was removed, and rewrites the file only when the node
	 * was found. The operator's default id and its default_node_id entry in senderMap are left as
	 * they were, even when this node was the default.
	 */
	public boolean removeMTSenderNode(String operatorId,String nodeId){
		MTSenderOperator operator = this.getMTSenderOperator(operatorId);
		if(operator != null){
			MTSenderNode node = this.getMTSenderNode(operatorId, nodeId);
			if(node != null){
				senderMap.remove(operator.getOperatorId()+"-"+node.getNodeId());
				operator.removeNode(node);
				this.saveMTGatewaySender();
			}
		}
		return true;
	}
	
	/**
	 * Returns null, and saves nothing, when the operator is unknown. An unknown senderId puts a
	 * null value under the node key, which getSenderByNode treats as absent and so falls back to
	 * the default. A repeated nodeId adds a second MTSenderNode and overwrites the map entry. The
	 * default entry is not updated here.
	 */
	public MTSenderNode addMTSenderNode(String operatorId,String nodeId,String nodeName,String senderId){
		MTSenderOperator operator = this.getMTSenderOperator(operatorId);
		if(operator == null){
			return null;
		}
		MTSenderNode node = new MTSenderNode();
		node.setNodeId(nodeId);
		node.setNodeName(nodeName);
		node.setSenderId(senderId);
		operator.addNode(node);
		
		DefaultMTGatewaySender sender = getSender(senderId);
		senderMap.put(operatorId+"-"+nodeId, sender);
		this.saveMTGatewaySender();
		return node;
	}
	
	/**
	 * Does not check for an existing id and does not save; getMTSenderOperator returns the first
	 * of any duplicates, and the operator reaches the file only on the next save.
	 */
	public MTSenderOperator addMTSenderOperator(String operatorId,String defaultNodeId){
		MTSenderOperator so = new MTSenderOperator();
		so.setOperatorId(operatorId);
		so.setDefaultNodeId(defaultNodeId);
		senderOperatorList.add(so);
		return so;
	}
		
	/**
	 * Returns false when the node is not under that operator; otherwise the operator is known to
	 * exist. Copies the node's current senderMap entry to the default key and saves.
	 */
	public boolean setDefaultSenderNode(String operatorId,String defaultNodeId){
		boolean ret = false;
		MTSenderNode node = this.getMTSenderNode(operatorId, defaultNodeId);
		if(node == null){
			return ret;
		}
		
		MTSenderOperator operator = this.getMTSenderOperator(operatorId);
		operator.setDefaultNodeId(defaultNodeId);
		senderMap.put(operatorId+"-"+DEFAULT_NODE_ID, senderMap.get(operatorId+"-"+defaultNodeId));
		this.saveMTGatewaySender();
		ret = true;
		return ret;
	}

	
	/**
	 * One node entry: its id, its display name and the name of the sender it routes to. It does
	 * not override equals, so removeNode removes only the exact object that was found.
	 */
	public static class MTSenderNode{
		private String nodeId;
		private String nodeName;
		private String senderId;
	
		public String getNodeId() {
			return nodeId;
		}
		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		public String getNodeName() {
			return nodeName;
		}
		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}
		public String getSenderId() {
			return senderId;
		}
		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}
	}
	
	/**
	 * One operator with its default node id and its nodes, in insertion order.
	 */
	public static class MTSenderOperator{
		private String operatorId;
		private String defaultNodeId;
		private List<MTSenderNode> nodeList = new ArrayList<MTSenderNode>();
	
		public String getDefaultNodeId() {
			return defaultNodeId;
		}
		public void setDefaultNodeId(String defaultNodeId) {
			this.defaultNodeId = defaultNodeId;
		}
		public String getOperatorId() {
			return operatorId;
		}
		public void setOperatorId(String operatorId) {
			this.operatorId = operatorId;
		}
		public List<MTSenderNode> getMTSenderNodeList(){
			return nodeList;
		}
		
		public void addNode(MTSenderNode senderNode){
			nodeList.add(senderNode);
		}
		
		public void removeNode(MTSenderNode senderNode){
			nodeList.remove(senderNode);
		}
	}
}
