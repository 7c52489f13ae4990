/*
 * Holds one product stamp rule: a stamp id and spid, an optional province, and an ExactTrigger
 * built from a command and a toicp value that does the actual text matching. match first applies
 * an optional exact-length check on the command, then delegates to the trigger. setCmd and
 * setToicp rebuild the trigger while keeping its other part and its case setting. The province,
 * show strings and equality are derived from these fields for callers choosing among rules.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import com.brivavex.ms.exception.IllegalArguException;
import com.brivavex.ms.server.logic.stamp.StampItem;
import com.brivavex.ms.util.ExactTrigger;

public class ProductStampItemImpl implements StampItem {

	protected String stampid;

	protected String desc;

	protected String spid;

	protected String prov;
	
	protected boolean ignoreCase = true;
	
	/**
	 * Zero turns the length check in match off; a positive value requires the command to have
	 * exactly that length.
	 */
	protected int cmdLen = 0;

	protected ExactTrigger trigger;

	/**
	 * True when a non-blank province is set, meaning the rule is limited to one province.
	 */
	public boolean isProvExact() {
		return prov != null && prov.trim().length() > 0;
	}

	public boolean isToicpExact() {
		return trigger.getToicpExact();
	}

	public boolean isCmdExact() {
		return trigger.getCmdExact();
	}

	/**
	 * Case-insensitive matching is the default.
	 */
	public ProductStampItemImpl(String stampid, String desc, String spid, String prov, String cmd, String toicp) throws IllegalArguException {
		this(stampid, desc, spid, prov, cmd, toicp, true);
	}

	public ProductStampItemImpl(String stampid, String desc, String spid, String prov, String cmd, String toicp, boolean ignoreCase)
			throws IllegalArguException {
		super();

		if (stampid == null || spid == null) {
			throw new IllegalArguException("[create stampitem] [argument is illegal] [spid: " + spid + "] [productid:" + stampid + "]");
		}
		this.stampid = stampid;
		this.desc = desc;
		this.spid = spid;
		this.prov = prov == null ? null : prov.trim();
		// A null trigger from getTrigger means cmd and toicp could not form a rule, and the
		// constructor throws, so a constructed item starts with a trigger.
		trigger = (ExactTrigger) ExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		this.ignoreCase = ignoreCase;
		if (trigger == null) {
			throw new IllegalArguException("[create stampitem] [argument is illegal] [cmd: " + cmd + "] [toicp"+ toicp + "] [ignoreCase" + ignoreCase + "]");
		}
	}

	public String getCmd() {
		return trigger.getCmd();
	}

	public String getShowCmd() {
		// Marks a non-exact command with a trailing asterisk: a non-exact cmd DG shows as DG*.
		return trigger.getCmd() + (isCmdExact() ? "" : "*");
	}

	public String getDesc() {
		return desc;
	}

	public void setCmdLen(int l) {
		cmdLen = l;
	}
	
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * Changes only this flag, which is returned by isIgnoreCase and read by equals. The trigger is
	 * not rebuilt, so setCmd and setToicp keep the trigger's own case setting.
	 */
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public int getCmdLen() {
		return cmdLen;
	}
	
	/**
	 * Never returns null: a missing province becomes an empty string, which the stamping service
	 * treats as matching any province.
	 */
	public String getProvince() {
		return prov == null ? "" : prov.trim();
	}

	public String getSpid() {
		return spid;
	}

	public String getStampId() {
		return stampid;
	}

	public String getToicp() {
		return trigger.getToicp();
	}

	public String getShowToicp() {
		return trigger.getToicp() + (isToicpExact() ? "" : "*");
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setProvince(String prov) {
		this.prov = prov == null ? null : prov.trim();
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public void setStampId(String stampid) {
		this.stampid = stampid;
	}

	/**
	 * Rebuilds the trigger with the new command, keeping the current toicp and the trigger's case
	 * setting; a combination that getTrigger rejects throws.
	 */
	public void setCmd(String cmd) throws IllegalArguException {
		String toicp = trigger.getToicp();
		boolean ignoreCase = trigger.isIgnoreCase();
		trigger = (ExactTrigger) ExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		if (trigger == null) {
			throw new IllegalArguException("[create stampitem] [argument is illegal] [cmd: " + cmd + "] [toicp:" + toicp + "] [ignoreCase:" + ignoreCase + "]");
		}
	}

	public void setToicp(String toicp) throws IllegalArguException {
		String cmd = trigger.getCmd();
		boolean ignoreCase = trigger.isIgnoreCase();
		trigger = (ExactTrigger) ExactTrigger.getTrigger(cmd, toicp, ignoreCase);
		if (trigger == null) {
			throw new IllegalArguException("[create stampitem] [argument is illegal] [cmd: " + cmd + "] [toicp:" + toicp + "] [ignoreCase:" + ignoreCase + "]");
		}
	}

	public boolean match(String cmd, String toicp, boolean ignoreCase) {
		// The length is checked against the caller's command as given. For example, cmdLen 4
		// rejects ABCDE before the trigger runs.
		if (this.cmdLen > 0 && this.cmdLen != cmd.length()) {
			return false;
		}
		return trigger.match(cmd, toicp, ignoreCase);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StampItem)) {
			return false;
		}
		StampItem si = (StampItem) obj;
		// Compares only cmd and toicp; stamp id, spid and province are ignored. Case is folded for
		// cmd only when this item ignores case, and toicp is always compared exactly.
		if ((ignoreCase ? getCmd().equalsIgnoreCase(si.getCmd()) : getCmd().equals(si.getCmd())) && getToicp().equals(si.getToicp())) {
			return true;
		}
		return false;
	}

}
