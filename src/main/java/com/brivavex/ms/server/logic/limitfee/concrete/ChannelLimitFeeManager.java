/*
 * Filters outgoing messages against per-channel spending limits. doMTFilter lets non-item fee
 * categories and whitelisted numbers through, then limitFeeDo picks the rules that match the
 * recipient's region, spid and channel prefix. For each matching rule it either advances the
 * stored day and month counters through limitFeeCore or creates a first record with creatRecord. A
 * rejection leaves the filter as an MSException subclass. Rules and the whitelist live in
 * limitfeeMap, which loadFrom fills from the file given to setConfigFile and save writes back, so
 * edits made through addRule, delRule and addEditTels stay in memory until save runs. init must be
 * called after the setters, because it loads the file and publishes the instance for getInstance.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.LimitFeeChannelDayDelException;
import com.brivavex.ms.exception.LimitFeeChannelDelException;
import com.brivavex.ms.exception.LimitFeeChannelMonthDelException;
import com.brivavex.ms.exception.LimitFeeDelException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.limitfee.ChannelLimitFee;
import com.brivavex.ms.server.logic.limitfee.ChannelLimitFeeRule;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelLimitFeeManager  implements MTFilter{

	/**
	 * Holds two entries: under generalKey a list of ChannelLimitFeeRule, and under passtelKey a
	 * list of whitelist strings. A missing key means that section was absent from the loaded file
	 * and nothing has been added since.
	 */
	protected HashMap<String,ArrayList> limitfeeMap = new HashMap<String, ArrayList>();

	protected Logger logger = Logger.getLogger(ChannelLimitFeeManager.class);

	protected String generalKey = "limitfeerule";
	protected String passtelKey = "passtel";
	protected String configFile;

	MobileRegionManager mobilerm;

	ChannelDbLimitFeeManager dbLimitFeeManager;

	public static String product_all = "All";

	/**
	 * Set only by init, so getInstance returns null until some instance has been initialised.
	 */
	private static ChannelLimitFeeManager m_self = null;

	public static ChannelLimitFeeManager getInstance(){
		return m_self;
	}

	/**
	 * A load failure is only logged here, because loadFrom catches its own parse errors. In that
	 * case the map stays empty, or keeps whatever was added before.
	 */
	public void init(){
		if(this.configFile == null){
			if(this.logger.isInfoEnabled()){
				this.logger.info("init failure! configFile is null!");
			}
		}

		if(this.configFile != null){
			try{
				this.loadFrom(this.configFile);
			}catch(Exception e){
				if(this.logger.isInfoEnabled()){
					this.logger.info("load from configFile failure");
				}
			}
		}
		if(this.logger.isInfoEnabled()){
			this.logger.info("load from configFile success");
		}

		m_self = this;
	}

	public MTMessage  limitFeeDo(MTMessage mt) throws MSException{

		// Region lookup uses the recipient number, and records are also keyed by recipient plus
		// spid. The whitelist in doMTFilter uses the fee-paying number instead.
		MobileRegionManager.RegionItem ri = this.mobilerm.findRegion(mt.getToMobile().getUserMobile());

		String checkProd = ChannelLimitFeeManager.product_all;
		String checkProv = "";
		String checkCity = "";

		// no region found for the mobile: fall back to the message's node
		if(ri == null){
			if(mt.getNode() != null){
				checkProv = mt.getNode();
				checkCity = ChannelLimitFeeManager.product_all;
			}else{
				checkProv = "UNKNOWN_PROVINCE";
				checkCity = "UNKNOWN_CITY";
			}
		}else{
			checkProv = ri.getProvince();
			checkCity = ri.getCity();
		}

		String spid = "";
		// A null spid becomes the empty string, which getRules treats as no filter, so rules for
		// every spid are then considered.
		if(mt.getSpid() != null){
			spid = mt.getSpid();
		}
		// Only spid and province are passed as filters. City and channel are matched in the loop
		// below, where a rule city of "All" matches any city and the rule channel is a prefix test
		// against the message channel.
		ChannelLimitFeeRule[] lfrs = this.getRules(null, null, spid, MobileRegionManager.ConvertProvChnNameToEnName(checkProv), null, null, null, null, null, null);
		List<ChannelLimitFeeRule> filterRules = new ArrayList<ChannelLimitFeeRule>();
		boolean canPass = true;

		for(int i=0; lfrs!=null && i<lfrs.length; i++){
			if((lfrs[i].getCity().equals(ChannelLimitFeeManager.product_all) || lfrs[i].getCity().equals(checkCity)) 
					&& mt.getChannel().startsWith(lfrs[i].getChannel())){
				// These four checks reject without looking at any stored record. For example, a
				// matching rule with daymoney 100 rejects a message priced 100 or more, and a
				// limit of 0 is skipped because of the greater-than-zero guards. A rule whose
				// count limit is exactly 1 rejects every matching message outright.
				if((lfrs[i].getDaynum() == 1)	){
					canPass = false;
					break;
				}
				if((lfrs[i].getDaymoney() <= mt.getFeePrice()) && lfrs[i].getDaymoney() > 0){
					canPass = false;
					break;
				}
				if((lfrs[i].getMonthnum() == 1)){
					canPass = false;
					break;
				}
				if(lfrs[i].getMonthmoney() <= mt.getFeePrice() && lfrs[i].getMonthmoney() > 0){
					canPass = false;
					break;
				}
				filterRules.add(lfrs[i]);
			}
		}
		if(!canPass){
			if(this.logger.isDebugEnabled()){
				this.logger.debug("[remove-mt] [less-than-one] " + mt);
			}
			throw new LimitFeeDelException("[mobile:" + mt.getToMobile().getUserMobile() + "][spid:" + mt.getSpid() + "][channel:" + mt.getChannel() + "]");
		}	
		// No applicable rule means no limit applies and no record is written.
		if(filterRules.size() == 0){
			if(this.logger.isDebugEnabled()){
				this.logger.debug("[no-fit-rule] " + mt.toString());
			}
			return mt;
		}else{
			// Records are matched to rules by exact channel equality here, unlike the prefix match
			// used for selecting rules. A rule with no equal-channel record gets a fresh record
			// instead.
			ChannelLimitFee[] records = this.dbLimitFeeManager.getRecord(mt.getToMobile().getUserMobile(), mt.getSpid());
			boolean returnMt = false;
			for(int m=0; m<filterRules.size(); m++){
				boolean hasRecord = false;
				for(int j=0; records!=null && j<records.length; j++){
					if(records[j].getChannel().equals(filterRules.get(m).getChannel())){
						// If limitFeeCore throws for one rule, the loop stops there. Records
						// already updated or created for earlier rules in this call stay written.
						this.limitFeeCore(records[j], filterRules.get(m).getChannel(),mt, filterRules.get(m));
						hasRecord = true;
						break;
					}
				}
				if(!hasRecord){
					this.creatRecord(checkProv,filterRules.get(m).getChannel(),mt);
				}
			}
			return mt;
		}
	}

	/**
	 * Rules that come through limitFeeDo have already passed the first two checks below, so those
	 * checks only act for other callers. Afterwards the method compares the stored record date
	 * with the current date to choose between resetting the counters and checking cumulative day
	 * and month limits. The record is written back only when the message is accepted, and a
	 * rejection throws before updateRecord.
	 */
	public boolean limitFeeCore(ChannelLimitFee lf, String chStr, MTMessage mt, ChannelLimitFeeRule lfr) throws MSException{
		if(lfr.getDaynum() == 1 || (lfr.getDaymoney() <= mt.getFeePrice() && lfr.getDaymoney()>0)){
			if(this.logger.isInfoEnabled()){
				logger.info("[[limit-del] [by-day] [db-monthnum:" + lf.getDaynum() + "] [rule-daynum:" + lfr.getDaynum() + "] [db-daymoney:" + lf.getDaymoney() + "] [rule-daymoney:" +lfr.getDaymoney()  + "] " + mt.toString());
			}
			throw new LimitFeeChannelDelException("[mobile:" + mt.getToMobile().getUserMobile() + "][spid:" + mt.getSpid() + "][product:" + mt.getProduct() + "][month]");
		}	
		if(lfr.getMonthnum() == 1 || (lfr.getMonthmoney() <= mt.getFeePrice() && lfr.getMonthmoney()>0)){
			if(this.logger.isInfoEnabled()){
				logger.info("[[limit-del] [by-month] [db-monthnum:" + lf.getMonthnum() + "] [rule-monthnum:" + lfr.getMonthnum() + "] [db-month-money:" + lf.getMonthmoney() + "] [rule-month-money:" +lfr.getMonthmoney()  + "] " + mt.toString());
			}
			throw new LimitFeeChannelDelException("[mobile:" + mt.getToMobile().getUserMobile() + "][spid:" + mt.getSpid() + "][product:" + mt.getProduct() + "][month]");
		}

		// The same Calendar is reused: first it reads the stored date's fields, then it is moved
		// to now, and its time is later saved as the new record date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(lf.getLfdate());
		int dbYear = cal.get(Calendar.YEAR);
		int dbMonth = cal.get(Calendar.MONTH);
		int dbDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(System.currentTimeMillis());
		int curYear = cal.get(Calendar.YEAR);
		int curMonth = cal.get(Calendar.MONTH);
		int curDay =  cal.get(Calendar.DAY_OF_MONTH);


		// Any later year, or a later month in the same year, starts a new period: both counters
		// restart at this one message and its price. For example, a record from month index 11 of
		// one year is reset in month index 0 of the next, because the year test fires.
		if(curYear>dbYear || curMonth>dbMonth){
			lf.setDaynum(1);
			lf.setMonthnum(1);
			lf.setChannel(chStr);
			lf.setDaymoney(mt.getFeePrice());
			lf.setMonthmoney(mt.getFeePrice());
			lf.setLfdate(cal.getTime());
			this.dbLimitFeeManager.updateRecord(lf);
			if(this.logger.isDebugEnabled()){
				this.logger.debug("[done] [new-month] [update-record] " + mt.toString());
			}
			return true;
		}else{
			String moneyOritem = "money";
			// On a later day in the same month, only the day counters restart, at 1 item and this
			// price. When the current day is earlier than the stored one, neither branch runs and
			// the day counters are left as they are.
			if(curDay > dbDay){
				lf.setDaynum(1);
				lf.setDaymoney(mt.getFeePrice());
			}else if(curDay == dbDay){
				// The item limit compares the count before adding this message, while the money
				// limit compares the total after adding it. For example, with stored daynum 2,
				// rule daynum 3, stored daymoney 100, a price of 50 and rule daymoney 120, the
				// count passes (2 < 3) but 150 > 120 rejects, tagged "money".
				if((lf.getDaynum() >= lfr.getDaynum() && lfr.getDaynum()>0) || ((lf.getDaymoney()+mt.getFeePrice())>lfr.getDaymoney() && lfr.getDaymoney() > 0)){
					if((lf.getDaynum() >= lfr.getDaynum() && lfr.getDaynum()>0)){
						moneyOritem = "item";
					}
					if(this.logger.isInfoEnabled()){
						this.logger.info("[[limit-del] [by-day-" + moneyOritem + "] [db-monthnum:" + lf.getDaynum() + "] [rule-daynum:" + lfr.getDaynum() + "] [db-daymoney:" + lf.getDaymoney() + "] [rule-daymoney:" +lfr.getDaymoney()  + "] " + mt.toString());
					}
					throw new LimitFeeChannelDayDelException("[mobile:" + mt.getToMobile().getUserMobile() + "][spid:" + mt.getSpid() + "][channel:" + mt.getChannel() + "][day][" + moneyOritem + "]");
				}else{
					lf.setDaynum(lf.getDaynum()+1);
					lf.setDaymoney(lf.getDaymoney()+mt.getFeePrice());
				}
			}

			// The monthly check runs after the day counters have already been changed on lf. Those
			// changes reach the database only if this check also passes. moneyOritem may still
			// hold "item" from the day check, but that check would have thrown, so here it
			// reflects only the monthly outcome.
			if((lf.getMonthnum() >= lfr.getMonthnum() && lfr.getMonthnum()>0) || ((lf.getMonthmoney()+mt.getFeePrice())>lfr.getMonthmoney() && lfr.getMonthmoney() > 0)){
				if(lf.getMonthnum() >= lfr.getMonthnum() && lfr.getMonthnum()>0){
					moneyOritem = "item";
				}
				if(this.logger.isInfoEnabled()){
					this.logger.info("[[limit-del] [by-month-" + moneyOritem + "] [db-monthnum:" + lf.getMonthnum() + "] [rule-monthnum:" + lfr.getMonthnum() + "] [db-month-money:" + lf.getMonthmoney() + "] [rule-month-money:" +lfr.getMonthmoney()  + "] " + mt.toString());
				}
				throw new LimitFeeChannelMonthDelException("[mobile:" + mt.getToMobile().getUserMobile() + "][spid:" + mt.getSpid() + "][product:" + mt.getProduct() + "][month][" + moneyOritem + "]");
			}else{
				lf.setMonthnum(lf.getMonthnum()+1);
				lf.setMonthmoney(lf.getMonthmoney()+mt.getFeePrice());
				lf.setLfdate(cal.getTime());
				lf.setChannel(chStr);
				this.dbLimitFeeManager.updateRecord(lf);
				if(this.logger.isDebugEnabled()){
					this.logger.debug("[Done] [LF_OK] [day] [updateRecord] " + mt.toString());
				}
				return true;
			}
		}
	}


	/**
	 * Starts a record at one item and this price for both day and month, dated now. Unlike
	 * limitFeeCore, the province is stored in its converted form.
	 */
	public void creatRecord(String checkProv,String chStr, MTMessage mt){
		ChannelLimitFee lf = new ChannelLimitFee();
		lf.setMobile(mt.getToMobile().getUserMobile());
		lf.setSpid(mt.getSpid());
		lf.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(checkProv));
		lf.setChannel(chStr);
		lf.setDaynum(1);
		lf.setMonthnum(1);
		lf.setDaymoney(mt.getFeePrice());
		lf.setMonthmoney(mt.getFeePrice());
		lf.setLfdate(new Date());
		this.dbLimitFeeManager.addRecord(lf);
		if(this.logger.isDebugEnabled()){
			this.logger.debug("[create-record] " + mt.toString());
		}
	}




	/**
	 * Appends without checking ids, so duplicates are possible, and getRule and delRule act on the
	 * first match only.
	 */
	public ChannelLimitFeeRule addRule(ChannelLimitFeeRule lfr,String user){
		ArrayList<ChannelLimitFeeRule> list = this.limitfeeMap.get(this.generalKey);
		if(list == null){
			list = new ArrayList<ChannelLimitFeeRule>();
			this.limitfeeMap.put(this.generalKey, list);
		}
		list.add(lfr);
		if(this.logger.isInfoEnabled()){
			this.logger.info("[add-rule] [user:" + user + "]" + ChannelLimitFeeManager.format(lfr));
		}
		return lfr;
	}

	/**
	 * Whatever list was stored is replaced by a new list holding just this one string. The whole
	 * whitelist is therefore kept as a single entry.
	 */
	public String addEditTels(String tels, String user){
		ArrayList<String> list = this.limitfeeMap.get(this.passtelKey);
		if(list == null){
			list = new ArrayList<String>();
		}else{
			list = new ArrayList<String>();
		}
		list.add(tels);
		this.limitfeeMap.put(this.passtelKey, list);
		if(this.logger.isInfoEnabled()){
			this.logger.info("[add-white-number] [user:" + user + "] [tel:" + tels + "] [size:" + list.size()  + "]");
		}
		return tels;
	}

	/**
	 * Removing during the for-each is followed at once by a return, so iteration never resumes
	 * over the changed list. A missing list counts as success, while an unknown id returns false.
	 */
	public boolean delRule(String id,String user){
		ArrayList<ChannelLimitFeeRule> list = this.limitfeeMap.get(this.generalKey);
		if(list == null){
			return true;
		}
		for(ChannelLimitFeeRule item:list){
			if(item.getId().equals(id)){
				list.remove(item);
				if(this.logger.isInfoEnabled()){
					this.logger.info("[del-rule] [user:" + user + "]" + ChannelLimitFeeManager.format(item));
				}
				return true;
			}
		}
		return false;
	}
	public ChannelLimitFeeRule getRule(String id,String user){
		ArrayList<ChannelLimitFeeRule> list = this.limitfeeMap.get(this.generalKey);
		if(list == null){
			return null;
		}
		for(ChannelLimitFeeRule item:list){
			if(item.getId().equals(id)){				
				return item;
			}
		}
		return null;
	}

	/**
	 * Only the first entry is returned, even when loadFrom read several passtel elements. An
	 * absent or empty list yields the empty string.
	 */
	public String getTels(){
		ArrayList<String> list = this.limitfeeMap.get(this.passtelKey);
		if(list == null){
			return "";
		}
		String getTels = "";
		if(list.size() > 0)
			getTels = list.get(0);
		return getTels;
	}


	public ChannelLimitFeeRule[] getRules(){
		ArrayList<ChannelLimitFeeRule> list = this.limitfeeMap.get(this.generalKey);
		if(list == null){return null;}
		return list.toArray(new ChannelLimitFeeRule[0]);
	}

	/**
	 * Null or blank filters are skipped. id and desc match by substring, while the rest must be
	 * equal. Numeric filters are parsed for each rule, so a non-numeric value throws
	 * NumberFormatException once any rule reaches that test. The result is an empty array when
	 * nothing matches, but null when no rule list exists at all.
	 */
	public ChannelLimitFeeRule[] getRules(String id,String desc,String spid,String province,String city,String chStr,String daynum,String daymoney,String monthnum,String monthmoney){
		ArrayList<ChannelLimitFeeRule> list = this.limitfeeMap.get(this.generalKey);
		if(list == null){return null;}
		ArrayList<ChannelLimitFeeRule> returnlist = new ArrayList<ChannelLimitFeeRule>();
		for(ChannelLimitFeeRule item:list){
			if(id != null && id.trim().length()>0 && item.getId().indexOf(id) < 0){
				continue;
			}
			if(desc != null && desc.trim().length()>0 && item.getDesc().indexOf(desc) < 0){
				continue;
			}
			if(spid != null && spid.trim().length()>0 && !item.getSpid().equals(spid)){
				continue;
			}
			if(province != null && province.trim().length()>0 && !item.getProvince().equals(province)){
				continue;
			}		
			if(city != null && city.trim().length()>0 && !item.getCity().equals(city)){
				continue;
			}	
			if(chStr != null && chStr.trim().length()>0 && !item.getChannel().equals(chStr)){
				continue;
			}
			if(daynum != null && daynum.trim().length()>0 && item.getDaynum() != Integer.parseInt(daynum)){
				continue;
			}	
			if(daymoney != null && daymoney.trim().length()>0 && item.getDaymoney() != Integer.parseInt(daymoney)){
				continue;
			}	
			if(monthnum != null && monthnum.trim().length()>0 && item.getMonthnum() != Integer.parseInt(monthnum)){
				continue;
			}	
			if(monthmoney != null && monthmoney.trim().length()>0 && item.getMonthmoney() != Integer.parseInt(monthmoney)){
				continue;
			}
			returnlist.add(item);
		}
		return returnlist.toArray(new ChannelLimitFeeRule[0]);
	}




	/**
	 * Builds a complete new map before swapping it in, so a parse failure part-way through leaves
	 * the previous rules and whitelist untouched. Errors are logged and not rethrown.
	 */
	public void loadFrom(String input) throws Exception{
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		HashMap<String,ArrayList> tempMap = new HashMap<String, ArrayList>();
		try {
			Configuration root = builder.build(input);
			Configuration[] limitfeeConfs = root.getChildren(this.generalKey);			
			if(limitfeeConfs != null){
				ArrayList<ChannelLimitFeeRule> l = new ArrayList<ChannelLimitFeeRule>();
				tempMap.put(this.generalKey, l);
				for(int i=0;i<limitfeeConfs.length;i++){
					ChannelLimitFeeRule lfr = new ChannelLimitFeeRule();
					String id = limitfeeConfs[i].getAttribute("id","");
					lfr.setId(id);
					lfr.setDesc(limitfeeConfs[i].getAttribute("desc", ""));
					lfr.setSpid(limitfeeConfs[i].getAttribute("spid", ""));
					// The attribute name "privince" is also the one saveTo writes, so the two must
					// change together.
					lfr.setProvince(limitfeeConfs[i].getAttribute("privince", ""));
					lfr.setCity(limitfeeConfs[i].getAttribute("city", ChannelLimitFeeManager.product_all));
					lfr.setChannel(limitfeeConfs[i].getAttribute("channel", ChannelLimitFeeManager.product_all));
					// An absent or empty numeric attribute becomes 0, which the limit checks treat
					// as no limit. A non-numeric value aborts the whole load through the catch
					// below.
					lfr.setDaynum(limitfeeConfs[i].getAttribute("daynum", "").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("daynum", "")));
					lfr.setMonthnum(limitfeeConfs[i].getAttribute("monthnum", "").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("monthnum", "")));
					lfr.setDaymoney(limitfeeConfs[i].getAttribute("daymoney", "").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("daymoney", "")));
					lfr.setMonthmoney(limitfeeConfs[i].getAttribute("monthmoney", "").equals("")?0 : Integer.parseInt(limitfeeConfs[i].getAttribute("monthmoney", "")));
					l.add(lfr);
				}
			}

			Configuration[] passtelConfs = root.getChildren(this.passtelKey);
			if(passtelConfs != null){
				ArrayList<String> list = new ArrayList<String>();
				tempMap.put(this.passtelKey, list);
				for(int i=0;i<passtelConfs.length;i++){
					String passtels = passtelConfs[i].getAttribute("tels", "");
					list.add(passtels);
				}				
			}

			// Swapping the reference, rather than filling the live map, means readers see either
			// the old contents or the new ones in full.
			this.limitfeeMap = tempMap;

			if(this.logger.isInfoEnabled()){
				for(String sp : this.limitfeeMap.keySet()){
					this.logger.info("[" + sp  + "]" + this.limitfeeMap.get(sp).size() );
				}
				this.logger.info(input + " load [OK] [" + (System.currentTimeMillis() - startTime) + "ms]");
			}
			return;
		} catch (Exception e) {
			this.logger.info(input + " load [error]",e);
			return;
		}
	}




	/**
	 * Serializer errors are logged and rethrown as IOException, so the finish message is logged
	 * only on success.
	 */
	public void saveTo(OutputStream filename) throws  IOException{
		// Rules are written with the same attribute names loadFrom reads. An empty city is written
		// as "All", the same default loadFrom applies when the attribute is missing.
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration conf = new DefaultConfiguration("limitfee","-");
		ArrayList<ChannelLimitFeeRule> lfAl = this.limitfeeMap.get(this.generalKey);
		if(lfAl != null){
			for(int i=0;i<lfAl.size();i++){
				DefaultConfiguration limitfeeConf = new DefaultConfiguration(this.generalKey, "-");
				ChannelLimitFeeRule lfr = lfAl.get(i);				
				limitfeeConf.setAttribute("id", lfr.getId());
				limitfeeConf.setAttribute("desc", lfr.getDesc());
				limitfeeConf.setAttribute("spid", lfr.getSpid());
				limitfeeConf.setAttribute("privince", lfr.getProvince());
				limitfeeConf.setAttribute("city", lfr.getCity().equals("")?ChannelLimitFeeManager.product_all:lfr.getCity());
				limitfeeConf.setAttribute("channel", lfr.getChannel());
				limitfeeConf.setAttribute("daynum", String.valueOf(lfr.getDaynum()));
				limitfeeConf.setAttribute("monthnum", String.valueOf(lfr.getMonthnum()));
				limitfeeConf.setAttribute("daymoney", String.valueOf(lfr.getDaymoney()));
				limitfeeConf.setAttribute("monthmoney", String.valueOf(lfr.getMonthmoney()));
				conf.addChild(limitfeeConf);
			}
		}
		ArrayList<String> passtelAl = this.limitfeeMap.get(this.passtelKey);
		if(passtelAl != null){
			for(int i=0;i<passtelAl.size();i++){
				// Each whitelist string becomes its own passtel element. loadFrom reads them back
				// in order, but getTels uses only the first.
				DefaultConfiguration passtelConf = new DefaultConfiguration(this.passtelKey, "-");
				String pts = passtelAl.get(i);

				passtelConf.setAttribute("tels", pts);

				conf.addChild(passtelConf);
			}
		}

		try {
			serializer.serialize(filename, conf);
		} catch (Exception e) {
			if(this.logger.isInfoEnabled()){
				this.logger.info(e.getMessage());
			}
			e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
		if(this.logger.isInfoEnabled()){
			this.logger.info(this.configFile + " saved [finish] [" + (System.currentTimeMillis() - startTime) + "ms]");
		}

	}

	public void save(){

		if(this.configFile == null){
			if(this.logger.isInfoEnabled()){
				this.logger.info("config file is null,can't save");
			}
			return;
		}
		try {
			// Serializing into memory first means a serializer failure happens before the existing
			// file is renamed or touched. The backup suffix has hour resolution, so a second save
			// in the same hour targets the same backup name.
			File f = new File(this.configFile);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			this.saveTo(bout);
			f.renameTo(new File(this.configFile+".bak"+formatter.format(new Date())));
			FileOutputStream out = new FileOutputStream(this.configFile);
			try {
				out.write(bout.toByteArray());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if(this.logger.isInfoEnabled()){
				this.logger.info("saveTo " + this.configFile + " error! " , e);
			}
			e.printStackTrace();
		}
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * Returns a fixed message for null so that log calls never fail on a missing rule.
	 */
	public static String format(ChannelLimitFeeRule lf){

		StringBuffer sb = new StringBuffer();
		if(lf == null){
			sb.append("LimitFeeRule is null!");
			return sb.toString();
		}
		sb.append("[id:");
		sb.append(lf.getId());
		sb.append("] ");
		sb.append("[desc:");
		sb.append(lf.getDesc());
		sb.append("] ");
		sb.append("[spid:");
		sb.append(lf.getSpid());
		sb.append("] ");
		sb.append("[prov:");
		sb.append(lf.getProvince());
		sb.append("] ");
		sb.append("[channel:");
		sb.append(lf.getChannel());
		sb.append("] ");
		sb.append("[daynum:");
		sb.append(lf.getDaynum());
		sb.append("] ");
		sb.append("[monthnum:");
		sb.append(lf.getMonthnum());
		sb.append("] ");
		sb.append("[daymoney:");
		sb.append(lf.getDaymoney());
		sb.append("] ");
		sb.append("[monthmoney:");
		sb.append(lf.getMonthmoney());
		sb.append("]");
		return sb.toString();
	}

	@Override
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode)
	throws MSException {
		// Only item-category messages are limited. Everything else passes unchanged without any
		// lookup or record.
		if(FeeCategory.isItem(message.getFeeCategory()) == false){
			return message;
		}

		try	{
			String passtels = this.getTels();
			if(passtels != null && passtels.trim().length()>0){
				String feeMobile = message.getFeeMobile().getUserMobile();
				// The number is found by substring search over the single whitelist string, so it
				// passes if it appears anywhere in that string. An exception during this check is
				// logged, and limit checking still goes ahead.
				if(passtels.indexOf(feeMobile)>=0){
					this.logger.info("[doMTFilter] [passtel]" + message);
					return message;
				}
			}
		}catch (Exception ex)	{
			logger.error("[doMTFilter] [passtel_Exception_channel] "+message,ex);
		}


		long l = System.currentTimeMillis();
		MTMessage mt = null;
		// A limit rejection, which is an MSException, is rethrown to the caller. Any other
		// exception is logged and swallowed, leaving mt null, so the method then returns null.
		try {
			mt = this.limitFeeDo(message);
			logger.info("[doMTFilter] [success] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message);
		} catch (MSException e) {
			logger.info("[doMTFilter] [Del] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message,e);
			throw e;
		} catch (Exception ex) {
			logger.error("[doMTFilter] [error] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message,ex);
		}
		return mt;
	}

	@Override
	public String getMTFilterName() {
		return "限费系统";
	}

	public ChannelDbLimitFeeManager getDbLimitFeeManager() {
		return dbLimitFeeManager;
	}

	public void setChannelDbLimitFeeManager(
			ChannelDbLimitFeeManager dbLimitFeeManager) {
		this.dbLimitFeeManager = dbLimitFeeManager;
	}

	public MobileRegionManager getMobilerm() {
		return mobilerm;
	}

	public void setMobilerm(MobileRegionManager mobilerm) {
		this.mobilerm = mobilerm;
	}



}
