/*
 * Reads an XML file that maps product names to ProductService classes and creates one service
 * instance per mapping. It also runs a single receive thread that polls an MOTransport and
 * dispatches messages to a shared thread pool. The thread keeps a last-known pending count per
 * product in productQueueSizeMap. When no product has a positive count, it queries queue sizes for
 * all products; otherwise it receives one message for the next product with pending messages,
 * rotating its starting index. Failed dispatches become HandleError entries on an optional
 * file-backed queue, which handleError drains and retries. Reloads, register and unregister build
 * new copies of the list and map and then swap the references.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.client.mo.MOAgent;
import com.brivavex.ms.client.mo.MOSession;
import com.brivavex.ms.client.mo.MOSessionEnabled;
import com.brivavex.ms.client.mo.MOSessionManager;
import com.brivavex.ms.client.mo.MOTransport;
import com.brivavex.ms.client.mo.ProductService;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;
import com.brivavex.tools.text.XmlUtil;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MOAgentImpl implements ConfigFileChangedListener, MOAgent,Runnable {

	protected static Logger logger = Logger.getLogger("client.mo.moagent");
	
	/**
	 * Static, so every agent instance shares it. It has 1 core thread and at most 16 threads. A
	 * SynchronousQueue buffers nothing, so each task goes to an idle thread or a new one. With all
	 * 16 busy, CallerRunsPolicy runs the service on the receive thread itself, which pauses
	 * polling until the service returns.
	 */
	protected static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1,16,60,TimeUnit.SECONDS,new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
	
	/**
	 * Never changed in place: every update builds a new list and assigns it, so a receive pass
	 * that has read the old reference keeps a consistent view.
	 */
	protected List configItemList = new ArrayList();
	
	/**
	 * Product name to last known pending count; only products with a count above 0 are picked for
	 * a receive call.
	 */
	protected HashMap productQueueSizeMap = new HashMap();
	
	protected MOSessionManager sessionManager = null;
	
	protected MOTransport transport = null;
	
	protected long queryTimeout = 0;
	
	protected Thread thread;
	
	
	/**
	 * init creates the persistent error queue only when this flag is true and queueDir is set;
	 * otherwise failures are only logged.
	 */
	protected boolean enableHoldError = true;
	protected int maxFileNum = 16;
	/**
	 * 1024*1024*16 = 16777216 bytes per queue file, passed with maxFileNum to the queue
	 * constructor.
	 */
	protected long fileCapacity = 1024*1024*16;
	protected File queueDir;
	protected AdvancedFilePersistentQueue queue;
	
	public void setQueueDir(File f) {
		this.queueDir = f;
	}

	public void setEnableHoldError(boolean b) {
		this.enableHoldError = b;
	}
	
	
	
	/**
	 * Returns null until init has created the queue.
	 */
	public AdvancedFilePersistentQueue getQeuue() {
		return queue;
	}

	
	/**
	 * loadFrom rejects a file with more than this many accepted entries and keeps the current
	 * configuration.
	 */
	protected int maxMapSize = 64;
	/**
	 * Milliseconds the receive loop sleeps when no products are configured.
	 */
	protected long checkStep = 50;
	/**
	 * Milliseconds the receive loop sleeps after a failed queue-size query.
	 */
	protected long checkTableStep = 3000;
	protected boolean superMode = false;
	
	protected String configFileName = null;
	
	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}
	
	public String getConfigFileName(){
		return this.configFileName;
	}
	
	public int getLoadResultNum(){
		return configItemList.size();
	}
	
	public long getCheckStep() {
		return checkStep;
	}


	/**
	 * Values under 50 become 50 unless superMode is already true, e.g. 20 is stored as 50. Call
	 * setSuperMode first to allow a smaller step.
	 */
	public void setCheckStep(long checkStep) {
		if (checkStep <50 && !superMode) {
			checkStep = 50;
		}
		this.checkStep = checkStep;
	}

	public long getCheckTableStep() {
		return checkTableStep;
	}


	/**
	 * Same floor as setCheckStep, with 3000: e.g. 1000 is stored as 3000 unless superMode is on.
	 */
	public void setCheckTableStep(long checkTableStep) {
		if (checkTableStep <3000 && !superMode) {
			checkTableStep = 3000;
		}
		this.checkTableStep = checkTableStep;
	}


	public int getMaxMapSize() {
		return maxMapSize;
	}


	public void setMaxMapSize(int maxMapSize) {
		this.maxMapSize = maxMapSize;
	}


	public boolean isSuperMode() {
		return superMode;
	}


	public void setSuperMode(boolean superMode) {
		this.superMode = superMode;
	}


	/**
	 * Loads the configuration first, so a missing file name throws before any thread starts. A
	 * second call stops the previous thread by flag, interrupt and join. It then creates a new
	 * queue and starts a new max-priority thread.
	 */
	public void init() throws Exception {
		loadFromFile();
		if(thread != null){
			isStoped = true;
			thread.interrupt();
			thread.join();
		}
		if (enableHoldError && queueDir != null) {
			queue = new AdvancedFilePersistentQueue(queueDir,maxFileNum,fileCapacity);
		}
		thread = new Thread(this,"Sms-MO-Agent-Receive-Thread");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public void setMOSessionManager(MOSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	/**
	 * Registers this agent with the file watcher before reading, so later edits reach fileChanged.
	 * loadFrom logs its own errors, so only a failure to open the file reaches the caller.
	 */
	public void loadFromFile() throws Exception {
		if(configFileName == null){
			throw new RuntimeException("MOAgent configFileName is null");
		}
		ConfigFileChangedAdapter adapter = ConfigFileChangedAdapter.getInstance();
		adapter.addListener(new File(configFileName),this);

		FileInputStream in = null;
		try{
			in = new FileInputStream(new File(configFileName));
			loadFrom(in);
		}catch(Exception e){
			throw e;
		}finally{
			if(in != null)in.close();
		}
	}
	/**
	 * Loads the product-to-service maps from the given XML input.
	 * @param input
	 */
	public void loadFrom(InputStream input) {
		try
		{
			// Accepted entries collect here; the fields are replaced only after every element is
			// checked and the size limit passes, so any exception leaves the old configuration in
			// place.
			ArrayList al = new ArrayList();
			Document dom = XmlUtil.load(input);
			Element root = dom.getDocumentElement();
			Element eles[] = XmlUtil.getChildrenByName(root, "map");
			String product,delayStr,clazz;
			Class cl;
			long l;
			for( int i = 0;i<eles.length;i++)
			{
				// Each failed check clears flag and adds its reason, joined by " | ": a missing
				// product plus a bad delay gives "missing product | parse delay error".
				boolean flag = true;
				String message = "";
				product = eles[i].getAttribute("product");
				if(product == null || product.length() == 0){
					flag = false;
					message = "missing product";
				}
				delayStr = eles[i].getAttribute("delay");
				// An absent or empty delay attribute counts as 0.
				if(delayStr == null || delayStr.length() == 0){
					delayStr = "0";
				}
				l = 0;
				try{
					l = Long.parseLong(delayStr);
				}catch(Exception e){
					if(flag == false)message += " | parse delay error";
					else message = "parse delay error";
					flag = false;
				}
				// The element's trimmed text is taken as the fully qualified service class name.
				clazz = XmlUtil.getText(eles[i]).trim();
				cl = null;
				try{
					cl = Class.forName(clazz);
					if(!ProductService.class.isAssignableFrom(cl)){
						if(flag == false)message += " | not implement ProductService interface";
						else message = "not implement ProductService interface";
						flag = false;
					}
				}catch(Exception e){
					if(flag == false)message += " | given class not found";
					else message = "given class not found";
					flag = false;
				}
				// The ConfigItem constructor instantiates the class with its no-argument
				// constructor. If that fails, service stays null and the entry is rejected with
				// this message replacing the earlier ones.
				ConfigItem ci = flag ? new ConfigItem(product,l,cl) : null;
				if(ci != null && ci.service == null){
					message = "create service error";
					flag = false;
				}
				if(flag)
				{
					al.add(ci);
					logger.info("[config-done] [ok] ["+product+"] ["+delayStr+"] ["+clazz+"]");
				}
				else
					logger.info("[config-warning] ["+message+"] ["+product+"] ["+delayStr+"] ["+clazz+"]");
			}
			if( al.size() > maxMapSize ){
				throw new Exception("map size too big. You can use more Agent instances for more maps.");
			}
			// Every accepted product starts at count 0, so the receive loop's next pass finds
			// nothing pending and queries real queue sizes.
			HashMap tempProductQueueSizeMap = new HashMap();
			for( int i = 0; i < al.size(); i++ )
			{
				ConfigItem item = (ConfigItem)al.get(i);
				tempProductQueueSizeMap.put(item.product,new Integer(0));
			}
			
			this.configItemList = al;
			this.productQueueSizeMap = tempProductQueueSizeMap;
			
		}catch(Exception e)
		{
			logger.error("[config-error] [with-sms.exception]\n", e);
		}
	}

	/**
	 * Serializes the whole list into memory before touching any file. It then rotates backups: it
	 * deletes .bak2, renames .bak to .bak2 and the current file to .bak, and writes the new
	 * content. Errors are logged, not thrown.
	 */
	protected void saveTo(){
		DefaultConfiguration root = new DefaultConfiguration("sms-mo-maps","-");
		for(int i = 0; i <configItemList.size();i++){	
			ConfigItem item = (ConfigItem)configItemList.get(i);
			DefaultConfiguration map = new DefaultConfiguration("map","-");
			map.setAttribute("product",item.product);
			map.setAttribute("delay",String.valueOf(item.delay));
			map.setValue(item.clazz.getName());
			root.addChild(map);
		}
		try{
			DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
			File configFile = new File(configFileName);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			serializer.serialize(output, root);
			if (configFile.isFile() && configFile.exists()) {
				File f2 = new File(configFile.getAbsolutePath() + ".bak2");
				if (f2.exists()) {
					f2.delete();
				}
				File f = new File(configFile.getAbsolutePath() + ".bak");
				if (f.exists()) {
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
			logger.error("[save] [error] [-ms] -- ["+configFileName+"]", e);
		}
	}

	/**
	 * Runs one service call on a pool thread, or on the receive thread when the pool is saturated.
	 * On failure it queues the message for handleError.
	 */
	protected class InvokeService implements Runnable{
		ProductService service;
		String product;
		MOMessage message;
		
		public InvokeService(ProductService service,String product,MOMessage message){
			this.service = service;
			this.product = product;
			this.message = message;
		}

		public void run() {
			long ll = System.currentTimeMillis();
			try{
				if( service instanceof MOSessionEnabled && sessionManager != null)
				{
					// Locks the service so that setting the sender's session and the service call
					// happen together; concurrent messages for one session-enabled product run one
					// after another.
					synchronized(service)
					{
						MOSession session = sessionManager.getSession( message.getFromMobile().getUserMobile() );
						((MOSessionEnabled)service).setSession(session);
						service.service(product, message);
					}
				}else{
					service.service(product, message);
				}
				ll = System.currentTimeMillis() - ll;
				logger.info("["+Thread.currentThread().getName()+"] [invoke-service] [success] ["+product+"] ["+service.getClass().getName()+"] "+MessageLogFormatter.format(message)+" ["+ll+"ms] ");
			}catch(Throwable e){
				ll = System.currentTimeMillis() - ll;
				logger.info("["+Thread.currentThread().getName()+"] [invoke-service] [failed] ["+product+"] ["+service.getClass().getName()+"] "+MessageLogFormatter.format(message)+" ["+ll+"ms]", e);
				if(queue!=null){
					HandleError he = new HandleError(message,product,e);
					queue.push(he);
				}
			}
		}
	}
	
	/**
	 * Empties the persistent queue into a list before retrying anything, so entries pushed back
	 * during this call wait for the next call instead of looping. Each entry is matched by product
	 * against the current configuration and resubmitted through handle. Unknown products are
	 * pushed back with a new exception.
	 */
	public void handleError(){
		if(queue != null){
			ArrayList<HandleError> al = new ArrayList<HandleError>();
			while(!queue.isEmpty()){
				HandleError he = (HandleError)queue.pop();
				if(he!=null)al.add(he);
			}
			for(int i = 0; i < al.size(); i++){
				HandleError he = al.get(i);
				ConfigItem item = null;
				for(int j = 0; j < this.configItemList.size(); j++){	
					ConfigItem ci = (ConfigItem)this.configItemList.get(j);
					if(ci.product != null){
						if(ci.product.equals(he.product)){
							item = ci;
							break;
						}
					}
				}
				if(item != null){
					long ll = System.currentTimeMillis();
					try{
						handle(item, he.mo);
					}catch(Exception e){
						ll = System.currentTimeMillis() - ll;
						logger.info("[handle-error] [failed] ["+item.product+"] ["+item.clazz.getName()+"] "+MessageLogFormatter.format(he.mo)+" ["+ll+"ms]", e);
						queue.push(new HandleError(he.mo,item.product,e));
					}
				}else{
					queue.push(new HandleError(he.mo,he.product,new Exception("can't find service for product["+he.product+"]")));
				}
			}
		}
	}
	
	/**
	 * One service instance serves every message of its product. A session-enabled instance is
	 * given the sender's session in the pool thread and serves one call at a time.
	 */
	protected void handle(ConfigItem item ,MOMessage message) throws Exception
	{
		ProductService service = item.service;
		// The product name is set on the message before dispatch, so the service can read it from
		// the message.
		message.setProperty("product.name",item.product);
		InvokeService is = new InvokeService(service,item.product,message);
		threadPool.execute(is);
	}
	private boolean isStoped = false;
	/**
	 * Each pass either receives one message for a product with a positive count or refreshes all
	 * counts from the transport. Any Throwable escaping the loop ends the thread after one error
	 * log.
	 */
	public void run() {
		isStoped = false;
		int k = 0;
		try{
			while(!Thread.currentThread().isInterrupted() && !isStoped){
				// The list reference is read once per pass, so a concurrent reload or register
				// cannot change it mid-scan.
				List items = this.configItemList;
				if( items.size() == 0){
					try{
						Thread.sleep(this.checkStep);continue;
					}catch(InterruptedException e){
					}
					continue;
				}
				ConfigItem item = null;
				// Wraps the start index into range: with 3 items, k = 5 becomes 2.
				k %= items.size();
				// The two loops scan from k to the end and then from 0 to k-1, stopping at the
				// first positive count. With counts [0,2,1] and k = 0, index 1 is chosen, then k
				// becomes 1. Index 1 is chosen again while its count stays positive, then index 2.
				for(int i = k; item == null && i < items.size(); i++){	
					ConfigItem ci = (ConfigItem)items.get(i);
					Integer in = (Integer)this.productQueueSizeMap.get(ci.product);
					if(in != null){
						if(in.intValue() > 0){
							item = ci;
						}
					}
				}
				for(int i = 0; item == null && i < items.size() && i < k; i++){	
					ConfigItem ci = (ConfigItem)items.get(i);
					Integer in = (Integer)this.productQueueSizeMap.get(ci.product);
					if(in != null){
						if(in.intValue() > 0){
							item = ci;
						}
					}
				}
				// The start index advances on every pass, whether or not a product was found, so
				// the scan start rotates through the list.
				k++;
				long startTime = System.currentTimeMillis();
				if(item == null ){
					boolean meetError = false;
					try{
						String products[] = new String[items.size()];
						for(int i = 0; i < items.size(); i++){
							products[i] = ((ConfigItem)items.get(i)).product;
						}
						// Only products present in the returned map get a new count; the others
						// keep their previous value.
						Map map = this.transport.queryQueuesInfo(products,getQueryTimeout());
						int total = 0;
						for(int i = 0; i < items.size(); i++){
							ConfigItem ci = (ConfigItem)items.get(i);
							Integer in = (Integer)map.get(ci.product);
							if(in != null){
								this.productQueueSizeMap.put(ci.product, in);
								total += in.intValue();
							}
						}
						if(logger.isDebugEnabled()){
							logger.debug("[receive-table] [success] [total:"+total+"] [" +(System.currentTimeMillis()-startTime)+"ms]");
						}
						// After a successful refresh, scanning restarts at index 0. There is no
						// sleep on success, so if every count is 0 the next pass queries again at
						// once, paced only by the transport call.
						k = 0;
					}catch(Exception e){
						meetError = true;
						if(logger.isDebugEnabled()){
							logger.debug("[receive-table] [error] ["+(System.currentTimeMillis()-startTime)+"ms]", e);
						}
					}
					if(meetError){
						try{
							Thread.sleep(this.checkTableStep);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					
				}else{
					MOMessage message = null;
					startTime = System.currentTimeMillis();
					try{
						message = transport.receive(item.product,0);
						long costTime = System.currentTimeMillis() - startTime;
						if( message != null )logger.info("[receive-message] [success] ["+item.product+"] "+MessageLogFormatter.format(message)+" ["+costTime+"ms]");
					}catch(Throwable e){
						long costTime = System.currentTimeMillis() - startTime;
						logger.info("[receive-message] [failed] ["+item.product+"] ["+e+"] ["+costTime+"ms]", e);
					}
					// A received message lowers the count by one, e.g. 2 to 1. If the product left
					// the map during the call, its count is set to 0.
					if(message != null){
						Integer in = (Integer)this.productQueueSizeMap.get(item.product);
						if(in != null){
							this.productQueueSizeMap.put(item.product, new Integer(in.intValue() - 1));
						}else{
							this.productQueueSizeMap.put(item.product, new Integer(0));
						}
						long ll = System.currentTimeMillis();
						try{
							handle(item,message);
						}catch(Throwable e){
							ll = System.currentTimeMillis() - ll;
							logger.info("[invoke-service] [failed] ["+item.product+"] ["+item.clazz.getName()+"] "+MessageLogFormatter.format(message)+" ["+ll+"ms]", e);
							// Only submission failures arrive here; they are stored for retry when
							// the error queue exists.
							if(queue!=null){
								HandleError he = new HandleError(message,item.product,e);
								queue.push(he);
							}
						}
					}else{
						if(item != null){
							// A null message or a receive failure zeroes the count, so the product
							// is skipped until the next queue-size query.
							this.productQueueSizeMap.put(item.product, new Integer(0));
						}
					}
				}
			}
		}catch(Throwable e)
		{
			logger.error("[moagent] [error] [Sms-Mo-Agent-Thread-Will-Be-Stopped-with]",e);
		}
	}

	/**
	 * Serializable so it can be stored in the file-backed queue. It records the message, its
	 * product, the cause and the time the entry was created.
	 */
	public static class HandleError implements Serializable{
		
		private static final long serialVersionUID = -2469924294935408362L;
		
		public String product;
		public MOMessage mo;
		public Throwable ex;
		public Date time;
		public HandleError(MOMessage message,String product,Throwable ex){
			this.mo = message;
			this.product = product;
			this.ex = ex;
			this.time = new Date();
		}
	}
	
	/**
	 * One mapping: product name, delay from the file, service class, and the single service
	 * instance created from it.
	 */
	static class ConfigItem{
		String product;
		long delay;
		Class clazz;
		ProductService service;
		
		public ConfigItem(String p,long d,Class c){
			product = p;
			delay = d;
			clazz = c;
			try{
				service = (ProductService)clazz.newInstance();
			}catch(Exception e ){
				logger.error("[moagent] [error] [new productservice]", e);
			}
		}
	}

	public void setMOTransport(MOTransport transport)
	{
		this.transport = transport;
	}
	
	public MOTransport getMOTransport()
	{
		return transport;
	}

	public void setQueryTimeout(long queryTimeout) {
		this.queryTimeout = queryTimeout;
	}
	
	public long getQueryTimeout(){
		return queryTimeout;
	}

	/**
	 * Replaces any existing mapping for the same product and appends the new one at the end with
	 * delay 0 and count 0. It then rewrites the file through saveTo. The maxMapSize check in
	 * loadFrom does not apply here.
	 */
	public void register(String productId, Class productServiceClass) {
		if(logger.isInfoEnabled()){
			String className = null;
			if(productServiceClass != null){
				className = productServiceClass.getName(); 
			}
			logger.info("[moagent] [register] [begin] -- [ productId:"+productId+"] [classname:"+className+"]");
		}
		this.removeService(productId);
		List list = new ArrayList(this.configItemList);
		list.add(new ConfigItem(productId,0,productServiceClass));
		HashMap map = new HashMap(this.productQueueSizeMap);
		map.put(productId, new Integer(0));
		this.productQueueSizeMap = map;
		this.configItemList = list;
		this.saveTo();
		if(logger.isInfoEnabled()){
			String className = null;
			if(productServiceClass != null){
				className = productServiceClass.getName(); 
			}
			logger.info("[moagent] [register] [end] -- [ productId:"+productId+"] [classname:"+className+"]");
		}
	}

	public void unregister(String productId) {
		if(logger.isInfoEnabled()){
			logger.info("[moagent] [unregister] [begin] -- [ productId:"+productId+"]");
		}
		removeService(productId);
		this.saveTo();
		if(logger.isInfoEnabled()){
			logger.info("[moagent] [unregister] [end] -- [ productId:"+productId+"]");
		}
	}
	
	/**
	 * Removes only the first entry whose product matches. It edits copies of the list and map and
	 * then swaps both references, so a running receive pass keeps the list it already read.
	 */
	protected void removeService(String productId){
		List list = new ArrayList(this.configItemList);
		for(int i = 0; i < list.size(); i++){	
			ConfigItem item = (ConfigItem)list.get(i);
			if(item.product.equals(productId)){
				list.remove(i);
				break;
			}
		}
		HashMap map = new HashMap(this.productQueueSizeMap);
		map.remove(productId);
		this.productQueueSizeMap = map;
		this.configItemList = list;
	}

	/**
	 * Called by the file watcher. loadFrom logs its own parse errors, so this catch covers
	 * failures to open the file.
	 */
	public void fileChanged(File file){
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
			loadFrom(in);
		}catch(Exception e){
			logger.error("[moagent] [reloadfile] [error] ["+file.getAbsolutePath()+"]",e);
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(Exception e){
					logger.error("[moagent] [reloadfile:close] [error] ["+file.getAbsolutePath()+"]",e);
				}
			}
		}
	}
}
