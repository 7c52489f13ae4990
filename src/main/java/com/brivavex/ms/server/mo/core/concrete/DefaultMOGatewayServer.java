/*
 * Keeps one file-backed persistent queue per product, held in a table keyed by product name; init
 * builds queues from the subdirectories of the queue root, and getQueue creates further queues on
 * demand, but only inside that root. putMOMessage pushes arriving messages, wakes threads waiting
 * on this object, notifies the registered listeners and counts messages per sp and node. Consumers
 * pull with getMOMessage after four checks: the gateway is initialized, the product is valid, the
 * global IP patterns allow the host, and the per-host product patterns allow it, read from a
 * properties file that is reloaded when it changes. queryQueuesInfo reports backlog counts and can
 * wait for messages to appear, and sendMOMessage hands a message to the receiver manager; each of
 * these three remote calls updates per-IP counters and the total. init must succeed before put,
 * get, query or send will work, and it also publishes the instance that getInstance returns.
 */
package com.brivavex.ms.server.mo.core.concrete;

import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.exception.ServerNotAvailableException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.ms.server.mo.core.MOGatewayServer;
import com.brivavex.ms.server.mo.core.MOMessagePutIntoQueueListener;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * MO消息处理网关
 * 
 * 
 */
public class DefaultMOGatewayServer implements MessageArrivedListener,MOGatewayServer,ConfigFileChangedListener {
	protected Logger logger = Logger.getLogger("server.mo.core.gateway");

	/** 产品名ID与队列的对应表 */
	protected Hashtable m_table = new Hashtable(1001, 0.75f);

	/** 队列文件磁盘的位置 */
	protected String queueRootDir;

	/** 队列文件最大数目，决定了每个产品最多能够积压的消息数目 */
	protected int maxFileNum = 16;

	/** 每个队列文件的容量，每个队列总容量就是最大数文件数乘以每个文件容量 */
	protected long fileCapacity = 64 * 1024 * 1024;

	/** 允许访问该GateWay的IP地址列表 */
	protected String[] m_ipAllows = null;

	/** 是否输出调试信息 */
	protected boolean m_debug = false;

	/** IP地址对应的统计信息表 */
	protected Hashtable m_ipStatTable = new Hashtable();
	

	
	/** 队列满标志 */
	protected boolean warngingFlag = false;
	
	/**
	 * Maps a remote host string, taken exactly as a property key, to the trimmed regex patterns of
	 * the products that host may read; it is consulted only when productIpMapFile is set.
	 */
	protected Hashtable<String,String[]> m_productIpMap = new Hashtable<String,String[]>();

	/** 总共处理的请求数目 */
	protected int m_totalNum;

	/** 创建时间 */
	protected Date m_createTime;

	/** 是否已经初始化成功 */
	protected boolean initialized = false;
	
	/**
	 * Must be set before getMOMessage or a "*" query runs, since both dereference it without a
	 * null check.
	 */
	protected ProductManager productManager;
	
	protected List<MOMessagePutIntoQueueListener> listeners = new LinkedList<MOMessagePutIntoQueueListener>();

	/**
	 * Returns null until init has completed, because self is assigned only there.
	 */
	public static DefaultMOGatewayServer getInstance(){
		return self;
	}
	
	public DefaultMOGatewayServer() {
		m_totalNum = 0;
		m_createTime = new Date();
	}

	public Date getCreateTime() {
		return m_createTime;
	}

	public int getTotalNum() {
		return m_totalNum;
	}

	/**
	 * Hashtable.clone is shallow, so the int[] counters inside the copy are the same arrays that
	 * ipStatIncrease keeps updating.
	 */
	public Hashtable getIpStatTable() {
		return (Hashtable) m_ipStatTable.clone();
	}
	
	/**
	 * Set when a push is rejected and stays set until clearWarningFlag is called; nothing in this
	 * class resets it automatically.
	 */
	public boolean isMoGategayWarning(){
		return warngingFlag;
	}
	
	public void clearWarningFlag(){
		warngingFlag = false;
	}

