/*
 * Receives MT messages through messageArrived and checks them in turn: product, fee category,
 * operator node, fee code, service code and whether the fee code is valid for the payer's region.
 * The configured filter chains run before and after these checks, and the message then goes to the
 * dispatcher for the node that owns the final fee code. Each failure is logged, recorded through
 * the exception-stat updater and, for most exception names, the statistics gateway, then rethrown
 * as MSException. A checker thread started by init polls every sender the dispatcher lists and
 * keeps up to 128 load levels per sender name in a shared map. It texts the admin numbers through
 * this same messageArrived path when a level crosses the thresholds, unless setManualCheck has set
 * a deadline that suppresses warnings for that name.
 */
package com.brivavex.ms.server.mt.core.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.FeeCategoryNotExistsException;
import com.brivavex.ms.exception.FeeCodeNotEnabledException;
import com.brivavex.ms.exception.FeeCodeNotExistsException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.OperatorNodeNotExistsException;
import com.brivavex.ms.exception.OperatorSpCodeNotExistsException;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.exception.WangMengYouDaoException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.depot.importer.ExceptionStatDataUpdater;
import com.brivavex.ms.server.logic.itemreplace.ItemReplaceService;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.mt.MessageArrivedListener;
import com.brivavex.ms.server.mt.core.ChannelService;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.ms.server.mt.core.ReplaceService;
import com.brivavex.ms.server.mt.core.SubscribeService;
import com.brivavex.ms.server.mt.core.exstat.StatisticsGateway;
import com.brivavex.ms.server.mt.outer.AbstractMTTransport;
import com.brivavex.tools.text.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wired entirely through setters; init must run after them, because the checker thread reads
 * mTDispatcher, operatorNodeManager and adminMobiles without null checks.
 */
public class DefaultMTGatewayServer implements MessageArrivedListener, Runnable {

	/**
	 * Receives one continue or terminate line per message, with elapsed milliseconds.
	 */
	protected static Logger logger = Logger.getLogger("server.mt.core.gateway");
	/**
	 * Traces each filter step, but only when debug is enabled for this category.
	 */
	protected static Logger filterLogger = Logger.getLogger("server.mt.core.filter");
	/**
	 * Message property key that holds the failing exception's short or simple class name before
	 * the message goes to the statistics gateway.
	 */
	public static final String EXCEPTION_NAME = "exception.name";
	
	
    /**
     * Filters run in list order after the fee code is resolved; elements are cast to MTFilter; a
     * null or empty list skips this stage.
     */
    private List mTFilterList;
    /**
     * Filters run first in handleMessage, before any lookup, so they always receive a null fee
     * code.
     */
    private List mTBeforeFilterList;
    
    public List getMTFilterList() {
		return mTFilterList;
	}
    
	public void setMTFilterList(List mTFilterList) {
		this.mTFilterList = mTFilterList;
	}
    
    
    public void setMTBeforeFilterList(List filterList) {
		mTBeforeFilterList = filterList;
	} 
    
    /**
     * Receives failed messages tagged with EXCEPTION_NAME, except those whose exception name
     * matches WangMengYouDaoException.
     */
    protected StatisticsGateway exstatisticsGateway;
    
    public void setExstatisticsGateway(StatisticsGateway exstatisticsGateway) {
		this.exstatisticsGateway = exstatisticsGateway;
	}
    
    /**
     * Product ids that bypass both filter chains; the empty default makes the skip loops no-ops.
     */
    protected String[] skipFilterProducts = new String[0];
    private DefaultMTDispatcher mTDispatcher;
    
    /**
     * Splits on commas without trimming, so "a, b" stores " b", which will not match product "b";
     * null or blank input keeps the previous array.
     */
    public void setSkipFilterProduct(String productIds)
    {
    	if(productIds == null || productIds.trim().length()==0) return;
    	skipFilterProducts = productIds.split(",");
    }
    public void setChannelService(ChannelService service)
    {
    	this.channelService = service;
    }
    public void setSubscribeService(SubscribeService service)
    {
    	this.subscribeService = service;
    }
    public SubscribeService getSubscribeService()
    {
    	return this.subscribeService;
    }
    public void setReplaceService(ReplaceService service)
    {
    	this.replaceService = service;
    }
    
    private MobileRegionManager mobileRegionManager;
    public void setMobileRegionManager(MobileRegionManager mobileRegionManager) {
		this.mobileRegionManager = mobileRegionManager;
	}
    public MobileRegionManager getMobileRegionManager() {
		return mobileRegionManager;
	}
    private OperatorNodeManager operatorNodeManager;
    public OperatorNodeManager getOperatorNodeManager() {
        return operatorNodeManager;
    }
    public void setOperatorNodeManager(OperatorNodeManager operatorNodeManager) {
        this.operatorNodeManager = operatorNodeManager;
    }
    private ProductManager productManager;
    public void setProductManager(ProductManager productManager) {
        this.productManager = productManager;
    }
    public ProductManager getProductManager() {
        return productManager;
    }
	private ExceptionStatDataUpdater exceptionStatDataUpdater;


