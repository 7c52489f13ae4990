/*
 * StampItem implementation that keeps the identity fields directly and hands cmd, toicp and
 * matching to a NoExactTrigger built from them. The constructors and the cmd/toicp setters all
 * build that trigger through NoExactTrigger.getTrigger and throw IllegalArguException when it
 * returns null, so the code here never leaves trigger null. The setters build a new trigger rather
 * than changing the old one, carrying over the other value and the trigger's case flag.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import com.brivavex.ms.exception.IllegalArguException;
import com.brivavex.ms.server.logic.stamp.StampItem;
import com.brivavex.ms.util.NoExactTrigger;

public class ChannelStampItemImpl implements StampItem {

	protected String stampid ;
	protected String desc ;
	protected String spid ;
	protected String prov ;
	/**
	 * Set by the seven-argument constructor and by setIgnoreCase; equals reads this field, not the
	 * trigger's flag.
	 */
	protected boolean ignoreCase = true;
	protected NoExactTrigger trigger ;
	
	/**
	 * True only when prov has at least one character; the constructor trims it, so a province of
	 * spaces only counts as not exact.
	 */
	public boolean isProvExact(){
		return prov!=null && prov.length()>0 ;
	}
	
	public ChannelStampItemImpl(String stampid,
								String desc,
								String spid,
								String prov,
								String cmd,
								String toicp) throws IllegalArguException  {
		this(stampid, desc, spid, prov, cmd, toicp, true);
	}

	public ChannelStampItemImpl(String stampid,
								String desc,
								String spid,
								String prov,
								String cmd,
								String toicp,
								boolean ignoreCase) throws IllegalArguException {
		if(stampid==null || spid==null){
			throw new IllegalArguException("[create stampitem] [argument is illegal] " +
					"[spid: "+spid+"] [channelid:"+stampid+"] [ignoreCase:"+ignoreCase+"]");
		}
		this.stampid = stampid ;
		this.desc = desc ;
		this.spid = spid ;
		// Null becomes "" so getProvince returns an empty string instead of null; for example "  "
		// is stored as "".
		this.prov = (prov==null?"":prov.trim()) ;
		trigger = (NoExactTrigger)NoExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		
		this.ignoreCase = ignoreCase ;
		if(trigger==null){
			throw new IllegalArguException("[create stampitem] [argument is illegal] " +
					"[cmd: "+cmd+"] [toicp:"+toicp+"] [ignoreCase:"+ignoreCase+"]");
		}
	}
	
	public String getCmd() {
		return trigger.getCmd();
	}
	
	public String getShowCmd() {
		return this.getCmd();
	}

	public String getDesc() {
		return desc;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
	
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public String getProvince() {
		return prov;
	}

	public String getSpid() {
		return spid;
	}

	public String getStampId() {
		return this.stampid;
	}

	public String getToicp() {
		return trigger.getToicp();
	}
	
	public String getShowToicp(){
		return this.getToicp() ;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setProvince(String prov) {
		this.prov = prov==null?"":prov ;
	}

	public void setSpid(String spid) {
		this.spid = spid ;
	}

	public void setStampId(String channelid) {
		this.stampid = channelid ;
	}

	public void setCmd(String cmd) throws IllegalArguException {
		// Carries over the current toicp and the case flag read from the trigger.
		String toicp = trigger.getToicp() ;
		boolean ignoreCase = trigger.isIgnoreCase() ;
		NoExactTrigger newTrigger = (NoExactTrigger)NoExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		// On rejection the old trigger stays in place, so a failed setCmd leaves the item
		// unchanged.
		if(newTrigger==null){
			throw new IllegalArguException("[create stampitem] [argument is illegal] " +
					"[cmd: "+cmd+"] [toicp"+toicp+"] [ignoreCase:"+ignoreCase+"]");
		}
		trigger = newTrigger ;
	}

	public void setToicp(String toicp) throws IllegalArguException {
		// Works like setCmd: keeps cmd and the trigger's case flag, and on a null trigger throws
		// without replacing the current one.
		String cmd = trigger.getCmd() ;
		boolean ignoreCase = trigger.isIgnoreCase() ;
		NoExactTrigger newTrigger = (NoExactTrigger)NoExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		if(newTrigger==null){
			throw new IllegalArguException("[create stampitem] [argument is illegal] " +
					"[cmd: "+cmd+"] [toicp"+toicp+"] [ignoreCase:"+ignoreCase+"]");
		}
		trigger = newTrigger ;
	}

	public boolean match(String cmd, String toicp, boolean ignoreCase) {
		
		// Matching depends only on the trigger; stampid, spid and prov take no part in it.
		return this.trigger.match(cmd, toicp, ignoreCase) ;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof StampItem)){
			return false ;
		}
		StampItem si = (StampItem)obj ;
		// Any StampItem can be equal to this one when cmd matches, ignoring case if this item's
		// ignoreCase is set, and toicp matches exactly; stampid, spid, desc and prov are not
		// compared. For example, "ABC" equals "abc" with ignoreCase true and the same toicp.
		if((this.ignoreCase?this.getCmd().equalsIgnoreCase(si.getCmd()): this.getCmd().equals(si.getCmd())) && this.getToicp().equals(si.getToicp())){
			return true ;
		}
		return false ;
	}
	
	
}
