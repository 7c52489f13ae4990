/*
 * Holds promotion rules in memory, loads and saves them as a configuration file, and applies them
 * to outgoing MT messages as an MTFilter. Four kinds of item share one map: general rules, spec
 * rules, product groups and operation items. A general rule points at a product group through its
 * pgid and at an operation item through its operid. For each filtered message, promotionDo first
 * walks the spec rules: a spec rule with any one matching field leaves the message untouched.
 * Otherwise general rules are tried in list order through validateMtGi, and the first one that
 * fully matches applies its operation: it edits the text in place, sends an extra message through
 * the gateway after a delay, or drops the message by throwing PromotionDelException. setConfigFile
 * must be called before init, and setDefaultMTGateway before any ADD or REPLACE rule fires.
 */
package com.brivavex.ms.server.logic.promotion.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.client.mt.concrete.DefaultMTGateway;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.PromotionDelException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.channel.concrete.ChannelManagerImpl;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.promotion.GeneralItem;
import com.brivavex.ms.server.logic.promotion.OperationItem;
import com.brivavex.ms.server.logic.promotion.ProductGroupItem;
import com.brivavex.ms.server.logic.promotion.PromotionManager;
import com.brivavex.ms.server.logic.promotion.SpecItem;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Serves two callers: administration code uses the add, get, update and delete methods, and the MT
 * pipeline calls doMTFilter, which leads into promotionDo.
 */
public class PromotionManagerImpl implements PromotionManager, MTFilter {

	/**
	 * Raw ArrayList values, one per key below, so each typed getter and loop needs an unchecked
	 * cast. A key with no entry is different from an empty list: the getters then return null, and
	 * the delete methods report success.
	 */
	protected HashMap<String, ArrayList> promotionMap = new HashMap<String, ArrayList>();
	/**
	 * These four key strings are also the XML element names that loadFrom reads and saveTo writes,
	 * so renaming one changes the file format.
	 */
	protected String generalKey = "generalrule";
	protected String specKey = "specrule";
	protected String actionKey = "actionop";
	protected String productgroupKey = "productgroup";
	protected String configFile;
	
	protected DefaultMTGateway defaultMTGateway;
	protected Logger logger = Logger.getLogger("server.logic.promotion");
	/**
	 * Reassigned from MobileRegionManager.getInstance() at the start of promotionDo and
	 * validateMtGi rather than once at init.
	 */
	MobileRegionManager mobilerm;
	
	
	/**
	 * Published by init only after loading ends, so getInstance returns null until init has run.
	 */
	private static PromotionManagerImpl m_self = null;
    public static PromotionManagerImpl getInstance() { return m_self; }
	
	/**
	 * Loads rules from configFile when one is set. A load exception is logged and swallowed, so
	 * the instance still starts with whatever the map holds. The success message is logged whether
	 * or not loading worked.
	 */
	public void init() {
		
		if (configFile == null && logger.isInfoEnabled()){
			logger.info("init failure! configFile is null!");
		}
		
		if (configFile != null) {
            try{
                loadFrom(configFile);
            }catch(Exception e){
            		if (logger.isInfoEnabled()){
	            		logger.info("load from configFile failure");
            		}
            }
        }
		
		if(logger.isInfoEnabled()){
			logger.info("load from configFile success");
		}
		// Runs even when configFile is null or loading failed, so the instance is always published
		// once init is called.
		m_self = this;
	}
	
	/**
	 * Returns the live list held in the map, not a copy, or null if the key was never filled;
	 * callers that change it change the rules.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<GeneralItem> getGeList() {
		return promotionMap.get(generalKey);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<SpecItem> getSpList() {
		return promotionMap.get(specKey);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<OperationItem> getOpList() {
		return promotionMap.get(actionKey);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<ProductGroupItem> getPgList(){
		return promotionMap.get(productgroupKey);
	}
	
	/**
	 * Creates the general-rule list on first use. The item is appended with no duplicate-id check,
	 * so a repeated giid stays in the list, and lookups by id return the earliest entry.
	 */
	@SuppressWarnings("unchecked")
	public GeneralItem addGeneralItem(GeneralItem gi){
		ArrayList<GeneralItem> list = getGeList();
		if(list == null){
			list = new ArrayList<GeneralItem>();
			promotionMap.put(generalKey, list);
		}
		
		list.add(gi);
		
		if(logger.isInfoEnabled()){
			logger.info("add GeneralItem " + format(gi));
		}
		
		return gi;
	}
	
	/**
	 * Same lazy-create-then-append pattern as addGeneralItem, for the actionop list.
	 */
	@SuppressWarnings("unchecked")
	public OperationItem addOperationItem(OperationItem oi){
		ArrayList<OperationItem> list = getOpList();
		if(list == null){
			list = new ArrayList<OperationItem>();
			promotionMap.put(actionKey, list);
		}
		
		list.add(oi);
		
		if(logger.isInfoEnabled()){
			logger.info("add OperationItem " + format(oi));
		}
		
		return oi;
	}
	
	/**
	 * Same lazy-create-then-append pattern, for the productgroup list.
	 */
	@SuppressWarnings("unchecked")
	public ProductGroupItem addProductGroupItem(ProductGroupItem pg){
		ArrayList<ProductGroupItem> list = getPgList();
		if(list == null){
			list = new ArrayList<ProductGroupItem>();
			promotionMap.put(productgroupKey, list);
		}
		
		list.add(pg);
		
		if(logger.isInfoEnabled()){
			logger.info("add ProductGroupItem " + format(pg));
		}
		
		return pg;
	}
	
	/**
	 * Same lazy-create-then-append pattern, for the specrule list.
	 */
	@SuppressWarnings("unchecked")
	public SpecItem addSpecItem(SpecItem si){
		ArrayList<SpecItem> list = getSpList();
		if(list == null){
			list = new ArrayList<SpecItem>();
			promotionMap.put(specKey, list);
		}
		
		list.add(si);
		
		if(logger.isInfoEnabled()){
			logger.info("add SpecItem " + format(si));
		}
		
		return si;
	}
	