    public ExceptionStatDataUpdater getExceptionStatDataUpdater() {
		return exceptionStatDataUpdater;
	}
	public void setExceptionStatDataUpdater(
			ExceptionStatDataUpdater exceptionStatDataUpdater) {
		this.exceptionStatDataUpdater = exceptionStatDataUpdater;
	}
	/**
	 * Read by init to decide whether to start the checker thread, and by the run loop before each
	 * cycle.
	 */
	protected boolean enableCheckSender = true;
	protected long checkInterval = 10000;//每10秒检查一次MTSender的状态
	protected long notifyInternal = 1000*60*5;//报警信息发送间隔为5分钟
    protected Thread checkSenderThread = null;//状态检查线程
    /**
     * Split on "," with no trimming; each piece becomes one MSISDN that receives alerts.
     */
    protected String adminMobiles = "13800000000";//管理员手机号码,多个手机号码以","隔开
    public void setNotifyInternal(long interval)
    {
    	this.notifyInternal = interval;
    }
    public void setCheckInterval(long interval)
    {
    	this.checkInterval = interval;
    }
    /**
     * Affects startup only if called before init; later it only ends a running loop at its next
     * check.
     */
    public void setEenableCheckSender(boolean enable)
    {
    	this.enableCheckSender = enable;
    }
    public void setAdminMobiles(String mobiles)
    {
    	this.adminMobiles = mobiles;
    }
    public void setMTDispatcher(DefaultMTDispatcher mTDispatcher) {
        this.mTDispatcher = mTDispatcher;
    }
    public DefaultMTDispatcher getMTDispatcher() {
        return mTDispatcher;
    }

    /**
     * Starts one checker thread running this object's run method; a second call would start
     * another thread sharing the same status map.
     */
    public void init()
    	throws Exception
    {
    	if(enableCheckSender)
    	{
	    	checkSenderThread = new Thread(this,"Check-Sender-Thread");
	    	checkSenderThread.start();
    	}
    }

    /**
     * Single entry point for upstream MT messages and also for the alerts this class sends to
     * admins.
     */
    public void messageArrived(MTMessage message) throws MSException {
        handleMessage(message,true);
    }    

    /**
     * Called for every message with a known product, with no null check, so it must be set.
     */
    private ChannelService channelService;//渠道捕获服务

