/*
 * Hands out MOSession objects by id from a named cache taken from a CacheManager, and creates and
 * stores a new session on a miss. setCacheManager must run before setCacheName, and setCacheName
 * must run before any session call, because each one needs the field the earlier call sets.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.client.mo.MOSession;
import com.brivavex.ms.client.mo.MOSessionManager;
import com.brivavex.tools.cache.Cache;
import com.brivavex.tools.cache.CacheManager;
import com.brivavex.tools.cache.Cacheable;

public class MOSessionManagerImpl implements MOSessionManager
{
	protected CacheManager m_cacheManager = null;
	protected Cache m_cache = null;

    public MOSessionManagerImpl(){}
    
    public void setCacheManager(CacheManager cacheManager){
        this.m_cacheManager = cacheManager;
    }
    
    public void setCacheName(String name){
        m_cache = m_cacheManager.getCache(name);
        if(m_cache == null){
            throw new RuntimeException("can't find sms.cache from sms.cache manager with name ["+name+"]");
        }
    }

	public MOSession getSession(String id)
	{
        if(id == null){
            throw new NullPointerException("getSession failed cause sessionId is null");
        }
        
        MOSession session = (MOSession)m_cache.get(id);
        if(session == null){
            // New sessions get the current time and a max inactive interval of 0, which
            // getMaxInactiveInterval reports as 0 seconds.
            session = new MOSessionImpl(this,id,System.currentTimeMillis(),0);
            m_cache.put(id,(Cacheable)session);
        }else{
            session.setAccess(System.currentTimeMillis());
        }
        
        return session;
	}

	public void removeSession(MOSession session)
	{
        // The entry leaves the cache before invalidate runs on the session itself.
        m_cache.remove(session.getId());
        session.invalidate();
	}

	public int totalSession(){
		return m_cache.getSize();
	}
}
