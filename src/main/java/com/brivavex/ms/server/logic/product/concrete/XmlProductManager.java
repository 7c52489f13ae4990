/*
 * Loads product definitions from an XML file into an id-keyed map of XmlProduct objects, answers
 * the ProductManager lookups from that map, and can write it back out. loadFrom builds a fresh map
 * and swaps it in only at the end, so readers keep the old set while a reload runs. With
 * watchdogModel true, the file is registered with a change watcher that calls fileChanged to
 * reload, and saving is refused. setConfigFile and setWatchdogModel must be called before init,
 * which reads both.
 */
package com.brivavex.ms.server.logic.product.concrete;

import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.Product;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.util.ExactTrigger;
import com.brivavex.ms.util.Trigger;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * 根据一产品的配置文件来判断一个业务是否有该产品，
 * 及该业务的对应配置信息.
 */
public class XmlProductManager implements ProductManager,ConfigFileChangedListener {
		
	private OperatorNodeManager opndmgr;
	/**
	 * Each successful load replaces the whole reference, so volatile makes the new map visible to
	 * other threads; the synchronized wrapper guards single calls such as get and put.
	 */
	private volatile Map<String,Product> productsmap = Collections.synchronizedMap(new HashMap<String,Product>());
	/**
	 * Shared instance; getInstance creates it, and init also sets it to whichever instance was
	 * initialized last.
	 */
	private static volatile XmlProductManager m_self = null;
	/**
	 * Defaults to true, which turns on file watching in init and makes save and saveTo return
	 * without writing.
	 */
	protected boolean watchdogModel = true;
	
	
	/**
	 * @param watchdogModel the watchdogModel to set
	 */
	public void setWatchdogModel(boolean watchdogModel) {
		this.watchdogModel = watchdogModel;
	}

	protected String configFile;
	
	/**
	 * @param configFile the configFile to set
	 */
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	protected static Logger logger = Logger.getLogger("server.logic.product");
	
	/**
	 * 得到单实例
	 **/
	public static XmlProductManager getInstance(){
		// The first check skips the lock once the instance exists; the second, under the class
		// lock, stops two threads that both saw null from creating two instances.
		if(m_self != null) return m_self;
		synchronized(XmlProductManager.class){
			if(m_self != null) return m_self;
			m_self = new XmlProductManager();
			// configFile is not yet set on the new instance, so this path starts with an empty
			// product map and no file watcher.
			m_self.init();
			
			return m_self;
		}
	}
	
	/**
	 * 从配置文件加载产品,并在watchdog模式下监听文件变化
	 */
	public void init(){
		long time = System.currentTimeMillis();
		// With no config file, nothing is loaded or watched.
		if(configFile != null){
			try{
				FileInputStream in = new FileInputStream(configFile);
				if(in != null){
					try{
						// Any exception from opening or reading the file is caught below and
						// printed, so a missing file leaves the map empty while init goes on and
						// still registers the watcher.
						loadFrom(in);
					}finally{
						in.close();
					}
				}
			}catch(Exception e){
				if(logger.isInfoEnabled()){
					logger.info("productManager init failure");
				}
				e.printStackTrace(System.out);
			}
			
			if(watchdogModel){
				ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
				watchdogAdapter.addListener(new File(configFile),this);
			}
			
		}
		if(logger.isInfoEnabled()){
			logger.info("productManager init success");
		}
		// Makes this the shared instance even when it was built directly rather than through
		// getInstance.
		m_self = this;
		time = System.currentTimeMillis() - time;
		System.out.println(this.getClass().getName()+" Init cost:"+time+"ms");
	}
	
	/**
	 * Set opndmgr.
	 *
	 * @param opndmgr The opndmgr to set.
	 */
	public void setOperatorNodeManager(OperatorNodeManager opndmgr) {
		this.opndmgr = opndmgr;
	}
	
	
	/**
	 * An existing id keeps its stored product, which is returned unchanged and the new arguments
	 * are ignored; only a new id creates and stores an XmlProduct.
	 */
	public Product addProduct(String id,String description,String notifyUrl,String charger,boolean issub,boolean canSubByMO){
		Product p = productsmap.get(id);
		if(p != null) return p;
		p = new XmlProduct(id,description,notifyUrl,charger,issub,canSubByMO);
		productsmap.put(id, p);
		if(logger.isInfoEnabled()){
			logger.info("addProduct [success] [id:"+id+"] [desc:"+description+"] [notify:"+notifyUrl+"] "+
					"[charger:"+charger+"] [issub:"+issub+"] [subbymo:"+canSubByMO+"]");
		}
		return p;
	}
	
	public Product getProduct(String productId) {
		return (Product)this.productsmap.get(productId);
	}

	public String getProductDisplayName(String productId) {
		Product p = getProduct(productId);
		if(p == null) return null;
		return p.getDescription();
	}

	public String[] getProductNames() {
		return (String[]) productsmap.keySet().toArray(new String[0]);
	}

	public String getProductNotifyUrl(String productId) {
		Product p = getProduct(productId);
		if(p == null) return null;
		return p.getNotifyUrl();
	}