    /**
     * Upper bound on replaceService.replace calls for one free cmcc message.
     */
    private static final int maxTryReplace = 3;
    /**
     * Order matters: before-filters, product, channel, fee category, node, fee code, service code,
     * regional validity, price and type, after-filters, final node, dispatch. Any failure leaves
     * dispatch undone and goes through the catch blocks.
     */
    private void handleMessage(MTMessage message, boolean doFilter) throws MSException {
    	
    	long startTime = System.currentTimeMillis();
    	String productName,productFee;
    	MSISDN feeMobile;
    	String spid = null,nodeId;
    	Node node = null;
    	FeeCode code = null;
    	// Keeps the original so the catch blocks still have a message when the before-filter chain
    	// returned null.
    	MTMessage tmpMessage = message;
    	
    	try{
    		
    		//消息转发前预处理
    		message = doBeforeFilter(message,null);
    		// A null result means a before-filter dropped the message; throwing routes it through
    		// the same statistics recording as other failures.
    		if(message == null)
    		{
    			throw new MSException("your message was discarded by ms gateway before filter.");
    		}
    		
    		productName = message.getProduct();
    		productFee = message.getFeeCategory();
            feeMobile = message.getFeeMobile();
            message.getToMobile();
            spid = message.getSpid();
            message.getSpCode();

            // 检查MT消息产品id是否存在
            if(!this.productManager.isValidProduct(productName)) {
            	// Unknown products stop here, before channel handling or any operator lookup.
            	throw new ProductNotExistsException("product [" + productName + "] not exist in product manager service.");
            }
            
            
            // The fee category is read again from the message after this call, not from the value
            // taken earlier.
            channelService.doChannelByMTMessage(message);

            //获取计费类型，是否免费的，就进行objectID的替换
            String feeCate = message.getFeeCategory();
            // An unrecognised category name gives null and ends processing with
            // FeeCategoryNotExistsException.
            FeeCategory category = FeeCategory.getFeeCategory(feeCate);
            if(category == null)
            {
                throw new FeeCategoryNotExistsException("FeeCategory["+ feeCate + "] not exists.");
            }
            // 获得Node
            nodeId = message.getNode();
            // An explicit node id is tried first; if it is absent or unknown, the node is chosen
            // by spid and fee mobile.
            if(nodeId != null) {
                node = this.operatorNodeManager.getNode(spid, nodeId);
            }
            if(node == null) {
                node = this.operatorNodeManager.getNodeBySpId(spid, feeMobile);
            }
            if(node == null) {
                throw new OperatorNodeNotExistsException("no operator node exists for spid [" + spid + "] and fee mobile [" + feeMobile + "] in OperatorNodeManager.");
            }
            //设置mt的nodeid
            message.setNode(node.getNodeId());
            // 获得feeCode
            String feeCodeStr = null;
            // Free categories ignore any fee code on the message and use the node's free fee code;
            // how it is then applied depends on the spid prefix.
            if(category.isFree())
            {
                code = this.operatorNodeManager.getFreeFeeCode(spid, node.getNodeId());
                // 检查免费的FeeCode是否存在
                if(code == null) {
                    throw new FeeCodeNotExistsException("fee categoay ["+productFee+"] feeCode [" + feeCodeStr + "] in sp-node[" + spid + "," + node + "] not exist in feecode manager service.");
                }
                
                //特殊处理 如果包含cmcc就进行feecode的替换
                if(spid.startsWith("cmcc"))//移动
                {
                    //先从本地获得是否应该替换, 如果不替换从 replaceService里面获得
                    boolean isreplaced = itemReplaceService.replace(message,code);
                    // If the injected item replace service did not handle the message, the free
                    // code is written first so replaceService sees it. Then up to three
                    // replacements are tried, stopping at the first that returns a different
                    // non-null code id. Example: three returns of the same id give three calls,
                    // and that id is kept.
                    if(!isreplaced)
                    {
                        message.setFeeCode(code.getCodeId());
                        if(replaceService != null)
                        {
                            int m=0;
                            for(;m<maxTryReplace;m++)
                            {
                            	String oldCodeId = code.getCodeId();
                            	code = replaceService.replace(message,code);
                                if(code.getCodeId() == null || code.getCodeId()
                                        .equals(oldCodeId))
                                {
                                    continue;
                                }
                                break;
                            }
                        }
                        message.setFeeCode(code.getCodeId());
                    }
                    // For cmcc, subscription handling runs only after the fee code has been
                    // settled.
                    if(subscribeService != null)
                    {
                        subscribeService.doSubscribeByMTMessage(message);
                    }
                }
                //特殊处理 如果包含unicom就设置feecode
                else if(spid.startsWith("unicom"))//联通
                {
                    // The unicom and ziyou branches leave the fee type unset here, so price and
                    // type are later taken from the fee code like a paid message.
                    message.setFeeCode(code.getCodeId());
                }
                //特殊处理 如果包含ziyou就设置feecode
                else if(spid.startsWith("ziyou"))//自由
                {                    
                    message.setFeeCode(code.getCodeId());
                }                
                else
                {
                    //免费的就进行设置
                    message.setFeeType("FREE");
                    // Marking the type FREE here makes the later price and type step skip this
                    // message.
                    message.setFeePrice(0);
                    message.setFeeCode(code.getCodeId());
                }
            }
            else//不是免费产品的销售
            {
            	// The subscription service runs before the fee code is read from the message, so
            	// the lookup uses the code as it stands after subscription handling.
            	if(subscribeService != null)
            	{
            		subscribeService.doSubscribeByMTMessage(message);
            	}
                // A paid message must carry a fee code that exists for this spid and node;
                // otherwise FeeCodeNotExistsException is thrown.
                feeCodeStr = message.getFeeCode();
                // 获得feeCode
                code = this.operatorNodeManager.getFeeCode(spid, node.getNodeId(), feeCodeStr);
                // 检查非免费的FeeCode是否存在
                if(code == null) {
                    throw new FeeCodeNotExistsException("fee categoay ["+productFee+"] feeCode [" + feeCodeStr + "] in sp-node[" + spid + "," + node + "] not exist in feecode manager service.");
                }
                //设置feecode
                message.setFeeCode(code.getCodeId());
            }


            //验证spcode是否存在
            if(message.getSpCode() == null)
            {
                // Fallback order for a missing service code is the node's code, then the
                // operator's new code; a blank new code ends with
                // OperatorSpCodeNotExistsException.
                String defaultSpCode = node.getSpCode();
                if (defaultSpCode == null || defaultSpCode.trim().length() == 0) {
                    Operator op = this.operatorNodeManager.getOperator(message.getSpid());
                    if (op != null) {
                        defaultSpCode = op.getNewSpCode();
                        if (defaultSpCode == null || defaultSpCode.trim().length() == 0) {
                            throw new OperatorSpCodeNotExistsException("no operator node exists for spid [" + spid + "] and [" + node.getNodeId() + "] havnt set spcode");
                        }
                    }
                    
                }
            	message.setSpCode(defaultSpCode);
            }
            else//如果上游指定了spcode,验证一下是否在我们的
            {
            	// An upstream service code is kept only if it equals the node's code or the
            	// operator's new code; otherwise it is replaced with the operator's new code, or
            	// with the node's code when the operator has none. Example: node "106001",
            	// operator new "106002", message "106003" becomes "106002".
            	String defaultSpCode = node.getSpCode();
            	String newSpCode = defaultSpCode;
            	String oldSpCode = defaultSpCode;

            	Operator op = this.operatorNodeManager.getOperator(node.getSpId());
            	if(op != null && op.getNewSpCode() != null){
            		newSpCode = op.getNewSpCode();
            	}
            	if(op != null && op.getOldSpCode() != null){
            		oldSpCode = op.getOldSpCode();
            	}
            	if(!(message.getSpCode().equals(defaultSpCode)) 
            			&&!(message.getSpCode().equals(newSpCode)))
            	{
            		message.setSpCode(newSpCode);
            	}
            }

            //判断当前对应省份的feecode是否可用
            String province = null;
            // The region is looked up from the fee mobile's user number; with no region, validity
            // is checked for the code as a whole.
            MobileRegionManager.RegionItem regionItem = mobileRegionManager.findRegion(feeMobile.getUserMobile());
            if(regionItem != null){
            	province = regionItem.getProvince();
            }
            boolean codeValid = false;
            if (province == null){
            	codeValid = code.isValid();
            } else {
            	// Province names from the region table are converted to English keys before the
            	// per-province check.
            	codeValid = code.isValid(MobileRegionManager.ConvertProvChnNameToEnName(province));
            }	 	
            if (!codeValid) {
            	// The per-province status replaces the general one in the error text whenever a
            	// province is known.
            	String status_str = code.getStatus();
            	if(province != null){
            		status_str = code.getStatus(MobileRegionManager.ConvertProvChnNameToEnName(province));
            	}
            	throw new FeeCodeNotEnabledException("fee categoay [" + code.getType() + "] of product ["+code.getCodeId()+"] in sp-node[" + spid + "," + node + "," + province + "] does exist but not enabled "+ status_str +" in feecode manager service.");
            }
            //设置price和type,是免费的就不设置了，上面已经设置
            if(message.getFeeType() == null || !message.getFeeType().equals("FREE"))
            {
                // Price is looked up by province, which may be null when no region was found.
                message.setFeePrice(code.getPrice(province));
                message.setFeeType(code.getType());
            }

            //做内容过滤
            message = doFilter(message,code);
            
            //如果是过滤器要求丢弃，则丢弃，抛出MSException让上层得知
            if(message == null)
            {
                throw new MSException("your message was discarded by ms gateway filter.");
            }

            // Dispatch goes to the node that owns the final fee code, which replacement may have
            // changed, not to the node resolved earlier.
            node = this.operatorNodeManager.getNode(code.getSpId(), code.getNodeId());
            if(node == null) {
                throw new OperatorNodeNotExistsException("no operator node exists for spid [" + spid + "] and fee mobile [" + feeMobile + "] in OperatorNodeManager.");
            }
            
            // The message's node is updated to match the fee code's node, so it agrees with the
            // node that receives it.
            message.setNode(code.getNodeId());
            // 设置消息的派发时间
            message.setSentTime(new Date());
            
            // 派发MT消息到MTSender
            this.mTDispatcher.dispatch(node, message);
            
            
            // Item categories are cached after dispatch through the ItemReplaceService singleton,
            // not through the injected instance.
            if(category.isItem())//如果计费类型是物品类型
            {
                ItemReplaceService irs = ItemReplaceService.getInstance();
                if(irs != null)
                {
                    irs.cacheMessage(message);
                }
            }
            
            // Elapsed time covers the whole pipeline up to and including dispatch.
            if (logger.isDebugEnabled()) {
            	logger.debug("[continue] " + format(message) + " -- [" + node.getName() + "] [" + code.getCodeId() + "] [" + code.getPrice() + "] [" + (System.currentTimeMillis() - startTime) + "ms]");        	
            }
    	} 
    	catch(MSException e)
    	{
    		// The original MSException is rethrown unchanged after it is recorded.
    		logger.warn("[terminate] " + format(message) + " -- [" + e.getShortName() + "] [" + (System.currentTimeMillis() - startTime) + "ms]",e);

    		// The possibly modified message is preferred; when a filter returned null, the
    		// original is recorded instead.
    		if(message != null) tmpMessage = message;
    		exceptionStatDataUpdater.importMTMessage(tmpMessage,e.getShortName());
    		
    		// WangMengYouDaoException failures are still imported into the exception stats but are
    		// not sent to the statistics gateway.
    		if(!WangMengYouDaoException.class.getSimpleName().equalsIgnoreCase(e.getShortName())){
    			tmpMessage.setProperty(EXCEPTION_NAME,e.getShortName());  
    			exstatisticsGateway.messageSent(tmpMessage);
    		}
    		throw e;
    	}
        catch(Throwable t)
    	{
    		// Any other throwable is recorded with its message text as the reason and rethrown as
    		// a new MSException carrying only that text.
    		logger.warn("[terminate] " + format(message) + " -- [" + t.getClass() + "] [" + (System.currentTimeMillis() - startTime) + "ms]",t);

    		if(message != null) tmpMessage = message;
    		exceptionStatDataUpdater.importMTMessage(tmpMessage,t.getMessage());
    		
    		// The exclusion is matched by class simple name here, not by short name.
    		if(!WangMengYouDaoException.class.getSimpleName()
    				.equalsIgnoreCase(t.getClass().getSimpleName())){
    			tmpMessage.setProperty(EXCEPTION_NAME,t.getClass().getSimpleName());  
    			exstatisticsGateway.messageSent(tmpMessage);
    		}
    			
    		throw new MSException(t.getMessage());
    	}

    }

