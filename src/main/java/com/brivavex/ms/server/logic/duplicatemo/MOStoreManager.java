/*
 * Keeps a daily count of how often each mobile sent a given content, stored in a disk cache.
 * getCount both reads and increments, so each call records one occurrence. setCacheFile must be
 * called before init, and init before getCount.
 */
package com.brivavex.ms.server.logic.duplicatemo;

import com.brivavex.tools.cache.diskcache.RemovedListener;
import com.brivavex.tools.cache.diskcache.concrete.DefaultDiskCache;
import com.brivavex.tools.text.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class MOStoreManager {
	
	protected DefaultDiskCache diskCache;
	
	protected File cacheFile;
	
	protected static Logger logger = Logger.getLogger(MOStoreManager.class);
	
	public void setCacheFile(String fileName){
		cacheFile = new File(fileName);
	}
	
	/**
	 * 86400000 is the number of milliseconds in 24 hours.
	 */
	private long livingTime = 86400000L;
	
	public void init(){
		diskCache = new DefaultDiskCache(cacheFile, "mo-store", livingTime);
	}
	
	/**
	 * Cache value for one mobile and content pair; its removal callback only logs the entry.
	 */
	protected static class CacheItem implements Serializable,RemovedListener{
		private static final long serialVersionUID = -5605851041701939478L;
		protected String mobile;
		protected String content;
		protected int day;
		protected int count;
		public void remove(int type) {
			if(logger.isDebugEnabled()){
				logger.debug("[remove-cache] [type:"+type+"] [mobile:"+mobile+"] [content:"
						+this.content+"] [day:"+this.day+"] [count:"+this.count+"]");
			}
		}
	}
	
	public int getCount(String mobile,String content){
		// The key is the hash of the mobile and content joined together, so both must match for
		// the count to be shared.
		String key = mobile+content;
		key = StringUtil.hash(key);
		CacheItem ci = (CacheItem)diskCache.get(key);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if(ci == null){
			ci = new CacheItem();
			ci.mobile = mobile;
			ci.count = 1;
			ci.content = content;
			ci.day = today;
			diskCache.put(key, ci);
			if(logger.isDebugEnabled()){
				logger.debug("[insert-cache] [new] [mobile:"+mobile+"] [count:"+ci.count+"] [day:"+today+"] [key:"+key+"]");
			}
			return 1;
		}else{
			// Days are compared by day of month: an entry from day 5 with count 3 becomes 4 on day
			// 5, but resets to 1 on day 6.
			if(today == ci.day){
				ci.count++;
				if(logger.isDebugEnabled()){
					logger.debug("[update-cache] [same-day] [mobile:"+mobile+"] [count:"+ci.count+"] [day:"+today+"] [key:"+key+"]");
				}
			}else{
				if(logger.isDebugEnabled()){
					logger.debug("[update-cache] [other-day] [mobile:"+mobile+"] [count:1] [day:"+today+"] [last:"+ci.day+"] [key:"+key+"]");
				}
				ci.day = today;
				ci.count = 1;
			}
			// The changed item is stored again under the same key, so the new count and day are
			// written back to the cache.
			diskCache.put(key, ci);
			return ci.count;
		}

		
	}

}
