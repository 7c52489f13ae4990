/*
 * Caps how many per-item unicom downlinks each fee mobile gets within a window. doMTFilter counts
 * matching messages per number in a disk cache. Once a number's count reaches MAX_COUNT, further
 * messages are either rejected with UnicomSpeicalException or moved to a configured product and
 * channel. init must run before filtering: it creates the cache from cacheFile, starts GCThread,
 * and publishes the instance through getInstance. GCThread empties the cache at once and then at
 * each top of the hour.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.UnicomSpeicalException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.cache.diskcache.RemovedListener;
import com.brivavex.tools.cache.diskcache.concrete.DefaultDiskCache;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 联通特殊处理过滤器 
 */
public class UnicomSpeicalFilter implements MTFilter {
	public static final int MAX_COUNT = 20;
	protected static Logger logger = Logger.getLogger("mt.filter.UnicomSpeicalFilter");
	protected DefaultDiskCache cathe;
	//缓存有效期 1 小时
	private long maxLifeTime = 60 * 60 * 1000;
	protected File cacheFile;
	//定时器，用于每小时整点清理cache
	protected Thread t;
	//用户计次达到20条后，是否直接丢弃
	protected boolean del = true;
	//超出20条的情况下，换成其他的product和channel
	protected String replaceproduct;
	protected String replacechannel;
    /**
     * Null until init runs. If init runs on several instances, the last one wins.
     */
    public static UnicomSpeicalFilter m_self;
    
    public static UnicomSpeicalFilter getInstance(){
    	return m_self;
    }
	@Override
	public String getMTFilterName() {
		return "UnicomSpeicalFilter";
	}

	@Override
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		//联通的计次下行，每个用户计次达到上限后丢弃，或换成其他的product和channel
		if(message !=null && message.getSpid()!=null && message.getSpid().indexOf("unicom")>=0 &&
				"ITEM".equalsIgnoreCase(message.getFeeCategory())) {
			long l = System.currentTimeMillis();
			logger.debug("[find] ["+message.toString()+"]");
			String mobile = message.getFeeMobile().getUserMobile();
			UNICOM_ITEM item = (UNICOM_ITEM)cathe.get(mobile);
			int count = 0;
			if(item==null){
				item = new UNICOM_ITEM();
			}
			// Counting stops at the cap. With a stored count of 19, this message raises it to 20
			// and passes. The next one finds isOver true, so 20 pass per window. put writes the
			// raised count back to the cache.
			if(!item.isOver()){
				count = item.addOne();
				cathe.put(mobile, item);
			}else {
				count = item.getCount();
				// Rejection is the default, since del starts true.
				if(del){
					logger.info("[handle] [del] [count:"+count+"] "+message.toString() +" [cost:"+(System.currentTimeMillis()-l)+"ms]");
					throw new UnicomSpeicalException("del");
				}else {
					// Only non-empty replacements are applied. With both unset, the over-limit
					// message goes through unchanged, and the message is still returned.
					if(replaceproduct!=null && !"".equalsIgnoreCase(replaceproduct)) {
						//修改产品id
						message.setProduct(replaceproduct);
					}
					if(replacechannel!=null && !"".equalsIgnoreCase(replacechannel)) {
						//修改渠道
						message.setChannel(replacechannel);
					}
					logger.info("[handle] [replace] [count:"+count+"]" +
							message.toString() +" [cost:"+(System.currentTimeMillis()-l)+"]");
				}
			}
		}
		return message;
	}

	/**
	 * 初始化
	 */
	public void init(){
		// Cache entries also live one hour, which matches the hourly clear.
		cathe = new DefaultDiskCache(this.cacheFile, "Unicom-DiskCache", maxLifeTime);
		//注册GCThread
		t = new Thread(new GCThread());
		t.setName("GCThread");
		t.start();
		m_self = this;
		logger.info("[UnicomSpeicalFilter] [init] [ok]");
	}


	/**
	 * Serializable so that counts can be kept in the disk cache. The remove callback does nothing.
	 */
	public static class UNICOM_ITEM implements Serializable,RemovedListener {
		private static final long serialVersionUID = -122405161774042061L;
		protected int count = 0;
		
		public int addOne(){
			count ++;
			return count;
		}
		
		public boolean isOver(){
			return count >= MAX_COUNT;
		}
		
		public int getCount(){
			return count;
		}
		
		public void reset(){
			count = 0;
		}

		@Override
		public void remove(int reason) {
			
		}

	}
	
	/**
	 * 定时器
	 * 每小时整点清理cache
	 */
	class GCThread implements Runnable{
		public void run() {
			while (!Thread.interrupted()) {
				// The wake time is the next full hour. At 10:25:30 one hour is added and the
				// minutes and seconds are zeroed, giving 11:00:00, so the thread sleeps about 34.5
				// minutes. Milliseconds are not zeroed, so it wakes a fraction of a second past
				// the hour.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, 1);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, 0);
				logger.info("[GCThread] [run]");
				// The clear runs before the first sleep, so init also empties whatever the cache
				// held when it was created.
				cathe.clear();
				logger.info("[GCThread] [has been cleared]");
				try {
					long s = cal.getTimeInMillis() - System.currentTimeMillis();
					Thread.sleep(s);
					logger.info("[GCThread] [wants] [sleep] [" + s + "ms]");
				} catch (InterruptedException e) {
					logger.error("[GCThread] [sleep] [error]", e);
				}

			}
		}
	}
	
	/**
	 * Must be set before init, which passes this file to the cache.
	 */
	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}
	
	public void setDel(boolean del) {
		this.del = del;
	}
	
	public void setReplaceproduct(String replaceproduct) {
		this.replaceproduct = replaceproduct;
	}
	
	public void setReplacechannel(String replacechannel) {
		this.replacechannel = replacechannel;
	}

}
