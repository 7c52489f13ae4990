package com.brivavex.tools.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sample of a status page: the HTTP status and the page's key=value pairs.
 */
public class MonitorData {

	private int responseCode;

	private Map<String,String> data = new LinkedHashMap<String,String>();

	public MonitorData(int responseCode) {
		this.responseCode = responseCode;
	}

	/** the HTTP status; 0 when the page could not be fetched */
	public int getResponseCode() {
		return responseCode;
	}

	public String getData(String key) {
		return data.get(key);
	}

	public void setData(String key, String value) {
		data.put(key, value);
	}

	public boolean getDataAsBoolean(String key, boolean def) {
		String v = data.get(key);
		return v == null ? def : Boolean.valueOf(v.trim());
	}

	public int getDataAsInteger(String key, int def) {
		String v = data.get(key);
		if(v == null) return def;
		try{
			return Integer.parseInt(v.trim());
		}catch(NumberFormatException e){
			return def;
		}
	}

	public String[] getPropKeys() {
		return data.keySet().toArray(new String[0]);
	}

	public String toString() {
		return "[" + responseCode + "] " + data;
	}
}
