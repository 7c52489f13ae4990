package com.brivavex.tools.monitor;

/**
 * A sample with the level MonitorService.calculate gave it.
 */
public class MonitorPoint {

	private int level;

	private MonitorData data;

	public MonitorPoint(int level, MonitorData data) {
		this.level = level;
		this.data = data;
	}

	public MonitorData getData() {
		return data;
	}

	public String getLevelAsString() {
		return "级别" + level;
	}
}