	public void setProductManager(ProductManager manager){
		this.productManager = manager;
	}
	public void setMaxFileNumPerProduct(int n) {
		this.maxFileNum = n;
	}

	public void setMaxFileSizePerProduct(long size) {
		this.fileCapacity = size;
	}

	public void setQueueRootDir(String dir) {
		this.queueRootDir = dir;
	}

	protected File productIpMapFile = null;
	/**
	 * A path that is not an existing regular file is ignored, leaving productIpMapFile null so
	 * isIpProductAllows permits every host; the file is first loaded in init, and later edits
	 * arrive through fileChanged.
	 */
	public void setProductIpMapFile(String file){
		File f = new File(file);
		if(f.isFile() && f.exists()){
			ConfigFileChangedAdapter adapter = ConfigFileChangedAdapter.getInstance();
			if(adapter != null){
				adapter.addListener(f, this);
			}
			productIpMapFile = f;
		}
	}
	
	/**
	 * Each property key is a host and its value a comma-separated list of product patterns; for
	 * example "a.* , b" becomes ["a.*","b"] after trimming.
	 */
	protected void loadProductIpMapFile(File f) throws Exception{
		Properties props = new Properties();
		java.io.FileInputStream input = new java.io.FileInputStream(f);
		try {
			props.load(input);
		} finally {
			input.close();
		}
		// The map is updated only after the file has been read, so a failed read leaves the
		// previous map in place.
		Enumeration e = props.propertyNames();
		while(e.hasMoreElements()){
			String ip = (String)e.nextElement();
			String s = props.getProperty(ip);
			String [] ss = s.split(",");
			for(int i=0;i<ss.length;i++){
				ss[i] = ss[i].trim();
			}
			m_productIpMap.put(ip, ss);
		}
		// Drops hosts that are no longer in the file; entries are put before stale ones are
		// removed, so readers never see an empty map during a reload.
		m_productIpMap.keySet().retainAll(props.keySet());
	}

