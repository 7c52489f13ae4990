/*
 * Filters outgoing MT messages against charge-limit rules kept in memory and per-mobile counters
 * kept by a database manager. Rules and a pass-phone string are read from a configuration file
 * into limitfeeMap, can be edited through the rule methods, and are written back by save.
 * doMTFilter is the pipeline entry point: it skips non-item messages and pass-listed fee mobiles,
 * then calls limitFeeDo. limitFeeDo picks the matching rules, throws on an outright ban, and
 * otherwise updates existing counters through limitFeeCore or creates new records. configFile,
 * mobilerm and dbLimitFeeManager must be set, and init called, before messages are filtered;
 * limitFeeTest is a separate check that writes nothing and returns a boolean.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.LimitFeeDayDelException;
import com.brivavex.ms.exception.LimitFeeDelException;
import com.brivavex.ms.exception.LimitFeeMonthDelException;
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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Acts as one MTFilter stage; after init the instance is also reachable through the static
 * getInstance.
 */
public class ConfLimitFeeManager implements MTFilter{

    /**
     * Holds two entries: generalKey maps to a list of LimitFeeRule and passtelKey maps to a list
     * of String. The values are raw ArrayList, so each reader assigns them to the typed list it
     * expects. loadFrom swaps in a whole new map instead of editing this one.
     */
    protected HashMap<String,ArrayList> limitfeeMap = new HashMap<String,ArrayList>();
    protected Logger logger = Logger.getLogger(ConfLimitFeeManager.class);
    /**
     * These two keys are also the element names that loadFrom reads and saveTo writes, so the map
     * keys and the file layout stay in step.
     */
    protected String generalKey = "limitfeerule";
    protected String passtelKey = "passtel";

    /** 记录限费信息的配置文件*/
    protected String configFile;

    /**
     * Resolves a mobile number to province and city; limitFeeDo and limitFeeTest call it on every
     * message, so it must be injected first.
     */
    MobileRegionManager mobilerm;
    
    /**
     * Store of per-mobile, per-SPID counters that limitFeeDo reads, adds to and updates.
     */
    DbInnerLimitFeeManager dbLimitFeeManager;
    /**
     * 限费规则正对所有的产品通用
     */
    public static String product_all = "All";

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static ConfLimitFeeManager  m_self = null;
    public static ConfLimitFeeManager getInstance(){
        return m_self;
    }
    
    /**
     * If configFile is null, loading is skipped. Any exception from loadFrom is logged and
     * dropped. The instance is registered as m_self whether or not loading worked, so getInstance
     * can return a manager with no rules.
     */
    public void init(){
        if (configFile == null) {
            if (logger.isInfoEnabled()) {
                logger.info("init failure! configFile is null!");
            }
        }
        try {
            if (configFile != null) {
                loadFrom(configFile);
            }
        } catch (Exception e) {
            if(logger.isInfoEnabled()){
                logger.info("load from configFile failure");
            }
        }
        if(logger.isInfoEnabled()){
            logger.info("load from configFile success");
        }
        // Set last, after loading has been attempted.
        m_self = this;
    }

    /**
     *任务统筹者
     */
    public MTMessage limitFeeDo(MTMessage mt) throws MSException{

        // Becomes true when any matching rule names this exact product and has isvote 1. From then
        // on, limitFeeCore lets only the rules in specialRules reject the message, so general
        // rules stop blocking it.
        boolean isSpecial = false;
        
        //查找到归属地
        MobileRegionManager.RegionItem ri = mobilerm.findRegion(mt.getToMobile().getUserMobile());

        //查找相应的限费规则数组
        //找不到归属地时，取路由节点作为省份
        String checkProd = product_all;
        // Province and product start as All; they are replaced when a region or product is found.
        String checkProv = product_all;
        String checkCity = "";
        String checkFc = "";

        // Without a region, the routing node is used as the province and the city becomes All, so
        // only rules whose city is All still match. With no node either, the placeholder names
        // match only rules with city All or those exact names.
        if (ri == null) {
            if (mt.getNode() != null) {
                checkProv = mt.getNode();
                checkCity = product_all;
            } else {
                checkProv = "UNKNOWN_PROVINCE";
                checkCity = "UNKNOWN_CITY";
            }
        } else {
            checkProv = ri.getProvince();
            checkCity = ri.getCity();
        }
        // A missing fee code stays as an empty string, so only rules whose feecode is All (or
        // empty) pass the match below.
        if (mt.getFeeCode() != null) {
            checkFc = mt.getFeeCode();
        }
        if (mt.getProduct() != null) {
            checkProd = mt.getProduct();
        }

        // An empty spid makes getRules skip its SPID filter, so rules for every SPID are
        // considered.
        String spid = "";
        if(mt.getSpid() != null){
            spid = mt.getSpid();
        }

        // Only SPID and province are filtered here; product, city and feecode are matched in the
        // loop below. The province goes through ConvertProvChnNameToEnName so it has the form the
        // rules store. getRules returns null when no rule list exists, and the loop guards against
        // that.
        LimitFeeRule[] lfrs = getRules(null, null, spid, MobileRegionManager.ConvertProvChnNameToEnName(checkProv), null, null, null, null, null, null, null, null);

        //为限费规则完备的规则
        List<LimitFeeRule> filterRules = new ArrayList<LimitFeeRule>();
        // Keyed by rule id, so limitFeeCore can test whether a given rule belongs to the special
        // set.
        Map<String,LimitFeeRule> specialRules = new HashMap<String,LimitFeeRule>();

        // Remembers the rule that caused an outright ban, for the log line and the exception text.
        LimitFeeRule lfrOne = null;
        boolean canPass = true;
        // Each rule must match product, city and fee code, each either exactly or through All. A
        // negative daynum or monthnum bans the message outright. So does a positive daymoney or
        // monthmoney that is not above the price. For example, daymoney 100 and price 100 give 100
        // <= 100, a ban. Rules that pass all of these go into filterRules.
        for (int i = 0; lfrs != null && i < lfrs.length; i++) {
            //过滤掉限费规则的城市、产品名称、资费代码不完全匹配的限费规则
            if (!((lfrs[i].getProduct().equals(product_all) || lfrs[i].getProduct().equals(checkProd)) &&
                  (lfrs[i].getCity().equals(product_all) || lfrs[i].getCity().equals(checkCity))&&
                  (lfrs[i].getFeecode().equals(product_all) ||lfrs[i].getFeecode().equals(checkFc))
                  )) {
                continue;
            }

            // This is checked before the ban tests, so a banning rule can be recorded as special
            // too; that has no effect because the ban throws.
            if (lfrs[i].getProduct().equals(checkProd) && (lfrs[i].getIsvote() == 1)) {
                isSpecial = true;
                specialRules.put(lfrs[i].getId(),lfrs[i]);
            }


            // The first banning rule ends the loop. Rules after it are never looked at, and rules
            // already put into filterRules are dropped by the throw.
            if ((lfrs[i].getDaynum() < 0)) {
                //情况1：一刀切（月、日）
                canPass = false;
                lfrOne = lfrs[i];
                break;
            } else if ((lfrs[i].getDaymoney() <= mt.getFeePrice()) && (lfrs[i].getDaymoney() > 0)) {
                //情况2：一刀切（月、日）
                canPass = false;
                lfrOne = lfrs[i];
                break;
            }else if ((lfrs[i].getMonthnum() < 0)) {
                //情况1：一刀切（月、日）
                canPass = false;
                lfrOne = lfrs[i];
                break;
            } else if ((lfrs[i].getMonthmoney() <= mt.getFeePrice()) && (lfrs[i].getMonthmoney() > 0)) {
                //情况2：一刀切（月、日）
                canPass = false;
                lfrOne = lfrs[i];
                break;
            } else {
                // Only rules that cannot ban on their own reach the counting stage.
                filterRules.add(lfrs[i]);
            }

        }

        // An outright ban throws before any database record is read or written, so the rejected
        // message is not counted.
        if (!canPass) {
            if (logger.isInfoEnabled()) {
                logger.info("[Done] [LF_DEL] [OneTime] [lfrid:" + lfrOne.getId() + "] [db.Daynum:null]" +
                    " [rul.Daynum:" + lfrOne.getDaynum()+
                    "] [db.Daymoney:null] [rule.Daymoney:" + lfrOne.getDaymoney()+
                    "] [db.Monthnum:null] [rule.Monthnum:" + lfrOne.getMonthnum()+
                    "] [db.Monthmoney:null] [rul.Monthmoney:" + lfrOne.getMonthmoney()+
                    "] " + mt.toString());
            }
            throw new LimitFeeDelException("[province:" + checkProv +
                                                "][mobile:" + mt.getToMobile().getUserMobile() +
                                                "][spid:" + mt.getSpid() +
                                                "][product:" + mt.getProduct() +
                                                "][DayMonth][MoneyItem][lfrid:" + lfrOne.getId() + "]");
        }

        // No rule applies, so the message passes unchanged and no counter is created.
        if (filterRules.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("[Not_Fit_Rule] " + mt.toString());
            }
            return mt;
        }

