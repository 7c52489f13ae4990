/*
 * Holds limit-fee rules in memory, loaded from an XML configuration file, and checks each outgoing
 * message against them using per-mobile, per-spid counter records that dbLimitFeeManager reads and
 * writes. doMTFilter passes only item-category fees to limitFeeDo. limitFeeDo matches the rules,
 * looks up the province through mobilerm and fetches the records once per message. It then creates
 * records, updates counters through limitFeeCore, or rejects the message by throwing
 * LimitFeeDelException. limitFeeTest runs the same matching without writing anything, and the rule
 * methods edit the single list that loadFrom replaces and saveTo and save write back.
 * setConfigFile, setDbLimitFeeManager and setMobilerm are expected before init and before any
 * filtering.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.LimitFeeDelException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.limitfee.LimitFee;
import com.brivavex.ms.server.logic.limitfee.LimitFeeRule;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.text.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class XmlLimitFeeManager implements MTFilter {

	/**
	 * Every rule lives in one list stored under generalKey; loadFrom replaces the whole map rather
	 * than editing the list, and the add, delete and lookup methods all reach the list through
	 * that key.
	 */
	protected HashMap<String, ArrayList> limitfeeMap = new HashMap<String, ArrayList>();

	protected Logger logger = Logger.getLogger(XmlLimitFeeManager.class);
	
	/**
	 * Serves both as the map key and as the XML element name that loadFrom reads and saveTo
	 * writes, so the two sides of the file format stay in step.
	 */
	protected String generalKey = "limitfeerule";
	protected String configFile;
	
	MobileRegionManager mobilerm;
	DbLimitFeeManager dbLimitFeeManager;

	/**
	 * A product value meaning "every product". It marks catch-all rules and shared counter
	 * records, and loadFrom also uses it as the default when a rule has no product attribute.
	 */
	public static String product_all = "All";
	
	/**
	 * Assigned only at the end of init, so getInstance returns null until init has run.
	 */
	private static XmlLimitFeeManager m_self = null;
	
	public static XmlLimitFeeManager getInstance(){
		return m_self;
	}

	/**
	 * Loading failures are caught and only logged, so init never throws. The closing info line and
	 * the assignment of m_self happen whether loading succeeded, failed or was skipped because
	 * configFile was null.
	 */
	public void init() {
		if (configFile == null && logger.isInfoEnabled()) {
			logger.info("init failure! configFile is null!");
		}

		if (configFile != null) {
			try {
				loadFrom(configFile);
			} catch (Exception e) {
				logger.error("load from configFile failure", e);
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("load from configFile success");
		}
		m_self = this;

	}

	/**
	 * Returns the same message object on every normal path. A rejection is signalled only by an
	 * exception. The loop stops at the first rule whose check writes a counter record. If no rule
	 * writes, the message passes unchanged.
	 */
	public MTMessage limitFeeDo(MTMessage mt) throws MSException {
		LimitFeeRule[] lfrs = getRules();
		if (lfrs != null && lfrs.length > 0) {
			// Puts rules whose product is not "All" ahead of "All" rules, so a product-specific
			// rule is tried first. getProduct is called on each rule, so every rule needs a
			// non-null product; loadFrom guarantees this by defaulting to "All".
			Arrays.sort(lfrs, new Comparator() {
				public int compare(Object lf1, Object lf2) {
					if (((LimitFeeRule) lf1).getProduct().equals(
							((LimitFeeRule) lf2).getProduct())) {
						return 0;
					} else {
						if ((((LimitFeeRule) lf1).getProduct()
								.equals(product_all) == false)
								&& (((LimitFeeRule) lf2).getProduct().equals(product_all))) {
							return -1;
						} else {
							return 1;
						}
					}
				}
			});

			// Keeps its value across loop iterations. It stays "" when the message or the rule has
			// a blank product, in which case the record lookups below search for product "".
			String tempProduct = "";
			// The records are fetched lazily and at most once per message. All later rules reuse
			// the same array and the same record objects, including any changes limitFeeCore made
			// to them.
			LimitFee[] lfs = null;

			for (int i = 0; i < lfrs.length; i++) {
				LimitFeeRule lfr = lfrs[i];

				// A rule passes this filter when either spid is blank or the two match ignoring
				// case. For example, message spid "ABC" and rule spid "abc" match, and a blank
				// rule spid matches any message.
				if (!(mt.getSpid() == null || mt.getSpid().trim().length() <= 0
						|| lfr.getSpid() == null
						|| lfr.getSpid().trim().length() <= 0 || mt.getSpid()
						.equalsIgnoreCase(lfr.getSpid()))) {
					continue;
				}

				// The product filter applies only when both products are non-blank. A message
				// product "News" with rule product "news" sets tempProduct to "News". With rule
				// product "All" it sets tempProduct to "All". Any other rule product skips the
				// rule.
				if (mt.getProduct() != null
						&& mt.getProduct().trim().length() > 0
						&& lfr.getProduct() != null && lfr.getProduct().trim()
						.length() > 0) {
					if (!mt.getProduct().equalsIgnoreCase(lfr.getProduct())
							&& !lfr.getProduct().equals(product_all)) {
						continue;
					}

					if (mt.getProduct().equalsIgnoreCase(lfr.getProduct())) {
						tempProduct = mt.getProduct();
					} else {
						tempProduct = product_all;
					}
				}

				// 获得目标号码的省份，一般在短信下行的时候生的这个字段
				// 但是我们没有对这个字段进行编码转换，
				// 可能有乱码，我们用findRegion来获得号码所在的省份
				MobileRegionManager.RegionItem ri = mobilerm.findRegion(mt.getToMobile()
						.getUserMobile());

				// The province falls back in order: the region lookup by mobile, then the message
				// node, then the literal "UNKNOWN_PROVINCE".
				String checkProv = "";

				if (ri == null) {
					if (mt.getNode() != null) {
						checkProv = mt.getNode();
					} else {
						checkProv = "UNKNOWN_PROVINCE";
					}
				} else {
					checkProv = ri.getProvince();
				}

				// 如果省份信息是空的话就不做限费，
				// 因为我们无法获得省份信息，按月按天无法记账
				if (checkProv == null || (checkProv != null && checkProv.equals(""))) {
					continue;
				}

				// 规则中未指定省份为所有省份
				// 否则的话需要判断当前省份和指定省份匹配
				if (lfr.getProvince() == null || 
					lfr.getProvince().trim().length() <= 0 || 
					lfr.getProvince().equals(MobileRegionManager.ConvertProvChnNameToEnName(checkProv))) {
					// An empty branch: a rule with no province, or whose province equals the
					// English form of the resolved province, falls through to the counter checks;
					// any other rule is skipped.
					;
				} else{
					continue;
				}

				// 从数据库中得到recoder的信息
				if (lfs == null) {
					// Fetches the records by mobile and spid only. Choosing between the product
					// record and the "All" record happens below, in memory.
					lfs = dbLimitFeeManager.getRecord(mt.getToMobile()
							.getUserMobile(), mt.getSpid());
				}

				
				Calendar calendar = Calendar.getInstance();
				Calendar cdb = Calendar.getInstance();

				// Becomes true only when limitFeeCore has written a record. It stays false when
				// the stored date lies in a later month than now, and then the next rule is tried.
				boolean returnMt = false;
				// Slot 0 holds the record for tempProduct and slot 1 the record for "All". When
				// tempProduct is "All", both slots end up holding the same record.
				LimitFee[] useLfs = new LimitFee[2];

				if (lfs != null) {
					// With no records at all, the single message is rejected if its price alone
					// exceeds a non-zero daily or monthly money cap, or if either count cap is -1.
					// For example, daymoney 200 and a price of 300 reject the message, while
					// daymoney 0 never triggers.
					if ((lfs.length == 0)
							&& ((((mt.getFeePrice() > lfr.getDaymoney()) && (lfr
									.getDaymoney() != 0))
									|| ((mt.getFeePrice() > lfr
											.getMonthmoney()) && (lfr
											.getMonthmoney() != 0))
									|| (lfr.getDaynum() == -1) || (lfr
									.getMonthnum() == -1)))) {
						if (logger.isInfoEnabled()) {
							logger
									.info("[Done] [LF_DEL] [OneTime] [db.Daynum:null] [rul.Daynum:"
											+ lfr.getDaynum()
											+ "] [db.Daymoney:null] [rule.Daymoney:"
											+ lfr.getDaymoney()
											+ "] [db.Monthnum:null] [rule.Monthnum:"
											+ lfr.getMonthnum()
											+ "] [db.Monthmoney:null] [rul.Monthmoney:"
											+ lfr.getMonthmoney() + "] "
											+ mt.toString());
						}
						throw new LimitFeeDelException("[province:" + checkProv + 
								"][mobile:" + mt.getToMobile().getUserMobile() + 
								"][spid:" + mt.getSpid() + 
								"][product:" + mt.getProduct() + "][DayMonth][MoneyItem]");
						
					}

					// If several records share a product, the last one in the array wins its slot.
					for (LimitFee lf : lfs) {
						if (lf.getProduct() != null
								&& lf.getProduct().equals(tempProduct)) {
							useLfs[0] = lf;
						}
						if (lf.getProduct() != null
								&& lf.getProduct().equals(product_all)) {
							useLfs[1] = lf;
						}
					}

					// An "All" rule checks only the "All" record. When that record is missing, one
					// is created with this message's price and the message passes without any cap
					// comparison.
					if (tempProduct.equals(product_all)) {
						if (useLfs[1] != null) {
							try {
								returnMt = limitFeeCore(cdb, calendar,
										useLfs[1], tempProduct, mt, lfr,
										checkProv);
							}catch(MSException e){
								throw e;
							}
						} else {
							
							creatRecord(calendar, checkProv, tempProduct, mt);
							return mt;
						}
					} else {
						// For a product rule, the "All" record is checked first and its rejection
						// is discarded. A passing check has already incremented and stored the
						// "All" counters before the product record is examined. A failing check
						// leaves them unchanged.
						if (useLfs[1] != null){
							try {
								returnMt = limitFeeCore(cdb, calendar,
										useLfs[1], product_all, mt, lfr,
										checkProv);
							} catch (MSException e) {
								// ignored; the product's own record is checked below
							} 
						} else {
							// With no "All" record, both records are created from this message's
							// price and the message passes without comparing that price against
							// the caps.
							creatRecord(calendar, checkProv, tempProduct, mt);
							creatRecord(calendar, checkProv, product_all, mt);
							return mt;
						}

						if (useLfs[0] != null) {
							try {
								// The product record decides the outcome. Its rejection
								// propagates, and its result overwrites whatever the "All" check
								// returned.
								returnMt = limitFeeCore(cdb, calendar,
										useLfs[0], tempProduct, mt, lfr,
										checkProv);
							} catch (MSException e) {
								throw e;
							}
						} else {
							// An "All" record exists but no product record does. The same
							// single-message test as for an empty record list applies here. If the
							// message is not rejected, only the product record is created.
							if ((((mt.getFeePrice() > lfr.getDaymoney()) && (lfr
									.getDaymoney() != 0))
									|| ((mt.getFeePrice() > lfr
											.getMonthmoney()) && (lfr
											.getMonthmoney() != 0))
									|| lfr.getDaynum() == -1 || lfr
									.getMonthnum() == -1)) {
								if (logger.isInfoEnabled()) {
									logger
											.info("[Done] [LF_DEL] [SecendTime] [db.Daynum:null] [rul.Daynum:"
													+ lfr.getDaynum()
													+ "] [db.Daymoney:null] [rule.Daymoney:"
													+ lfr.getDaymoney()
													+ "] [db.Monthnum:null] [rule.Monthnum:"
													+ lfr.getMonthnum()
													+ "] [db.Monthmoney:null] [rul.Monthmoney:"
													+ lfr.getMonthmoney()
													+ "] " + mt.toString());
								}
								
								throw new LimitFeeDelException("[province:" + checkProv + 
										"][mobile:" + mt.getToMobile().getUserMobile() + 
										"][spid:" + mt.getSpid() + 
										"][product:" + mt.getProduct() + "][DayMonth][MoneyItem]");
								
							} else {
								creatRecord(calendar, checkProv, tempProduct,
										mt);
								return mt;
							}
						}
					}
				}

				// false here means every record examined was dated in a later month, so the loop
				// moves on to the next rule.
				if (returnMt) {
					return mt;
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[Not_Fit_Rule] " + mt.toString());
		}

		// Reached when no rule matched, or every matching rule left returnMt false.
		return mt;
	}

	/**
	 * cdb is overwritten with the record date and calendar supplies the current time. The method
	 * returns true after writing the record through updateRecord. It returns false when the record
	 * is dated in a later month, and in that case nothing is written. It throws
	 * LimitFeeDelException when a daily or monthly limit would be exceeded, and that exception
	 * ends the message.
	 */
	public boolean limitFeeCore(Calendar cdb, Calendar calendar, LimitFee lf,
			String tempProduct, MTMessage mt, LimitFeeRule lfr,
			String checkProv) throws MSException {

		// 判断用户的行为是不是当前月的,
		// 因为是按月记账，所以不是当前月就不需要再去做判断了
		// 直接记月累积各种值
		cdb.setTime(lf.getLfdate());

		int dbYear = cdb.get(Calendar.YEAR);
		int dbMonth = cdb.get(Calendar.MONTH);
		int dbDay = cdb.get(Calendar.DATE);

		int getYear = calendar.get(Calendar.YEAR);
		int getMonth = calendar.get(Calendar.MONTH);
		int getDay = calendar.get(Calendar.DATE);

		// A newer month resets both counters to this single message: counts become 1 and money
		// becomes the price, with no comparison against the rule.
		if ((getYear > dbYear)
				|| ((getYear == dbYear) && (getMonth > dbMonth))) {
			// 新的月份，重新记账
			lf.setDaynum(1);
			lf.setMonthnum(1);
			lf.setProduct(tempProduct);
			lf.setDaymoney(mt.getFeePrice());
			lf.setMonthmoney(mt.getFeePrice());
			lf.setLfdate(calendar.getTime());

			dbLimitFeeManager.updateRecord(lf);
			
			if (logger.isDebugEnabled()) {
				logger.debug("[Done] [LF_OK] [month] [updateRecord] "
						+ mt.toString());
			}
			
			return true;
		} else if (getYear == dbYear && getMonth == dbMonth) {
			// 按天判断
			String moneyOritem = "Money";
			

			// 如果今天发的天数不在当天的话那么肯定按天判断能通过
			if (getDay > dbDay) {
				// A later day in the same month restarts the daily counters at this message. A
				// record dated later in the same month leaves the daily counters as stored.
				lf.setDaynum(1);
				lf.setDaymoney(mt.getFeePrice());
			} else if (getDay == dbDay) {
				// 今天已经发过了
//				如果发送的次数到限或者总金额发送后超限
//					日数据和月数据就不作改动
//				如果发送的次数没有到限并且总金额发送后不超过限值
//					日数据和月数据需要加上当前信息
				if (((lf.getDaynum() >= lfr.getDaynum()) && (lfr.getDaynum() > 0))
						|| ((lf.getDaymoney() + mt.getFeePrice()) > lfr
								.getDaymoney()
								&& (lfr.getDaymoney() > 0))) {
					// When the count cap and the money cap are both exceeded, the label becomes
					// "Item". For example, daynum cap 3 with stored count 3 gives "Item". Daymoney
					// cap 100 with stored money 80 and a price of 30 gives 110 > 100, which is
					// "Money".
					if (((lf.getDaynum() >= lfr.getDaynum()) && (lfr.getDaynum() > 0))){
						moneyOritem = "Item";
					}

					if (logger.isInfoEnabled()) {
						logger
								.info("[Done] [LF_DEL] [day] [db.Daynum:"
										+ lf.getDaynum() + "] [rul.Daynum:"
										+ lfr.getDaynum()
										+ "] [db.Daymoney:"
										+ lf.getDaymoney()
										+ "] [rule.Daymoney:" + lfr.getDaymoney()
										+ "] " + mt.toString());
					}

					throw new LimitFeeDelException("[province:" + checkProv + 
							"][mobile:" + mt.getToMobile().getUserMobile() + 
							"][spid:" + mt.getSpid() + 
							"][product:" + mt.getProduct() + "][Day][" + moneyOritem + "]");
					
				} else {
					// The daily counters change on the in-memory record before the monthly check.
					// If the monthly check then throws, those changes are not persisted here, but
					// they stay on the shared object that the rest of limitFeeDo reuses.
					lf.setDaynum(lf.getDaynum() + 1);
					lf.setDaymoney(lf.getDaymoney() + mt.getFeePrice());
				}
			}

			// 按月判断
			// 与当月累积比较
			if (((lf.getMonthnum() >= lfr.getMonthnum()) && (lfr.getMonthnum() > 0))
					|| ((lf.getMonthmoney() + mt.getFeePrice()) > lfr
							.getMonthmoney()
							&& (lfr.getMonthmoney() > 0))) {
				
				// The day step can only have left moneyOritem at "Money", because an "Item" day
				// result has already thrown. The monthly check compares the stored count before it
				// is incremented: monthnum cap 10 with a stored count of 10 is rejected.
				if (((lf.getMonthnum() >= lfr.getMonthnum()) && (lfr.getMonthnum() > 0))){
					moneyOritem = "Item";
				}

				if (logger.isInfoEnabled()) {
					logger
							.info("[Done] [LF_DEL] [month] [db.Monthnum:"
									+ lf.getMonthnum()
									+ "] [rule.Monthnum:"
									+ lfr.getMonthnum()
									+ "] [db.Monthmoney:"
									+ lf.getMonthmoney()
									+ "] [rul.Monthmoney:" + lfr.getMonthmoney()
									+ "] " + mt.toString());
				}

				throw new LimitFeeDelException("[province:" + checkProv + 
						"][mobile:" + mt.getToMobile().getUserMobile() + 
						"][spid:" + mt.getSpid() + 
						"][product:" + mt.getProduct() + "][Month][" + moneyOritem + "]");
				
			}

			{ // 当天和当月都未超限，更新记账
				// The monthly counters, the date and the product are updated only after both
				// checks pass. The single updateRecord below persists the daily and monthly
				// changes together.
				lf.setMonthnum(lf.getMonthnum() + 1);
				lf.setMonthmoney(lf.getMonthmoney() + mt.getFeePrice());
				lf.setLfdate(calendar.getTime());
				lf.setProduct(tempProduct);
			}

			dbLimitFeeManager.updateRecord(lf);
			
			if (logger.isDebugEnabled()) {
				logger.debug("[Done] [LF_OK] [day] [updateRecord] "
						+ mt.toString());
			}
			
			return true;
		} else {
			// The record is dated in a later month or year than now, so neither limit is
			// evaluated.
			return false;
		}
	}

	/**
	 * Builds a fresh record as if this message were the first of the day and month: both counts
	 * are 1 and both money totals equal the price. The province is stored in the English form also
	 * used for rule matching, and the record is inserted with addRecord rather than updateRecord.
	 */
	public void creatRecord(Calendar calendar, String checkProv,
			String tempProduct, MTMessage mt) {
		LimitFee lf = new LimitFee();

		lf.setMobile(mt.getToMobile().getUserMobile());
		lf.setSpid(mt.getSpid());
		lf.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(checkProv));
		lf.setProduct(tempProduct);
		lf.setDaynum(1);
		lf.setMonthnum(1);
		lf.setDaymoney(mt.getFeePrice());
		lf.setMonthmoney(mt.getFeePrice());
		lf.setLfdate(calendar.getTime());

		dbLimitFeeManager.addRecord(lf);
		
		if (logger.isDebugEnabled()) {
			logger.debug("[Done] [LF_OK] [all] [NewRecord] " + mt.toString());
		}
	}
	
	
	/**
	 * find if the message pass the limit or not, without recording it.
	 * @param mt
	 */
	public boolean limitFeeTest(MTMessage mt) {
		// Mirrors the matching in limitFeeDo but only reads records and returns at the first rule
		// that would reject. It examines one record only: "All" for "All" rules, the product
		// record otherwise. A missing record, a null date, or a date outside the current month
		// counts as a pass. Any Throwable yields false.
		try {
			LimitFeeRule[] lfrs = getRules();
			if (lfrs != null && lfrs.length > 0) {
				Arrays.sort(lfrs, new Comparator() {
					public int compare(Object lf1, Object lf2) {
						if (((LimitFeeRule) lf1).getProduct().equals(
								((LimitFeeRule) lf2).getProduct())) {
							return 0;
						} else {
							if ((((LimitFeeRule) lf1).getProduct()
									.equals(product_all) == false)
									&& (((LimitFeeRule) lf2).getProduct()
											.equals(product_all))) {
								return -1;
							} else {
								return 1;
							}
						}
					}
				});

				String tempProduct = "";
				LimitFee[] lfs = null;

				for (int i = 0; i < lfrs.length; i++) {
					LimitFeeRule lfr = lfrs[i];

					if (!(mt.getSpid() == null
							|| mt.getSpid().trim().length() <= 0
							|| lfr.getSpid() == null
							|| lfr.getSpid().trim().length() <= 0 || mt
							.getSpid().equalsIgnoreCase(lfr.getSpid()))) {
						continue;
					}

					if (mt.getProduct() != null
							&& mt.getProduct().trim().length() > 0
							&& lfr.getProduct() != null && lfr.getProduct()
							.trim().length() > 0) {
						if (!mt.getProduct().equalsIgnoreCase(
								lfr.getProduct()) && !lfr.getProduct()
								.equals(product_all)) {
							continue;
						}

						if (mt.getProduct().equalsIgnoreCase(
								lfr.getProduct())) {
							tempProduct = mt.getProduct();
						} else {
							tempProduct = product_all;
						}
					}

					// 获得目标号码的省份，一般在短信下行的时候生的这个字段
					// 但是我们没有对这个字段进行编码转换，
					// 可能有乱码，我们用findRegion来获得号码所在的省份
					MobileRegionManager.RegionItem ri = mobilerm.findRegion(mt.getToMobile()
							.getUserMobile());

					String checkProv = "";

					if (ri == null) {
						if (mt.getNode() != null) {
							checkProv = mt.getNode();
						} else {
							checkProv = "UNKNOWN_PROVINCE";
						}
					} else {
						checkProv = ri.getProvince();
					}

					// 如果省份信息是空的话就不做限费，
					// 因为我们无法获得省份信息，按月按天无法记账
					if (checkProv == null
							|| (checkProv != null && checkProv.equals(""))) {
						continue;
					}

					// 规则中未指定省份为所有省份
					// 否则的话需要判断当前省份和指定省份匹配
					if (lfr.getProvince() == null
							|| lfr.getProvince().trim().length() <= 0
							|| lfr.getProvince().equals(
									MobileRegionManager
											.ConvertProvChnNameToEnName(checkProv))) {
						;
					} else {
						continue;
					}

					// 从数据库中得到recoder的信息
					if (lfs == null) {
						lfs = dbLimitFeeManager.getRecord(mt.getToMobile()
								.getUserMobile(), mt.getSpid());
					}

					LimitFee[] useLfs = new LimitFee[2];

					if (lfs != null) {
						// The slots are filled before the empty-array test, unlike in limitFeeDo.
						// When lfs is empty both slots stay null, so the order changes nothing.
						for (LimitFee lf : lfs) {
							if (lf.getProduct() != null
									&& lf.getProduct().equals(tempProduct)) {
								useLfs[0] = lf;
							}
							if (lf.getProduct() != null
									&& lf.getProduct().equals(product_all)) {
								useLfs[1] = lf;
							}
						}

						// The same no-record rule as in limitFeeDo: the price alone against
						// non-zero money caps, or a count cap of -1.
						if ((lfs.length == 0)
								&& (((mt.getFeePrice() > lfr.getDaymoney()) && (lfr
										.getDaymoney() != 0))
										|| ((mt.getFeePrice() > lfr
												.getMonthmoney()) && (lfr
												.getMonthmoney() != 0))
										|| (lfr.getDaynum() == -1) || (lfr
										.getMonthnum() == -1))) {
							if (logger.isDebugEnabled()) {
								logger
										.debug("[Fit_Rule_Test] [oneTimeLimit] [false] [db.Date:null] [db.Daynum:null] [rul.Daynum:"
												+ lfr.getDaynum()
												+ "] [db.Daymoney:null] [rule.Daymoney:"
												+ lfr.getDaymoney()
												+ "] [db.Monthnum:null] [rul.Monthnum:"
												+ lfr.getMonthnum()
												+ "] [db.Monthmoney:null] [rule.Monthmoney:"
												+ lfr.getMonthmoney()
												+ "] "
												+ mt.toString());
							}

							return false;
						}

						if (tempProduct.equals(product_all)) {
							if (useLfs[1] != null && useLfs[1].getLfdate() != null) {
								// 注意上面条件判断有一个useLfs[1]是否为空
								// 如果是空的话那么对于后面的逻辑来说通过的概率就很大了
								
								Calendar calendar = Calendar.getInstance();

								// The current year, month and day must be read before setTime
								// below reuses the same Calendar to hold the record date.
								int getYear = calendar
										.get(Calendar.YEAR);
								int getMonth = calendar
										.get(Calendar.MONTH);
								int getDay = calendar
										.get(Calendar.DATE);

								calendar.setTime(useLfs[1].getLfdate());
								
								int dbYear = calendar.get(Calendar.YEAR);
								int dbMonth = calendar.get(Calendar.MONTH);
								int dbDay = calendar
										.get(Calendar.DATE);

								// 上下行时间是同一个月的按月判断， 同一天的还需要按天判断

								if (getYear == dbYear
										&& getMonth == dbMonth) {
									// 按天判断
									if (dbDay == getDay
											&& ((((useLfs[1].getDaynum() + 1) > lfr
											.getDaynum()) && (lfr.getDaynum() > 0))
											|| ((useLfs[1].getDaymoney()
													+ mt.getFeePrice() > lfr
													.getDaymoney()) && (lfr
													.getDaymoney() > 0)))) {

										// The day test uses count + 1 > cap, which is the same as
										// the stored count >= cap. For example, daynum 3 with a
										// stored count of 2 passes, because 3 > 3 is false. The
										// money side adds this message's price to the stored daily
										// money.
										if (logger.isDebugEnabled()) {
											logger
													.debug("[Fit_Rule_Test] [dayLimit] [false] [db.Date:"
															+ DateUtil.formatDate(useLfs[1].getLfdate(),"yyyy-MM-dd")
															+ "] [db.Daynum:"
															+ useLfs[1].getDaynum()
															+ "] [rul.Daynum:"
															+ lfr.getDaynum()
															+ "] [db.Daymoney:"
															+ useLfs[1].getDaymoney()
															+ "] [rule.Daymoney:"
															+ lfr.getDaymoney()
															+ "] "
															+ mt.toString());
										}

										return false;
									} else {
										// 按月判断
										if ((((useLfs[1].getMonthnum() + 1) > lfr
												.getMonthnum()) && (lfr.getMonthnum() > 0))
												|| (((useLfs[1].getMonthmoney() + mt
														.getFeePrice()) > lfr
														.getMonthmoney()) && (lfr
														.getMonthmoney() > 0))) {

											// Also reached when the record is from an earlier day
											// of this month. In that case the stored monthly
											// totals still apply, plus this message.
											if (logger.isDebugEnabled()) {
												logger
														.debug("[Fit_Rule_Test] [monthLimit] [false] [db.Date:"
																+ DateUtil.formatDate(useLfs[1].getLfdate(),"yyyy-MM-dd")
																+ "] [db.Monthnum:"
																+ useLfs[1].getMonthnum()
																+ "] [rul.Monthnum:"
																+ lfr.getMonthnum()
																+ "] [db.Monthmoney:"
																+ useLfs[1].getMonthmoney()
																+ "] [rule.Monthmoney:"
																+ lfr.getMonthmoney()
																+ "] "
																+ mt.toString());
											}

											return false;
										}
									}
								}
							}
						} else {
							// A product rule looks only at its own record here. The "All" record
							// is not checked in test mode.
							if (useLfs[0] != null && useLfs[0].getLfdate() != null) {
								Calendar calendar = Calendar.getInstance();

								int getYear = calendar
										.get(Calendar.YEAR);
								int getMonth = calendar
										.get(Calendar.MONTH);
								int getDay = calendar
										.get(Calendar.DATE);

								calendar.setTime(useLfs[0].getLfdate());
								
								int dbYear = calendar.get(Calendar.YEAR);
								int dbMonth = calendar.get(Calendar.MONTH);
								int dbDay = calendar
										.get(Calendar.DATE);

								// 上下行时间是同一个月的按月判断 同一天的还需要按天判断

								if (getYear == dbYear
										&& getMonth == dbMonth) {
									// 按天判断
									if (dbDay == getDay
											&& ((((useLfs[0].getDaynum() + 1) > lfr
											.getDaynum()) && (lfr.getDaynum() > 0))
											|| ((useLfs[0].getDaymoney()
													+ mt.getFeePrice() > lfr
													.getDaymoney()) && (lfr
													.getDaymoney() > 0)))) {

										if (logger.isDebugEnabled()) {
											logger
													.debug("[Fit_Rule_Test] [dayLimit] [false] [db.Date"
															+ DateUtil.formatDate(useLfs[0].getLfdate(),"yyyy-MM-dd")
															+ "] [db.Daynum:"
															+ useLfs[0].getDaynum()
															+ "] [rul.Daynum:"
															+ lfr.getDaynum()
															+ "] [db.Daymoney:"
															+ useLfs[0].getDaymoney()
															+ "] [rule.Daymoney:"
															+ lfr.getDaymoney()
															+ "] "
															+ mt.toString());
										}

										return false;
									} else {
										// 按月判断
										if ((((useLfs[0].getMonthnum() + 1) > lfr
												.getMonthnum()) && (lfr.getMonthnum() > 0))
												|| ((useLfs[0].getMonthmoney()
														+ mt.getFeePrice() > lfr
														.getMonthmoney()) && (lfr
														.getMonthmoney() > 0))) {

											if (logger.isDebugEnabled()) {
												logger
														.debug("[Fit_Rule_Test] [monthLimit] [false] [db.Date"
																+ DateUtil.formatDate(useLfs[0].getLfdate(),"yyyy-MM-dd")
																+ "] [db.Monthnum:"
																+ useLfs[0].getMonthnum()
																+ "] [rul.Monthnum:"
																+ lfr.getMonthnum()
																+ "] [db.Monthmoney:"
																+ useLfs[0].getMonthmoney()
																+ "] [rule.Monthmoney:"
																+ lfr.getMonthmoney()
																+ "] "
																+ mt.toString());
											}

											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable tt) {
			// Any failure, including a null field or a lookup error, is reported as "not passing".
			logger.error("[Fit_Rule_Test] [error] [false] " + mt, tt);
			tt.printStackTrace();
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[Fit_Rule_Test] [noLimit] [true]" + mt.toString());
		}

		return true;
	}

	/**
	 * Appends the rule with no check for a duplicate id. The change is in memory only until save
	 * runs. Creating the list on demand lets rules be added before anything has been loaded.
	 */
	public LimitFeeRule addRule(LimitFeeRule lfr, String user) {

		ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
		if (list == null) {
			list = new ArrayList<LimitFeeRule>();
			limitfeeMap.put(generalKey, list);
		}

		list.add(lfr);
		if (logger.isInfoEnabled()) {
			logger.info("[add] [user:" + user + "]" + format(lfr));
		}
		return lfr;
	}

	/**
	 * Removes the first rule whose id matches and returns at once, so the list is not iterated
	 * again after the removal. It returns true when no list exists at all. Each stored rule needs
	 * a non-null id.
	 */
	public boolean delRule(String id, String user) {
		ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
		if (list == null) {
			return true;
		}
		for (LimitFeeRule item : list) {
			if (item.getId().equals(id)) {
				list.remove(item);

				if (logger.isInfoEnabled()) {
					logger.info("[del] [user:" + user + "]" + format(item));
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first rule with an equal id, or null when there is no list or no match.
	 */
	public LimitFeeRule getRule(String id, String user) {
		ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
		if (list == null) {
			return null;
		}
		for (LimitFeeRule item : list) {
			if (item.getId().equals(id)) {
				if (logger.isInfoEnabled()) {
					logger.info("[get] [user:" + user + "]" + format(item));
				}
				return item;
			}
		}
		return null;
	}

	/**
	 * toArray builds a new array, so the sort in limitFeeDo and limitFeeTest reorders the copy and
	 * not the stored list. Returns null, not an empty array, when nothing has been loaded or
	 * added.
	 */
	public LimitFeeRule[] getRules() {
		ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
		if (list == null) {
			return null;
		}
		return (LimitFeeRule[]) list.toArray(new LimitFeeRule[0]);
	}

	/**
	 * Blank or null arguments impose no condition. id and desc match as substrings, so "12"
	 * matches an id "r12a". The other text fields must be equal. The numeric fields go through
	 * Integer.parseInt, so a non-numeric filter throws NumberFormatException.
	 */
	public LimitFeeRule[] getRules(String id, String desc, String spid,
			String province, String product, String daynum, String daymoney,
			String monthnum, String monthmoney) {
		ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
		if (list == null) {
			return null;
		}

		ArrayList<LimitFeeRule> returnlist = new ArrayList<LimitFeeRule>();

		for (LimitFeeRule item : list) {
			if (((id != null) && (id.trim().length() > 0) && item.getId()
					.indexOf(id) < 0)
					|| ((desc != null) && (desc.trim().length() > 0) && item
							.getDesc().indexOf(desc) < 0)
					|| ((spid != null) && (spid.trim().length() > 0) && (item
							.getSpid().equals(spid) == false))
					|| ((province != null) && (province.trim().length() > 0) && (item
							.getProvince().equals(province) == false))
					|| ((product != null) && (product.trim().length() > 0) && (item
							.getProduct().equals(product) == false))
					|| ((daynum != null) && (daynum.trim().length() > 0) && (item
							.getDaynum() != Integer.parseInt(daynum)))
					|| ((daymoney != null) && (daymoney.trim().length() > 0) && (item
							.getDaymoney() != Integer.parseInt(daymoney)))
					|| ((monthnum != null) && (monthnum.trim().length() > 0) && (item
							.getMonthnum() != Integer.parseInt(monthnum)))
					|| ((monthmoney != null) && (monthmoney.trim().length() > 0) && (item
							.getMonthmoney() != Integer.parseInt(monthmoney)))) {
				continue;
			} else {
				returnlist.add(item);
			}
		}
		return (LimitFeeRule[]) returnlist.toArray(new LimitFeeRule[0]);
	}

	/**
	 * The rules are built into a separate map, so a parse error, which is logged and rethrown,
	 * leaves the current rules untouched. Missing numeric attributes become 0. The checks treat 0
	 * as "no cap", because every count and money test requires a positive or non-zero limit.
	 */
	public void loadFrom(String input) throws Exception {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		HashMap<String, ArrayList> tempMap = new HashMap<String, ArrayList>();
		try {
			Configuration root = builder.build(input);
			Configuration[] limitfeeConfs = root.getChildren(generalKey);

			if (limitfeeConfs != null) {
				ArrayList<LimitFeeRule> l = new ArrayList<LimitFeeRule>();
				tempMap.put(generalKey, l);
				LimitFeeRule lfr;
				for (int i = 0; i < limitfeeConfs.length; i++) {
					lfr = new LimitFeeRule();
					
					String id = limitfeeConfs[i].getAttribute("id","");
					
					lfr.setId(id);
					lfr.setDesc(limitfeeConfs[i].getAttribute("desc", ""));
					lfr.setSpid(limitfeeConfs[i].getAttribute("spid", ""));
					// The attribute name "privince" must stay identical to the one saveTo writes,
					// or provinces are lost on reload.
					lfr.setProvince(limitfeeConfs[i].getAttribute("privince",""));
					lfr.setProduct(limitfeeConfs[i].getAttribute("product",product_all));
					lfr.setDaynum(limitfeeConfs[i].getAttribute("daynum", "").equals("") ? 0
							: Integer.parseInt(limitfeeConfs[i].getAttribute(
									"daynum", "")));
					lfr.setMonthnum(limitfeeConfs[i].getAttribute("monthnum",
							"").equals("") ? 0 : Integer.parseInt(limitfeeConfs[i]
							.getAttribute("monthnum", "")));
					lfr.setDaymoney(limitfeeConfs[i].getAttribute("daymoney",
							"").equals("") ? 0 : Integer.parseInt(limitfeeConfs[i]
							.getAttribute("daymoney", "")));
					lfr.setMonthmoney(limitfeeConfs[i].getAttribute(
							"monthmoney", "").equals("") ? 0
							: Integer.parseInt(limitfeeConfs[i].getAttribute(
									"monthmoney", "")));

					l.add(lfr);
				}

				// The map is replaced only when at least one rule was read. A file with no rule
				// elements keeps the previous rules, whether the children array is null or empty.
				if (l != null && l.size() > 0) {
					limitfeeMap = tempMap;
				}

				if (logger.isInfoEnabled()) {
					for (String sp : limitfeeMap.keySet()) {
						logger.info("[" + sp + "]" + limitfeeMap.get(sp).size());
					}

					logger.info(input + " load [OK] ["
							+ (System.currentTimeMillis() - startTime) + "ms]");
				}
			} else {
				if (logger.isInfoEnabled()) {
					for (String sp : limitfeeMap.keySet()) {
						logger.info("[" + sp + "]" + limitfeeMap.get(sp).size());
					}

					logger
							.info(input + " load [ finish] [isNull] ["
									+ (System.currentTimeMillis() - startTime)
									+ "ms]");
				}
			}
		} catch (Exception e) {
			logger.error(input + " load [error]", e);
			throw e;
		}
	}

	/**
	 * Writes a "limitfee" root element with one generalKey child per rule and the numbers as
	 * decimal strings. A 0 is written as "0", which loadFrom reads back as 0. Serializer failures
	 * are rethrown wrapped in an IOException.
	 */
	public void saveTo(OutputStream filename) throws IOException {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration conf = new DefaultConfiguration("limitfee", "-");

		DefaultConfiguration limitfeeConf;

		ArrayList<LimitFeeRule> lfAl = limitfeeMap.get(generalKey);

		if (lfAl != null) {
			for (int i = 0; i < lfAl.size(); i++) {
				limitfeeConf = new DefaultConfiguration(generalKey, "-");
				LimitFeeRule lfr = lfAl.get(i);

				limitfeeConf.setAttribute("id", lfr.getId());
				limitfeeConf.setAttribute("desc", lfr.getDesc());
				limitfeeConf.setAttribute("spid", lfr.getSpid());
				limitfeeConf.setAttribute("privince", lfr.getProvince());
				limitfeeConf.setAttribute("product", lfr.getProduct());
				limitfeeConf.setAttribute("daynum", String
						.valueOf(lfr.getDaynum()));
				limitfeeConf.setAttribute("monthnum", String.valueOf(lfr
						.getMonthnum()));
				limitfeeConf.setAttribute("daymoney", String.valueOf(lfr
						.getDaymoney()));
				limitfeeConf.setAttribute("monthmoney", String.valueOf(lfr
						.getMonthmoney()));

				conf.addChild(limitfeeConf);

			}
		}

		try {
			serializer.serialize(filename, conf);
		} catch (Exception e) {
			if (logger.isInfoEnabled()) {
				logger.info(e.getMessage());
			}
			e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}

		if (logger.isInfoEnabled()) {
			logger.info(configFile + " saved [finish] ["
					+ (System.currentTimeMillis() - startTime) + "ms]");
		}
	}

	/**
	 * The rules are serialized into memory first, so a serialization failure leaves the existing
	 * file in place. The old file is then renamed with ".bak" plus an hour-resolution stamp before
	 * the new content is written. The result of renameTo is not checked.
	 */
	public void save() {
		if (configFile == null) {
			if (logger.isInfoEnabled()) {
				logger.info("config file is null,can't save");
			}
			return;
		}

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);

			File f = new File(configFile);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			f.renameTo(new File(configFile + ".bak"
					+ formatter.format(new Date())));

			FileOutputStream out = new FileOutputStream(configFile);
			try {
				out.write(bout.toByteArray());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if (logger.isInfoEnabled()) {
				logger.info("saveTo " + configFile + " error! ", e);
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
	 * Builds the one-line text used in the rule log messages. A null rule yields a fixed message
	 * instead of throwing.
	 */
	public static String format(LimitFeeRule lf) {
		StringBuffer sb = new StringBuffer();
		if (lf == null) {
			sb.append("LimitFeeRule is null!");
			return sb.toString();
		}
		sb.append("[Id:");
		sb.append(lf.getId());
		sb.append("] [Desc:");
		sb.append(lf.getDesc());
		sb.append("] [Spid:");
		sb.append(lf.getSpid());
		sb.append("] [Province:");
		sb.append(lf.getProvince());
		sb.append("] [Product:");
		sb.append(lf.getProduct());
		sb.append("] [Daynum:");
		sb.append(lf.getDaynum());
		sb.append("] [Monthnum:");
		sb.append(lf.getMonthnum());
		sb.append("] [Daymoney:");
		sb.append(lf.getDaymoney());
		sb.append("] [Monthmoney:");
		sb.append(lf.getMonthmoney());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Only fees whose category FeeCategory.isItem accepts go through limitFeeDo; other messages
	 * pass untouched. MSException is logged and rethrown. Any other exception is only logged, and
	 * the method then returns null because mt is never assigned.
	 */
	@Override
	public MTMessage doMTFilter(MTMessage message,FeeCode feecode) throws MSException {
		if(!FeeCategory.isItem(message.getFeeCategory()))
		{
			return message;
		}
		long l = System.currentTimeMillis();
		MTMessage mt = null;
		try {
			mt = this.limitFeeDo(message);
			logger.info("[doMTFilter] [success] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message);
		} catch (MSException e) {
			logger.info("[doMTFilter] [Del] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message,e);
			throw e;
		} catch (Exception e) {
			logger.error("[doMTFilter] [error] [cost:"+(System.currentTimeMillis()-l)+"ms] "+message,e);
		}
		return mt;
	}

	@Override
	public String getMTFilterName() {
		return "限费系统";
	}

	public DbLimitFeeManager getDbLimitFeeManager() {
		return dbLimitFeeManager;
	}

	/**
	 * Must be set before any message is filtered, because limitFeeDo, limitFeeTest, limitFeeCore
	 * and creatRecord all call it without a null check.
	 */
	public void setDbLimitFeeManager(DbLimitFeeManager dbLimitFeeManager) {
		this.dbLimitFeeManager = dbLimitFeeManager;
	}

	public MobileRegionManager getMobilerm() {
		return mobilerm;
	}

	/**
	 * Must be set before filtering, because province resolution calls findRegion on it for every
	 * rule that passes the spid and product filters.
	 */
	public void setMobilerm(MobileRegionManager mobilerm) {
		this.mobilerm = mobilerm;
	}

}
