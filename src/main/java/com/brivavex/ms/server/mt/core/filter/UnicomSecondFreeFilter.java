/*
 * Makes repeat non-monthly unicom downlinks that share a link id free of charge. doMTFilter
 * records the first such message's link id in an in-memory LRU cache. A later message with the
 * same link id found there has its fee code set to ERROR, its price to 0, and its fee type and
 * category to FREE.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.cache.Cacheable;
import com.brivavex.tools.cache.LruMapCache;

import org.apache.log4j.Logger;

public class UnicomSecondFreeFilter implements MTFilter {
	protected static final String FEECODE = "ERROR";
	/**
	 * These are passed as the cache's size and lifetime arguments: 1,048,576 and 30 minutes in
	 * milliseconds. A link id stops making repeats free once it is evicted or expires.
	 */
	protected int linkidCacheMaxSize = 1024*1024;
	protected long linkidMaxLifeTime = 30*60*1000L;
	protected static Logger logger = Logger.getLogger("mt.filter.UnicomSecondFreeFilter");
	
	protected LruMapCache linkidCache = new LruMapCache(linkidCacheMaxSize, linkidMaxLifeTime, false, "LinkidCache");
	
	/**
	 * Only marks that a link id was seen. Returning 1 from getSize makes each entry count once
	 * toward the cache size.
	 */
	public static class CacheItem implements Cacheable{
		
		public int getSize() {
			return 1;
		}
		
	}
	
	public String getMTFilterName() {
		return "UnicomSecondFreeFilter";
	}

	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		//对于unicom的非包月计费的流程,判断linkid的map,如果已经有,则改成免费,没有,加入linkid的map
		if(message!=null && message.getSpid()!=null && message.getSpid().startsWith("unicom")){
			if(!FeeCategory.isMonth(message.getFeeCategory())){
				// Messages with a null or blank link id are never recorded or made free.
				if(message.getLinkId()!=null && message.getLinkId().trim().length()>0){
					CacheItem sameLinkidMT = (CacheItem)linkidCache.get(message.getLinkId());
					if(sameLinkidMT==null){
						linkidCache.put(message.getLinkId(), new CacheItem());
						logger.debug("[add-linkid] [size:"+linkidCache.getNumElements()+"] "+message.toString());
					}else{
						message.setFeeCode(FEECODE);
						message.setFeePrice(0);
						message.setFeeType("FREE");
						message.setFeeCategory("FREE");
						logger.info("[setfree] "+message.toString());
					}
						
				}
			}
		}
		return message;
	}


}