        //循环限费规则,进行set／get操作
        Calendar calendar = Calendar.getInstance();
        // cdb is a scratch calendar that limitFeeCore loads with each record's stored date;
        // calendar holds the current time for comparisons and new dates.
        Calendar cdb = Calendar.getInstance();
        List<LimitFee> updateLfs = new ArrayList<LimitFee>();

        // Holds only the records that could pair with a rule: those whose product and fee code
        // equal this message's or are All.
        List<LimitFee> useLfs = new ArrayList<LimitFee>();
        // Records are fetched by recipient mobile and SPID; the product and fee code are narrowed
        // in the loop that follows.
        LimitFee[] lfs = dbLimitFeeManager.getRecord(mt.getToMobile().getUserMobile(), mt.getSpid());
        if (lfs != null && lfs.length > 0) {
            for(LimitFee l:lfs){
                if ((l.getProduct().equals(checkProd) ||  l.getProduct().equals(product_all)) && 
                        (l.getFeecode().equals(checkFc) ||  l.getFeecode().equals(product_all))) {
                    useLfs.add(l);
                }
            }
        }
        // Holds "product:feecode;" entries so that two rules with the same product and fee code
        // create only one new record in this call. For example, after an All/All rule the string
        // is "All:All;", and a second All/All rule finds it and skips creation.
        String prodFcs = "";
        for (int m = 0; m < filterRules.size(); m++) {
            LimitFeeRule lfr = filterRules.get(m);
            LimitFee lf = null;
            // The labelled block lets the search stop at the first record whose product and fee
            // code equal the rule's exactly. Records kept only because they are All do not pair
            // with a rule that names a specific product.
            lp:{if (useLfs != null && useLfs.size() > 0) {
                for(LimitFee l:useLfs){
                    if(lfr.getFeecode().equals(l.getFeecode()) && lfr.getProduct().equals(l.getProduct())){
                        lf = l;
                        break lp;
                    }
                }}
            }

            // A matching record goes through limitFeeCore, which may throw a day or month
            // exception. That ends the whole call before any updateRecord below, but records
            // already added by creatRecord earlier in this loop stay written. Without a match, a
            // new record is created right away.
            if (lf != null && lf.getMobile() != null) {
                //已存在记录，进行日限费、月限费比较
                //(同产品、资费类型，外更新)
                LimitFee retLf = limitFeeCore(cdb,calendar,lf,checkProd,mt,lfr, checkProv, isSpecial, specialRules);
                updateLfs.add(retLf);
            } else {
                //不存在记录，新建记录,并在新建记录中完成日限费、月限费累加业务。
                //(同手机、SPID、资费类型、产品)
                //针对不同product、feecode各建一个记录(同一个省份下)
                if (prodFcs.indexOf(lfr.getProduct() + ":" + lfr.getFeecode()) < 0) {

                    //数据库中记录
                    creatRecord(calendar, checkProv, lfr.getProduct(), lfr.getFeecode(), mt);

                    //记下已新建记录的产品与资费代码
                    prodFcs = prodFcs + lfr.getProduct() + ":" + lfr.getFeecode() + ";";
                }
            }

        }

