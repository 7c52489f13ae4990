package com.brivavex.tools.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counters of one statistics row (Integer or Long values, stored as numeric columns) and named
 * expressions over them for reports.
 */
public class StatData {

	protected Map<String, Object> map = new LinkedHashMap<String, Object>();
	protected Map<String, String> expressions = new LinkedHashMap<String, String>();

	public String[] getAllDataField() {
		return map.keySet().toArray(new String[0]);
	}

	public Object getValue(String field) {
		return map.get(field);
	}

	public void setValue(String field, Object value) {
		map.put(field, value);
	}

	/**
	 * Keeps a Long field a Long.
	 */
	public void setValue(String field, int value) {
		map.put(field, map.get(field) instanceof Long ? (Object) Long.valueOf(value) : Integer.valueOf(value));
	}

	public String[] getAllExpression() {
		return expressions.keySet().toArray(new String[0]);
	}

	public String getValueOfExpression(String name) {
		return expressions.get(name);
	}

	public void addExpression(String name, String expression) {
		expressions.put(name, expression);
	}

	public String getFieldDisplayName(String field) {
		return field;
	}

	@Override
	public StatData clone() {
		StatData d = new StatData();
		d.map.putAll(map);
		d.expressions.putAll(expressions);
		return d;
	}
}
