/*
 * Keeps a set of named file-backed queues under one root directory, maps product names to those
 * queues, and stores the queue and product layout in a configuration file. init reads that file,
 * opens one AdvancedFilePersistentQueue per configured queue plus a separate default queue, fills
 * the product lookup, and only then publishes the instance through getInstance. The synchronized
 * add and remove methods change the config list, the lookup tables and the directories together,
 * then rewrite the file through save. Lookup by name sends DEFAULT_QUEUE_NAME to the default
 * queue, which is never held in m_table.
 */
package com.brivavex.ms.server.mo.core.concrete;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;
import com.brivavex.tools.text.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class AdvanceProductQueueManager {

	protected static Logger logger = Logger.getLogger("server.mo.core.productqueuemanager");
	/**
	 * Stays null until init has finished, so getInstance returns null before then.
	 */
	private static AdvanceProductQueueManager self;

	public static AdvanceProductQueueManager getInstance(){
		return self;
	}
	
	/**
	 * Settings of one queue as read from or written to the map file; productList is the same list
	 * object the manager edits in addProduct and removeProduct.
	 */
	public static class QueueConf{
		protected String queueName;
		public String queueDesp;
		public int maxFileNum = 16;
		public long fileCapacity = 64 * 1024 * 1024;
		/**
		 * Comma-separated regular expressions checked in isIpAllows; empty, null or "*" lets every
		 * host through.
		 */
		public String allowIp = "";
		public ArrayList<String> productList = new ArrayList<String>();
		public QueueConf(String qn,String qd,int n,long c,String m){
			queueName = qn;
			queueDesp = qd;
			maxFileNum = n;
			fileCapacity = c;
			allowIp = m;
		}
		public String getQueueName(){
			return queueName;
		}
	}
	
	//缺省队列名
	public static final String DEFAULT_QUEUE_NAME = "default_queue_for_un_product";
	
	/**
	 * Queue name to open queue for configured queues only; the default queue lives in
	 * default_queue instead.
	 */
	protected Hashtable<String,AdvancedFilePersistentQueue> m_table = new Hashtable<String,AdvancedFilePersistentQueue>(1001,0.75f);
	
	/**
	 * Product to queue name, kept in step with every QueueConf.productList.
	 */
	protected Hashtable<String,String> m_productQueueMap = new Hashtable<String, String>(1001,0.75f);
	
	protected String queueRootDir;
	
	/**
	 * Fallbacks for queues whose map entry lacks filenum or filecapacity, and the sizes used for
	 * the default queue; 64 * 1024 * 1024 is 67108864 bytes.
	 */
	protected int maxFileNum = 16;
	protected long fileCapacity = 64 * 1024 * 1024;
	
	protected File queueProductMapFile = null;
	
	protected ArrayList<QueueConf> queueConfList = new ArrayList<QueueConf>();
	
	protected AdvancedFilePersistentQueue default_queue = null;
	
	public void setQueueProductMapFile(String file){
		queueProductMapFile = new File(file);
	}
	
	public void setMaxFileNumPerProduct(int n){
		maxFileNum = n;
	}
	
	public void setMaxFileSizePerProduct(long size){
		fileCapacity = size;
	}
	
	public void setQueueRootDir(String dir){
		queueRootDir = dir;
	}
	
	/**
	 * The root directory must already exist, but a missing map file is not an error: then no
	 * configured queues are loaded and only the default queue is opened.
	 */
	public void init() throws Exception{
		if(queueRootDir == null){
			throw new Exception("Queue Root Dir is null.");
		}
		File _d = new File(queueRootDir);
		if(!_d.isDirectory() || !_d.exists()){
			throw new Exception("Queue Root Dir not Exists.");
		}
		if(queueProductMapFile == null){
			throw new Exception("queueProductMapFile is null.");
		}
		
		if(queueProductMapFile.isFile() && queueProductMapFile.exists()){
			loadQueueProductMapFile(queueProductMapFile);
		}
		
		for (int i = 0; i < queueConfList.size(); i++) {
			
			QueueConf qc = queueConfList.get(i);
			// Each queue gets a subdirectory named after it; mkdir is not recursive, which works
			// because the root was checked above.
			File dir = new File(_d,qc.queueName);

			if(!dir.exists()){
				dir.mkdir();
			}
			AdvancedFilePersistentQueue queue = new AdvancedFilePersistentQueue(dir, qc.maxFileNum, qc.fileCapacity);				
			m_table.put(qc.queueName,queue);
			
			// put overwrites, so a product listed under two queues ends up mapped to the later one
			// in the list.
			for(int j=0;j<qc.productList.size();j++){
				m_productQueueMap.put(qc.productList.get(j),qc.queueName);
			}
		}
		
		File dir = new File(_d,DEFAULT_QUEUE_NAME);

		if(!dir.exists()){
			dir.mkdir();
		}
		default_queue = new AdvancedFilePersistentQueue(dir, maxFileNum, fileCapacity);
		
		// Set last, so getInstance exposes the manager only after every queue is open.
		self = this;
	}
	
	/**
	 * Replaces queueConfList wholesale with one QueueConf per queue child; product children whose
	 * value is null are skipped.
	 */
	protected void loadQueueProductMapFile(File f) throws Exception{
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.buildFromFile(f);
		Configuration[] queues = root.getChildren("queue");
		ArrayList<QueueConf> al = new ArrayList<QueueConf>();
		for(int i=0;i<queues.length;i++){
			String name = queues[i].getAttribute("name");
			String desp = queues[i].getAttribute("desp",name);
			// With no filenum attribute and no call to setMaxFileNumPerProduct, this yields 16.
			int fileNum = queues[i].getAttributeAsInteger("filenum", maxFileNum);
			long fileCap = queues[i].getAttributeAsLong("filecapacity", fileCapacity);
			String allowIp = queues[i].getAttribute("allowip","");
			
			
			QueueConf qc = new QueueConf(name,desp,fileNum,fileCap,allowIp);
			Configuration[] ps = queues[i].getChildren("product");
			for(int j=0;j<ps.length;j++){
				String product = ps[j].getValue(null);
				if(product != null){
					qc.productList.add(product);
				}
			}
			al.add(qc);
		}
		queueConfList = al;
		
	}
	
	/**
	 * Writes the same shape loadQueueProductMapFile reads: a queues root, queue children with the
	 * same attribute names, and product children holding the names.
	 */
	protected void saveQueueProductMapFile(OutputStream out) throws Exception{
		DefaultConfiguration root = new DefaultConfiguration("queues","-");
		for(int i=0;i<queueConfList.size();i++){
			QueueConf qc = queueConfList.get(i);
			DefaultConfiguration queue = new DefaultConfiguration("queue","-");
			queue.setAttribute("name",qc.queueName);
			queue.setAttribute("desp", qc.queueDesp);
			queue.setAttribute("filenum", ""+qc.maxFileNum);
			queue.setAttribute("filecapacity", ""+qc.fileCapacity);
			queue.setAttribute("allowip", qc.allowIp);
			for(int j=0;j<qc.productList.size();j++){
				DefaultConfiguration product = new DefaultConfiguration("product","-");
				product.setValue(qc.productList.get(j));
				queue.addChild(product);
			}
			root.addChild(queue);
		}
		
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
	    serializer.serialize(out, root);
	}
	
	/**
	 * The old file is renamed to a backup with a minute-precision yyyyMMddHHmm suffix before the
	 * new content is written under the original path. Any exception is logged and printed but not
	 * thrown, so callers are not told the file failed to save.
	 */
	public void save() {
		try{
			String filename = queueProductMapFile.getAbsolutePath();
			
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmm"); 
			
			queueProductMapFile.renameTo(new File(queueProductMapFile+".bak"+formatter.format(new Date())));

			// The whole document is built in memory first, so the output file is opened only once
			// serialization has succeeded.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			saveQueueProductMapFile(bout);
	
			FileOutputStream out = new FileOutputStream(filename);
			
			try{
				out.write(bout.toByteArray());
			}finally{
				out.close();
			}
		    
			queueProductMapFile = new File(filename);
			if(logger.isDebugEnabled()) logger.debug("saveTo "+queueProductMapFile+" success!");
		}catch(Exception e){
			if(logger.isDebugEnabled()) logger.debug("saveTo "+queueProductMapFile+" error! "+e.getMessage(),e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new array, but the QueueConf objects in it are the live ones.
	 */
	public synchronized QueueConf[] getAllQueueConf(){
		return this.queueConfList.toArray(new QueueConf[0]);
	}
	
	/**
	 * Fails for an unknown queue and for any product already mapped, including one already in this
	 * same queue, because isProductExists checks m_productQueueMap.
	 */
	public synchronized void addProduct(String queueName,String product){
		QueueConf[] qcs = getAllQueueConf();
		QueueConf qc = null;
		for(int i=0;i<qcs.length;i++){
			if(qcs[i].queueName.equals(queueName)){
				qc = qcs[i];
				break;
			}
		}
		if(qc == null)
			throw new IllegalArgumentException("queue not eixst for name ["+queueName+"]");
		if(this.isProductExists(product))
			throw new IllegalArgumentException("product in another queue ["+product+"]");
		if(!qc.productList.contains(product)){
			qc.productList.add(product);
			m_productQueueMap.put(product,qc.queueName);
			save();
		}
	}
	
	/**
	 * A product not listed in the named queue is ignored without error; an unknown queue still
	 * throws.
	 */
	public synchronized void removeProduct(String queueName,String product){
		QueueConf[] qcs = getAllQueueConf();
		QueueConf qc = null;
		for(int i=0;i<qcs.length;i++){
			if(qcs[i].queueName.equals(queueName)){
				qc = qcs[i];
				break;
			}
		}
		if(qc == null)
			throw new IllegalArgumentException("queue not eixst for name ["+queueName+"]");
		if(qc.productList.contains(product)){
			qc.productList.remove(product);
			m_productQueueMap.remove(product);
			save();
		}
	}
	
	/**
	 * The name is checked by StringUtil.isValidIdentity because it becomes a directory name under
	 * queueRootDir.
	 */
	public synchronized void addQueue(String queueName, String desp, int fileNum, long fileCap, String allowIp){
		if(!StringUtil.isValidIdentity(queueName)) throw new IllegalArgumentException("queueName ["+queueName+"] 含有非法字符");
		QueueConf[] qcs = getAllQueueConf();
		QueueConf qc = null;
		for(int i=0;i<qcs.length;i++){
			if(qcs[i].queueName.equals(queueName)){
				qc = qcs[i];
				break;
			}
		}
		if(qc != null)
			throw new IllegalArgumentException("queue for name ["+queueName+"] already exists.");
		qc = new QueueConf(queueName,desp,fileNum,fileCap,allowIp);
		queueConfList.add(qc);
		
		File _d = new File(queueRootDir);
		File dir = new File(_d,qc.queueName);

		if(!dir.exists()){
			dir.mkdir();
		}
		AdvancedFilePersistentQueue queue = new AdvancedFilePersistentQueue(dir, qc.maxFileNum, qc.fileCapacity);				
		m_table.put(qc.queueName, queue);
		save();
	}
	
	/**
	 * An unknown name is a no-op. A queue that still holds products is refused; otherwise its data
	 * is cleared and it is dropped from the table and the config, while its directory stays on
	 * disk.
	 */
	public synchronized void removeQueue(String queueName){
		QueueConf[] qcs = getAllQueueConf();
		QueueConf qc = null;
		for(int i=0;i<qcs.length;i++){
			if(qcs[i].queueName.equals(queueName)){
				qc = qcs[i];
				break;
			}
		}
		if(qc != null){
			if(qc.productList.size() > 0) throw new IllegalArgumentException("queue for name ["+queueName+"] can't be delete cause it contains products, you must remove all products before deleting.");
			this.clearQueue(queueName);
			m_table.remove(queueName);
			queueConfList.remove(qc);
			save();
		}
	}
	
	public boolean isIpAllows(String queueName, String remoteHost){
		QueueConf[] qcs = getAllQueueConf();
		QueueConf qc = null;
		for(int i=0;i<qcs.length;i++){
			if(qcs[i].queueName.equals(queueName)){
				qc = qcs[i];
				break;
			}
		}
		if(qc != null){
			if(qc.allowIp == null || qc.allowIp.trim().length() == 0 || qc.allowIp.equals("*")){
				return true;
			}
			String[] ips = qc.allowIp.split(",");
			for(int i=0;i<ips.length;i++){
				if(ips[i].length() > 0){
					if(remoteHost.matches(ips[i])) return true;
				}
			}
			return false;
		}
		return true;
	}
	
	public boolean isProductExists(String product){
		return m_productQueueMap.containsKey(product);
	}
	
	public String getQueueNameForProduct(String product){
		return m_productQueueMap.get(product);
	}
	
	public boolean isQueueExists(String queueName){
		// The default queue counts as existing even though it is not in m_table.
		if(DEFAULT_QUEUE_NAME.equals(queueName)) return true;
		return m_table.containsKey(queueName);
	}
	
	public AdvancedFilePersistentQueue getQueue(String queueName){
		if(DEFAULT_QUEUE_NAME.equals(queueName)) return default_queue;
		return m_table.get(queueName);
	}
	
	public void clearQueue(String queueName){
		AdvancedFilePersistentQueue queue = getQueue(queueName);
		if(queue != null){
			queue.clear();
		}
	}
	
	/**
	 * Reverses the objects returned by cloneObjects, so [a, b, c] comes back as [c, b, a]; an
	 * unknown queue or any exception yields an empty array.
	 */
	public MOMessage[] cloneMOMessageInQueueTailer(String queueName,int num){
		AdvancedFilePersistentQueue queue = getQueue(queueName);
		if(queue != null){
			try {
				Object[] objs = queue.cloneObjects(num);
				MOMessage[] ms = new MOMessage[objs.length];
				// copy in reverse order
				for(int i=0;i<ms.length;i++){
					ms[i] = (MOMessage)objs[objs.length - 1 - i];
				}
				return ms;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new MOMessage[0];
	}
}
