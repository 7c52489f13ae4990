package com.brivavex.tools.monitor;

import com.brivavex.tools.servlet.HttpUtils;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Polls each MonitorService every monitor interval: fetches its data page (key=value lines) into a
 * MonitorData, lets the service calculate the level and calls alert while the level is at least
 * the minimum alert level, at most once per alert interval and not during a manual-check period,
 * then notify once the level is back at or below the maximum notify level.
 */
public class MonitorThread implements Runnable {

	private static final Logger logger = Logger.getLogger(MonitorThread.class);

	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 30000;

	/**
	 * A manual-check period: until endTime no alerts are sent.
	 */
	public static class CheckFlag {
		public String administrator;
		public long endTime;
		public String information;
	}

	private static class Watch {
		MonitorService service;
		MonitorData lastData;
		int lastLevel;
		long nextTime;
		/** when the level last rose from 0, 0 when fine */
		long troubleSince;
		long lastAlertTime;
		boolean alerted;
	}

	private List<Watch> watches = new ArrayList<Watch>();

	private volatile CheckFlag checkFlag;

	private Thread thread;

	private volatile boolean running;

	public void setServices(List<MonitorService> services) {
		watches.clear();
		for(MonitorService s : services){
			Watch w = new Watch();
			w.service = s;
			// the first check one interval after the start, when the pages are up
			w.nextTime = System.currentTimeMillis() + s.getMonitorInterval();
			watches.add(w);
		}
	}

	/**
	 * Starts a manual-check period and tells the services that implement CheckFlagSettingNotify.
	 */
	public void setCheckFlag(CheckFlag cf) {
		this.checkFlag = cf;
		for(Watch w : watches){
			if(w.service instanceof CheckFlagSettingNotify){
				try{
					((CheckFlagSettingNotify)w.service).notify(cf);
				}catch(Exception e){
					logger.error("[check-flag-notify] [error] [" + w.service.getName() + "]", e);
				}
			}
		}
	}

	public void init() {
		running = true;
		thread = new Thread(this, "Monitor-Thread");
		thread.setDaemon(true);
		thread.start();
	}

	public void destroy() {
		running = false;
		if(thread != null){
			thread.interrupt();
		}
	}

	public void run() {
		while(running){
			long now = System.currentTimeMillis();
			long next = now + 60000;
			for(Watch w : watches){
				if(now >= w.nextTime){
					try{
						check(w, now);
					}catch(Throwable t){
						logger.error("[check] [error] [" + w.service.getName() + "]", t);
					}
					w.nextTime = now + w.service.getMonitorInterval();
				}
				next = Math.min(next, w.nextTime);
			}
			try{
				Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
			}catch(InterruptedException e){
				break;
			}
		}
	}

	private void check(Watch w, long now) {
		MonitorService s = w.service;
		MonitorData data = fetch(s.getDataUrl());
		int level = s.calculate(w.lastData, w.lastLevel, data);
		MonitorPoint p = new MonitorPoint(level, data);
		if(logger.isDebugEnabled()){
			logger.debug("[check] [" + s.getName() + "] [level:" + level + "] " + data);
		}
		if(level > 0 && w.troubleSince == 0){
			w.troubleSince = now;
		}
		if(level >= s.getMinAlertLevel()){
			CheckFlag cf = checkFlag;
			boolean muted = cf != null && now < cf.endTime;
			if(!muted && now - w.lastAlertTime >= s.getAlertInterval()){
				w.lastAlertTime = now;
				w.alerted = true;
				logger.warn("[alert] [" + s.getName() + "] [level:" + level + "]");
				s.alert(p, now - w.troubleSince);
			}
		}else if(w.alerted && level <= s.getMaxNotifyLevel()){
			w.alerted = false;
			w.lastAlertTime = 0;
			long lasting = now - w.troubleSince;
			w.troubleSince = 0;
			logger.info("[notify] [" + s.getName() + "] [level:" + level + "]");
			s.notify(p, lasting);
		}
		if(level == 0 && !w.alerted){
			w.troubleSince = 0;
		}
		w.lastData = data;
		w.lastLevel = level;
	}

	/**
	 * Response code 0 and no data when the page cannot be fetched.
	 */
	private MonitorData fetch(URL url) {
		if(url == null){
			return new MonitorData(0);
		}
		try{
			Map<String,String> headers = new HashMap<String,String>();
			byte[] body = HttpUtils.webGet(url, headers, CONNECT_TIMEOUT, READ_TIMEOUT);
			MonitorData data = new MonitorData(Integer.parseInt(headers.get(HttpUtils.RESPONSE_CODE)));
			Properties props = new Properties();
			props.load(new StringReader(new String(body)));
			for(String k : props.stringPropertyNames()){
				data.setData(k, props.getProperty(k));
			}
			return data;
		}catch(Exception e){
			logger.warn("[fetch] [error] [" + url + "] [" + e + "]");
			return new MonitorData(0);
		}
	}
}
