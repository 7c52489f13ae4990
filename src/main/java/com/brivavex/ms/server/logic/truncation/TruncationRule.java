/*
 * Defines a serializable rule that maps message field names to regular expressions in either a
 * pass table or a truncation table, with an id and a mode flag. It travels as a serialized object
 * or as comma-separated text written by formatRule and read by parseRule. Each regex is compiled
 * once to check it when added, then compiled again on first lookup into a per-table cache.
 */
package com.brivavex.ms.server.logic.truncation;

import com.brivavex.tools.text.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 过滤、截短规则
 *
 */

public final class TruncationRule implements Serializable {

	private static final long serialVersionUID = 2991961987309415099L;
	
	public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
	public static final String TRUNCATION = "truncation";
	
	/**
	 * Produces e.g. "id:r1,model:true,pass.from:a.*,truc.body:b+," with a trailing comma, in
	 * Properties key-set order.
	 */
	public static String formatRule(TruncationRule rule) {
		StringBuffer sb = new StringBuffer();
		sb.append("id:"+rule.getId()+",");
		sb.append("model:"+rule.isTruncationModel()+",");
		String[] fs = rule.getFieldNamesOfPassRule();
		for(int i=0;i<fs.length;i++) {
			sb.append("pass."+fs[i]+":"+rule.getPassRuleOfField(fs[i])+",");
		}
		fs = rule.getFieldNamesOfTruncationRule();
		for(int i=0;i<fs.length;i++) {
			sb.append("truc."+fs[i]+":"+rule.getTruncationRuleOfField(fs[i])+",");
		}
		
		return sb.toString();
	}

	public static TruncationRule parseRule(String ruleFormatStr) {
		TruncationRule rule = new TruncationRule();
		// Entries are split on every comma, so values must not contain commas; the trailing empty
		// entry from formatRule is skipped by the k < 2 check.
		String[] cls = ruleFormatStr.split(",");
		for(int i=0;i<cls.length;i++) {
			int k = cls[i].indexOf(":");
			// Entries with no colon (k = -1) or a name under two characters ("a:b", k = 1) are
			// skipped; only the first colon splits, so "pass.to:a:b" stores regex "a:b".
			if(k < 2) continue;
			String n = cls[i].substring(0,k).trim();
			String v = cls[i].substring(k+1).trim();
			if(n.equals("id")) {
				rule.id = v;
			} else if(n.equals("model")) {
				if(v.equalsIgnoreCase("true")) {
					rule.truncationModel = true;
				} else {
					rule.truncationModel = false;
				}
			} else if(n.startsWith("pass.")) {
				n = n.substring("pass.".length());
				// An invalid regex throws PatternSyntaxException out of parseRule; unrecognised
				// names are ignored.
				rule.addPassRuleOfField(n, v);
			} else if(n.startsWith("truc.")) {
				n = n.substring("truc.".length());
				rule.addTruncationRuleOfField(n, v);
			}
		}

		return rule;
	}
	protected String id = "";
	protected boolean truncationModel = false;
	protected Properties pass = new Properties();
	protected Properties truncation = new Properties();
	public TruncationRule() {
		this(null);
	}
	
	public TruncationRule(String id) {
		this.id = id;
		// A null id, as from the no-arg constructor used by parseRule, becomes "RANDOM:" plus
		// StringUtil.randomString(4); parseRule replaces it when an id entry exists.
		if(this.id == null) {
			this.id = "RANDOM:"+StringUtil.randomString(4);
		}
	}
	
	public String getId() {
		return id;
	}

	public boolean isTruncationModel() {
		return truncationModel;
	}

	public void setTruncationModel(boolean truncation) {
		this.truncationModel = truncation;
	}
	
	public void addPassRuleOfField(String messageField,String regexRule) {
		// Compiled only so that an invalid regex throws PatternSyntaxException before it is
		// stored; the result is discarded.
		Pattern.compile(regexRule);
		pass.setProperty(messageField, regexRule);
	}
	public String getPassRuleOfField(String messageField) {
		return pass.getProperty(messageField);
	}
	
	public String[] getFieldNamesOfPassRule() {
		return pass.keySet().toArray(new String[0]);
	}
	
	public void addTruncationRuleOfField(String messageField,String regexRule) {
		Pattern.compile(regexRule);
		truncation.setProperty(messageField, regexRule);
	}
	public String getTruncationRuleOfField(String messageField) {
		return truncation.getProperty(messageField);
	}
	public String[] getFieldNamesOfTruncationRule() {
		return truncation.keySet().toArray(new String[0]);
	}
	
	/**
	 * Lazy caches of compiled patterns; they are serialized with the rule, which is why
	 * isRuleClass allows HashMap and Pattern.
	 */
	protected HashMap<String, Pattern> passMap = new HashMap<String, Pattern>();
	protected HashMap<String, Pattern> truncationMap = new HashMap<String, Pattern>();
	protected Pattern getPatternOfPass(String field) {
		
		// Only a miss compiles and stores the pattern. A field with no rule returns null and is
		// not cached.
		synchronized(passMap) {
			Pattern p = passMap.get(field);
			if(p != null) return p;
			
			String s = getPassRuleOfField(field);
			if(s != null) {
				p = Pattern.compile(s);
				passMap.put(field, p);
				return p;
			} else {
				return null;
			}
		}
	}
	
	protected Pattern getPatternOfTruncation(String field) {
		
		synchronized(truncationMap) {
			Pattern p = truncationMap.get(field);
			if(p != null) return p;
			
			String s = getTruncationRuleOfField(field);
			if(s != null) {
				p = Pattern.compile(s);
				truncationMap.put(field, p);
				return p;
			} else {
				return null;
			}
		}
	}

	public String toString() {
		// The mode prints as "trunc" when truncationModel is true and as "clone" otherwise.
		return "[id:"+id+"] [model:"+(isTruncationModel()?"trunc":"clone")+"] [pass:"+pass+"] [truncation:"+truncation+"]";
	}
	
}