        //更新数据库中的记录
        if (updateLfs != null && updateLfs.size() > 0) {
            // Updates are written only after every rule has passed, so a rejection from a later
            // rule leaves all existing counters unsaved.
            for(LimitFee lf:updateLfs){
                dbLimitFeeManager.updateRecord(lf);
                if(logger.isDebugEnabled()){
                    // Both counts equal 1 only after limitFeeCore's new-month reset, which is why
                    // that case is logged as month and everything else as day.
                    if(lf.getDaynum()==lf.getMonthnum() && lf.getMonthnum()==1){
                        logger.debug("[Done] [LF_OK] [month] [updateRecord] " + mt.toString());
                    }else {
                        logger.debug("[Done] [LF_OK] [day] [updateRecord] " + mt.toString());
                    }
                }
            }
        }

        // The message passes through unchanged; only the counters were changed.
        return mt;
    }

    /**
     * 限费系统核心操作
     */
    public LimitFee limitFeeCore(Calendar cdb, Calendar calendar, LimitFee lf, String tempProduct, MTMessage mt, LimitFeeRule lfr, String checkProv, boolean isSpecial,Map specialRules) throws MSException{
        // The stored date and the current date are compared through their year, month and day
        // fields, not as time spans.
        cdb.setTime(lf.getLfdate());
        int dbYear = cdb.get(Calendar.YEAR);
        int dbMonth = cdb.get(Calendar.MONTH);
        int dbDay = cdb.get(Calendar.DAY_OF_MONTH);

        int getYear = calendar.get(Calendar.YEAR);
        int getMonth = calendar.get(Calendar.MONTH);
        int getDay = calendar.get(Calendar.DAY_OF_MONTH);

        //月；记录表中年份即小于当前年，则为新月，日限值是1(本日)，月限值是1，否则进行日期比较

        if ((getYear > dbYear) || (getYear == dbYear && getMonth > dbMonth)) {
            //新月：日、月计数重置
            lf.setDaynum(1);
            // This is the new-month branch: day and month counters restart at this message, the
            // product is overwritten with tempProduct and the date moves to now. No limit is
            // checked here, so the first message of a new month is never rejected by this method.
            lf.setMonthnum(1);
            lf.setProduct(tempProduct);
            lf.setDaymoney(mt.getFeePrice());
            lf.setMonthmoney(mt.getFeePrice());
            lf.setLfdate(calendar.getTime());
        } else if ((getYear == dbYear && getMonth == dbMonth)) {
            // A later day in the same month resets only the day counters; the month check below
            // still runs.
            if (getDay > dbDay) {

                //新的一天，日值重置
                lf.setDaynum(1);
                lf.setDaymoney(mt.getFeePrice());

            } else if (getDay == dbDay) {

                //3、1：日限费，累加后大于规则日值，不计数量并丢掉提示
                if (lfr != null) {
                    // On the same day, reject if the stored count has already reached a positive
                    // daynum, or if adding the price would exceed a positive daymoney; a limit of
                    // zero disables its check. For example, daynum 3 and a stored count of 3 give
                    // 3 >= 3, so the message is rejected; a stored count of 2 passes and becomes
                    // 3. While isSpecial is set, only a rule found in specialRules can reject.
                    if (((lf.getDaynum() >= lfr.getDaynum() && lfr.getDaynum() > 0) || (lf.getDaymoney() + mt.getFeePrice() > lfr.getDaymoney() && lfr.getDaymoney() > 0)) &&
                            (!isSpecial || (isSpecial && specialRules.get(lfr.getId())!=null))) {

                        // The message says Item when the count limit was hit, even if the money
                        // limit was also exceeded.
                        String moneyOritem = "Money";
                        if (lf.getDaynum() >= lfr.getDaynum() && lfr.getDaynum() > 0) {
                            moneyOritem = "Item";
                        }

                        if (logger.isInfoEnabled()) {
                            logger.info("[Done] [LF_DEL] [day] [" + moneyOritem + "] [lfrid:" + lfr.getId() + "]" +
                                " [db.Daynum:" + lf.getDaynum() +
                                "] [rul.Daynum:" + lfr.getDaynum() +
                                "] [db.Daymoney:" + lf.getDaymoney() +
                                "] [rule.Daymoney:" + lfr.getDaymoney() +
                                "] [isSpecial:" + isSpecial + "] " +
                                mt.toString());
                        }

                        // Throwing before the counters change keeps a rejected message from being
                        // counted.
                        throw new LimitFeeDayDelException("[province:" + checkProv +
                                                          "][mobile:" + mt.getToMobile().getUserMobile() +
                                                          "][spid:" + mt.getSpid() +
                                                          "][product:" + mt.getProduct() +
                                                          "][Day][" + moneyOritem + "] [isSpecial:" + isSpecial + "][lfrid:" + lfr.getId() + "]");
                    }
                }
                //3、2：日限费。日值累加
                lf.setDaynum(lf.getDaynum() + 1);
                // The increment happens only on the same-day path; the new-day path has already
                // set the day values to this message.
                lf.setDaymoney(lf.getDaymoney() + mt.getFeePrice());

            }

            //4、1：月限费，累加后大于规则月值，不计数量并丢掉提示
            if (lfr != null) {
                // The month check runs for both the new-day and same-day paths, with the same
                // zero-disables rule. For example, monthmoney 1000, a stored 950 and a price of
                // 100 give 1050 > 1000, so the message is rejected.
                if (((lf.getMonthnum() >= lfr.getMonthnum() && lfr.getMonthnum() > 0) || (lf.getMonthmoney() + mt.getFeePrice() > lfr.getMonthmoney() && lfr.getMonthmoney() > 0)) &&
                        (!isSpecial || (isSpecial && (specialRules.get(lfr.getId()))!=null))) {


                    String moneyOritem = "Money";
                    if (lf.getMonthnum() >= lfr.getMonthnum() && lfr.getMonthnum() > 0) {
                        moneyOritem = "Item";
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info("[Done] [LF_DEL] [month] [" + moneyOritem + "] [lfrid:" + lfr.getId() + "]" +
                            " [db.Monthnum:" + lf.getMonthnum() +
                            "] [rule.Monthnum:" + lfr.getMonthnum() +
                            "] [db.Monthmoney:" + lf.getMonthmoney() +
                            "] [rul.Monthmoney:" + lfr.getMonthmoney() +
                            "] [isSpecial:" + isSpecial + "] " +
                            mt.toString());
                    }

                    throw new LimitFeeMonthDelException("[province:" + checkProv +
                                                        "][mobile:" + mt.getToMobile().getUserMobile() +
                                                        "][spid:" + mt.getSpid() +
                                                        "][product:" + mt.getProduct() +
                                                        "][Month][" + moneyOritem + "] [isSpecial:" + isSpecial + "][lfrid:" + lfr.getId() + "]");
                }
            }
            //4、2:月限费。月值累加
            lf.setMonthnum(lf.getMonthnum() + 1);
            // The month counters grow only after the month check passes.
            lf.setMonthmoney(lf.getMonthmoney() + mt.getFeePrice());

            // The stored date moves to now so the next call compares against today.
            lf.setLfdate(calendar.getTime());
        }

        // When the stored date is in a later month than now, neither branch runs and the record
        // comes back unchanged.
        return lf;
    }
    /**
     * 创建新用户的记录
     */
    public void creatRecord(Calendar calendar,String checkProv,String tempProduct,String feecode,MTMessage mt){
        // A new record already counts the current message: both counts are 1 and both sums equal
        // its price. No limit is checked at this point.
        LimitFee lf_new = new LimitFee();
        lf_new.setMobile(mt.getToMobile().getUserMobile());
        lf_new.setSpid(mt.getSpid());
        // The province is stored in converted form, the same form getRules filters on.
        lf_new.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(checkProv));
        lf_new.setProduct(tempProduct);
        lf_new.setFeecode(feecode);
        lf_new.setDaynum(1);
        lf_new.setMonthnum(1);
        lf_new.setDaymoney(mt.getFeePrice());
        lf_new.setMonthmoney(mt.getFeePrice());
        lf_new.setLfdate(calendar.getTime());

        // Written at once, unlike existing records, which limitFeeDo saves only after every rule
        // has passed.
        dbLimitFeeManager.addRecord(lf_new);
        if (logger.isDebugEnabled()) {
            logger.debug("[Done] [LF_OK] [all] [NewRecord] " + mt.toString());
        }

    }

    /**
     * 限费操作(开始进行与记录进行比较操作)
     */
    public boolean limitFeeTest(MTMessage mt){
        // Any Throwable is printed and then ignored, so an error anywhere in the check lets the
        // message pass with true. For example, with no rule list, getRules returns null, the sort
        // throws, and the result is true.
        try{//出现异常时不中断，直接放行
            //按照product排序优先队列
            LimitFeeRule[] lfrs = getRules();
            // Rules that name a specific product sort ahead of All rules, so a product's own
            // limits are checked first.
            Arrays.sort(lfrs, new Comparator(){

                /**
                 * 特殊产品的限费规则优先级高于其他产品规则
                 */
                public int compare(Object lf1, Object lf2) {
                    // Equal products compare as 0; a specific product against All gives -1; every
                    // other pair gives 1.
                    if (((LimitFeeRule)lf1).getProduct().equals(((LimitFeeRule)lf2).getProduct())) {
                        return 0;
                    }else if(!((LimitFeeRule)lf1).getProduct().equals(product_all) && ((LimitFeeRule)lf2).getProduct().equals(product_all)){
                        return -1;
                    } else {
                        return 1;
                    }
                }

            });

            //循环遍历进行限费拦截操作
            String tempProduct = "";
            // Returns on the first rule that rejects; otherwise falls through to true.
            if (lfrs != null && lfrs.length > 0) {

                // Loaded lazily on the first rule that reaches the record stage, then reused by
                // later rules.
                LimitFee[] lfs = null;

                // tempProduct carries over between iterations; when the message or the rule has a
                // blank product it keeps its earlier value, which starts as "".
                for(int i=0;i<lfrs.length;i++){
                    LimitFeeRule lfr = lfrs[i];

                    //0.如果有SPID则以SPID为准比较之
                    if (mt.getSpid() != null && mt.getSpid().trim().length() > 0 &&
                        lfr.getSpid() != null && lfr.getSpid().trim().length() > 0) {
                        // SPIDs are compared only when both are non-blank, ignoring case; a blank
                        // on either side lets the rule apply.
                        if (!mt.getSpid().equalsIgnoreCase(lfr.getSpid())) {
                            continue;
                        }
                    }

                    //1.依据产品是否一致，产品有否包含
                    if (mt.getProduct() != null && mt.getProduct().trim().length() > 0 &&
                        lfr.getProduct() != null && lfr.getProduct().trim().length() > 0) {
                        // A rule is skipped unless its product equals the message's (ignoring
                        // case) or is All; tempProduct then records which of the two matched.
                        if (!mt.getProduct().equalsIgnoreCase(lfr.getProduct()) && !lfr.getProduct().equals(product_all)) {
                            continue;
                        }
                        if (mt.getProduct().equalsIgnoreCase(lfr.getProduct())) {
                            tempProduct = mt.getProduct();
                        } else {
                            tempProduct = product_all;
                        }
                    }

                    //2.依据省份是否一致
                    MobileRegionManager.RegionItem ri = mobilerm.findRegion(mt.getToMobile().getUserMobile());
                    // The region is looked up again for each rule, with the same node and
                    // placeholder fallback that limitFeeDo uses.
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
                    // The condition means checkProv is non-null and non-empty; an empty province
                    // skips the rule, and a rule with a blank province applies to every province.
                    if(checkProv != null && !(checkProv != null && checkProv.equals(""))){
                        if (lfr.getProvince() != null && lfr.getProvince().trim().length() > 0){
                          if(!lfr.getProvince().equals(MobileRegionManager.ConvertProvChnNameToEnName(checkProv))){
                              continue;
                          }
                        }
                    }else {
                        continue;
                    }

                    //从限费数据库中记录
                    if (lfs == null) {
                        // Fetched by the same recipient mobile and SPID keys that limitFeeDo uses.
                        lfs = dbLimitFeeManager.getRecord(mt.getToMobile().getUserMobile(),mt.getSpid());
                    }

                    //mobile,product,consumedate条件编辑
                    LimitFee useLfs[] = new LimitFee[2];
                        // Slot 0 ends up holding the last record whose product equals tempProduct,
                        // and slot 1 the last record whose product is All. When tempProduct is
                        // All, both slots get the same record.
                        for (LimitFee lf : lfs) {
                            if (lf.getProduct() != null && lf.getProduct().equals(tempProduct)) {
                                useLfs[0] = lf;
                            }

                            if (lf.getProduct() != null && lf.getProduct().equals(product_all)) {
                                useLfs[1] = lf;
                            }
                        }


                    //用户、产品一刀切
                    if(lfs != null){

                        // With no records at all, the rule rejects if the price exceeds both
                        // daymoney and monthmoney with at least one of them non-zero, or if either
                        // count limit is -1. For example, daymoney 50, monthmoney 0 and a price of
                        // 100 give 100 > 50 and 100 > 0 with daymoney non-zero, so the result is
                        // false.
                        if (lfs.length == 0 &&
                            (((mt.getFeePrice() > lfr.getDaymoney() && mt.getFeePrice() > lfr.getMonthmoney())
                             && (lfr.getDaymoney() != 0 || lfr.getMonthmoney() != 0)) ||(lfr.getDaynum() == -1||lfr.getMonthnum() == -1))) {
                            if(logger.isDebugEnabled()){
                                logger.debug("[Fit_Rule_Test] [oneTimeLimit] [false]" +
                                    " [db.Date:null]"+
                                    " [db.Daynum:null]"+
                                    " [rul.Daynum:" + lfr.getDaynum()+ "]"+
                                    " [db.Daymoney:null]"+
                                    " [rule.Daymoney:" + lfr.getDaymoney()+ "]"+
                                    " [db.Monthnum:null]"+
                                    " [rul.Monthnum:" + lfr.getMonthnum()+ "]"+
                                    " [db.Monthmoney:null]"+
                                    " [rule.Monthmoney:" + lfr.getMonthmoney()+ "]"+
                                    " " + mt.toString());
                            }
                            return false;
                        }

                        //与记录比较，仅当记录日期为今天时检查
                        if (tempProduct.equals(product_all)) {

                            // An All rule is checked against the All record. Both day and month
                            // limits are tested only when that record is dated today; an older or
                            // missing record passes this rule.
                            Calendar calendar = Calendar.getInstance();
                            int getYear = calendar.get(Calendar.YEAR);
                            int getMonth = calendar.get(Calendar.MONTH);
                            int getDay = calendar.get(Calendar.DAY_OF_MONTH);

                            if (useLfs[1] != null && useLfs[1].getLfdate() != null) {
                                calendar.setTime(useLfs[1].getLfdate());
                                int dbYear = calendar.get(Calendar.YEAR);
                                int dbMonth = calendar.get(Calendar.MONTH);
                                int dbDay = calendar.get(Calendar.DAY_OF_MONTH);

                                // count + 1 > limit is the same as count >= limit. For example,
                                // daynum 5 and a stored count of 5 give 6 > 5, so the message is
                                // rejected.
                                if (getYear == dbYear &&
                                    getMonth == dbMonth &&
                                    dbDay == getDay) {
                                    //日期相同情况
                                    if (((useLfs[1].getDaynum() +1) > lfr.getDaynum() && lfr.getDaynum() > 0)
                                        || (useLfs[1].getDaymoney()+mt.getFeePrice() > lfr.getDaymoney() && lfr.getDaymoney() > 0)){
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("[Fit_Rule_Test] [dayLimit] [false]"
                                                             + " [db.Date:" + DateUtil.formatDate(useLfs[1].getLfdate(), "yyyy-MM-dd") + "]"
                                                             + " [db.Daynum:" + useLfs[1].getDaynum() + "]"
                                                             + " [rul.Daynum:" + lfr.getDaynum() + "]"
                                                             + " [db.Daymoney:" + useLfs[1].getDaymoney() + "]"
                                                             + " [rule.Daymoney:" + lfr.getDaymoney() + "]"
                                                             + " " + mt.toString());
                                        }
                                        return false;
                                    } else if ((useLfs[1].getMonthnum()+1 > lfr.getMonthnum() && lfr.getMonthnum() > 0)
                                               || (useLfs[1].getMonthmoney()+ mt.getFeePrice() > lfr.getMonthmoney() && lfr.getMonthmoney() > 0)) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("[Fit_Rule_Test] [monthLimit] [false]"
                                                    + " [db.Date:" + DateUtil.formatDate(useLfs[1].getLfdate(), "yyyy-MM-dd") + "]"
                                                         + " [db.Monthnum:" + useLfs[1].getMonthnum() + "]"
                                                         + " [rul.Monthnum:" + lfr.getMonthnum() + "]"
                                                         + " [db.Monthmoney:" + useLfs[1].getMonthmoney() + "]"
                                                         + " [rule.Monthmoney:" + lfr.getMonthmoney() + "]"
                                                         + " " + mt.toString());
                                        }
                                        return false;
                                    }
                                }
                            }
                        } else {
                            //与该产品的记录比较
                            if (useLfs[0] != null && useLfs[0].getLfdate() != null) {
                                 // A specific-product rule is checked against that product's
                                 // record, with the same today-only condition and the same
                                 // day-then-month order.
                                 Calendar  cdb= Calendar.getInstance();
                                 cdb.setTime(useLfs[0].getLfdate());
                                 int dbYear = cdb.get(Calendar.YEAR);
                                 int dbMonth = cdb.get(Calendar.MONTH);
                                 int dbDay = cdb.get(Calendar.DAY_OF_MONTH);

                                  Calendar calendar = Calendar.getInstance();
                                  int getYear = calendar.get(Calendar.YEAR);
                                  int getMonth = calendar.get(Calendar.MONTH);
                                  int getDay = calendar.get(Calendar.DAY_OF_MONTH);

                                 if (getYear == dbYear &&
                                      getMonth == dbMonth && dbDay == getDay){
                                      //日期相同情况
                                      if (((useLfs[0].getDaynum() + 1 > lfr.getDaynum() && lfr.getDaynum() > 0))
                                          || ((useLfs[0].getDaymoney() + mt.getFeePrice() > lfr.getDaymoney() && lfr.getDaymoney() > 0))){
                                          if (logger.isDebugEnabled()) {
                                               logger.debug("[Fit_Rule_Test] [dayLimit] [false]"
                                                   + " [db.Date" + DateUtil.formatDate(useLfs[0].getLfdate(), "yyyy-MM-dd") + "]"
                                                   + " [db.Daynum:" + useLfs[0].getDaynum() + "]"
                                                   + " [rul.Daynum:" + lfr.getDaynum() + "]"
                                                   + " [db.Daymoney:" + useLfs[0].getDaymoney() + "]"
                                                   + " [rule.Daymoney:" + lfr.getDaymoney() + "]"
                                                   + " " + mt.toString());
                                          }
                                          return false;
                                       } else if ((useLfs[0].getMonthnum() + 1 > lfr.getMonthnum() && lfr.getMonthnum() > 0)
                                                  || (useLfs[0].getMonthmoney() + mt.getFeePrice() > lfr.getMonthmoney() && lfr.getMonthmoney() > 0)) {
                                          if (logger.isDebugEnabled()) {
                                               logger.debug("[Fit_Rule_Test] [monthLimit] [false]"
                                                   + " [db.Date" + DateUtil.formatDate(useLfs[0].getLfdate(), "yyyy-MM-dd") + "]"
                                                   + " [db.Monthnum:" + useLfs[0].getMonthnum() + "]"
                                                   + " [rul.Monthnum:" + lfr.getMonthnum() + "]"
                                                   + " [db.Monthmoney:" + useLfs[0].getMonthmoney() + "]"
                                                   + " [rule.Monthmoney:" + lfr.getMonthmoney() + "]"
                                                   + " " + mt.toString());
                                          }
                                          return false;
                                      }
                                  }
                            }
                        }
                    }

                }

            }


        }catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached when no rule rejected, or after an error was caught.
        if (logger.isDebugEnabled()) {
            logger.debug("[Fit_Rule_Test] [noLimit] [true]" + mt.toString());
        }
        return true;
    }

    /**
     * 增加策略器
     * @param lfr LimitFeeRule
     * @return LimitFeeRule
     */
    public LimitFeeRule addRule(LimitFeeRule lfr,String user){
        // The rule list is created on first use. Duplicate ids are appended as given, and getRule
        // and delRule act on the first one. Changes stay in memory until save.
        ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
        if(list==null){
            list = new ArrayList<LimitFeeRule>();
            limitfeeMap.put(generalKey,list);
        }
        list.add(lfr);
        if(logger.isInfoEnabled()){
            logger.info("[addRule] [user:" + user + "]" + format(lfr));
        }
        return lfr;
    }
    /**
     * Whatever list was stored before, the pass entry ends up as a new list holding only this one
     * string.
     */
    public String addEditTels(String tels,String user){
        ArrayList<String> list = limitfeeMap.get(passtelKey);
        if (list == null) {
            list = new ArrayList<String>();
        }else {
            list = new ArrayList<String>();
        }
        list.add(tels);
        limitfeeMap.put(passtelKey, list);

        if(logger.isInfoEnabled()){
            logger.info("[add/editTels] [user:" + user + "]" + " ["+tels+"] " + "[list.size():"+list.size()+"]");
        }
        return tels;
    }

    /**
     * 删除策略器
     * @param id String
     * @return boolean
     */
    public boolean delRule(String id,String user){
        // A missing rule list counts as a successful delete; an unknown id returns false.
        ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
        if(list==null) return true;
        for(LimitFeeRule item:list){
            if(item.getId().equals(id)){
                // Returning right after the remove keeps the for-each loop from going on over a
                // list it has just changed.
                list.remove(item);
                if(logger.isInfoEnabled()){
                    logger.info("[delRule] [user:" + user + "]" + format(item));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 查询策略器
     * @param id String
     * @return LimitFeeRule
     */
    public LimitFeeRule getRule(String id,String user){
        // Matches the id exactly and returns the first rule found, or null.
        ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
        if(list==null) return null;
        for(LimitFeeRule item:list){
            if(item.getId().equals(id)){
                if(logger.isInfoEnabled()){
                    logger.info("[getRule] [user:" + user + "]" + format(item));
                }
                return item;
            }
        }
        return null;
    }

	/**
	 * 查询不限费的手机
	 * return	String
	 */
	public String getTels(){
	    // Only the first stored string is returned, although loadFrom can store one per passtel
	    // element; an absent list gives "".
	    ArrayList<String> list = limitfeeMap.get(passtelKey);
	    if (list == null) {
	        return "";
        }

        String getTels = "";
	    if(list.size()>0){
			getTels = (String) list.get(0);
		}else {
		    logger.info("[getTels] [list.size():" + list.size()+"]");
        }


        return getTels;
	}

    /**
     * 查询所有策略器
     * @return LimitFeeRule[]
     */
    public LimitFeeRule[] getRules(){
        // Returns the rules as an array, or null if no list was ever loaded or added.
        ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
        if(list==null) return null;
        return list.toArray(new LimitFeeRule[0]);
    }

    /**
     * 查询所有符合的策略器
     * @return LimitFeeRule
     */
    public LimitFeeRule[] getRules(String id,String desc,String spid, String province,String city,String product,String feecode,String isvote,String daynum,String daymoney,String monthnum,String monthmoney){
        // Each non-blank argument narrows the result. id and desc match as substrings, so id "1"
        // matches "r12"; the rest must match exactly. The numeric arguments go through
        // Integer.parseInt, which throws on non-numeric text. When a list exists but nothing
        // matches, the result is an empty array, not null.
        ArrayList<LimitFeeRule> list = limitfeeMap.get(generalKey);
        if(list==null) return null;
        ArrayList<LimitFeeRule> returnlist = new ArrayList<LimitFeeRule>();
        for(LimitFeeRule item:list){
            if(id!=null && id.trim().length()>0 && item.getId().indexOf(id) < 0){
                continue;
            }
            if(desc!=null && desc.trim().length()>0 && item.getDesc().indexOf(desc) < 0){
                continue;
            }
            if(spid!=null && spid.trim().length()>0 && !item.getSpid().equals(spid)){
                continue;
            }
            if(province != null && province.trim().length()>0 && !item.getProvince().equals(province)){
                continue;
            }
            if(city!=null && city.trim().length()>0 && !item.getCity().equals(city)){
                continue;
            }
            if(product!=null && product.trim().length()>0 && !item.getProduct().equals(product)){
                continue;
            }
            if(feecode!=null && feecode.trim().length()>0 && !item.getFeecode().equals(feecode)){
                continue;
            }
            if(isvote!=null && isvote.trim().length()>0 && item.getIsvote()!=Integer.parseInt(isvote)){
                continue;
            }
            if(daynum!=null && daynum.trim().length()>0 && item.getDaynum() != Integer.parseInt(daynum)){
                continue;
            }
            if(daymoney!=null && daymoney.trim().length()>0 && item.getDaymoney()!=Integer.parseInt(daymoney)){
                continue;
            }
            if(monthnum!=null && monthnum.trim().length()>0 && item.getMonthnum()!=Integer.parseInt(monthnum)){
                continue;
            }
            if(monthmoney!=null && monthmoney.trim().length()>0 && item.getMonthmoney()!=Integer.parseInt(monthmoney)){
                continue;
            }
            returnlist.add(item);
        }
        return returnlist.toArray(new LimitFeeRule[0]);
    }


    /**
     * 从配置文件中读取限费规则及不限费手机
     * @param input String
     * @throws Exception
     */
    public void loadFrom(String input) throws Exception {
        long startTime = System.currentTimeMillis();
        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();

        // The new rules and pass list are built in a separate map, so readers keep seeing the old
        // map until the swap at the end.
        HashMap<String,ArrayList> tempMap = new HashMap<String,ArrayList>();
        try {
            Configuration root = builder.build(input);
            Configuration[] limitfeeConfs = root.getChildren(generalKey);
            // When getChildren returns null, no rule list is put in the map, and getRules then
            // returns null.
            if(limitfeeConfs!=null){
                ArrayList<LimitFeeRule> l = new ArrayList<LimitFeeRule>();
                tempMap.put(generalKey,l);
                for (int i = 0; i < limitfeeConfs.length; i++) {
                    LimitFeeRule lfr = new LimitFeeRule();
                    String id = limitfeeConfs[i].getAttribute("id", "");
                    lfr.setId(id);
                    lfr.setDesc(limitfeeConfs[i].getAttribute("desc", ""));
                    lfr.setSpid(limitfeeConfs[i].getAttribute("spid", ""));
                    // The province comes from the attribute named "privince"; saveTo writes the
                    // same name, so the two stay compatible.
                    lfr.setProvince(limitfeeConfs[i].getAttribute("privince",""));
                    // City, product and fee code default to All, so a rule that leaves one out
                    // matches every value of it.
                    lfr.setCity(limitfeeConfs[i].getAttribute("city", product_all));
                    lfr.setProduct(limitfeeConfs[i].getAttribute("product", product_all));
                    lfr.setFeecode(limitfeeConfs[i].getAttribute("feecode",product_all));
                    if(!lfr.getProduct().equals(product_all)){
                        // A missing isvote becomes 0 for a specific product and -1 for All; only
                        // isvote 1 marks a rule as special in limitFeeDo.
                        lfr.setIsvote(limitfeeConfs[i].getAttribute("isvote","").equals("")?0:Integer.parseInt(limitfeeConfs[i].getAttribute("isvote","")));
                    }else {
                        lfr.setIsvote(limitfeeConfs[i].getAttribute("isvote","").equals("")?-1:Integer.parseInt(limitfeeConfs[i].getAttribute("isvote","")));
                    }
                    // Missing limits become 0, which the count and money checks treat as no limit.
                    // A non-numeric value throws, the load is abandoned in the catch below, and
                    // the previous map stays in place.
                    lfr.setDaynum(limitfeeConfs[i].getAttribute("daynum", "").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("daynum", "")));
                    lfr.setMonthnum(limitfeeConfs[i].getAttribute("monthnum","").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("monthnum", "")));
                    lfr.setDaymoney(limitfeeConfs[i].getAttribute("daymoney", "").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("daymoney", "")));
                    lfr.setMonthmoney(limitfeeConfs[i].getAttribute("monthmoney","").equals("")? 0 : Integer.parseInt(limitfeeConfs[i].getAttribute("monthmoney", "")));

                    l.add(lfr);
                }
            }

            //排除限费的规则
            Configuration[] passtelConfs = root.getChildren(passtelKey);
            if (passtelConfs != null) {
                ArrayList<String> list = new ArrayList<String>();
                tempMap.put(passtelKey, list);
                for (int i = 0; i < passtelConfs.length; i++) {
                    String passtels = passtelConfs[i].getAttribute("tels", "");
                    list.add(passtels);
                }
            }

            // The swap replaces the whole map reference, including dropping any pass list the new
            // file lacks.
            limitfeeMap = tempMap;
            if (logger.isInfoEnabled()) {
                for(String sp:limitfeeMap.keySet()){
                    logger.info("[" + sp + "]" + limitfeeMap.get(sp).size());
                }
                logger.info(input + " load [OK] [" + (System.currentTimeMillis() - startTime) + "ms]");
            }
        }catch (Exception e) {
            // Parse and read errors are logged here and not rethrown, so callers such as init see
            // no failure.
            logger.info(input + " load [error]",e);
        }
    }

    /**
     * Writes a root element named limitfee with one child per rule and one per pass string, using
     * the element and attribute names that loadFrom reads, so a saved file loads back.
     */
    public void saveTo(OutputStream filename) throws IOException{
        long startTime = System.currentTimeMillis();
        DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
        DefaultConfiguration conf = new DefaultConfiguration("limitfee", "-");

        ArrayList<LimitFeeRule> lfAl = limitfeeMap.get(generalKey);
        if (lfAl != null) {
            for(int i=0;i<lfAl.size();i++){

                DefaultConfiguration limitfeeConf = new DefaultConfiguration(generalKey, "-");
                LimitFeeRule lfr = lfAl.get(i);
                limitfeeConf.setAttribute("id", lfr.getId());
                limitfeeConf.setAttribute("desc", lfr.getDesc());
                limitfeeConf.setAttribute("spid", lfr.getSpid());
                limitfeeConf.setAttribute("privince", lfr.getProvince());
                // An empty city is written as All, the same value loadFrom would give a missing
                // city.
                limitfeeConf.setAttribute("city", lfr.getCity().equals("") ? product_all : lfr.getCity());
                limitfeeConf.setAttribute("product", lfr.getProduct());
                limitfeeConf.setAttribute("feecode", lfr.getFeecode());
                // isvote is written out, so a reload keeps the stored value instead of applying
                // loadFrom's defaults.
                limitfeeConf.setAttribute("isvote", String.valueOf(lfr.getIsvote()));
                limitfeeConf.setAttribute("daynum", String.valueOf(lfr.getDaynum()));
                limitfeeConf.setAttribute("monthnum", String.valueOf(lfr.getMonthnum()));
                limitfeeConf.setAttribute("daymoney", String.valueOf(lfr.getDaymoney()));
                limitfeeConf.setAttribute("monthmoney", String.valueOf(lfr.getMonthmoney()));
                conf.addChild(limitfeeConf);
            }
        }
        ArrayList<String> passtelAl = limitfeeMap.get(passtelKey);
        if (passtelAl != null) {
            for (int i = 0; i < passtelAl.size(); i++) {
                DefaultConfiguration passtelConf = new DefaultConfiguration(passtelKey, "-");
                String pts = passtelAl.get(i);
                passtelConf.setAttribute("tels", pts);
                conf.addChild(passtelConf);
            }
        }

        // Serialization errors are logged and printed but not thrown, and the finish line is
        // logged either way.
        try {
            serializer.serialize(filename, conf);
        } catch (Exception e) {
            if(logger.isInfoEnabled()){
                logger.info(e.getMessage());
            }
            e.printStackTrace();
        }

        if(logger.isInfoEnabled()){
            logger.info(configFile + " saved [finish] [" + (System.currentTimeMillis() - startTime) + "ms]");
        }
    }

    public void save(){
        // Without a configured path there is nowhere to write, so the call only logs.
        if(configFile==null){
            if(logger.isInfoEnabled()){
                logger.info("config file is null,can't save");
            }
            return;
        }
        try {
            File f = new File(configFile);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
            // The current file is renamed with an hour stamp of the form yyyyMMddHH before the new
            // content is written.
            f.renameTo(new File(configFile+".bak"+formatter.format(new Date())));

            // The whole document is serialized into memory first, and the file is then opened and
            // written in a single write.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            saveTo(bout);
            FileOutputStream out = new FileOutputStream(configFile);
            out.write(bout.toByteArray());
            out.close();
        }catch(Exception e){
            if(logger.isInfoEnabled()){
                logger.info("saveTo " + configFile + " error! ",e);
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
     * Builds a one-line summary for the rule logs and handles null. City and isvote are not
     * included.
     */
    public static String format(LimitFeeRule lf){
        StringBuffer sb = new StringBuffer();
        if(lf==null){
            sb.append("LimitFeeRule is null!");
        }else{
            sb.append("[Id:");sb.append(lf.getId());
            sb.append("] [Desc:");sb.append(lf.getDesc());
            sb.append("] [Spid:");sb.append(lf.getSpid());
            sb.append("] [Province:");sb.append(lf.getProvince());
            sb.append("] [Product:");sb.append(lf.getProduct());
            sb.append("] [Feecode:");sb.append(lf.getFeecode());
            sb.append("] [Daynum:");sb.append(lf.getDaynum());
            sb.append("] [Monthnum:");sb.append(lf.getMonthnum());
            sb.append("] [Daymoney:");sb.append(lf.getDaymoney());
            sb.append("] [Monthmoney:");sb.append(lf.getMonthmoney());
            sb.append("]");
        }
        return sb.toString();
    }

    public MTMessage doMTFilter(MTMessage message, FeeCode feecode)throws MSException {
        // Only item-category messages are limited; every other category returns at once.
        if (!FeeCategory.isItem(message.getFeeCategory())) {
            return message;
        }

        try {
            // The pass list is one string tested with indexOf, so any fee mobile found inside it
            // passes. For example, "111,222" contains "222" at index 4. Errors in this check are
            // logged and the message goes on to the limit checks.
            String passtels = getTels();
            if (passtels != null && passtels.trim().length() > 0) {
                // The pass check uses the fee mobile, while limitFeeDo counts and looks up regions
                // by the recipient mobile.
                String feeMobile = message.getFeeMobile().getUserMobile();
                if(passtels.indexOf(feeMobile)>=0){
                    logger.info("[doMTFilter] [passtel]" + message);
                    return message;
                }
            }
        } catch (Exception ex) {
            logger.error("[doMTFilter] [passtel_Exception] " + message, ex);
        }

        long l = System.currentTimeMillis();
        MTMessage mt = null;
        try {
            // MSException, which includes the limit rejections, is logged and rethrown to the
            // pipeline. Any other exception is logged and the method returns null.
            mt = this.limitFeeDo(message);
            logger.info("[doMTFilter] [success] [cost:"+(System.currentTimeMillis() - l)+"ms] " + message);
        }catch (MSException e) {
            //封装错误
            logger.info("[doMTFilter] [Del] [cost:"+(System.currentTimeMillis() - l)+"ms] " + message, e);
            throw e;
        }catch (Exception e1) {
           logger.error("[doMTFilter] [error] [cost:"+(System.currentTimeMillis() - l)+"ms] " + message, e1);
        }
        return mt;
    }

    /**
     * Fixed display name for this filter stage.
     */
    public String getMTFilterName() {
        return "限费系统";
    }

    public MobileRegionManager getMobilerm() {
        return mobilerm;
    }

    /**
     * Must be set before filtering, since both limitFeeDo and limitFeeTest call findRegion on it.
     */
    public void setMobilerm(MobileRegionManager mobilerm) {
        this.mobilerm = mobilerm;
    }

    public DbInnerLimitFeeManager getDbLimitFeeManager() {
        return dbLimitFeeManager;
    }

    /**
     * Must be set before filtering, since counters are read and written through it.
     */
    public void setDbLimitFeeManager(DbInnerLimitFeeManager dbLimitFeeManager) {
        this.dbLimitFeeManager = dbLimitFeeManager;
    }
}