	/**
	 * Removes only the first item whose giid equals the argument. It returns true when no list
	 * exists at all, and false when a list exists but holds no such id. Returning right after
	 * list.remove ends the iteration, so the iterator is never advanced over the changed list.
	 */
	@SuppressWarnings("unchecked")
	public boolean delGeneralItem(String giid){
		ArrayList<GeneralItem> list = getGeList();
		if(list == null){
			return true;
		}
		
		Iterator<GeneralItem> it = list.iterator();
		while(it.hasNext()){
			GeneralItem item = it.next();
			// A null giid on a stored item throws here. Items built by loadFrom get an empty
			// string instead.
			if(item.getGiid().equals(giid)){
				list.remove(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rules as delGeneralItem, keyed on oiid.
	 */
	@SuppressWarnings("unchecked")
	public boolean delOperationItem(String oiid){
		ArrayList<OperationItem> list = getOpList();
		if(list == null){
			return true;
		}
		
		Iterator<OperationItem> it = list.iterator();
		while(it.hasNext()){
			OperationItem item = it.next();
			if(item.getOiid().equals(oiid)){
				list.remove(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rules as delGeneralItem, keyed on pgid.
	 */
	@SuppressWarnings("unchecked")
	public boolean delProductGroupItem(String pgid){
		ArrayList<ProductGroupItem> list = getPgList();
		if(list == null){
			return true;
		}
		
		Iterator<ProductGroupItem> it = list.iterator();
		while(it.hasNext()){
			ProductGroupItem item = it.next();
			if(item.getPgid().equals(pgid)){
				list.remove(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rules as delGeneralItem, keyed on siid.
	 */
	@SuppressWarnings("unchecked")
	public boolean delSpecItem(String siid){
		ArrayList<SpecItem> list = getSpList();
		if(list == null){
			return true;
		}
		
		Iterator<SpecItem> it = list.iterator();
		while(it.hasNext()){
			SpecItem item = it.next();
			if(item.getSiid().equals(siid)){
				list.remove(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear search that returns the first item with an equal giid. It returns null both when the
	 * list is absent and when no item matches.
	 */
	@SuppressWarnings("unchecked")
	public GeneralItem getGeneralItem(String giid){
		ArrayList<GeneralItem> list = getGeList();
		if(list == null){
			return null;
		}
		
		for (GeneralItem item : list){
			if(item.getGiid().equals(giid)){
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Exact match on the product group id. It returns null when no general list exists and an
	 * empty array when nothing matches, so callers must handle both.
	 */
	@SuppressWarnings("unchecked")
	public GeneralItem[] getGeneralItemsByPG(String pg) {
		ArrayList<GeneralItem> list = getGeList();
		if ( list == null ){ return null; }
		
		ArrayList<GeneralItem> returnlist = new ArrayList<GeneralItem>();
		for (GeneralItem item : list) {
			if ( item.getProductgroupid().equals(pg) ) { returnlist.add(item); }
		}
		return returnlist.toArray(new GeneralItem[0]);
	}
	
	/**
	 * Despite the parameter name, this tests whether prov occurs as a substring of each rule's
	 * product group id. For example, prov "gd" selects rules whose pgid is "gd_music" or "xgd".
	 */
	@SuppressWarnings("unchecked")
	public GeneralItem[] getGeneralItemsByProv(String prov) {
		ArrayList<GeneralItem> list = getGeList();
		if ( list == null ){ return null; }
		
		ArrayList<GeneralItem> returnlist = new ArrayList<GeneralItem>();
		for (GeneralItem item : list) {
			if ( item.getProductgroupid().indexOf(prov) >= 0 ) { returnlist.add(item); }
		}
		return returnlist.toArray(new GeneralItem[0]);
	}
	
	/**
	 * toArray gives a new array, but its elements are the stored items themselves, so changing one
	 * changes the live rule.
	 */
	@SuppressWarnings("unchecked")
	public GeneralItem[] getGeneralItems(){
		ArrayList<GeneralItem> list = getGeList();
		if(list == null){
			return null;
		}
		return list.toArray(new GeneralItem[0]);
	}
	
	/**
	 * Linear search by oiid. validateMtGi uses it to resolve a general rule's operid on every
	 * filtered message.
	 */
	@SuppressWarnings("unchecked")
	public OperationItem getOperationItem(String oiid){
		ArrayList<OperationItem> list = getOpList();
		if(list == null){
			return null;
		}
		
		for (OperationItem item : list){
			if(item.getOiid().equals(oiid)){
				return item;
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public OperationItem[] getOperationItems(){
		ArrayList<OperationItem> list = getOpList();
		if(list == null){
			return null;
		}
		
		return list.toArray(new OperationItem[0]);
	}
	
	/**
	 * Linear search by pgid. validateMtGi dereferences its result without a null check, so a rule
	 * whose pgid has no product group throws there.
	 */
	@SuppressWarnings("unchecked")
	public ProductGroupItem getProductGroupItem(String pgid){
		ArrayList<ProductGroupItem> list = getPgList();
		if(list == null){
			return null;
		}
		
		for (ProductGroupItem item : list){
			if(item.getPgid().equals(pgid)){
				return item;
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public ProductGroupItem[] getProductGroupItems(){
		ArrayList<ProductGroupItem> list = getPgList();
		if(list == null){
			return null;
		}
		
		return list.toArray(new ProductGroupItem[0]);
	}
	
	@SuppressWarnings("unchecked")
	public SpecItem getSpecItem(String siid){
		ArrayList<SpecItem> list = getSpList();
		if(list == null){
			return null;
		}
		
		for (SpecItem item : list){
			if(item.getSiid().equals(siid)){
				return item;
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public SpecItem[] getSpecItems(){
		ArrayList<SpecItem> list = getSpList();
		if(list == null){
			return null;
		}
		
		return list.toArray(new SpecItem[0]);
	}

	/**
	 * Copies every field except the id onto the stored item with the same giid, leaving it at its
	 * place in the list. When no such item exists nothing is added, and the method still returns
	 * the argument, so callers cannot tell an update from a miss by the result.
	 */
	public GeneralItem updateGeneralItem(GeneralItem gi) {
		GeneralItem temp = getGeneralItem(gi.getGiid());
		if(temp != null){
			
			if(logger.isInfoEnabled()){
				logger.info("update GeneralItem" + format(gi));
			}
			
			temp.setProductgroupid(gi.getProductgroupid());
			temp.setProductgroupname(gi.getProductgroupname());
			temp.setProvince(gi.getProvince());
			temp.setCity(gi.getCity());
			temp.setChannelcategroy(gi.getChannelcategroy());
			temp.setChannelgroup(gi.getChannelgroup());
            temp.setChannelitem(gi.getChannelitem());
			temp.setFeecategory(gi.getFeecategory());
			temp.setToicp(gi.getToicp());
			temp.setActionitem(gi.getActionitem());
			temp.setActiontype(gi.getActiontype());
			temp.setOperationitem(gi.getOperationitem());
			temp.setSpId(gi.getSpId());
		}
		return gi;
	}

	/**
	 * Same copy-onto-stored-item behaviour as updateGeneralItem, for operation items looked up by
	 * oiid.
	 */
	public OperationItem updateOperationItem(OperationItem oi) {
		OperationItem temp = getOperationItem(oi.getOiid());
		if(temp != null){
			
			if(logger.isInfoEnabled()){
				logger.info("update OperationItem" + format(oi));
			}
			
			temp.setOiname(oi.getOiname());
			temp.setOitype(oi.getOitype());
			temp.setOidelay(oi.getOidelay());
			temp.setMtcontent(oi.getMtcontent());
			temp.setProduct(oi.getProduct());
			temp.setSpid(oi.getSpid());
			temp.setToicp(oi.getToicp());
			temp.setFeetype(oi.getFeetype());
			temp.setActionitem(oi.getActionitem());
			temp.setActiontype(oi.getActiontype());
		}
		return oi;
	}

	/**
	 * Same copy-onto-stored-item behaviour, for product groups looked up by pgid.
	 */
	public ProductGroupItem updateProductGroupItem(ProductGroupItem pg) {
		ProductGroupItem temp = getProductGroupItem(pg.getPgid());
		if(temp != null){
			
			if(logger.isInfoEnabled()){
				logger.info("update ProductGroupItem" + format(pg));
			}
			
			temp.setPgname(pg.getPgname());
			temp.setPattr(pg.getPattr());
			temp.setPgvalue(pg.getPgvalue());
		}
		return pg;
	}

	/**
	 * Same copy-onto-stored-item behaviour, for spec rules looked up by siid.
	 */
	public SpecItem updateSpecItem(SpecItem si) {
		SpecItem temp = getSpecItem(si.getSiid());
		if(temp != null){
			
			if(logger.isInfoEnabled()){
				logger.info("update SpecItem" + format(si));
			}
			
			temp.setSiname(si.getSiname());
			temp.setProduct(si.getProduct());
			temp.setProvince(si.getProvince());
			temp.setCity(si.getCity());
			temp.setToicp(si.getToicp());
			temp.setChannelcategroy(si.getChannelcategroy());
			temp.setChannelgroup(si.getChannelgroup());
			temp.setChannelitem(si.getChannelitem());
			temp.setActionitem(si.getActionitem());
			temp.setActiontype(si.getActiontype());
			temp.setSpId(si.getSpId());
		}
		return si;
	}

	/**
	 * Logs at debug level each time promotionDo hands back the message unchanged.
	 */
	public void unfitLog(MTMessage mt) {
		if (logger.isDebugEnabled()) { 
			logger.debug("Promotion Not Fit Rule! Return MT {"+ mt.toString() +"}");
		}
	}
	
	/**
	 * Applies the rules to one message and returns the message to send on. The original is
	 * returned when a spec rule matches or no general rule matches. validateMtGi's result is
	 * returned when a general rule matches. PromotionDelException is thrown when the matching
	 * rule's operation is DEL or REPLACE.
	 */
	@SuppressWarnings("unchecked")
	public MTMessage promotionDo(MTMessage mt) throws MSException {
		
		// Messages that this class created for ADD and REPLACE carry this property, so they pass
		// straight through if they come back into the filter rather than being promoted again.
		if (mt.getProperty("PromoReturn", "").equals("Fantasy"))	return mt;
		
		mobilerm = MobileRegionManager.getInstance();
		
		// Spec rules act as exclusions. The loop stops at the first field of the first spec rule
		// that matches the message, and the message then bypasses all general rules.
		ArrayList<SpecItem> siAl = promotionMap.get(specKey);
		if ( siAl != null && siAl.size() > 0 ){
			for (int i = 0; i < siAl.size(); i++){
				SpecItem si = siAl.get(i);
				// The region lookup does not depend on the loop index, yet it is repeated for each
				// spec rule. A null region makes the province and city checks below skip.
				MobileRegionManager.RegionItem ri = mobilerm.findRegion(mt.getToMobile().getUserMobile());
				
				// match Product 
				if ( si.getProduct() != null && si.getProduct().length() > 0 && mt.getProduct() != null){
					for (String prod:si.getProducts()){
						if(prod.equals(mt.getProduct())) {
							unfitLog(mt);
							return mt;
						}
					}
				}
				
				// match SPId 
				if ( si.getSpId() != null && si.getSpId().length() > 0 && mt.getSpid() != null) {
					if( si.getSpId().equals(mt.getSpid()) ) {
						unfitLog(mt);
						return mt;
					}
				}
				
				// match Province
				if ( si.getProvince() != null && si.getProvince().length() > 0 && ri != null ) {
					for ( String prov:si.getProvinces() ){
						if ( prov.equals(ri.getProvince()) ){ 
							unfitLog(mt);
							return mt;
						}
					}
				}
				// match City
				if ( si.getCity() != null && si.getCity().length() > 0 && ri != null ) {
					for ( String city:si.getCities() ){
						if ( city.equals(ri.getCity()) ) {
							unfitLog(mt);
							return mt;
						}
					}
				}
				
				// match ICP
				if ( si.getToicp() != null&&si.getToicp().length()>0 && mt.getToicp() != null ) {
					for(String toicp:si.getToicps()){
						if(toicp.equals(mt.getToicp())){
							unfitLog(mt);
							return mt;
						}
					}	
				}
				
				//match Channel
				if( ((si.getChannelcategroy() != null && si.getChannelcategroy().length() > 0) ||(si.getChannelgroup() != null && si.getChannelgroup().length() > 0) ||(si.getChannelitem() != null && si.getChannelitem().trim().length() > 0))&& mt.getChannel() != null){
					String[] getChannel = ChannelManagerImpl.parseChannelStr(mt.getChannel());
					// An unparseable channel ends promotion for this message at once, without
					// trying later spec rules or any general rule, and without the unfit log line.
					if(getChannel == null) {
						 return mt;
					}
					
					if(si.getChannelcategroy() != null && si.getChannelcategroy().length() > 0){
						if(si.getChannelcategroy().equals(getChannel[0])){
							unfitLog(mt);
							return mt;
						}
					}
						
					if(si.getChannelgroup() != null && si.getChannelgroup().length() > 0){
						if(si.getChannelgroup().equals(getChannel[1])){
							unfitLog(mt);
							return mt;
						}
					}
					
					if(si.getChannelitem() != null && si.getChannelitem().length() > 0){
						if(si.getChannelitem().equals(getChannel[2])){
							unfitLog(mt);
							return mt;
						}
					}			
				}
                        
				// match ActionType
				if ( si.getActiontype() != null&&si.getActiontype().length()>0 && mt.getActionType()!=null) {
					if( si.getActiontype().equalsIgnoreCase(mt.getActionType()) ) {
						unfitLog(mt);
						return mt;
					}
				}
				
				// match ActionItem
				if ( si.getActionitem() != null&&si.getActionitem().length()>0 && mt.getActionItem()!=null) {
					if( si.getActionitem().equalsIgnoreCase(mt.getActionItem()) ) {
						unfitLog(mt);
						return mt;
					}
				}
				
			}
		}
		
		// General rules are tried in list order, and the first rule that validateMtGi reports as a
		// match decides the outcome. Rule order in the file therefore sets priority.
		ArrayList<GeneralItem> giAl = promotionMap.get(generalKey);
		if ( giAl != null && giAl.size() > 0 ){
			for (int j = 0; j < giAl.size(); j++) {
				GeneralItem gi = giAl.get(j);
                // An exception from validateMtGi, for instance a missing product group, is logged
                // and turned into a non-match, and the loop goes on to the next rule.
                Hashtable ht = new Hashtable();
                try{ ht = validateMtGi(mt, gi); }
                catch(Exception e) {
                    logger.info("[validateMtGi_error] "+mt.toString(), e);
                    ht.put("one", "false");
                }
                // The "one" entry is the result code: "false" means no match, "three" is DEL,
                // "four" is REPLACE and "true" means the message in "two" is to be sent.
                String b = (String)ht.get("one");
                // DEL drops the message by throwing, and the caller does not send it.
                if(b.equals("three")){
                	if(logger.isInfoEnabled()) { logger.info("Promotion done![Type:DEL] MT {"+ mt.toString() +"}"); }
                	throw new PromotionDelException("Promotion [Type:DEL]: MT {" + mt.toString() + "} is Deleted");
                }
                // REPLACE has already queued a replacement message inside validateMtGi, and the
                // original is then dropped by the same exception type.
                if(b.equals("four")){
                	if(logger.isInfoEnabled()) { logger.info("Promotion done![Type:REPLACE] MT {"+ mt.toString() +"}"); }
                	throw new PromotionDelException("Promotion [Type:REPLACE]: MT {" + mt.toString() + "} is Deleted");
                }
                // Covers INSERT, APPEND and ADD, and also any operation type not named above. The
                // returned message is the same object that was passed in, possibly changed.
                if(b.equals("true")){
                    MTMessage getMt = (MTMessage)ht.get("two");
                    return getMt;
                }
                
            }
        }
		
		// Reached when no spec rule excluded the message and no general rule matched.
		unfitLog(mt);
		return mt;
	}
    
    /**
     * Checks one general rule against the message field by field, failing fast with "one"="false"
     * on the first mismatch. When all checks pass it carries out the rule's operation and reports
     * it through the result codes read by promotionDo. Rule fields that are blank, and message
     * fields that are null, are skipped, so they match anything.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> validateMtGi(MTMessage mt, GeneralItem gi) throws Exception {
        mobilerm = MobileRegionManager.getInstance();
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        
		// A general rule whose operid names no operation item never matches.
		OperationItem oi = getOperationItem(gi.getOperationitem());
		if(oi == null){
			logger.info("[OperationItem_is_null]");
            ht.put("one", "false");
            return ht;
		}
				
		// match Product 
		String products = getProductGroupItem(gi.getProductgroupid()).getPgvalue();
		
		// The product group's value is a "||"-separated product list. For example, "P1||P2" makes
		// the rule match messages whose product is P1 or P2. A blank value or a null message
		// product skips the check.
		if( products != null && products.length() > 0 && mt.getProduct() != null ){
            boolean b = false;
			for(String product:products.split("\\|\\|")){
				if(product.equals(mt.getProduct())){
                    b = true;
				}
			}
            if(!b){
                ht.put("one", "false");
                return ht;
            }
		}

		// match SPId
		if( gi.getSpId() != null && gi.getSpId().length() > 0 && mt.getSpid() != null) {
			// SpId must be equal exactly, with case counting.
			if( !gi.getSpId().equals(mt.getSpid()) ){
                ht.put("one", "false");
                return ht;
            }
		}
		
		// A null region, meaning the number was not found, skips both the province and the city
		// checks, so such numbers pass them.
		MobileRegionManager.RegionItem ri = mobilerm.findRegion( mt.getToMobile().getUserMobile() );
		
		// match Province
		if( gi.getProvince() != null && gi.getProvince().length() > 0 && ri != null  ){
            boolean b = false;
			for(String province:gi.getProvinces()){
                // The region's province is converted with ConvertProvChnNameToEnName before
                // comparing, so rule provinces must be written in the form that conversion
                // returns.
                if( province.equals( MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince()) ) ){
                    b = true;
				}
			}
            if(!b){
                ht.put("one", "false");
                return ht;
            }
		}
		
		// match City
		if( gi.getCity() != null && gi.getCity().length() > 0 && ri != null ) {
            boolean b = false;
			// A city field with no "!" is an include list: the region's city must be among
			// getCities(). With a "!" anywhere in it, the field is an exclude list: the rule fails
			// when the region's city is among getCities().
			if ( gi.getCity().indexOf("!") < 0 ){
				for( String city:gi.getCities() ){
					if( city.equals(ri.getCity()) ){
                        b = true;
					}
				}
				
                if(!b){
                    ht.put("one", "false");
                    return ht;
                }
			}
			else {
				for( String city : gi.getCities() ){
					if( city.equals(ri.getCity()) ){
                        b = true;
					}
				}
				
                if( b ){
                    ht.put("one", "false");
                    return ht;
                }
			}
		}
		
		// match Channel
		if( ((gi.getChannelcategroy() != null && gi.getChannelcategroy().length() > 0) ||(gi.getChannelgroup() != null && gi.getChannelgroup().length() > 0) ||(gi.getChannelitem() != null && gi.getChannelitem().trim().length() > 0)) && mt.getChannel() != null ){
			// When a channel criterion is set and the channel cannot be parsed, the rule fails; in
			// the spec loop this ends promotion entirely.
			String[] getChannel = ChannelManagerImpl.parseChannelStr(mt.getChannel());
			
			if(getChannel == null) {
                ht.put("one", "false");
                return ht;
		    }
			
			// Each of the three channel parts is required separately, so a rule may constrain only
			// the category, only the group, only the item or any mix.
			if( gi.getChannelcategroy() != null && gi.getChannelcategroy().trim().length() > 0 ){
			    if(!gi.getChannelcategroy().equals(getChannel[0])) {
                    ht.put("one", "false");
                    return ht;
				}
			}
			
			if( gi.getChannelgroup() != null && gi.getChannelgroup().trim().length() > 0 ){
			    if(!gi.getChannelgroup().equals(getChannel[1])) {
                    ht.put("one", "false");
                    return ht;
				}
			}
				
			if( gi.getChannelitem() != null && gi.getChannelitem().trim().length() > 0 ){
				if(!gi.getChannelitem().equals(getChannel[2])) {
                    ht.put("one", "false");
                    return ht;
				}
			}
			
			
		}

		// match ICP
		if( gi.getToicp() != null&&gi.getToicp().length()>0 && mt.getToicp() != null ) {
            boolean b = false;
			// Matches when the message's toicp equals any entry of the rule's toicp list.
			for(String toicp:gi.getToicps()){
				if( toicp.equals(mt.getToicp()) ) {
                    b = true;
                }
			}
			
			if(!b) {
                ht.put("one", "false");
                return ht;
            }
		}
		
		// match ActionItem 
		if ( gi.getActionitem() != null&&gi.getActionitem().length()>0 && mt.getActionItem()!=null) {
			// ActionItem and ActionType are compared ignoring case, so "Sub" and "SUB" match.
			if( !gi.getActionitem().equalsIgnoreCase(mt.getActionItem()) ){
                ht.put("one", "false");
                return ht;
            }
		}
		
		// match ActionType
		if ( gi.getActiontype() != null&&gi.getActiontype().length()>0 && mt.getActionType()!=null) {
			// Last filter check. Everything after this line runs only for a fully matching rule.
			if( !gi.getActiontype().equalsIgnoreCase(mt.getActionType()) ){
                ht.put("one", "false");
                return ht;
            }
		}
		
		// DEL leaves the message unchanged and signals promotionDo to throw.
		if(oi.getOitype().equals("DEL")){
			ht.put("one", "three");
            return ht;
		}
		
		// APPEND picks one of several "||"-separated candidate texts to add to the end of the
		// message. It then falls through to the "true" result, so the changed original is what
		// gets sent.
		if(oi.getOitype().equals("APPEND") && mt.getContent() != null ){
			// A blank mt attribute splits to one empty candidate, which appends nothing.
			String[] getMtAdd = oi.getMtcontent().split("\\|\\|");
            int tempNum = 0;
			if(getMtAdd != null && getMtAdd.length > 0){
				float getmoney = mt.getFeePrice() / 100.0F;
				char[] mtchar = mt.getContentAsString().toCharArray();
                StringBuffer sb = new StringBuffer();
                sb.append(mtchar);
				// Keeps the last candidate that fits within maxLen together with the message and
				// is at least as long as the candidate just before it in the list. For example,
				// with a 50-character message, maxLen 69 and candidates of 10, 30 and 15
				// characters: the 10 fits, the 30 gives 80 and is too long, and the 15 fits but is
				// shorter than 30. So the 10 is kept.
				for(int n = 0 ; n < getMtAdd.length; n++){
                    String getcontent = getMtAdd[n];
					char[] oichar = getcontent.toCharArray();
                    int maxLen = 69;
                    if(MTTextMessage.isASCII(mt.getContentAsString()) &&(MTTextMessage.isASCII(getMtAdd[n]))){
                        maxLen = 138;
                    }
					// maxLen is 69 characters, or 138 when both the message and this candidate are
					// ASCII. Each candidate rebuilds the buffer from the original message, so at
					// most one candidate ends up appended.
					if((mtchar.length+oichar.length) <= maxLen && tempNum<=oichar.length){
                        sb = new StringBuffer();
                        sb.append(mtchar);
						sb.append(oichar);
                    }
                    tempNum = oichar.length;
				}
                // When no candidate fits, the buffer still holds only the original text, and the
                // content is written back unchanged.
                mt.setContent(sb.toString().getBytes(),mt.getContentEncoding());
			}
			// Non-blank toicp, actionitem, spid and product on the operation overwrite those
			// fields on the message being sent.
			if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){
				mt.setToicp(oi.getToicp());
			}
			if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
				mt.setActionItem(oi.getActionitem());
			}
			if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
				mt.setSpid(oi.getSpid());
			}
			if(oi.getProduct() != null && oi.getProduct().trim().length() > 0){
				mt.setProduct(oi.getProduct());
			}
		}
		
		// ADD leaves the original message unchanged and sends an extra message through the
		// gateway. It then falls through to the "true" result, so both messages go out.
		if(oi.getOitype().equals("ADD")){
			// The delay in ms is 5000 by default. Any configured value other than -1 is taken as
			// seconds: delay 3 gives 3000 ms, and delay 0 sends with no delay.
			int myDelay = 5000;
			if ( oi.getOidelay() != -1 ) { 
				myDelay = oi.getOidelay() * 1000;
			}
			// The mt attribute is "text" for a plain text message, or "text||second" for a Wap
			// push. The second part goes to the MTWapushMessage constructor, and the first is used
			// as its text argument.
			String [] getMtContent = oi.getMtcontent().split("\\|\\|");
			if(getMtContent != null ){
				float getmoney = mt.getFeePrice() / 100.0F;
				String getcontent = getMtContent[0];
				if(getMtContent.length > 1){
					
					String getFeeCategory = mt.getFeeCategory();
					if (oi.getFeetype() != null && oi.getFeetype().trim().length() > 0) {
						getFeeCategory = oi.getFeetype();
					}
					
					// The Wap push inherits the original's addresses, product and channel. The fee
					// category is replaced by the operation's feetype when that is non-blank.
					MTWapushMessage message = new MTWapushMessage(mt.getSpid(), mt.getToicp(), mt.getToMobile(), mt.getFeeMobile(), mt.getProduct(), getFeeCategory, mt.getChannel(), getMtContent[1], getcontent);	
					// Marks the new message so that promotionDo returns it unchanged if it passes
					// through this filter.
					message.setProperty("PromoReturn", "Fantasy");
					if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){
						message.setToicp(oi.getToicp());
					}
					// The action item is first copied from the original and then overwritten by
					// the operation's action item when that is non-blank.
					message.setActionItem(mt.getActionItem());
					if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
						message.setActionItem(oi.getActionitem());
					} else {
						message.setActionItem(mt.getActionItem());	
					}
					
					if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
						message.setSpid(oi.getSpid());
					}
					
					if(oi.getProduct() != null && oi.getProduct().trim().length() > 0) {
						message.setProduct(oi.getProduct());
					}
					
					// Copies link, fee and routing data from the original so the extra message is
					// billed and routed like it.
					message.setLinkId(mt.getLinkId());
					message.setFeeCode(mt.getFeeCode());
					message.setActionType(mt.getActionType());
					message.setSpCode(mt.getSpCode());
					message.setNode(mt.getNode());
					message.setFeePrice(mt.getFeePrice());
					message.setChannel(mt.getChannel());
					message.setFeeType(mt.getFeeType());
					defaultMTGateway.send(message, myDelay);
				}
				else{
					
					String getFeeCategory = mt.getFeeCategory();
					if (oi.getFeetype() != null && oi.getFeetype().trim().length() > 0) {
						getFeeCategory = oi.getFeetype();
					}
					
					// Text variant of the extra message. Unlike the Wap push branch it does not
					// call setChannel or setFeeType after construction, and relies on the channel
					// passed to the constructor.
					MTTextMessage message = new MTTextMessage(mt.getSpid(), mt.getToicp(), mt.getProduct(), getFeeCategory, mt.getChannel(), mt.getToMobile(), mt.getFeeMobile(), getcontent);
					message.setProperty("PromoReturn", "Fantasy");
					if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){				
						message.setToicp(oi.getToicp());
					}
					message.setActionItem(mt.getActionItem());
					if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
						message.setActionItem(oi.getActionitem());
					} else {
						message.setActionItem(mt.getActionItem());	
					}
					if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
						message.setSpid(oi.getSpid());
					}
					
					if(oi.getProduct() != null && oi.getProduct().trim().length() > 0) {
						message.setProduct(oi.getProduct());
					}
					
					message.setLinkId(mt.getLinkId());
					message.setFeeCode(mt.getFeeCode());
					message.setActionType(mt.getActionType());
					message.setSpCode(mt.getSpCode());
					message.setNode(mt.getNode());
					message.setFeePrice(mt.getFeePrice());
					defaultMTGateway.send(message, myDelay);
				}
			}
		}
		
		// REPLACE sends a new message, marked so it is not promoted again, and then returns "four"
		// so that promotionDo throws and the original is not sent.
		if(oi.getOitype().equals("REPLACE")){
			// The default delay here is 1000 ms rather than ADD's 5000. A configured delay is
			// again taken as seconds.
			int myDelay = 1000;
			if ( oi.getOidelay() != -1 ){ 
				myDelay = oi.getOidelay() * 1000;
			}
			String [] getMtContent = oi.getMtcontent().split("\\|\\|");
			if(getMtContent != null ){
				float getmoney = mt.getFeePrice() / 100.0F;
				// The whole mt attribute, including any "||" and second part, becomes the text of
				// the new message.
				String getcontent = oi.getMtcontent();
				// The original's content is overwritten too, although promotionDo then throws
				// rather than returning it.
				mt.setContent( getcontent.getBytes(), mt.getContentEncoding() );
				if( getMtContent.length > 1 ){

					String getFeeCategory = mt.getFeeCategory();
					if (oi.getFeetype() != null && oi.getFeetype().trim().length() > 0) {
						getFeeCategory = oi.getFeetype();
					}
					
					MTWapushMessage message = new MTWapushMessage(mt.getSpid(), mt.getToicp(), mt.getToMobile(), mt.getFeeMobile(), mt.getProduct(), getFeeCategory, mt.getChannel(), getMtContent[1], getcontent);
					message.setProperty("PromoReturn", "Fantasy");
					if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){
						message.setToicp(oi.getToicp());
					}
					message.setActionItem(mt.getActionItem());
					if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
						message.setActionItem(oi.getActionitem());
					} else {
						message.setActionItem(mt.getActionItem());	
					}
					
					if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
						message.setSpid(oi.getSpid());
					}
					
					if(oi.getProduct() != null && oi.getProduct().trim().length() > 0) {
						message.setProduct(oi.getProduct());
					}
					
					message.setLinkId(mt.getLinkId());
					message.setFeeCode(mt.getFeeCode());
					message.setActionType(mt.getActionType());
					message.setSpCode(mt.getSpCode());
					message.setNode(mt.getNode());
					message.setFeePrice(mt.getFeePrice());
					message.setChannel(mt.getChannel());
					defaultMTGateway.send(message, myDelay);
				}
				else{
					
					String getFeeCategory = mt.getFeeCategory();
					if (oi.getFeetype() != null && oi.getFeetype().trim().length() > 0) {
						getFeeCategory = oi.getFeetype();
					}
						
					MTTextMessage message = new MTTextMessage(mt.getSpid(), mt.getToicp(), mt.getProduct(), getFeeCategory, mt.getChannel(), mt.getToMobile(), mt.getFeeMobile(), getcontent);
					message.setProperty("PromoReturn", "Fantasy");
					if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){
						message.setToicp(oi.getToicp());
					}
					message.setActionItem(mt.getActionItem());
					if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
						message.setActionItem(oi.getActionitem());
					} else {
						message.setActionItem(mt.getActionItem());	
					}
					
					if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
						message.setSpid(oi.getSpid());
					}
					
					if(oi.getProduct() != null && oi.getProduct().trim().length() > 0) {
						message.setProduct(oi.getProduct());
					}
					
					message.setLinkId(mt.getLinkId());
					message.setFeeCode(mt.getFeeCode());
					message.setActionType(mt.getActionType());
					message.setSpCode(mt.getSpCode());
					message.setNode(mt.getNode());
					message.setFeePrice(mt.getFeePrice());
					defaultMTGateway.send(message, myDelay);
				}
			}
            // Returned whether or not a message was sent above, so a matching REPLACE rule always
            // drops the original.
            ht.put("one", "four");
            return ht;
		}
		
		// Collects diagnostic text for the INSERT log line below. It stays empty for other
		// operation types.
		StringBuffer sbb = new StringBuffer();
		
		// match FeeCategory and insert the operation content
		if ( oi.getOitype().equals("INSERT") && mt.getContent() != null && mt.getFeeCategory() != null){
			// INSERT needs the general rule's own fee category to be non-blank. It matches when
			// that category is "all" or equals the message's category ignoring case, and otherwise
			// the rule fails.
			sbb.append( "[gi_Feecategory:" + gi.getFeecategory() + "] [oi_Mtcontent:" + oi.getMtcontent() + "]" );
			if(gi.getFeecategory() != null && gi.getFeecategory().trim().length()>0){
				if( gi.getFeecategory().equalsIgnoreCase("all") || mt.getFeeCategory().equalsIgnoreCase(gi.getFeecategory())){
					if ( oi.getMtcontent() != null ){
						float getmoney = mt.getFeePrice() / 100.0F;
						String getcontent = oi.getMtcontent();
						// $FEE$ becomes the fee price divided by 100 as a float, followed by 元.
						// For example, a fee price of 200 gives "2.0元".
						if( getcontent.indexOf("$FEE$") >= 0 ){
							getcontent = getcontent.replace("$FEE$", String.valueOf(getmoney)+"元");
						}
						char[] mtchar = mt.getContentAsString().toCharArray();
						char[] oichar = getcontent.toCharArray();

                        StringBuffer sb = new StringBuffer();
                        int maxLen = 69;
                        // The ASCII test looks at the text after $FEE$ is replaced.
                        if(MTTextMessage.isASCII(mt.getContentAsString()) &&(MTTextMessage.isASCII(getcontent))){
                            maxLen = 138;
                        }
                        // When the message and the insert text together exceed maxLen, the message
                        // is cut so that the insert still fits whole. For example, a 60-character
                        // message with a 20-character insert and maxLen 69 keeps 49 characters of
                        // the message, for 69 in total. An insert longer than maxLen makes n
                        // negative, the append throws, and promotionDo treats the rule as a
                        // non-match.
                        if((mtchar.length + oichar.length) > maxLen){
                            int n = maxLen - oichar.length;
                            sb.append(mtchar, 0, n);
                        }
                        else{
                            sb.append(mtchar);
                        }
						sb.append(oichar);

                        
						sbb.append(" [mtchar_length:" + mtchar.length + "] [oichar_length:" + oichar.length + "]");
						mt.setContent(sb.toString().getBytes(), mt.getContentEncoding());
					}
					// The operation's non-blank routing fields replace those on the message, as in
					// APPEND.
					if(oi.getToicp() != null&&oi.getToicp().trim().length()>0){
						mt.setToicp(oi.getToicp());
					}
					if(oi.getActionitem() != null&&oi.getActionitem().trim().length()>0 ){
						mt.setActionItem(oi.getActionitem());
					}
					if(oi.getSpid() != null&&oi.getSpid().trim().length()>0 ){
						mt.setSpid(oi.getSpid());
					}
					if(oi.getProduct() != null && oi.getProduct().trim().length() > 0) {
						mt.setProduct(oi.getProduct());
					}
				}
				else{
                    // Fee category mismatch. The rule fails, and promotionDo moves on to the next
                    // general rule.
                    ht.put("one", "false");
                    return ht;
				}
			}
			else{
                // A blank fee category on the rule makes INSERT rules never match.
                ht.put("one", "false");
                return ht;
			}
		}
    
		// The INSERT log line adds the collected fee-category and length details.
		if(logger.isInfoEnabled()) { 
    		if ( oi.getOitype().equals("INSERT") ){
    			logger.info("MTFilter done![Type:"+ oi.getOitype() + "] MT {" + mt.toString() + "}" + sbb.toString());
    		}
    		else{
    			logger.info("MTFilter done![Type:"+ oi.getOitype() + "] MT {"+ mt.toString() +"}");
    		}
        }
        // Success result for INSERT, APPEND, ADD and any unrecognised operation type.
        ht.put("one", "true");
        ht.put("two", mt);
		return ht;
    }
	
	/**
	 * Parses the file and rebuilds the map from its generalrule, specrule, productgroup and
	 * actionop child elements. Missing attributes default to empty strings, which keeps the lookup
	 * code's equals calls off null.
	 */
	public void loadFrom(String input) throws Exception{
		
		long startTime = System.currentTimeMillis();
		boolean isNull = true;
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);
		
		// The map is cleared before any item is built. A failure partway through therefore leaves
		// only the kinds parsed so far, and the previous rules are lost.
		promotionMap.clear();
		
		Configuration[] rulegroupConfs = root.getChildren(generalKey);
		// A list is put in the map whenever getChildren returns an array, so a kind with no
		// elements may still get an empty list rather than no key.
		if(rulegroupConfs != null) {
			ArrayList<GeneralItem> l = new ArrayList<GeneralItem>();
			promotionMap.put(generalKey, l);
			
			for(int i = 0; i < rulegroupConfs.length; i++){
				GeneralItem gi = new GeneralItem();
				// Item ids come straight from the file and are not checked for duplicates or
				// blanks.
				String giid = rulegroupConfs[i].getAttribute("id", "");
				gi.setGiid( giid );
				gi.setProductgroupname( rulegroupConfs[i].getAttribute("pgname", "") );
				gi.setProductgroupid( rulegroupConfs[i].getAttribute("pgid", "") );
				gi.setProvince( rulegroupConfs[i].getAttribute("province", "") );
				gi.setCity( rulegroupConfs[i].getAttribute("city", "") );
				gi.setChannelcategroy( rulegroupConfs[i].getAttribute("channelcategory", "") );
				gi.setChannelgroup( rulegroupConfs[i].getAttribute("channelgroup", "") );
			    gi.setChannelitem( rulegroupConfs[i].getAttribute("channelitem", "") );
				gi.setFeecategory( rulegroupConfs[i].getAttribute("feecategory", "") );
                gi.setToicp( rulegroupConfs[i].getAttribute("toicp", "") );
                gi.setActiontype( rulegroupConfs[i].getAttribute("actiontype", "") );
				gi.setActionitem( rulegroupConfs[i].getAttribute("actionitem", "") );
				gi.setOperationitem( rulegroupConfs[i].getAttribute("operid", "") );
                gi.setSpId( rulegroupConfs[i].getAttribute("spId", "") );
				l.add(gi);
			}
			isNull = false;
		}
		
		Configuration[] specruleConfs = root.getChildren(specKey);
		if(specruleConfs != null) {
			ArrayList<SpecItem> l1 = new ArrayList<SpecItem>();
			promotionMap.put(specKey, l1);
			for(int j = 0; j < specruleConfs.length; j++){
				SpecItem si = new SpecItem();
				String siid = specruleConfs[j].getAttribute("id", "");
				si.setSiid( siid );
				si.setActionitem( specruleConfs[j].getAttribute("actionitem", "") );
				si.setActiontype( specruleConfs[j].getAttribute("actiontype", "") );
				// Spec rules read the attribute spelled "channelcategroy", while general rules
				// read "channelcategory". saveTo writes each spelling back the same way, so each
				// kind round-trips with its own spelling.
				si.setChannelcategroy( specruleConfs[j].getAttribute("channelcategroy", "") );
				si.setChannelgroup( specruleConfs[j].getAttribute("channelgroup", "") );
			    si.setChannelitem( specruleConfs[j].getAttribute("channelitem", "") );
                si.setCity( specruleConfs[j].getAttribute("city", "") );
                si.setProvince( specruleConfs[j].getAttribute("province", "") );
                si.setProduct( specruleConfs[j].getAttribute("product", "") );
                si.setToicp( specruleConfs[j].getAttribute("toicp", "") );
                si.setSiname( specruleConfs[j].getAttribute("name", "") );
                si.setSpId( specruleConfs[j].getAttribute("spId", "") );
				l1.add(si);
			}
			isNull = false;
		}
		
		Configuration[] productopConfs = root.getChildren(productgroupKey);
		if(productopConfs != null) {
			ArrayList<ProductGroupItem> l2 = new ArrayList<ProductGroupItem>();
			promotionMap.put(productgroupKey, l2);
			
			for(int k = 0; k < productopConfs.length; k++){
				ProductGroupItem pg = new ProductGroupItem();
				String pgid = productopConfs[k].getAttribute("id", "");
				pg.setPgid( pgid );
				// The attribute name "parrt" is used in both loadFrom and saveTo, so files must
				// use that exact name.
				pg.setPattr( productopConfs[k].getAttribute("parrt", "") );
				pg.setPgname( productopConfs[k].getAttribute("name", "") );
				pg.setPgvalue( productopConfs[k].getAttribute("value", "") );
				l2.add(pg);
			}
			isNull = false;
		}
		
		Configuration[] actionopConfs = root.getChildren(actionKey);
		if(actionopConfs != null) {
			ArrayList<OperationItem> l3 = new ArrayList<OperationItem>();
			promotionMap.put(actionKey, l3);
			
			for(int n = 0; n < actionopConfs.length; n++){
				OperationItem oi = new OperationItem();
				String oiid = actionopConfs[n].getAttribute("id", "");
				oi.setOiid( oiid );
				oi.setOiname( actionopConfs[n].getAttribute("name", "") );
				oi.setFeetype( actionopConfs[n].getAttribute("feetype", "") );
				oi.setMtcontent( actionopConfs[n].getAttribute("mt", "") );
				oi.setActionitem( actionopConfs[n].getAttribute("actionitem", "") );
				oi.setActiontype( actionopConfs[n].getAttribute("actiontype", "") );
				// A missing or non-numeric delay attribute makes parseInt throw. That ends the
				// load with the map cleared and partly refilled, and init catches and logs it. A
				// delay of -1 selects the built-in default delays in validateMtGi.
				oi.setOidelay( Integer.parseInt(actionopConfs[n].getAttribute("delay", "")) );
				oi.setOitype( actionopConfs[n].getAttribute("type", "") );
				oi.setToicp( actionopConfs[n].getAttribute("toicp", "") );
				oi.setProduct( actionopConfs[n].getAttribute("product", "") );
				oi.setSpid( actionopConfs[n].getAttribute("spid", "") );
				l3.add(oi);
			}
			isNull = false;
		}
		
		// When no rule element of any kind was found, the per-kind counts and timing are not
		// logged.
		if (isNull)	return;
		
		if (logger.isInfoEnabled()) {
			Iterator<String> it = promotionMap.keySet().iterator();
			while(it.hasNext()){
				String sp = it.next();
				logger.info("[" + sp + "]" + promotionMap.get(sp).size());
			}
			long endTime = System.currentTimeMillis();
			logger.info("promotion.xml load [ finish] [" + (endTime-startTime) + "ms]" );
		}
	}
    
    /**
     * Writes every item back as child elements of a "promotion" root, in the order general, spec,
     * product group, operation, using the same attribute names loadFrom reads. Serializer failures
     * become an IOException after being logged and printed.
     */
    @SuppressWarnings("unchecked")
	public void saveTo(OutputStream filename) throws IOException {
		
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		// Each element is created with "-" as its second argument, matching every child built
		// below.
		DefaultConfiguration conf = new DefaultConfiguration("promotion", "-");
		
		ArrayList<GeneralItem> giAl = promotionMap.get(generalKey);
		if(giAl != null) {
			for (int i = 0; i < giAl.size(); i++){
				DefaultConfiguration generalruleConf = new DefaultConfiguration(generalKey, "-");
				GeneralItem gi = giAl.get(i);
				generalruleConf.setAttribute("id", gi.getGiid() );
                generalruleConf.setAttribute("pgname", gi.getProductgroupname() );
                generalruleConf.setAttribute("pgid", gi.getProductgroupid() );
                generalruleConf.setAttribute("province", gi.getProvince() );
                generalruleConf.setAttribute("city", gi.getCity() );
                generalruleConf.setAttribute("channelcategory", gi.getChannelcategroy() );
                generalruleConf.setAttribute("channelgroup", gi.getChannelgroup() );
                generalruleConf.setAttribute("channelitem", gi.getChannelitem() );
                generalruleConf.setAttribute("feecategory", gi.getFeecategory() );
                generalruleConf.setAttribute("toicp", gi.getToicp() );
                generalruleConf.setAttribute("actiontype", gi.getActiontype() );
                generalruleConf.setAttribute("actionitem", gi.getActionitem() );
                generalruleConf.setAttribute("operid", gi.getOperationitem() );
                generalruleConf.setAttribute("spId", gi.getSpId() );
				conf.addChild(generalruleConf);
			}
		}
		
		ArrayList<SpecItem> siAl = promotionMap.get(specKey);
		if(siAl != null) {
			for (int j = 0; j < siAl.size(); j++){
				DefaultConfiguration specruleConf = new DefaultConfiguration(specKey, "-");
				SpecItem si = siAl.get(j);
				specruleConf.setAttribute("id", si.getSiid() );
				specruleConf.setAttribute("name", si.getSiname() );
				specruleConf.setAttribute("actionitem", si.getActionitem() );
				specruleConf.setAttribute("actiontype", si.getActiontype() );
				specruleConf.setAttribute("channelcategroy", si.getChannelcategroy() );
				specruleConf.setAttribute("channelgroup", si.getChannelgroup() );
			    specruleConf.setAttribute("channelitem", si.getChannelitem() );
				specruleConf.setAttribute("city", si.getCity() );
				specruleConf.setAttribute("province", si.getProvince() );
				specruleConf.setAttribute("product", si.getProduct() );
				specruleConf.setAttribute("toicp", si.getToicp() );
                specruleConf.setAttribute("spId", si.getSpId() );
				conf.addChild(specruleConf);
			}
		}
		
		ArrayList<ProductGroupItem> piAl = promotionMap.get(productgroupKey);
		if(piAl != null) {
			for (int k = 0; k < piAl.size(); k++){
				DefaultConfiguration productgroupConf = new DefaultConfiguration(productgroupKey, "-");
				ProductGroupItem pi = piAl.get(k);
				productgroupConf.setAttribute("id", pi.getPgid() );
				productgroupConf.setAttribute("parrt", pi.getPattr() );
				productgroupConf.setAttribute("name", pi.getPgname() );
				productgroupConf.setAttribute("value", pi.getPgvalue() );
				conf.addChild(productgroupConf);	
			}
		}
		
		ArrayList<OperationItem> oiAl = promotionMap.get(actionKey);
		if(oiAl != null) {
			for (int n = 0; n < oiAl.size(); n++){
				DefaultConfiguration actionopConf = new DefaultConfiguration(actionKey, "-");
				OperationItem oi = oiAl.get(n);
				actionopConf.setAttribute("id", oi.getOiid());
				actionopConf.setAttribute("name", oi.getOiname());
				actionopConf.setAttribute("feetype", oi.getFeetype());
				actionopConf.setAttribute("mt", oi.getMtcontent());
				actionopConf.setAttribute("actionitem", oi.getActionitem());
				actionopConf.setAttribute("actiontype", oi.getActiontype());
				actionopConf.setAttribute("delay", String.valueOf(oi.getOidelay()));
				actionopConf.setAttribute("type", oi.getOitype());
				actionopConf.setAttribute("toicp", oi.getToicp());
				// Only product and spid are replaced by an empty string when null; other
				// attributes are passed as they are.
				actionopConf.setAttribute("product", oi.getProduct() == null ? "" : oi.getProduct());
				actionopConf.setAttribute("spid", oi.getSpid() == null ? "" : oi.getSpid());
				conf.addChild(actionopConf);	
			}
		}
		
		try {
			serializer.serialize(filename, conf);
		} catch (Exception e) {
			if(logger.isInfoEnabled()) { logger.info(e.getMessage()); }
			e.printStackTrace();
			// Wraps the serializer's exception text in an IOException so that callers see one
			// checked type.
			throw new IOException(e.toString());
		}
		if(logger.isInfoEnabled()) {
			long endTime = System.currentTimeMillis();
			// The log names configFile even though the data went to the given stream, which may be
			// something else.
			logger.info(configFile + " saved [finish] [" + (endTime-startTime) + "ms]" );
		}
	}

	/**
	 * Serializes to memory first, so a serialization error is thrown before the existing file is
	 * touched. The file is then renamed to a backup and the new bytes are written under the
	 * original name. Errors are logged and printed, not thrown, so callers cannot see failure.
	 */
	public void save() {
		if (configFile == null){
			if(logger.isInfoEnabled()) {
				logger.info("config file is null,can't save");
			}
			return;
		}
		
		try {
			File f = new File(configFile);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			// The backup name is configFile plus ".bak" plus the time down to the hour. A second
			// save within the same hour therefore aims at the same backup name, and renameTo's
			// boolean result is not checked.
			f.renameTo(new File(configFile + ".bak" + formatter.format(new Date())));
			FileOutputStream out = new FileOutputStream(configFile);
			try {
				out.write(bout.toByteArray());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if(logger.isInfoEnabled()) {
				logger.info("saveTo " + configFile + " error! ", e);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * The format methods build one-line bracketed descriptions for log messages and return a fixed
	 * text instead of throwing when given null.
	 */
	public static String format(ProductGroupItem pg){
		StringBuffer sb = new StringBuffer();
		if(pg == null){
			sb.append("ProductGroupItem is null!");
			return sb.toString();
		}
		
		sb.append("[id:");
		sb.append(pg.getPgid());
		sb.append("] [Pattr:");
		sb.append(pg.getPattr());
		sb.append("] [name:");
		sb.append(pg.getPgname());
		sb.append("] [value:");
		sb.append(pg.getPgvalue());
		sb.append("]");
		return sb.toString();
	}
	
	public static String format(GeneralItem gi){
		StringBuffer sb = new StringBuffer();
		if(gi == null){
			sb.append("GeneralItem is null!");
			return sb.toString();
		}
		
		sb.append("[id:");
		sb.append(gi.getGiid());
		sb.append("] [Productgroupid:");
		sb.append(gi.getProductgroupid());
		sb.append("] [Productgroupname:");
		sb.append(gi.getProductgroupname());
		sb.append("] [SpId:");
		sb.append(gi.getSpId());
		sb.append("] [Province:");
		sb.append(gi.getProvince());
		sb.append("] [City:");
		sb.append(gi.getCity());
		sb.append("] [Channelcategroy:");
		sb.append(gi.getChannelcategroy());
		sb.append("] [Channelgroup:");
		sb.append(gi.getChannelgroup());
		sb.append("] [Channelitem:");
		sb.append(gi.getChannelitem());
		sb.append("] [Feecategory:");
		sb.append(gi.getFeecategory());
        sb.append("] [Toicp:");
        sb.append(gi.getToicp());
        sb.append("] [Actionitem:");
        sb.append(gi.getActionitem());
        sb.append("] [Actiontype:");
        sb.append(gi.getActiontype());
		sb.append("] [Operationitem:");
		sb.append(gi.getOperationitem());
		sb.append("]");
		return sb.toString();
	}
	
	public static String format(OperationItem oi){
		StringBuffer sb = new StringBuffer();
		if(oi == null){
			sb.append("OperationItem is null!");
			return sb.toString();
		}
		
		sb.append("[id:");
		sb.append(oi.getOiid());
		sb.append("] [name:");
		sb.append(oi.getOiname());
		sb.append("] [Mtcontent:");
		sb.append(oi.getMtcontent());
		sb.append("] [type:");
		sb.append(oi.getOitype());
		sb.append("] [feetype:");
		sb.append(oi.getFeetype());
        sb.append("] [Toicp:");
        sb.append(oi.getToicp());
        sb.append("] [Actionitem:");
        sb.append(oi.getActionitem());
        sb.append("] [Actiontype:");
        sb.append(oi.getActiontype());
		sb.append("] [delay:");
		sb.append(oi.getOidelay());
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Unlike the other format methods, this one also prints getOperationitem, which no code here
	 * sets on spec rules.
	 */
	public static String format(SpecItem si){
		StringBuffer sb = new StringBuffer();
		if(si == null){
			sb.append("SpecItem is null!");
			return sb.toString();
		}
		
		sb.append("[id:");
		sb.append(si.getSiid());
		sb.append("] [name:");
		sb.append(si.getSiname());
		sb.append("] [Product:");
		sb.append(si.getProduct());
		sb.append("] [SpId:");
		sb.append(si.getSpId());
		sb.append("] [Province:");
		sb.append(si.getProvince());
		sb.append("] [City:");
		sb.append(si.getCity());
		sb.append("] [Channelcategroy:");
		sb.append(si.getChannelcategroy());
		sb.append("] [Channelgroup:");
		sb.append(si.getChannelgroup());
		sb.append("] [Channelitem:");
		sb.append(si.getChannelitem());
		sb.append("] [Toicp:");
		sb.append(si.getToicp());
		sb.append("] [Actionitem:");
		sb.append(si.getActionitem());
		sb.append("] [Actiontype:");
		sb.append(si.getActiontype());
		sb.append("] [Operationitem:");
		sb.append(si.getOperationitem());
		sb.append("]");
		return sb.toString();
	}
	
	public static void main(String args[]){

    }

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * Must be set before init, which loads from it, and before save, which refuses to run while it
	 * is null.
	 */
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public DefaultMTGateway getDefaultMTGateway() {
		return defaultMTGateway;
	}


	/**
	 * The gateway that ADD and REPLACE operations send their extra messages through, together with
	 * a delay in ms.
	 */
	public void setDefaultMTGateway(DefaultMTGateway defaultMTGateway) {
		this.defaultMTGateway = defaultMTGateway;
	}

	/**
	 * Filter entry point. Wap push messages pass through untouched. MSException from promotionDo
	 * is passed on so that callers can drop the message. Any other Throwable is logged, and the
	 * original message is sent as it is.
	 */
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		// This also keeps the Wap push messages built for ADD and REPLACE from being promoted
		// again, on top of the PromoReturn property check.
		if(message instanceof MTWapushMessage) {
			if ( logger.isDebugEnabled() ) {
                logger.debug("Promotion! It's Wapush, Not Done, return!! message [mt.getToMobile():"+message.getToMobile().getUserMobile()+"] [mt.getFeeMobile():"+message.getFeeMobile().getUserMobile()+"]");
            }
			return message;
		}
		else {
			try{ MTMessage mt = promotionDo(message); return mt; }
			catch(MSException e){ throw e; }
			catch(Throwable e) { 
				logger.info("[promotionDo_error] "+message.toString(), e);
				return message;
			}
		}
		
	}

	/**
	 * The fixed display name this filter reports to the MT pipeline.
	 */
	public String getMTFilterName() {
		return "推广系统";
	}

	/**
	 * Admin search over general rules. Each non-blank argument must equal the rule's field
	 * exactly. "all" is a wildcard only for pg, feecategory and operationid. Blank or null
	 * arguments do not filter. It returns null when no general list exists.
	 */
	public GeneralItem[] getGeneralItemsByMulti(String pg, String spId, String province,
			String city, String toicp, String chcg, String chgp, String chit, String feecategory,
			String actiontype, String actionitem, String operationid) {
		ArrayList<GeneralItem> list = getGeList();
		if ( list == null ) { return null; }
		
		ArrayList<GeneralItem> returnlist = new ArrayList<GeneralItem>();
		for (GeneralItem item : list){
			// The if-branch is empty on purpose: a rule that fails any given filter is skipped,
			// and only rules passing all of them reach the else branch. A rule with a null field
			// throws here when that field is filtered.
			if (( pg != null && pg.trim().length() > 0 && !pg.equals("all") && !item.getProductgroupid().equals(pg) )
					|| ( spId != null && spId.trim().length() > 0 && !item.getSpId().equals(spId) )
					|| ( province != null && province.trim().length() > 0 && !item.getProvince().equals(province) )
					|| ( city != null && city.trim().length() > 0 && !item.getCity().equals(city) )
					|| ( toicp != null && toicp.trim().length() > 0 && !item.getToicp().equals(toicp) )
					|| ( chcg != null && chcg.trim().length() > 0 && !item.getChannelcategroy().equals(chcg) )
					|| ( chgp != null && chgp.trim().length() > 0 && !item.getChannelgroup().equals(chgp) )
					|| ( chit != null && chit.trim().length() > 0 && !item.getChannelitem().equals(chit) )
					|| ( feecategory != null && feecategory.trim().length() > 0 && !feecategory.equals("all") && !item.getFeecategory().equals(feecategory) )
					|| ( actiontype != null && actiontype.trim().length() > 0 && !item.getActiontype().equals(actiontype) )
					|| ( actionitem != null && actionitem.trim().length() > 0 && !item.getActionitem().equals(actionitem) )
			        || ( operationid != null && operationid.trim().length() > 0 && !operationid.equals("all") && !item.getOperationitem().equals(operationid) ) )
            	{ }
			else{
				returnlist.add(item);
            }
		}
		// Returns an array of the live rule objects in list order, empty when none match.
		return returnlist.toArray(new GeneralItem[0]);
	}

}