    /**
     * Each filter receives the previous filter's output; the first null result stops the chain and
     * is returned. An empty list or a skipped product returns the message untouched.
     */
    protected MTMessage doFilter(MTMessage message, FeeCode code) throws MSException
    {
        if(this.mTFilterList == null || this.mTFilterList.size() == 0) return message;
    	
        for(int i=0; skipFilterProducts != null && i<skipFilterProducts.length; i++)
        {
        	if(skipFilterProducts[i] != null && skipFilterProducts[i].equals(message.getProduct()))
        	{
        		return message;
        	}
        }
        
        // Timings in the trace lines are measured from this point, not from the start of
        // handleMessage.
        long startTime = System.currentTimeMillis();
        if(filterLogger.isDebugEnabled()){
        	filterLogger.debug("[开始过滤] [continue] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]");        	
        }
    	
        for(int i=0; i<this.mTFilterList.size(); i++)
        {
            MTFilter filter = (MTFilter)mTFilterList.get(i);
            MTMessage oldMsg = message;
            message = filter.doMTFilter(message,code);
            if(filterLogger.isDebugEnabled()){
            	if(message != null){            			
            		filterLogger.debug("[" + filter.getMTFilterName() + "] [continue] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]");
            	}else{
            		filterLogger.debug("[" + filter.getMTFilterName() + "] [terminate] " + format(oldMsg) + " [" + (System.currentTimeMillis() - startTime) + "ms]");
            	}
            }
           	
            //过滤器过滤掉了该MT消息
            //break,return message
            if(message == null) break;
        }
        return message;
    }
    
