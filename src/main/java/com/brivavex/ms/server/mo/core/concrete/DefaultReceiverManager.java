/*
 * Routes each incoming MO message to an operator node, trims its SP code to the node's code, then
 * passes it through before-stamp filters, product stamping, fee-code stamping, optional
 * subscription and after-stamp filters before handing it to the gateway server. handle finds the
 * node from the message's fields; simulate finds it by SP id and mobile; both feed doHandle. Each
 * outcome adds one to a per-node counter in statTable. init must pass its checks before
 * getInstance returns anything but null.
 */
package com.brivavex.ms.server.mo.core.concrete;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.OperatorNodeNotExistsException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.mo.MOMessageReceiveHandler;
import com.brivavex.ms.server.mo.core.FeeCodeService;
import com.brivavex.ms.server.mo.core.MOFilter;
import com.brivavex.ms.server.mo.core.MOGatewayServer;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;
import com.brivavex.ms.server.mo.core.StampService;
import com.brivavex.ms.server.mo.outer.AbstractReceiver;
import com.brivavex.ms.server.mo.outer.LampAbstractReceiver;
import com.brivavex.tools.text.StringUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultReceiverManager implements MOMessageReceiveHandler{

	protected Logger logger = Logger.getLogger("server.mo.core.receivemanager");
	
	protected OperatorNodeManager operatorNodeManager;
	
	protected StampService stampService;
	
	protected FeeCodeService feeCodeService;
	
	protected ProductSubscribeService productSubService;
	
	protected MOGatewayServer server;
	
	/**
	 * bFilters run before stamping and aFilters after; both must hold MOFilter objects, because
	 * doFilters casts each element, and a null or empty list lets the message straight through.
	 */
	protected List bFilters = new LinkedList();
	protected List aFilters = new LinkedList();
	
	/**
	 * Set only by init once its checks pass, so getInstance returns null before that.
	 */
	protected static DefaultReceiverManager self;

	public static DefaultReceiverManager getInstance(){
		return self;
	}
	
	public void setBeforeStampFilterList(List list){
		this.bFilters = list;
	}
	
	public void setAfterStampFilterList(List list){
		this.aFilters = list;
	}
	
	public void setFeeCodeService(FeeCodeService service){
		feeCodeService = service;
	}
	
	public void setProductSubService(ProductSubscribeService subservice){
		productSubService = subservice;
	}
	
	public void setGatewayServer(MOGatewayServer server){
		this.server = server;
	}
	
	protected List<AbstractReceiver> receiverList = new LinkedList<AbstractReceiver>();
	
	public void addAbstractReceiver(AbstractReceiver receiver){
		receiverList.add(receiver);
	}
	
	public List<AbstractReceiver> getReceiverList(){
		return receiverList;
	}
	
	protected List<LampAbstractReceiver> lampReceiverList = new LinkedList<LampAbstractReceiver>();
	
	public void addLampAbstractReceiver(LampAbstractReceiver receiver){
		this.lampReceiverList.add(receiver);
	}
	
	public List<LampAbstractReceiver> getLampReceiverList(){
		return lampReceiverList;
	}
	
	public void init() throws Exception{
		
		// productSubService is left out of the check because doHandle treats a null subscribe
		// service as success.
		if(feeCodeService == null || 
				operatorNodeManager == null ||
				stampService == null ||
				server == null){
			throw new Exception("initialize failed cause some Important Service "
					+"FeeCodeService = {"+feeCodeService+"}"
					+"OperatorNodeManager = {"+operatorNodeManager+"}"
					+"StampService = {"+stampService+"}"
					+"ProductSubscribeService = {"+productSubService+"}"
					+"DefaultMOGatewayServer = {"+server+"}"
					+"not Set.");						
		}
		self = this;
	}
	
	public void setOperatorNodeManager(OperatorNodeManager manager){
		operatorNodeManager = manager;
	}
	
	public void setStampService(StampService service){
		this.stampService = service;
	}
	
	public void setProductSubscribeService(ProductSubscribeService service){
		productSubService = service;
	}
	
	/**
	 * Node name to ten counters: 0 delivered, 1 no SP code prefix, 2 no node, 3 product stamp
	 * failed, 5 fee code failed, 6 subscribe failed, 7 exception, 8 dropped before stamping, 9
	 * dropped after.
	 */
	protected Hashtable<String,int[]> statTable = new Hashtable<String,int[]>(101);
	/**
	 * The unlocked get is a fast path; the second get under the table lock stops two threads from
	 * each putting a new array and losing counts. The increment locks the array because ++ is not
	 * atomic, and an index outside 0..9 still creates the array but counts nothing.
	 */
	protected void stat(String nodeName,int index){
		int[] r = statTable.get(nodeName);
		if(r==null){
			synchronized(statTable){
				r = statTable.get(nodeName);
				if(r==null){
					r = new int[10];
					statTable.put(nodeName,r);
				}
			}
		}
		if(index >=0 && index<10){
			synchronized(r){
				r[index]++;
			}
		}
	}
	/**
	 * Returns the live table, whose arrays keep changing while messages flow.
	 */
	public Hashtable<String,int[]> getStatTable(){
		return statTable;
	}
	
	
	public void handle(String nodeName,MOMessage message) throws Exception{
	
		if(operatorNodeManager == null)
			throw new RuntimeException("OperatorNodeManager is null");
		Node node = null;
		// A direct lookup needs both the SP id and the node to be non-blank; otherwise the
		// fallbacks below are used.
		if(message.getSpId() != null && message.getSpId().trim().length()>0){
			if(message.getNode()!= null && message.getNode().trim().length()>0){
				node = operatorNodeManager.getNode(message.getSpId(),message.getNode());
			}
		}	
		if(node == null){
			String companyCode = message.getCompanyCode();
			
			// The feature-code lookup applies only when the company code is exactly "00000" and
			// the SP id is exactly "unicom"; company code is the last resort.
			if (companyCode!=null && companyCode.equals("00000") && message.getSpId()!=null && message.getSpId().equals("unicom")){
				node = operatorNodeManager.getNodeByFeatureCode(message.getSpCode(), message.getFromMobile());			
			}
			
			if(node == null){
				node = operatorNodeManager.getNodeByCompanyCode(companyCode,message.getFromMobile());	
			}
		}	
		if(node != null){
			
			// The found node overwrites the message's SP id and node, so later stages see the
			// resolved values.
			message.setSpId(node.getSpId());
			message.setNode(node.getNodeId());

			Operator operator = operatorNodeManager.getOperator(node.getSpId());
			String spCode = node.getSpCode();
			
			// Candidates are tried in order: the node's code, then the operator's new code, then
			// each old code. For example, node code "1066" against message code "10661234" gives
			// toicp "1234" and SP code "1066".
			if(spCode != null && message.getSpCode().startsWith(spCode)){
				message.setToicp(message.getSpCode().substring(spCode.length()));
				message.setSpCode(spCode);
			}else{
				spCode = operator.getNewSpCode();
				if(spCode != null && message.getSpCode().startsWith(spCode)){
					message.setToicp(message.getSpCode().substring(spCode.length()));
					message.setSpCode(spCode);
				}else{
					spCode = operator.getOldSpCode();
					// Old codes are comma-separated, and the first one that prefixes the message's
					// SP code wins.
					String oldCodes[]=StringUtil.split(spCode, ',');
					boolean foundSpCode=false;
					for(int i=0;i<oldCodes.length;i++){
						if(oldCodes[i]!=null && message.getSpCode().startsWith(oldCodes[i])){
							message.setToicp(message.getSpCode().substring(oldCodes[i].length()));
							message.setSpCode(oldCodes[i]);
							foundSpCode=true;
							break;
						}
					}
					// With no prefix matched, the message is counted in slot 1 and dropped without
					// reaching doHandle.
					if(foundSpCode==false){
						logger.warn("[can't_find_spcode] [error] [terminate] ["+
								format(message)+"] "+
								"["+Thread.currentThread().getName()+"] "+
								"[-]"
								);
						stat(nodeName,1);
						return;
					}
				}
			}
			doHandle(nodeName,message);
			
		}else{
			stat(nodeName,2);
			logger.warn("[can't_find_node] [error] [terminate] ["+
					format(message)+"] "+
					"["+Thread.currentThread().getName()+"] "+
					"[-]"
					);
		}
	}
	
	/**
	 * Only the node id is set here, so the SP code and toicp are not split the way handle splits
	 * them. A failed lookup and a missing node both count slot 2 and throw
	 * OperatorNodeNotExistsException.
	 */
	public void simulate(MOMessage message) throws MSException{
		
		if(!message.isSimulate()){
			throw new IllegalArgumentException("the mo message must be a simulate message");
		}
		
		Node node = null;
		
		try{
			node = operatorNodeManager.getNodeBySpId(message.getSpId(),message.getFromMobile());		
		}catch(Exception e){
			stat("模拟上行",2);
			logger.warn("[operator-node] ["+StringUtil.replace(e.getMessage()," ","_")
					+"] [terminate] ["+
					format(message)+"] "+
					"["+Thread.currentThread().getName()+"] "+
					"[-]"
					);
			throw new OperatorNodeNotExistsException("spid="+message.getSpId()+
					",mobile="+message.getFromMobile());
		}
		
		
		if(node != null){
			message.setNode(node.getNodeId());			
			this.doHandle("模拟上行", message);
			return ;
		}else{
			stat("模拟上行",2);
			logger.warn("[operator-node] [can't_find_node] [terminate] ["+
					format(message)+"] "+
					"["+Thread.currentThread().getName()+"] "+
					"[-]"
					);
			throw new OperatorNodeNotExistsException("spid="+message.getSpId()+
					",mobile="+message.getFromMobile());			
		}
	}
	
	/**
	 * The order matters: filters may rewrite or drop the message before stamping, and the
	 * after-stamp filters see the stamped product and fee code. Each stage that fails counts its
	 * own slot and returns.
	 */
	protected void doHandle(String nodeName,MOMessage message) throws MSException{		
		try{

			message = doFilters(message,true);
			if(message != null){
				
				boolean ok = stampService.stamp(message);
				if(ok){
					if(logger.isDebugEnabled()){
						logger.debug("[product-stamp] [success] [continue] ["+
								format(message)+"] "+
								"["+Thread.currentThread().getName()+"] "+
								"[-]"
								);
					}
				}else{
					//products stamped failed
					stat(nodeName,3);
					logger.warn("[product-stamp] [product-invalid] [terminate] ["+
							format(message)+"] "+
							"["+Thread.currentThread().getName()+"] "+
							"[-]"
							);
					return ;
				}

				ok = feeCodeService.stampFeeCode(message);
				if(ok){
					if(logger.isDebugEnabled()){
						logger.debug("[feecode-stamp] [success] [continue] ["+
								format(message)+"] "+
								"["+Thread.currentThread().getName()+"] "+
								"[-]"
								);
					}
				}else{
					//feecode stamper failed
					stat(nodeName,5);
					// A fee-code failure is logged only at debug level, unlike the other failures.
					if(logger.isDebugEnabled()){
						logger.debug("[feecode-stamp] [failed] [terminate] ["+
								format(message)+"] "+
								"["+Thread.currentThread().getName()+"] "+
								"[-]"
								);
					}
					return ;
				}
				
				//without a subscribe service the message passes on
				if(productSubService != null)
					ok = productSubService.doSubscribeByMOMessage(message.getProduct(),message);
				
				// When productSubService is null, ok still holds true from the fee-code stamp, so
				// the message continues.
				if(ok){
					if(logger.isDebugEnabled()){
						logger.debug("[dosubscribeByMOMessage] [success] [continue] ["+
								format(message)+"] "+
								"["+Thread.currentThread().getName()+"] "+
								"[-]"
								);
					}				
				}else{
					//doSubscribe failed
					stat(nodeName,6);
					
					logger.warn("[subscribe] [error] [terminate] ["+
							format(message)+"] "+
							"["+Thread.currentThread().getName()+"] "+
							"[-]"
							);
					
					return ;
				}
				message = doFilters(message,false);
				if(message !=null){
					// The message is queued under its stamped product, and only this path counts
					// slot 0.
					server.putMOMessage(message.getProduct(),message);
					stat(nodeName,0);
				}else{
					stat(nodeName,9);
				}
			}else{
				stat(nodeName,8);
			}
		}catch(Throwable e){
			// Any Throwable, including filter or service errors, counts slot 7 and is rethrown as
			// an MSException carrying the class name and message.
			stat(nodeName,7);
			//inner exception
			logger.warn("[doHandle] [unknown-error] [terminate] ["+
					format(message)+"] "+
					"["+Thread.currentThread().getName()+"] "+
					"["+StringUtil.replace(e.getMessage()," ","_")+"]",e);
			throw new MSException("unknown_error_by_server:"+e.getClass().getName()+",message="+e.getMessage());
		}
	}

	/**
	 * Each filter receives the previous filter's output, and the chain stops at the first null.
	 * Timing is logged in finally even when a filter throws; the exception then propagates to
	 * doHandle's catch.
	 */
	protected MOMessage doFilters(MOMessage message,boolean beforeStamp){
		List filters = aFilters;
		if(beforeStamp) filters = bFilters;
		if(filters == null || filters.size()==0) return message;
		MOMessage m = message;
		Iterator it = filters.iterator();
		MOFilter f = null;
		while(it.hasNext()){
			f = (MOFilter)it.next();
			long startTime=System.currentTimeMillis();
			try {
				m = f.doFilter(m,beforeStamp);
			} finally{
				if(logger.isDebugEnabled()){
		            logger.debug("[filter-mo] [before:" + beforeStamp + "] [filterName:" + f.getName() + "] [" + f.getClass().getName() + "] [" + format(message) + "] [" + Thread.currentThread().getName() + "] [" + (System.currentTimeMillis() - startTime) + "ms]");
		        }				
			}
			if(m==null) break;			
		}
		// f is the last filter that ran, so its name identifies the filter that dropped the
		// message; the log shows the message as it entered the chain.
		if(m==null){
			logger.warn("[filter-mo] [success] [terminate] ["+
					format(message)+"] "+
					"["+Thread.currentThread().getName()+"] "+
					"["+f.getName()+"]"
					);
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("[filter-mo] [success] [continue] ["+
						format(message)+"] "+
						"["+Thread.currentThread().getName()+"] "+
						"[-]"
						);				
			}					
		}
		return m;
	}
	public static String format(MOMessage message){
		return MessageLogFormatter.format(message);
	}
}