	public boolean isOrderProduct(String productId) {
		Product p = this.getProduct(productId);
		if(p == null) return false;
		return p.isSubProduct();
	}

	/**
	 * This check and isValidProduct both reduce to isProductExists, so all three give the same
	 * answer for the same id.
	 */
	public boolean isProductConfigExists(String productid) {
		return isProductExists(productid);
	}

	public boolean isProductExists(String productId) {
		return (this.getProduct(productId) != null);
	}

	public boolean isValidProduct(String productid) {
		return this.isProductExists(productid);
	}

	public boolean removeProduct(String productid) {
		if(productsmap.get(productid) == null) return false;
		productsmap.remove(productid);
		if(logger.isInfoEnabled()){
			logger.info("removeProduct ["+productid+"]");
		}
		return true;
	}

	
	/**
	 * Writes a products-list document with one product element per product, holding its
	 * attributes, a properties child, and one operator child per spId with sub and unsub elements.
	 * Triggers are written with only cmd and toicp, so on reload loadFrom gives each of them the
	 * ignoreCase default of true.
	 */
	public void saveTo(OutputStream out) {
		if(watchdogModel){
			if(logger.isDebugEnabled()){
				logger.debug("watchdog model cant save configure");
			}
			return ;
		}
		long startTime = System.currentTimeMillis();
		try{
			DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
			DefaultConfiguration conf = new DefaultConfiguration("products-list","-");
			for(String productid:productsmap.keySet()){
				Product product = (Product)productsmap.get(productid);
				DefaultConfiguration product_root = new DefaultConfiguration("product","-");
				conf.addChild(product_root);
				product_root.setAttribute("id",product.getProductId());
				product_root.setAttribute("notifyUrl",product.getNotifyUrl());
				product_root.setAttribute("description",product.getDescription());
				product_root.setAttribute("isSub",String.valueOf(product.isSubProduct()));
				product_root.setAttribute("charger",product.getCharger());
				product_root.setAttribute("cansubbymo",(product.getCanSubByMO()?"true":"false"));
				DefaultConfiguration propsConf = new DefaultConfiguration("properties","-");
				Enumeration en = product.propertyNames();
				while(en.hasMoreElements()){
					String name = (String)en.nextElement();
					String value = product.getProperty(name,"");
					DefaultConfiguration pc = new DefaultConfiguration("property","-");
					pc.setAttribute("name", name);
					pc.setAttribute("value", value);
					propsConf.addChild(pc);
				}
				product_root.addChild(propsConf);
				String[] spIds = product.getTriggerOperators();
				// Operators come from getTriggerOperators, so every spId holding subscribe or
				// unsubscribe triggers gets an operator element.
				for(int k=0;spIds != null && k < spIds.length;k++){
					DefaultConfiguration op_root = new DefaultConfiguration("operator","-");
					op_root.setAttribute("spid",spIds[k]);
					product_root.addChild(op_root);				
					Trigger[] subTriggers = product.getSubTriggers(spIds[k]);
					for(int j=0;subTriggers != null && j<subTriggers.length;j++){
						DefaultConfiguration status_root = new DefaultConfiguration("sub","-");
						op_root.addChild(status_root);
						
						status_root.setAttribute("cmd",subTriggers[j].getCmd());
						status_root.setAttribute("toicp",subTriggers[j].getToicp());
					}
					
					Trigger[] unsubTriggers = product.getUnSubTriggers(spIds[k]);
					for(int j=0;unsubTriggers != null && j<unsubTriggers.length;j++){
						DefaultConfiguration status_root = new DefaultConfiguration("unsub","-");
						op_root.addChild(status_root);
						
						status_root.setAttribute("cmd",unsubTriggers[j].getCmd());
						status_root.setAttribute("toicp",unsubTriggers[j].getToicp());
					}
				}
				
			}
			try {
				// Serialization errors are printed here and not rethrown, so the method still
				// returns normally.
				serializer.serialize(out, conf);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("product.xml saved [finish] ["+(System.currentTimeMillis()-startTime)+"ms]");
		}
		
	}


	
	/**
	 * Parses into a local map first. Each product element becomes an XmlProduct with its
	 * attributes, its name-value properties, and one trigger for each sub or unsub element under
	 * each operator. A later product with the same id replaces an earlier one. For example, an
	 * operator with spid "A" holding two sub elements leaves two subscribe triggers under "A".
	 */
	public void loadFrom(InputStream input) {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		HashMap<String,Product> tmp_products =new HashMap<String,Product>();
		try {
			Configuration root = builder.build(input);
			Configuration[] productConfs = root.getChildren("product");
			// Returning here skips the swap below, so a document whose product children come back
			// as null keeps the previously loaded set.
			if(productConfs == null) return;
			
			for(int i=0;i<productConfs.length;i++){
				// Missing string attributes become empty strings, and missing flags become false.
				String productid = productConfs[i].getAttribute("id", "");
				String notifyurl = productConfs[i].getAttribute("notifyUrl", "");
				String productdesc = productConfs[i].getAttribute("description", "");
				String charger = productConfs[i].getAttribute("charger", "");
				boolean isSubProduct = productConfs[i].getAttributeAsBoolean("isSub",false);
				boolean cansubbymo = productConfs[i].getAttributeAsBoolean("cansubbymo",false);
				Product product = new XmlProduct(productid,productdesc,notifyurl,charger,isSubProduct,cansubbymo);
				Configuration[] pcs = productConfs[i].getChild("properties").getChildren("property");
				for(int j=0;j<pcs.length;j++){
					String name = pcs[j].getAttribute("name", null);
					String value = pcs[j].getAttribute("value", null);
					// Property entries without a name or a value are skipped rather than stored.
					if(name == null || value == null){
						continue;
					}
					product.setProperty(name, value);
				}
				Configuration[] opConfs = productConfs[i].getChildren("operator");
				if(opConfs != null){
					for(int k=0;k<opConfs.length;k++){
						String spId= opConfs[k].getAttribute("spid");
						
						Configuration[] subConfs = opConfs[k].getChildren("sub");
						if(subConfs != null){
							for(int j=0;j<subConfs.length;j++){
								String cmd = subConfs[j].getAttribute("cmd","");
								String toicp = subConfs[j].getAttribute("toicp","");
								// Triggers ignore case unless the element sets ignoreCase to
								// false.
								boolean ignoreCase  = subConfs[j].getAttributeAsBoolean("ignoreCase", true);
								product.addSubTrigger(spId,ExactTrigger.getTrigger(cmd,toicp,ignoreCase));
							}
						}
						Configuration[] unsubConfs = opConfs[k].getChildren("unsub");
						if(unsubConfs != null){
							for(int j=0;j<unsubConfs.length;j++){
								String cmd = unsubConfs[j].getAttribute("cmd","");
								String toicp = unsubConfs[j].getAttribute("toicp","");
								boolean ignoreCase  = unsubConfs[j].getAttributeAsBoolean("ignoreCase", true);
								product.addUnSubTrigger(spId,ExactTrigger.getTrigger(cmd,toicp,ignoreCase));
							}
						}
						
					}
				}
				
				
				tmp_products.put(productid, product);
				
			}
			
		} catch (SAXException e) {
			logger.warn("load from product configfile failure parse xml error");
			e.printStackTrace();
			return;
		} catch (IOException e) {
			logger.warn("load from product configfile failure io exception");
			e.printStackTrace();
			return;
		} catch (ConfigurationException e) {
			logger.warn("load from product configfile failure configure exception");
			e.printStackTrace();
			return;
		}
		// This line is reached only after a complete parse; a caught error leaves the current
		// set in place.
		productsmap = Collections.synchronizedMap(tmp_products);
		
		if(logger.isDebugEnabled()){
			logger.debug("product.xml load [success] ["+(System.currentTimeMillis()-startTime)+"ms]");
		}
	}


	/**
	 * Does nothing without a config file or in watchdog mode. Otherwise it renames the current
	 * file to its name plus ".bak" and a yyyyMMddHHmm timestamp, then serializes into memory
	 * before recreating the file.
	 */
	public void save() {
		if(configFile == null){
			if(logger.isDebugEnabled()){
				logger.debug("config file is null,cant save");
			}
			return;
		}
		if(watchdogModel){
			if(logger.isDebugEnabled()){
				logger.debug("watchdog model cant save configure");
			}
			return;
		}
		try {
			File f = new File(configFile);
			SimpleDateFormat formatter=new SimpleDateFormat ("yyyyMMddHHmm");
			f.renameTo(new File(configFile+".bak"+formatter.format(new Date())));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The watchdog case has already returned above, so saveTo always serializes here.
			this.saveTo(bout);
			FileOutputStream out = new FileOutputStream(configFile);
			out.write(bout.toByteArray());
			out.close();
		} catch (Exception e) {
			if(logger.isDebugEnabled()){
				logger.debug("saveTo "+configFile+" error! "+e.getMessage());
			}
			e.printStackTrace();
		}
	}


	/**
	 * Reloads through loadFrom; failures to open or close the file are logged at debug and
	 * printed, and the map keeps its earlier contents.
	 */
	public void load() {
		if(configFile == null){
			if(logger.isDebugEnabled()){
				logger.debug("config file is null,cant load");
			}
			return;
		}
		try {
			FileInputStream in = new FileInputStream(configFile);
			try{
				loadFrom(in);
			}finally{
				in.close();
			}
		} catch (Exception e) {
			if(logger.isDebugEnabled()){
				logger.debug("loadfrom "+configFile+" error! "+e.getMessage());
			}
			e.printStackTrace();
		}
		
	}


	/**
	 * Called by the file watcher; it reloads only while watchdogModel is true, so turning that off
	 * after init makes later notifications do nothing.
	 */
	public void fileChanged(File file) {
		if(logger.isDebugEnabled()){
			logger.debug("file changged "+configFile+" ,load");
		}
		if(watchdogModel) load();
	}

}