    /**
     * Same chain logic as doFilter but over the before list; the caller passes a null fee code, so
     * these filters must accept null.
     */
    protected MTMessage doBeforeFilter(MTMessage message, FeeCode code) throws MSException
    {
        if(this.mTBeforeFilterList == null || this.mTBeforeFilterList.size() == 0) return message;
    	
        for(int i=0; skipFilterProducts != null && i<skipFilterProducts.length; i++)
        {
        	if(skipFilterProducts[i] != null && skipFilterProducts[i].equals(message.getProduct()))
        	{
        		return message;
        	}
        }
        
        long startTime = System.currentTimeMillis();
        if(filterLogger.isDebugEnabled()){
        	filterLogger.debug("[开始过滤] [before] [continue] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]");        	
        }

        for(int i=0; i<this.mTBeforeFilterList.size(); i++)
        {
            MTFilter filter = (MTFilter)mTBeforeFilterList.get(i);
            MTMessage oldMsg = message;
            message = filter.doMTFilter(message,code);
            if(filterLogger.isDebugEnabled()){
            	if(message != null){            			
            		filterLogger.debug("[" + filter.getMTFilterName() + "] [before] [continue] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]");
            	}else{
            		filterLogger.debug("[" + filter.getMTFilterName() + "] [before] [terminate] " + format(oldMsg) + " [" + (System.currentTimeMillis() - startTime) + "ms]");
            	}
            }

            //过滤器过滤掉了该MT消息
            //break,return message
            if(message == null) break;
        }
        return message;
    }
    
    
    /**
     * Delegates to the transport's formatter, so gateway and transport log lines share one layout.
     */
    public static String format(MTMessage message)
    {
    	return AbstractMTTransport.format(message);
    }
    
    
    
    /**
     * MTSender负载统计
     * （1）记录负载状态的数据对象
     * （2）负载状态检测逻辑
     * 
     */
    public static class MTSenderStatus
    {
    	/**
    	 * Wall-clock time of calculation; used to measure how long a level has lasted and how long
    	 * ago the last alert was sent.
    	 */
    	public long checkTime;
    	/**
    	 * Snapshot of the queue's pop counter, compared with the next cycle's value to tell
    	 * whether sending has progressed.
    	 */
    	public long popNum;
    	public long elementNum;
    	public int status;//状态通过这个值转化，该值为0,负载正常，越大负载越重，16可以认为网关停止发送了，17表示队列满
        /**
         * Set by run when an alert was sent for this entry; run searches newest-first for the
         * latest such entry.
         */
        public boolean isNotified = false;
    	
