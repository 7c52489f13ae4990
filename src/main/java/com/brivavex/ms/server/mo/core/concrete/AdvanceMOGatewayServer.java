/*
 * Receives MO messages into per-product persistent queues and hands them out to remote callers
 * that poll by queue name. putMOMessage resolves the product's queue through the queue manager,
 * pushes the message, wakes any thread waiting in query via notifyAll on this object, notifies
 * registered listeners and counts per-node deliveries. getMOMessage, queryQueuesInfo and
 * sendMOMessage each check initialization and the remote host against the allow patterns before
 * acting, and record per-host call counts. setProductQueueManager must be called before init, and
 * putMOMessage and the three remote operations refuse to work until init has succeeded.
 */
package com.brivavex.ms.server.mo.core.concrete;

import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.exception.ServerNotAvailableException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.ms.server.mo.core.MOGatewayServer;
import com.brivavex.ms.server.mo.core.MOMessagePutIntoQueueListener;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdvanceMOGatewayServer implements MessageArrivedListener,MOGatewayServer {

    protected Logger logger = Logger.getLogger("server.mo.core.gateway");

    /**
     * Regular-expression patterns from setIpAllows; null means no host restriction, as isIpAllows
     * shows.
     */
    protected String[] m_ipAllows = null;

    protected boolean m_debug = false;
    
    /**
     * Message property key; when a message carries it with value "true", putMOMessage only
     * notifies listeners and drops the message instead of queuing it.
     */
    public static final String STATUS_ONLY = "STATUS_ONLY"; 
    
    /**
     * Maps a remote host string to an int[3] of call counts: index 0 for getMOMessage, 1 for
     * queryQueuesInfo, 2 for sendMOMessage. Its monitor also guards m_totalNum.
     */
    protected Hashtable m_ipStatTable = new Hashtable();
    /**
     * Counts successfully queued messages per key spId + "." + node; updates are synchronized on
     * the table itself.
     */
    protected Hashtable<String,Integer> m_NodeStatTable = new Hashtable<String,Integer>();
    
    /**
     * Set when a push into a queue fails; stays set until clearWarningFlag is called.
     */
    protected boolean warngingFlag = false;
    
    /**
     * Total of remote calls served (get, query and simulate), incremented under the m_ipStatTable
     * lock.
     */
    protected int m_totalNum = 0;

    protected Date m_createTime = new Date();

    /**
     * Set only by init; while false, putMOMessage throws a RuntimeException and the remote
     * operations throw ServerNotAvailableException.
     */
    protected boolean initialized = false;

    protected AdvanceProductQueueManager dpqm;
    
    /**
     * Called in list order for every queued message and every status-only message.
     */
    protected List<MOMessagePutIntoQueueListener> listeners = new LinkedList<MOMessagePutIntoQueueListener>();
    
    /**
     * Holds the instance whose init ran most recently; getInstance returns null until some
     * instance's init has run.
     */
    private static AdvanceMOGatewayServer self;
    
    public static AdvanceMOGatewayServer getInstance() {
    	return self;
    }
    public void setProductQueueManager(AdvanceProductQueueManager pqm) {
        dpqm = pqm;
    }
    public Date getCreateTime() {
        return m_createTime;
    }
    
    public int getTotalNum() {
        return m_totalNum;
    }


    /**
     * Hashtable.clone is shallow, so the int[] arrays in the copy are the live counters and keep
     * changing after the call.
     */
    public Hashtable getIpStatTable() {
        return (Hashtable) m_ipStatTable.clone();
    }
    
    /**
     * The Integer values are replaced rather than mutated on update, so this copy is a fixed
     * snapshot of the counts.
     */
    public Hashtable getNodeStatTable() {
        return (Hashtable) m_NodeStatTable.clone();
    }
    
    public boolean isMoGategayWarning()
    {
        return warngingFlag;
    }
    
    public void clearWarningFlag()
    {
        warngingFlag = false;
    }
    
    /**
     * Requires setProductQueueManager first; otherwise it throws and leaves the server
     * uninitialized and getInstance unchanged.
     */
    public void init() throws Exception {
        if (dpqm == null) {
            throw new Exception("ProductQueueManager is null");
        }
        self = this;
        initialized = true;
    }

    /**
     * Splits on runs of spaces, commas and semicolons: "10\.0\.0\.1, 192\.168\..*" gives two
     * patterns. Each is a full-match regular expression, so an unescaped "." matches any
     * character. A null argument throws NullPointerException.
     */
    public void setIpAllows(String allows) {
        m_ipAllows = allows.split("[ ,;]+");
    }

    public String[] getIpAllowArrs() {
        return m_ipAllows;
    }
    
    /**
     * Ignores a listener already present by equals, so each registered listener is notified once
     * per message.
     */
    public void addListener(MOMessagePutIntoQueueListener listener) {
    	if(!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }
    
    public void removeListener(MOMessagePutIntoQueueListener listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Keeps the caller's list itself, so later addListener and removeListener calls modify that
     * same list.
     */
    public void setListeners(List<MOMessagePutIntoQueueListener> list) {
    	this.listeners = list;
    }
    
    protected void notifyListener(String product,MOMessage m) {
    	Iterator<MOMessagePutIntoQueueListener> it = listeners.iterator();
    	while(it.hasNext()) {
    		MOMessagePutIntoQueueListener l = it.next();
    		l.putIntoQueue(product, m);
    	}
    }
    
    /**
     * With no patterns every host passes; otherwise the host must fully match at least one
     * pattern, as String.matches requires.
     */
    public boolean isIpAllows(String remoteHost) {
        if (m_ipAllows == null) {
            return true;
        }
        for (int i = 0; i < m_ipAllows.length; ++i) {
            if (remoteHost.matches(m_ipAllows[i])) return true;
        }
        return false;
    }
    

    

    public void putMOMessage(String product, MOMessage m) {
        if (!initialized) {
            throw new RuntimeException("GatewayServer not Initialzed.");
        }
        // Status-only messages never reach a queue and are not counted in the node statistics.
        if(m.getProperty(STATUS_ONLY, "").equals("true")) {
        	if(listeners.size() > 0) {
        		notifyListener(product,m);
        	}
        	if (logger.isInfoEnabled()) {
                logger.info("[drop-message] [status-only] "+format(m) + " [-]");
            }
        	return;
        }
        //计算队列名称
        AdvancedFilePersistentQueue queue = null;
        String queueName = null;
        // A product with no mapped queue name, or whose mapped queue is missing, falls back to the
        // fixed default queue.
        queueName = dpqm.getQueueNameForProduct(product);
        if (queueName != null) {
            queue = dpqm.getQueue(queueName);
        }
        if (queue == null) {
            queueName = "default_queue_for_un_product";
            queue = dpqm.getQueue(queueName);
        }
        // A false result from push is treated as a full queue and handled in the else branch.
        if (queue.push(m)) {
            // Wakes threads blocked in query's wait on this object so a pending queryQueuesInfo
            // sees the new message without waiting out its delay.
            synchronized (this) {
                this.notifyAll();
            }
            if (logger.isInfoEnabled()) {
                logger.info("[put-message] [" + queueName + "] "+format(m) + " [-]");
            }
            if(listeners.size() > 0) {
        		notifyListener(product,m);
        	}
            // The first message with spId "sp1" and node "n2" stores 1 under "sp1.n2"; the next
            // one stores 2.
            synchronized (m_NodeStatTable) {
            Integer num = m_NodeStatTable.get(m.getSpId()+"."+m.getNode());
            if(num==null)
            {
            	num = new Integer(1);
            	m_NodeStatTable.put(m.getSpId()+"."+m.getNode(), num);
            }
            else
            {
            	num = new Integer(num.intValue()+1);
            	m_NodeStatTable.put(m.getSpId()+"."+m.getNode(), num);
            }
            }
            
        } else {
            // The message is not retried or stored elsewhere; only the warning flag and the log
            // record the loss.
            warngingFlag = true;
            if (logger.isInfoEnabled()) {
                logger.info("[discard-message] [" + queueName + "] "+format(m)+" [queue_is_full]");
            }
        }
        
    }

    /**
     * Creates the three-slot counter the first time a host is seen; index selects the operation as
     * described for m_ipStatTable.
     */
    private void ipStatIncrease(String remoteHost, int index) {
        synchronized (m_ipStatTable) {
        int[] nums = (int[]) m_ipStatTable.get(remoteHost);
        if (nums == null) {
            nums = new int[3];
            m_ipStatTable.put(remoteHost, nums);
        }
        nums[index]++;
        }
    }

    /**
     * Checks run in order: initialization, queue existence, global host patterns, then the queue
     * manager's per-queue host binding; the first failure is logged and thrown. A timeout of zero
     * or less uses the queue's no-argument pop, otherwise pop is given the timeout.
     */
    public MOMessage getMOMessage(String queueName, long timeout, String remoteHost) throws MSException{
        long start = System.currentTimeMillis();
        if (!initialized) {
            if (logger.isInfoEnabled()) {
                logger.info("[get-message] [failed] [not-initialized] [" + queueName + "] [" + remoteHost + "] ["
                        + (System.currentTimeMillis() - start) + "] ");
            }
            throw new ServerNotAvailableException("");
        }
        
        if(!dpqm.isQueueExists(queueName) ) {
        	if (logger.isInfoEnabled()) {
        		logger.info("[get-message] [failed] [queueName-invalid] [" + queueName + "] [" + remoteHost + "] ["
        				+ (System.currentTimeMillis() - start) + "] ");
        	}
        	throw new ProductNotExistsException("queue [" + queueName + "] is invalid.");
        }

        if (!isIpAllows(remoteHost)) {
            if (logger.isInfoEnabled()) {
                logger.info("[get-message] [failed] [remotehost-invalid] [" + queueName + "] [" + remoteHost + "] ["
                        + (System.currentTimeMillis() - start) + "] ");
            }
            throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
        }
        if (!dpqm.isIpAllows(queueName, remoteHost)) {
        	if (logger.isInfoEnabled()) {
        		logger.info("[get-message] [failed] [permission-deny] [" + queueName + "] [" + remoteHost + "] ["
        				+ (System.currentTimeMillis() - start) + "] ");
        	}
        	throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid for queue [" + queueName + "].");
        }
        
        AdvancedFilePersistentQueue queue = dpqm.getQueue(queueName);
        
        MOMessage message = null;
        if(timeout<=0)
        {
            message = (MOMessage) queue.pop();
        }
        else
        {
            message = (MOMessage) queue.pop(timeout);
        }
        if (message != null) {
            if (logger.isInfoEnabled()) {
                logger.info("[get-message] [success] [" + queueName + "] [" + remoteHost + "] " + format(message) + " [" +
                        (System.currentTimeMillis() - start) + "]");
            }
        } else {
            if (logger.isInfoEnabled()) logger.info("[get-message] [timeout] [" + queueName + "] [" + remoteHost + "] " + format(message) + " [" + (System.currentTimeMillis() - start) + "]");
        }
        
        // Counts the call even when the message is null after a timeout.
        ipStatIncrease(remoteHost, 0);
        synchronized (m_ipStatTable) { m_totalNum++; }
        
        return message;
    }

    /**
     * Unlike getMOMessage, queue names are not validated here; unknown names simply report 0 in
     * the result map.
     */
    public Map queryQueuesInfo(String[] queueNames, long timeout, String remoteHost) throws MSException{
        long start = System.currentTimeMillis();
        if (!initialized) {
            if (logger.isInfoEnabled()) {
                logger.info("[query-queues-info] [failed] [not-initialized] [" + toString(queueNames) + "] ["
                        + remoteHost + "] [" + (System.currentTimeMillis() - start) + "] ");
            }
            throw new ServerNotAvailableException("");
        }

        if (!isIpAllows(remoteHost)) {
            if (logger.isInfoEnabled()) {
                logger.info("[query-queues-info] [failed] [invalid-remotehost] [" + toString(queueNames) + "] [" + remoteHost + "] ["
                        + (System.currentTimeMillis() - start) + "] ");
            }
            throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
        }
        Map map = new HashMap();
        int c = query(queueNames, timeout, map);

        if (logger.isInfoEnabled()) {
            logger.info("[query-queues-info] [success] [size:" + c + "] [" + toString(queueNames) + "] [" + remoteHost + "] ["
                    + (System.currentTimeMillis() - start) + "] ");
        }

        ipStatIncrease(remoteHost, 1);
        synchronized (m_ipStatTable) { m_totalNum++; }

        return map;
    }

    /**
     * A null array gives an empty string; {"a","b"} gives "a,b".
     */
    public static String toString(String[] strings) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; strings != null && i < strings.length; ++i) {
            sb.append(strings[i]);
            if (i < strings.length - 1) sb.append(",");
        }
        return sb.toString();
    }

    // Waits (at most 10 minutes) until one of the queues has messages or the delay has passed.
    protected int query(String[] queueNames, long delay, Map sizeMap) {
        // Returns at once if any queue already has messages or the delay is below 1 ms. Otherwise
        // a delay of 900000 ms is cut to 600000, and the loop re-reads the sizes after each
        // wake-up until a queue is non-empty, the deadline passes or the thread is interrupted.
        int c = queryPQI(queueNames, sizeMap);

        if (c <= 0 && delay >= 1l) {
            if (delay > 10 * 60 * 1000l) {
                delay = 10 * 60 * 1000l;
            }
            long endTime = System.currentTimeMillis() + delay;
            while (System.currentTimeMillis() < endTime) {
                // Sizes are re-read while holding the monitor, and putMOMessage's notifyAll needs
                // the same monitor, so a push cannot slip between this read and the wait
                // unnoticed.
                synchronized (this) {
                    c = queryPQI(queueNames, sizeMap);
                    if (c > 0) {
                        return c;
                    }
                    if (System.currentTimeMillis() >= endTime) {
                        return c;
                    }
                    try {
                        // The wait uses the time remaining until endTime.
                        this.wait(Math.max(1l, endTime - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // Restores the interrupt status and returns the latest count instead of
                        // waiting further.
                        Thread.currentThread().interrupt();
                        return c;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                c = queryPQI(queueNames, sizeMap);
                if (c > 0) {
                    return c;
                }
            }
            return c;
        }
        return c;

    }

    protected int queryPQI(String[] queueNames, Map map) {
        // Each name gets an entry: elementNum when it is positive and the queue is non-empty, 1
        // when the queue is non-empty but elementNum is not positive, otherwise 0; names the
        // manager does not know also get 0. For queue q holding 3 and an unknown name x, the map
        // is {q:3, x:0} and the result is 3.
        int c = 0;
        for (int i = 0; i < queueNames.length; ++i) {
            if(dpqm.isQueueExists(queueNames[i])) {
                AdvancedFilePersistentQueue fpq = dpqm.getQueue(queueNames[i]);
                if (fpq.elementNum() > 0 && !fpq.isEmpty ()) {
                    c += fpq.elementNum();
                    map.put(queueNames[i], new Integer(fpq.elementNum()));
                } else if (!fpq.isEmpty ()) {
                    c++;
                    map.put(queueNames[i], new Integer(1));
                } else {
                    map.put(queueNames[i], new Integer(0));
                }
            } else {
                map.put(queueNames[i], new Integer(0));
            }
        }
        return c;
    }
    

    /**
     * Needs both init and a DefaultReceiverManager instance; the message goes to that manager's
     * simulate method rather than directly into a queue.
     */
    public void sendMOMessage(MOMessage m,String remoteHost) throws MSException{
        long start = System.currentTimeMillis();
        DefaultReceiverManager rm = DefaultReceiverManager.getInstance();
        if(!initialized || rm==null)
        {
            if (logger.isInfoEnabled()) {
                logger.info("[simulate-mo] [failed] [not-initialized] " + format(m)+" ["+remoteHost+"] ["
                        + (System.currentTimeMillis() - start) + "] ");
            }
            throw new ServerNotAvailableException("");
        }
        if (!isIpAllows(remoteHost)) {
            if (logger.isInfoEnabled()) {
                logger.info("[simulate-mo] [failed] [invalid-remotehost] " + format(m) + " [" + remoteHost + "] ["
                        + (System.currentTimeMillis() - start) + "] ");
            }
            throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
        }
        rm.simulate(m);
        
        if (logger.isInfoEnabled()) {
            logger.info("[simulate-mo] [success] [-] " + format(m) + " [" + remoteHost + "] ["
                    + (System.currentTimeMillis() - start) + "] ");
        }

        ipStatIncrease(remoteHost, 2);
        synchronized (m_ipStatTable) { m_totalNum++; }
    }
    
    public static String format(MOMessage m)
    {
    	return MessageLogFormatter.format(m);
    }
    
}
