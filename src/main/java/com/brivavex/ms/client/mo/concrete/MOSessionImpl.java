/*
 * Holds one client session's attributes and timestamps under an id, and is stored as a Cacheable
 * entry by its session manager. The attribute methods are synchronized and create the backing map
 * only on the first setAttribute, so an untouched session has no map. The manager creates sessions
 * and calls setAccess on later lookups, which clears the new flag. invalidate removes the session
 * through the manager and then drops its attributes, after which attribute calls throw
 * IllegalStateException.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.client.mo.MOSession;
import com.brivavex.ms.client.mo.MOSessionManager;
import com.brivavex.tools.cache.Cacheable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class MOSessionImpl implements MOSession,Cacheable {
    private String id;
    private MOSessionManager sessionManager;
    protected HashMap values;
    private long creationTime;
    long accessTime;
    /**
     * Milliseconds; Long.MAX_VALUE/2 marks "no limit", which setMaxInactiveInterval stores when
     * given a negative value.
     */
    long maxInactiveInterval;
    private boolean isNew = true;
    boolean isValid = true;

    public MOSessionImpl(MOSessionManager sessionManager,String id,long creationTime, long maxLifeTime) {
        this.creationTime = creationTime;
        this.sessionManager = sessionManager;
        this.accessTime = creationTime;
        this.maxInactiveInterval = maxLifeTime;
        this.id = id;

    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return accessTime;
    }

    public int getMaxInactiveInterval() {
        // Converts back to seconds: a stored 30000 gives 30, and the no-limit marker gives -1.
        if (this.maxInactiveInterval >= Long.MAX_VALUE/2 )
            return -1;
        return (int) (this.maxInactiveInterval / 1000);
    }

    public void setMaxInactiveInterval(int value) {
        if (value < 0) {
            this.maxInactiveInterval = Long.MAX_VALUE/2;
        } else {
            // The long literal makes the multiply happen in long, so large second counts don't
            // overflow int.
            this.maxInactiveInterval = value * 1000L;
        }
    }

    public synchronized Object getAttribute(String name) {
        if (!isValid) throw new IllegalStateException("session is invalid");
        if (values == null)
            return null;
        
        return  values.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        if (!isValid) throw new IllegalStateException("session is invalid");
        if (values == null)
            values = new HashMap();
        values.put(name,value);
    }

    public synchronized void removeAttribute(String name)
    {
       if (!isValid) throw new IllegalStateException("session is invalid");
       if (values == null)
           return;
       values.remove(name);
    }

    public synchronized Enumeration getAttributeNames()
    {
        if (!isValid) throw new IllegalStateException("session is invalid");
        // With no map yet, callers get an empty enumeration rather than null.
        if (values == null)
            return new Vector().elements();
        return Collections.enumeration(values.keySet());
    }
    public boolean isNew() {
        return isNew;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }
    
    
    public void invalidate() {
        if (!isValid)
            return;
        invalidateImpl();
    }
    
    public void invalidateImpl(){
        // Cleared first because the manager's removeSession calls invalidate on this session; with
        // the flag already false that call returns at once instead of re-entering here.
        isValid = false;
        sessionManager.removeSession(this);

        isValid = true;
        unbind();
        isValid = false;
    }


    /**
     * Prepares the object for reuse as a fresh session: attributes dropped, valid and new again,
     * both timestamps set to now.
     */
    public void reset(long now) {
        unbind();
        isValid = true;
        isNew = true;
        accessTime = now;
        creationTime = now;
    }
    public void unbind(){
        if (values == null)
        return;
        values = null;
    }

    /**
     * The manager calls this on every lookup after creation, so isNew stays true only until the
     * second getSession for this id.
     */
    public void setAccess(long now) {
        this.isNew = false;
        accessTime = now;

    }
    void finish() {
    
    }

    Set getEntrySet() {
        if (values != null)
            return values.entrySet();
        return new HashMap().entrySet();
    }


    public int getSize () {
        return 1;
    }
}