    	/**
    	 * Levels 17 and 16 are tested before the >= 8 range, so they get their own texts.
    	 */
    	public String getStatusAsString()
    	{
    		if(status == 0)
    		{
    			return "正常";
    		}
    		else if(status == 17)
    		{
    			return "致命错误队列满，请立即检查内网";
    		}
    		else if(status == 16)
    		{
    			return "严重错误外网停止，请立即检查外网";
    		}
    		else if(status >= 8)
    		{
    			return status + "级警告，请检查外网";
    		}
    		else
    		{
    			return status + "级警告";
    		}
    	}
    	/**
    	 * 计算负载状态值，参考网关发送队列中的消息数，网关的popnum，历史的负载状态值
    	 * 
    	 * 如果队列满，立即返回状态值为17
    	 * 如果外网发送出现警告，返回上一次的负载状态值+1，最高为16
    	 * 如果队列为空，返回0
    	 * 如果队列中有消息，但没有新的popnum，返回上一次的负载状态值+1，最高为16
    	 * 如果新的popnum在上升，则返回上一次负载状态-1
    	 * 如果上次负载状态为0，但队列中有大于4条消息，则返回1
    	 * 否则返回上一次负载状态值
    	 * @param sender 
    	 * @param al 负载值历史记录列表，0是第一个值，大的是历史值
    	 */
    	void calculateStatus(DefaultMTGatewaySender sender,LinkedList<MTSenderStatus> al)
    	{
    		// Snapshots are taken first, so they are stored even when the method returns early.
    		checkTime = System.currentTimeMillis();
    		popNum = sender.getQueue().popNum();
    		elementNum = sender.getQueue().elementNum();
    		//队列满了，预警级别为终极预警，返回状态值为17
    		if(sender.getQueue().isFull())
    		{
    			// A full queue overrides every other rule, including the history.
    			this.status = 17;
    			return;
    		}
    		
    		//如果在发送过程中出现错误，等级逐次升高，最高为16
    		if(sender.isOuterGatewayWarning())
    		{
    			// A reported outer-gateway warning raises the level by one from the newest history
    			// entry, up to 16. The flag is cleared so the next cycle does not count it again.
    			if(al.size() == 0)
    			//没有历史记录，返回1级
    			{
    				this.status = 1;
    			}
    			else
    			//有历史记录，返回历史记录+1的级别
    			{
    				MTSenderStatus ss = al.get(0);
    				this.status = ss.status + 1;
    				if(this.status > 16) this.status = 16;
    			}
    			sender.clearOuterGatewayWarning();
    			return;
    		}
    		
    		//队列为空状态为正常
    		if(sender.getQueue().isEmpty())
    		{
    			// An empty queue resets straight to 0, whatever the history.
    			this.status = 0;
    			return;
    		}
    		
    		//队列中有元素，要看看发送是否畅通
    		if(al.size() == 0)
    		//没有历史记录
    		{
    			// Without history, a backlog of 4 or more starts at level 1.
    			if(sender.getQueue().elementNum() >= 4)
    			{
    				status = 1;
    			}
    			else
    			{
    				status = 0;
    			}
    		}
    		else
    		//有历史记录的，要做出判断
    		{
    	  		MTSenderStatus ss = al.get(0);
    	  		//不动了，过一会儿再看看
    	  		if(sender.getQueue().popNum() == ss.popNum && ss.status > 0)
    	  		{
    	  			// Example: previous level 3 with an unchanged pop count gives 4.
    	  			this.status = ss.status + 1;
    	  			if(this.status > 16) this.status = 16;
    	  		}
    	  		//能动了，恢复状态
    	  		else if(sender.getQueue().popNum() > ss.popNum && ss.status > 0)
    	  		{
    	  			// Example: previous level 1, pop count risen, 4 queued: 0 is bumped back to 1.
    	  			this.status = ss.status - 1;
    	  			if(this.status == 0 && sender.getQueue().elementNum() >= 4)
    	  			{
    	  				status = 1;
    	  			}
    	  		}
    	  		//原来正常但队列有积压，升为1级
    	  		else if(ss.status == 0  && sender.getQueue().elementNum() > 4)
    	  		{
    	  			// Strictly more than 4 is needed here: 4 queued stays at 0, while 5 gives 1.
    	  			this.status = 1;
    	  		}
    	  		else
    	  		{
    	  			status = ss.status;
    	  		}
    		}
    	}
    }
    