	/**
	 * The root must be an existing directory; each subdirectory name becomes a product whose queue
	 * reopens the files already stored there.
	 */
	public void init() throws Exception {
		if (queueRootDir == null) {
			throw new Exception("Queue Root Dir is null.");
		}

		File rootDir = new File(queueRootDir);
		if (rootDir.isDirectory() && rootDir.exists()) {
			// ok
			
		} else {
			throw new Exception("Queue Root Dir not Exists.");
		}

		File[] queueDirs = rootDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else
					return false;
			}
			
		});

		for (int i = 0; i < queueDirs.length; i++) {
			String product = queueDirs[i].getName();

			AdvancedFilePersistentQueue queue = new AdvancedFilePersistentQueue(queueDirs[i], maxFileNum, fileCapacity);
			m_table.put(product, queue);
		}
		if(productIpMapFile != null){
			loadProductIpMapFile(productIpMapFile);
		}
		
		// self is published before initialized is set, so getInstance can return the object
		// slightly before it accepts calls.
		self = this;

		initialized = true;

	}

	public void setIpAllows(String allows) {
		// Splits on runs of spaces, commas or semicolons, so "a, b;c" gives ["a","b","c"]; each
		// piece is later used as a regular expression, not as a literal address.
		m_ipAllows = allows.split("[ ,;]+");
	}

	public String[] getIpAllowArrs() {
		return m_ipAllows;
	}

	/** 清空某个产品对应的队列中积压的消息 */
	public void clearQueue(String product) {
		// getQueue creates the queue and its directory if the product has none yet.
		AdvancedFilePersistentQueue queue = getQueue(product);
		queue.clear();
	}
	
	public void addListener(MOMessagePutIntoQueueListener l){
		// Duplicates, judged by equals, are ignored, so a listener is called once per message.
		if(!listeners.contains(l)){
			listeners.add(l);
		}
	}
	public void removeListener(MOMessagePutIntoQueueListener l){
		listeners.remove(l);
	}
	
	/**
	 * Replaces the list reference itself, so a caller who keeps the list can change it afterwards.
	 */
	public void setListeners(List<MOMessagePutIntoQueueListener> list){
		listeners = list;
	}
	
	protected void notifyListener(String product,MOMessage m){
		Iterator<MOMessagePutIntoQueueListener> it = listeners.iterator();
		while(it.hasNext()){
			MOMessagePutIntoQueueListener l = it.next();
			l.putIntoQueue(product, m);
		}
		
	}
	
	/**
	 * Array slots are element count, size, capacity, push count and pop count; the last two are
	 * cast from long to int.
	 */
	public Map getAllProductQueuesInfo(){
		HashMap map = new HashMap();
		Enumeration e = m_table.keys();
		while(e.hasMoreElements()){
			String product = (String)e.nextElement();
			AdvancedFilePersistentQueue queue = getQueue(product);
			
			int[] aa = new int[5];
			aa[0] = queue.elementNum();
			aa[1] = queue.size();
			aa[2] = queue.capacity();
			aa[3] = (int)queue.pushNum();
			aa[4] = (int)queue.popNum();
			
			map.put(product, aa);
		}
		return map;
	}

	public boolean isIpAllows(String remoteHost) {
		if (m_ipAllows == null)
			return true;
		for (int i = 0; i < m_ipAllows.length; i++) {
			if (remoteHost.matches(m_ipAllows[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Once a map file is configured, a host absent from the map is denied, because lookup is by
	 * exact key rather than by pattern.
	 */
	public boolean isIpProductAllows(String product,String remoteHost){
		if(productIpMapFile == null){
			return true;
		}
		String [] patterns = m_productIpMap.get(remoteHost);
		if(patterns == null){
			return false;
		}
		for(int i=0;i<patterns.length;i++){
			if(product.matches(patterns[i])){
				return true;
			}
		}
		return false;
	}
	
	

	/** 将消息放入对应产品的消息队列中 */
	public void putMOMessage(String product, MOMessage message) {
		// Unlike the remote calls, an uninitialized gateway fails here with an unchecked
		// exception.
		if(!initialized){
			throw new RuntimeException("GatewayServer not Initialzed.");
		}
		AdvancedFilePersistentQueue queue = getQueue(product);
		// A false return means the queue is full; the message is then logged as discarded and the
		// warning flag is raised.
		if (queue.push(message)) {
			// Wakes threads blocked in query's wait so that a pending queryQueuesInfo sees the new
			// backlog at once.
			synchronized (this) {
				this.notifyAll();
			}
			if (logger.isInfoEnabled()) {
				logger.info("[put-message] [" + product + "] " + format(message)  + " [-]");
			}
			if(listeners.size() > 0){
				notifyListener(product,message);
			}
			
			// Counts messages by the key spId + "." + node, for example spId 100 and node 3 give
			// "100.3"; Integer is immutable, so each increment stores a new object.
			synchronized (m_NodeStatTable) {
			Integer num = this.m_NodeStatTable.get(message.getSpId()+"."+message.getNode());
			if(num==null){
				num=new Integer(1);
				m_NodeStatTable.put(message.getSpId()+"."+message.getNode(), num);
			}else{
				num = new Integer(num.intValue()+1);
				m_NodeStatTable.put(message.getSpId()+"."+message.getNode(), num);
			}
			}
			
		} else {
			warngingFlag = true;
			if (logger.isInfoEnabled()) {
				logger.info("[discard-message] [" + product + "] " + format(message) + " [queue_is_full]");
			}
		}
	}

	/**
	 * Double-checked lookup: the second get, taken under this object's lock, keeps two threads
	 * from creating two queues for the same product.
	 */
	private AdvancedFilePersistentQueue getQueue(String product) {
		AdvancedFilePersistentQueue queue = (AdvancedFilePersistentQueue) m_table.get(product);
		if (queue == null) {
			synchronized (this) {
				queue = (AdvancedFilePersistentQueue) m_table.get(product);
				if (queue == null) {
					File dir = new File(queueRootDir + File.separator + product);
					// Rejects names such as "../x" or an empty product that resolve outside the
					// root or to the root itself.
					if (!isInsideQueueRoot(dir)) {
						throw new IllegalArgumentException("product [" + product + "] is invalid.");
					}
					if (!dir.exists()) {
						dir.mkdir();
					}

					queue = new AdvancedFilePersistentQueue(dir, maxFileNum, fileCapacity);
					m_table.put(product, queue);
				}
			}
		}
		return queue;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; adding the separator stops a root "/q" from
	 * accepting "/q2/x", and the length check excludes the root itself; an IOException counts as
	 * outside.
	 */
	private boolean isInsideQueueRoot(File dir) {
		try {
			String root = new File(queueRootDir).getCanonicalPath();
			String path = dir.getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.startsWith(prefix) && path.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	private void ipStatIncrease(String remoteHost, int index) {
		// 更新Ip统计表
		synchronized (m_ipStatTable) {
		int[] nums = (int[]) m_ipStatTable.get(remoteHost);
		if (nums == null) {
			//0:get
			//1:query
			//2:send
			nums = new int[3];
			m_ipStatTable.put(remoteHost, nums);
		}

		nums[index]++;
		}
	}

	/** 从消息队列中取出一条消息 */
	public MOMessage getMOMessage(String product, long timeout, String remoteHost) throws MSException {
		// The checks run in a fixed order: initialization, product validity, global IP patterns,
		// then per-host product permission; each failure is logged with elapsed milliseconds
		// before it throws.
		long start = System.currentTimeMillis();
		if(!initialized){
			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [failed] [not-initialized] [" + product + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new ServerNotAvailableException("");
		}
		
		if(!productManager.isValidProduct(product)){
			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [failed] [product-invalid] [" + product + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new ProductNotExistsException("product ["+product+"] is invalid.");
		}
		
		if (!isIpAllows(remoteHost)) {
			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [failed] [remotehost-invalid] [" + product + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
		} 
		// 检查该IP是否允许访问该产品
		if(!isIpProductAllows(product, remoteHost)){
			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [failed] [permission-deny] [" + product + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new InvalidRemoteHostException("remoteHost ["+remoteHost+"] is invalid for product ["+product+"].");
		}
	
		AdvancedFilePersistentQueue queue = getQueue(product);
		MOMessage message = null;
		// A timeout of zero or less uses the pop overload that takes no timeout; a positive value
		// is passed to pop(timeout).
		if (timeout <= 0) {
			message = (MOMessage) queue.pop();
		} else {
			message = (MOMessage) queue.pop(timeout);
		}

		// A null result is logged as a timeout, yet it still counts in the IP statistics and the
		// total below.
		if (message != null) {

			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [success] [" + product + "] [" + remoteHost + "] " + format(message) + " [" + (System.currentTimeMillis() - start) + "]");
			}
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("[get-message] [timeout] [" + product + "] [" + remoteHost + "] " + format(message) + " [" + (System.currentTimeMillis() - start) + "]");
			}
		}

		// 更新Ip统计表
		ipStatIncrease(remoteHost, 0);
		// m_totalNum is guarded by the m_ipStatTable lock in all three remote calls, so the
		// increments do not race each other.
		synchronized (m_ipStatTable) {
			m_totalNum++;
		}
		return message;
	}

	/** 查询消息队列信息 */
	public Map queryQueuesInfo(String[] productIds, long timeout, String remoteHost) throws MSException {
		long start = System.currentTimeMillis();
		
		if(!initialized){
			if (logger.isInfoEnabled()) {
				logger.info("[query-queues-info] [failed] [not-initialized] [" + productIds.length + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new ServerNotAvailableException("");
		}
		if (!isIpAllows(remoteHost)) {
			if (logger.isInfoEnabled()) {
				logger.info("[query-queues-info] [failed] [invalid-remotehost] [" + productIds.length + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
		}

		Map map = new HashMap();
		// A single "*" expands to every product name known to productManager; any other array is
		// used as given.
		if (productIds.length == 1 && productIds[0].equals("*")) {
			productIds = productManager.getProductNames();
		}

		int c = query(productIds, timeout, map);
		if (logger.isInfoEnabled()) {
			logger.info("[query-queues-info] [success] [size:" + c + "] [" + productIds.length + "] [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
		}

		// 更新Ip统计表
		ipStatIncrease(remoteHost, 1);
		synchronized (m_ipStatTable) {
			m_totalNum++;
		}
		return map;
	}

	/** 查询消息队列信息 */
	protected int query(String[] products, long delay, Map sizeMap) {

		// Answers at once when there is a backlog; otherwise, with delay of at least 1 ms, it
		// waits for putMOMessage's notifyAll, with delay capped at 600000 ms (ten minutes).
		int c = queryPQI(products, sizeMap);

		if (c <= 0 && delay >= 1) {
			if (delay > 1000 * 60 * 10)
				delay = 1000 * 60 * 10;
			long endTime = System.currentTimeMillis() + delay;
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					// The count is rechecked under the lock so a notifyAll sent between the outer
					// check and wait is not missed.
					c = queryPQI(products, sizeMap);
					if (c > 0) {
						break;
					}
					if (System.currentTimeMillis() >= endTime)
						return c;
					try {
						wait(delay);
					} catch (InterruptedException e) {
						// Restores the interrupt status and returns the latest count, which is
						// zero at that point.
						Thread.currentThread().interrupt();
						return c;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Checks again after the lock is released, because wait may return on
				// notification, on timeout or spuriously.
				c = queryPQI(products, sizeMap);
				if (c > 0) {
					break;
				}

			}
		}

		return c;
	}

	/** 查询消息队列信息 */
	protected int queryPQI(String[] products, Map map) {
		// Products without a queue are reported as 0 and are not created, unlike getQueue; for
		// example, a holding 3 and b unknown gives {a:3, b:0} and returns 3.
		int c = 0;
		for (int i = 0; i < products.length; i++) {
			if (m_table.containsKey(products[i])) {
				AdvancedFilePersistentQueue queue = (AdvancedFilePersistentQueue) m_table.get(products[i]);
				c += queue.elementNum();
				map.put(products[i], new Integer(queue.elementNum()));
			} else {
				map.put(products[i], new Integer(0));
			}
		}

		return c;
	}

	/** 发送消息 */
	public void sendMOMessage(MOMessage message, String remoteHost) throws MSException {
		// Needs both initialization and a DefaultReceiverManager instance; only the global IP
		// patterns are checked, not per-product permission.
		long start = System.currentTimeMillis();
		DefaultReceiverManager rm = DefaultReceiverManager.getInstance();

		if (!initialized || rm == null) {

			if (logger.isInfoEnabled()) {
				logger.info("[simulate-mo] [failed] [not-initialized] " + format(message) + " [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new ServerNotAvailableException("");
		}
		if (!isIpAllows(remoteHost)) {

			if (logger.isInfoEnabled()) {
				logger.info("[simulate-mo] [failed] [invalid-remotehost] " + format(message) + " [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
			}
			throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
		}

		rm.simulate(message);

		if (logger.isInfoEnabled()) {
			logger.info("[simulate-mo] [success] [-] " + format(message) + " [" + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
		}

		// 更新Ip统计表
		ipStatIncrease(remoteHost, 2);
		synchronized (m_ipStatTable) {
			m_totalNum++;
		}
		return;
	}

	public static String format(MOMessage message) {
		return MessageLogFormatter.format(message);
	}

	private static DefaultMOGatewayServer self;
	
	/**
	 * A failed reload only prints the stack trace; the previous host map stays in force.
	 */
	public void fileChanged(File file) {
		try {
			this.loadProductIpMapFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The shallow copy is a stable snapshot, because its values are immutable Integers that
	 * putMOMessage replaces rather than modifies.
	 */
	public Hashtable getNodeStatTable() {
		
		return (Hashtable)m_NodeStatTable.clone();
	}
	protected Hashtable<String, Integer> m_NodeStatTable = new Hashtable<String, Integer>();
}
