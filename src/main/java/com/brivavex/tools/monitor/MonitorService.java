package com.brivavex.tools.monitor;

import java.net.URL;
import java.util.Map;

/**
 * One thing watched by a MonitorThread: where its status page is, how often to poll, how a sample
 * turns into a level (0..16) and what to do on alert and recovery.
 */
public interface MonitorService {

	public String getName();

	/** a page of key=value lines */
	public URL getDataUrl();

	public long getMonitorInterval();

	/** the least time between two alerts */
	public long getAlertInterval();

	/** alert while the level is at least this */
	public int getMinAlertLevel();

	/** after an alert, notify once the level is back at or below this */
	public int getMaxNotifyLevel();

	public Map<String,String> getChartSeriesPropertyName();

	public String getChartRangName();

	/**
	 * @param dataOfLastPoint null for the first sample
	 */
	public int calculate(MonitorData dataOfLastPoint, int levelOfLastPoint, MonitorData dataOfCurrentPoint);

	public void alert(MonitorPoint p, long lastingTime);

	public void notify(MonitorPoint p, long lastingTime);

	public String getDescription();
}