    /**
     * lastingTime comes from the oldest matching entry, because the history is newest-first and
     * later matches overwrite earlier ones. Example: levels 8 now, 9 ten seconds ago, 8 thirty
     * seconds ago give 30 seconds.
     */
    protected void sendNotifyToAdmin(String name,MTSenderStatus currentStatus,HashMap<String,LinkedList<MTSenderStatus>> map)
    {
    	LinkedList<MTSenderStatus> al = map.get(name);
    	long lastingTime = 0;
    	if(al != null)
    	{
    		Iterator<MTSenderStatus> it = al.iterator();
    		while(it.hasNext())
    		{
    			MTSenderStatus s = it.next();
    			if(s.status == currentStatus.status)
    			{
    				lastingTime = System.currentTimeMillis() - s.checkTime;
    			}
    		}
    	}
    	
    	String message = "";
    	// Levels below 2 produce a recovery notice; anything higher produces a warning.
    	if(currentStatus.status < 2)
    	{
    		message = "[通知][" + name + "从错误中恢复]{" + currentStatus.getStatusAsString() + "},至少已持续" + (lastingTime/1000)+"秒";
    	}
    	else
    	{
    		message = "[警告][" + name +"]{" + currentStatus.getStatusAsString() + "},至少已持续" + (lastingTime/1000)+"秒";
    	}
    	
    	// For each admin number, a node serving that number is chosen whose sender's newest level
    	// is 0; the first such node is used.
    	String [] mobiles = this.adminMobiles.split(",");
    	for(int i=0;i<mobiles.length;i++)
    	{
	    	MSISDN m = new MSISDN(mobiles[i]);
	    	MTTextMessage mt = null;
	    	Operator []ops = this.operatorNodeManager.findAllOperatorsByMobile(m);
	    	for(int j=0;j<ops.length;j++)
	    	{
	    		Node node = ops[j].findNodeByMobile(m);
	    		if(node != null)
	    		{
	    			DefaultMTGatewaySender sender = mTDispatcher.getSenderByNode(node);
	    			if(sender != null)
	    			{
	    				al = map.get(sender.getName());
	    				// The history of the sender that will carry the alert is checked, not that
	    				// of the sender being reported.
	    				if(al != null && al.size() > 0)
	    				{
	    					MTSenderStatus s = al.get(0);
	    					if(s.status == 0)//可用
	    					{
	    						// The alert carries the admin number in both MSISDN positions and
	    						// the computed text.
	    						mt = new MTTextMessage(node.getSpId(),"","wangmeng","FREE","bufa_cs_csyj",m,m,message);
	    						break;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	if(mt != null)
	    	{
	    		try {
                    Date d;
                    // Locks the status map because setManualCheck writes manualCheckMap under that
                    // same lock.
                    synchronized(map)
                    {
                        d = this.manualCheckMap.get(name);
                    }
                    //检查是否有人为屏蔽
                    if(currentStatus.status < 2 || d == null || System.currentTimeMillis() >= d.getTime())
                    {
                        // Goes through the full handleMessage pipeline, including filters and fee
                        // checks; failures are printed and the loop continues.
                        this.messageArrived(mt);
                        System.out.println("[SUCCESS] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] [-] [" + m + "] [" + name + "] [" + currentStatus.getStatusAsString() + "] -- " + MessageLogFormatter.format(mt));
                    }
                    else
                    {
                        System.out.println("[Abort-by-Manual-Check] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] [-] [" + m + "] [" + name + "] [" + currentStatus.getStatusAsString() + "] -- " + MessageLogFormatter.format(mt));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
	    	}
	    	else
	    	{
	    		// No level-0 sender serves this admin number, so nothing is sent to it.
	    		System.out.println("[ERROR] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] [can't-find-avaiable-sender] [" + m + "] [" + name + "] [" + currentStatus.getStatusAsString() + "]");
	    	}
    	}
    }
    
    /**
     * Returns the live map; writers in this class lock on this map.
     */
    public HashMap<String,LinkedList<MTSenderStatus> > getMTSenderStatusMap()
    {
    	return this.map;
    }
    
    /**
     * Returns the live map; writers in this class lock on the status map, not on this one.
     */
    public HashMap<String,Date> getCheckMap()
    {
    	return this.manualCheckMap;
    }
    
    /**
     * Sets the suppression deadline to now plus checkingTime milliseconds and announces it to
     * every admin number. Example: 600000 gives a text reporting 600 seconds.
     */
    public void setManualCheck(String name,long checkingTime)
    {
    	synchronized(map)
    	{
    		this.manualCheckMap.put(name, new Date(System.currentTimeMillis() + checkingTime));
    	}
    	String message = "[公告][" + name + "]系统在接下来" + (checkingTime/1000) + "秒内进行人工检测，不再发送报警信息直到系统恢复或者超时";
    	String [] mobiles = this.adminMobiles.split(",");
    	for(int i=0;i<mobiles.length;i++)
    	{
	    	MSISDN m = new MSISDN(mobiles[i]);
	    	MTTextMessage mt = null;
	    	Operator []ops = this.operatorNodeManager.findAllOperatorsByMobile(m);
	    	for(int j=0;j<ops.length;j++)
	    	{
	    		Node node = ops[j].findNodeByMobile(m);
	    		if(node != null)
	    		{
	    			DefaultMTGatewaySender sender = mTDispatcher.getSenderByNode(node);
	    			if(sender != null)
	    			{
	    				// Reads the sender's history under the map lock, because the checker
	    				// thread inserts into it concurrently.
	    				synchronized(map)
	    				{
	    				LinkedList<MTSenderStatus> al = map.get(sender.getName());
	    				if(al != null && al.size() > 0)
	    				{
	    					MTSenderStatus s = al.get(0);
	    					if(s.status == 0)//可用
	    					{
	    						mt = new MTTextMessage(node.getSpId(),"","wangmeng","FREE","bufa_cs_csyj",m,m,message);
	    						break;
	    					}
	    				}
	    				}
	    			}
	    		}
	    	}
	    	if(mt != null)
	    	{
	    		try {
					this.messageArrived(mt);
					System.out.println("[SUCCESS] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] [-] [" + m + "] [" + name + "] [-] -- " + MessageLogFormatter.format(mt));
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	else
	    	{
	    		System.out.println("[ERROR] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] [can't-find-avaiable-sender] [" + m + "] [" + name + "] [-]");
	    	}
	    	
    	}
    }
    
    /**
     * Sender name to status history, newest at index 0 and at most 128 entries. Structural changes
     * happen under synchronized(map), and the map is cleared when run ends.
     */
    private HashMap<String,LinkedList<MTSenderStatus> > map = new HashMap<String,LinkedList<MTSenderStatus> >();
    /**
     * Sender name to the time until which warnings are suppressed; entries are only overwritten,
     * never removed, in this class.
     */
    private HashMap<String,Date> manualCheckMap = new HashMap<String,Date>();
    
    /**
     * 检测MTSender的负载是否偏高,每隔checkInterval主动计算一次负载
     * MTSender的负载判断，是通过队列中有多少条，而且有多少次pop由于超时或者码率发送程序判断而没有pop进行的
     * 一旦判断偏高程度，则发送短信给管理员
     * 
     */
    public void run() {
    	
    	int maxStatusNum = 128;//MTSender状态值列表的最大长度是128，这表示最多累计128次检查的状态
    	System.out.println("[INFO] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] start!");
		try
		{
			while(enableCheckSender)
			{
				try
				{
					// Sleeps first, so the first check happens one interval after init.
					Thread.sleep(checkInterval);
					
					List<DefaultMTGatewaySender> senders = mTDispatcher.getSenderList();
					Iterator<DefaultMTGatewaySender> it = senders.iterator();
					while(it.hasNext())
					{
						DefaultMTGatewaySender sender = it.next();
						// A fresh status object per sender per cycle; it becomes the head of that
						// sender's history.
						MTSenderStatus s = new MTSenderStatus();
				    	//每一个MTSender对应一个状态值列表
						LinkedList<MTSenderStatus> al;
						// Histories are created lazily per sender name, so senders added to the
						// dispatcher later are picked up.
						synchronized(map)
						{
							al = map.get(sender.getName());
							if(al == null)
							{
								al = new LinkedList<MTSenderStatus>();
								map.put(sender.getName(), al);
							}
						}
						
						//在这里计算状态值
						s.calculateStatus(sender, al);
						
						//加入新的状态值到状态列表，现有状态列表长度已经到达最大值，把尾部的多余状态类弹出
						synchronized(map)
						{
							// The new status is added only after calculation, because
							// calculateStatus reads index 0 as the previous level.
							al.add(0,s);
							// With the default 10-second interval, 128 entries cover about 21
							// minutes. Once the last alert falls out of that window, a warning is
							// sent again immediately and a recovery notice is no longer sent.
							if(al.size() > maxStatusNum)
							{
								al.removeLast();
							}
						}
						
						//检查最近的一次提醒时间
						MTSenderStatus lastNotifyStatus = null;
						// The new status is not yet marked, so the search finds the most recent
						// earlier alert.
						Iterator<MTSenderStatus> iterator = al.iterator();
						while(iterator.hasNext())
						{
							MTSenderStatus mss = iterator.next();
							if(mss.isNotified)
							{
								lastNotifyStatus = mss;
								break;
							}
						}
						
						//根据级别和提醒时间来决定是否发送警告提醒
						
						//状态级别达到8级发送警告，恢复到2级以下时发送通知
						if(s.status >= 8)
						{
							// At level 8 or higher, an alert is sent only if there has been none,
							// or if the last one is more than notifyInternal old; with the
							// default, at most one every 5 minutes.
							if(lastNotifyStatus != null)
							{
								if(System.currentTimeMillis() - lastNotifyStatus.checkTime <=  this.notifyInternal)
								{
								}
								else
								{
									s.isNotified = true;
									this.sendNotifyToAdmin(sender.getName(), s, map);
								}
							}
							else
							{
								s.isNotified = true;
								this.sendNotifyToAdmin(sender.getName(), s, map);
							}
						}
						else if(s.status < 2)
						{
								//曾经发送的是大于8级别的警告，才会发送通知
							if(lastNotifyStatus != null && lastNotifyStatus.status >= 8)
							{
								// A recovery notice follows only a warning of level 8 or more; it
								// then becomes the newest alert, so it is not repeated.
								s.isNotified = true;
								this.sendNotifyToAdmin(sender.getName(), s, map);
							}
						}
					}
				}
				catch(Throwable t)
				{
					// A failure in one cycle is printed and polling continues with the next sleep.
					t.printStackTrace();
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		// Clearing the histories when the loop ends means a restarted checker begins without
		// history.
		synchronized(map)
		{
			map.clear();
		}
    	System.out.println("[INFO] [" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "] [MTGateway] [" + Thread.currentThread().getName() + "] stop!");
    }

	public ItemReplaceService getItemReplaceService() {
		return itemReplaceService;
	}

	public void setItemReplaceService(ItemReplaceService itemReplaceService) {
		this.itemReplaceService = itemReplaceService;
	}

    
    /**
     * Optional: null skips the fee-code replacement loop.
     */
    private ReplaceService replaceService;//替换服务
    /**
     * Optional: both subscription calls check it for null.
     */
    private SubscribeService subscribeService;//订购服务
    /**
     * Used without a null check in the free cmcc branch, so it must be set when such messages
     * arrive.
     */
    private ItemReplaceService itemReplaceService;
}
