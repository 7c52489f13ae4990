package com.brivavex.tools.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statistics dimension: named granulas (each a text column of columnLength) with their values,
 * and attachments (numeric columns stored beside them).
 */
public abstract class Dimension {

	/** Value of a granula that has not been set. */
	public static final String NULL_VALUE = "null";

	protected String displayName;
	protected String uniqueName;
	protected int columnLength = 32;
	protected boolean canRangeSelect = false;
	protected Map<String, String> granulas = new LinkedHashMap<String, String>();
	protected Map<String, Object> attachments = new LinkedHashMap<String, Object>();

	public Dimension(String displayName) {
		this.displayName = displayName;
	}

	public void setDimensionUniqueName(String s) {
		uniqueName = s;
	}

	/**
	 * Null when the granula has no value.
	 */
	public String getValue(String granula) {
		String v = granulas.get(granula);
		return NULL_VALUE.equals(v) ? null : v;
	}

	public void setValue(String granula, String value) {
		granulas.put(granula, value == null ? NULL_VALUE : value);
	}

	public void setAttachment(String name, float value) {
		attachments.put(name, Float.valueOf(value));
	}

	public int getColumnLength() {
		return columnLength;
	}

	/** Granula names to values ("null" when unset), in registration order. */
	public Map<String, String> getGranulas() {
		return granulas;
	}

	public Map<String, Object> getAttachments() {
		return attachments;
	}

	public String getGranulaDisplayName(String granula) {
		return granula;
	}

	public String getDisplayValue(String granula, String value) {
		return value;
	}
}
