/*
 * Models one billable fee code: its id, type, price and status, two lists of subscribe and
 * unsubscribe triggers, free-form properties, and per-province status and price overrides. The add
 * methods build a FeeTrigger from trimmed text and keep at most one equal trigger per list,
 * returning the stored one on a repeat. The match methods trim the incoming command and
 * destination and test each trigger in list order. Province overrides live in one map entry per
 * province and fall back to the code-wide status and price when absent. equals and hashCode use
 * only id, status, type (all ignoring case) and price.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import com.brivavex.ms.server.logic.operator.FeeCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class XmlFeeCode implements FeeCode {

    /**
     * Per-province override entry. Whichever province setter creates it fills the other field from
     * the code-wide value at that moment, so later code-wide changes do not reach it.
     */
    protected static class FeeStatusInfo {
	private String m_status;
	private int m_price;
	public void setStatus(String status) {
	    m_status = status;
	}
	public String getStatus() {
	    return m_status;
	}
    
	public void setPrice(int price) {
	    m_price = price;
	}
	public int getPrice() {
	    return m_price;
	}
    }
    
	private String spid;
	private String nodeid;
        private String codeId;
        private String type;
        private int price;
        private String status;
	/**
	 * Keyed by the province name exactly as passed; one entry carries both the status and the
	 * price override for that province.
	 */
	private HashMap<String,FeeStatusInfo> provinceStatusMap = new HashMap<String,FeeStatusInfo>();
        private String remark;
        protected String displayName;
        protected boolean allowMtWithoutMo = false;
        
        protected Properties props = new Properties();
        /**
         * Each single list call is synchronized. The index loops below, except in addSubTrigger,
         * take no lock around the whole scan.
         */
        protected List<FeeTrigger> subtriggers = Collections.synchronizedList(new ArrayList<FeeTrigger>());
        /**
         * Unsubscribe triggers, kept apart from subtriggers; the first entry of each list supplies
         * getSubCmd/getUnSubCmd and the matching toicp getters.
         */
        protected List<FeeTrigger> unsubtriggers = Collections.synchronizedList(new ArrayList<FeeTrigger>());
        
        public XmlFeeCode(String spid,String nodeid,String feecodeid,String feetype,int feeprice,String feecodestatus,String displayName,String remark) {
        	this.spid = spid;
        	this.nodeid = nodeid;
        	// The id is stored upper-cased, so "ab1" becomes "AB1"; a null id throws here.
        	this.codeId = feecodeid.toUpperCase();
        	this.type = feetype;
        	this.price = feeprice;
        	this.status = feecodestatus;
        	this.remark = remark;
        	this.displayName = displayName;
        }
        
        /**
         * Returns a snapshot array; triggers added afterwards do not appear in it.
         */
        public FeeTrigger[] getSubTriggers() {
            return subtriggers.toArray(new FeeTrigger[0]);
        }
        
        public FeeTrigger[] getUnSubTriggers() {
            return unsubtriggers.toArray(new FeeTrigger[0]);
        }

        /**
         * Sub triggers come first, then unsub triggers; a trigger present in both lists appears
         * twice.
         */
        public FeeTrigger[] getAllTriggers() {
        	ArrayList<FeeTrigger> ret = new ArrayList<FeeTrigger>();
        	ret.addAll(subtriggers);
        	ret.addAll(unsubtriggers);
        	return ret.toArray(new FeeTrigger[0]);
        }

        /**
         * Returns null when FeeTrigger.getTrigger rejects the trimmed input; if an equal trigger
         * is already stored, that stored instance is returned instead of the new one. The scan and
         * the append share one lock on the list, so two concurrent calls with the same trigger add
         * it only once.
         */
        public FeeTrigger addSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	FeeTrigger newFt = FeeTrigger.getTrigger(cmd.trim(), toicp.trim(), ignoreCase);
        	if(newFt == null) {
        		return null;
        	}
        	synchronized(subtriggers) {
        		for(int i=0;i<subtriggers.size();i++) {
        			FeeTrigger t = subtriggers.get(i);
        			if(t.equals(newFt)) return t;
        		}
        		subtriggers.add(newFt);
        	}
        	return newFt;
        	
        }
        
        /**
         * Same result rules as addSubTrigger, applied to the unsubscribe list: the stored equal
         * trigger, the newly appended one, or null on rejected input.
         */
        public FeeTrigger addUnSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	FeeTrigger newFt = FeeTrigger.getTrigger(cmd.trim(), toicp.trim(), ignoreCase);
        	if(newFt == null) {
        		return null;
        	}
        	for(int i=0;i<unsubtriggers.size();i++) {
        		FeeTrigger t = unsubtriggers.get(i);
        		if(t.equals(newFt)) return t;
        	}
        	this.unsubtriggers.add(newFt);
        	return newFt;
        	
        }
        
        /**
         * Builds a trigger the same way addSubTrigger does and reports whether an equal one is
         * stored; input that getTrigger rejects gives false.
         */
        public boolean existSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	FeeTrigger compareFt = FeeTrigger.getTrigger(cmd.trim(), toicp.trim(), ignoreCase);
        	if(compareFt == null) return false;
        	for(int i=0;i<subtriggers.size();i++) {
        		FeeTrigger t = subtriggers.get(i);
        		if(t.equals(compareFt)) return true;
        	}
        	return false;
        }
	public boolean existUnSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	FeeTrigger compareFt = FeeTrigger.getTrigger(cmd.trim(), toicp.trim(), ignoreCase);
        	if(compareFt == null) return false;
        	for(int i=0;i<unsubtriggers.size();i++) {
        		FeeTrigger t = unsubtriggers.get(i);
        		if(t.equals(compareFt)) return true;
        	}
        	return false;
		}
        /**
         * Each trigger is tested with its own ignore-case flag, and the first hit returns true; an
         * empty list returns false without touching cmd or toicp.
         */
        public boolean matchSub(String cmd,String toicp) {
        	for(int i=0;i<subtriggers.size();i++) {
        		FeeTrigger t = subtriggers.get(i);
        		if(t.match(cmd.trim(), toicp.trim(),t.isIgnoreCase())) {
        			return true;
        		}
        	}
        	return false;
		}
        public boolean matchUnSub(String cmd,String toicp) {
        	for(int i=0;i<unsubtriggers.size();i++) {
        		FeeTrigger t = unsubtriggers.get(i);
        		if(t.match(cmd.trim(), toicp.trim(),t.isIgnoreCase())) {
        			return true;
        		}
        	}
        	return false;
        }
    
        /**
         * Matches the trimmed arguments against each trigger's shown command and destination and
         * removes only the first such trigger.
         */
        public boolean removeSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	for(int i=0;i<subtriggers.size();i++) {
        		FeeTrigger t = subtriggers.get(i);
        		if(t.getShowCmd().equals(cmd.trim())&&t.getShowToicp().equals(toicp.trim())) {
        			subtriggers.remove(i);
        			return true;
        		}
        	}
        	return false;
        }

        /**
         * Unlike removeSubTrigger, this also requires the trigger's ignore-case flag to equal the
         * argument.
         */
        public boolean removeUnSubTrigger(String cmd,String toicp,boolean ignoreCase) {
        	for(int i=0;i<unsubtriggers.size();i++) {
        		FeeTrigger t = unsubtriggers.get(i);
        		if(t.getShowCmd().equals(cmd.trim())&&t.getShowToicp().equals(toicp.trim())&&ignoreCase==t.isIgnoreCase()) {
        			unsubtriggers.remove(i);
        			return true;
        		}
        	}
        	return false;
        }


	public void setSpId(String spid) {
        	this.spid = spid;
        }
        
        public String getSpId() {
        	return spid;
        }
        
        public void setNodeId(String nodeid) {
        	this.nodeid = nodeid;
        }
        
        public String getNodeId() {
        	return nodeid;
        }
    
        /**
         * Triggers are listed by position, for example " subtrigger0: CMD->ICP", followed by the
         * same for unsubscribe triggers.
         */
        public String toString() {
        	StringBuffer sb = new StringBuffer();
        	sb.append(" spid: ");
        	sb.append(spid);
        	sb.append(" node: ");
        	sb.append(nodeid);
        	
        	sb.append(", feecode: ");
        	sb.append(codeId);
        	sb.append(" feecategory: ");
        	sb.append(type.toString());
        	sb.append(" feeprice: ");
        	sb.append(price);
        	sb.append(" feecodestatus: ");
        	sb.append(status.toString());
        	for(int i=0;i<subtriggers.size();i++) {
        		sb.append(" subtrigger"+i+": ");
        		sb.append(subtriggers.get(i).getCmd());
        		sb.append("->");
        		sb.append(subtriggers.get(i).getToicp());
        	}
            	for(int i=0;i<unsubtriggers.size();i++) {
            		sb.append(" unsubtrigger"+i+": ");
            		sb.append(unsubtriggers.get(i).getCmd());
            		sb.append("->");
            		sb.append(unsubtriggers.get(i).getToicp());
            	}
            	sb.append(" remark: ");
        	sb.append(remark);
        	return sb.toString();
        }
        
        /**
         * Properties are stored as plain strings; propertyNames enumerates the keys set here.
         */
        public void setProperty(String key,String value) {
        	props.setProperty(key, value);
        }
        
        public String getProperty(String key,String defaultValue) {
        	return props.getProperty(key, defaultValue);
        }
        
        public Enumeration propertyNames() {
        	return props.keys();
        }
        
        public void setCodeId(String codeid) {
        	this.codeId = codeid;
        }
        
        public String getCodeId() {
        	return codeId;
        }
        
        public void setType(String type) {
        	this.type = type;
        }
        
        public String getType() {
        	return type;
        }
        
        public void setPrice(int price) {
        	this.price = price;
        }
        
        public int getPrice() {
        	return price;
        }
        
        public void setStatus(String status) {
        	this.status = status;
        }
        
        public String getStatus() {
        	return status;
        }
        
        /**
         * "USING" in any letter case counts as valid; a null status is never valid.
         */
        public boolean isValid() {
        	return status != null && status.equalsIgnoreCase("USING");
        }
        
        public boolean isAllowMtWithoutMo() {
			return allowMtWithoutMo;
		}

		public void setAllowMtWithoutMo(boolean allowMtWithoutMo) {
			this.allowMtWithoutMo = allowMtWithoutMo;
		}

		public void setRemark(String remark) {
        	this.remark = remark;
        }
        
        public String getRemark() {
        	return remark;
        }
        
        /**
         * Type compared ignoring case, so "free" and "FREE" both mark a free code.
         */
        public boolean isFree() {
			return type.equalsIgnoreCase("FREE");
		}

		public boolean isMonthCode() {
			return getType().equalsIgnoreCase("MONTH");
		}
		/**
		 * Uses the first registered sub trigger; returns null when none has been added.
		 */
		public String getSubCmd() {
			if(subtriggers == null || subtriggers.size() == 0) return null;
			else {
				return subtriggers.get(0).getCmd();
			}
		}
		
		public String getUnSubCmd() {
			if(unsubtriggers == null || unsubtriggers.size() == 0) return null;
			else {
				return unsubtriggers.get(0).getCmd();
			}

		}
		public String getSubToicp() {

			if(subtriggers == null || subtriggers.size() == 0) return null;
			else {
				return subtriggers.get(0).getToicp();
			}
		}
		public String getUnSubToicp() {
			if(unsubtriggers == null || unsubtriggers.size() == 0) return null;
			else {
				return unsubtriggers.get(0).getToicp();
			}

		}
		/**
		 * Null-safe, case-insensitive comparison: two nulls are equal, one null is not.
		 */
		private boolean equalsNull(String a, String b) {
			if(a == null) {
				return b == null;
			} else {
				if(b == null) return false;
				return a.equalsIgnoreCase(b);
			}
		}
		/**
		 * Accepts any FeeCode implementation. Triggers, spid, node id, remark and province
		 * overrides are not compared, so codes differing only there are equal.
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof FeeCode)) {
				return false;
			} else {
				FeeCode code = (FeeCode)obj;
				if(!equalsNull(code.getCodeId(),this.getCodeId())) {
					return false;
				}
				if(!equalsNull(code.getStatus(),this.getStatus())) {
					return false;
				}
				if(!equalsNull(code.getType(),this.getType())) {
					return false;
				}
				return code.getPrice() == this.getPrice();
			}
			
		}
		
		/**
		 * Combines the same four fields as equals. Strings go through hashIgnoreCase so that
		 * "USING" and "using" hash alike, keeping equal objects' hashes equal.
		 */
		public int hashCode() {
			int h = getPrice();
			h = 31 * h + hashIgnoreCase(getCodeId());
			h = 31 * h + hashIgnoreCase(getStatus());
			h = 31 * h + hashIgnoreCase(getType());
			return h;
		}
		
		private int hashIgnoreCase(String s) {
			if(s == null) return 0;
			int h = 0;
			for(int i=0;i<s.length();i++) {
				// Upper-casing then lower-casing maps characters that equalsIgnoreCase treats as
				// equal to one value, for example both 'a' and 'A' become 'a'.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
			}
			return h;
		}
		
		public void setDisplayName(String name) {
			displayName = name;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * Null province or status is ignored. A new entry copies the current code-wide price, e.g.
		 * price 100 now stays 100 for this province even after setPrice(200).
		 */
		public void setStatus(String provinceName, String status) {
			if(provinceName == null || status == null) {
				return;
			}
			FeeStatusInfo info = provinceStatusMap.get(provinceName);
			if(info != null) {
			    info.setStatus(status);
			} else {
				info = new FeeStatusInfo();
				info.setStatus(status);
				info.setPrice(price);
				provinceStatusMap.put(provinceName,info);
				
			}
		}
		
		/**
		 * Returns the province override if one exists, otherwise the code-wide status; a null
		 * province always gives the code-wide value.
		 */
		public String getStatus(String provinceName) {
			FeeStatusInfo info = null;
			if(provinceName != null) {
				info = provinceStatusMap.get(provinceName);
			}
			if(info != null) {
				return info.getStatus();
			} else {
				return status;
			}
		}
		
		/**
		 * Drops the whole entry, so both the status and the price override for that province go
		 * together.
		 */
		public void removeStatusProvinceSetting(String provinceName) {
			provinceStatusMap.remove(provinceName);
		}
		/**
		 * With override "PAUSE" and code-wide "USING", isValid("X") is false. A null province
		 * falls back to the code-wide status.
		 */
		public boolean isValid(String provinceName) {
			String s = null;
			if(provinceName != null) {
			    s = getStatus(provinceName);
			}
			if(s == null) {
				return status.equalsIgnoreCase("USING");
			} else {
				return s.equalsIgnoreCase("USING");
			}
		}
	    /**
	     * Null province is ignored; an existing entry keeps its status and only takes the new
	     * price.
	     */
	    public void setPrice(String provinceName,int price) {
	    	if(provinceName == null) {
	    		return;
	    	}
	    	FeeStatusInfo info = provinceStatusMap.get(provinceName);
			if(info != null) {
			    info.setPrice(price);
			} else {
				info = new FeeStatusInfo();
				info.setPrice(price);
				// A fresh entry has no status yet, so it takes the code-wide status as it stands
				// now.
				if(info.m_status == null) {
					info.m_status = status;
				}
				provinceStatusMap.put(provinceName,info);
			}

	    }
	    
	    /**
	     * Override price for the province if present, otherwise the code-wide price; a null
	     * province gives the code-wide price.
	     */
	    public int getPrice(String provinceName) {
			FeeStatusInfo info = null;
			if(provinceName != null) {
				info = provinceStatusMap.get(provinceName);
			}
			if(info != null) {
				return info.getPrice();
			} else {
				return price;
			}	    }
	    
	    /**
	     * Names every province holding any override, whether it was made through the status or the
	     * price setter.
	     */
	    public String[] getProvinceMap() {
	    	return provinceStatusMap.keySet().toArray(new String[0]);
	    }
}
