/*
 * Stand-in for the unified user database client (com.brivavex.tools.query.net.MobileClient),
 * which is not available. It answers from a local list file named by the system property
 * mobileclient.list.file, one number a line:
 *     13800000000=black
 *     13900000000=vip
 * A number may be listed twice to be both. Blank lines and lines starting with '#' are skipped.
 * The file is read again when it changes; without it every number is neither VIP nor black.
 */
package com.brivavex.tools.query.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MobileClient {

	private static final Logger logger = Logger.getLogger(MobileClient.class);

	private static final String LIST_FILE_PROPERTY = "mobileclient.list.file";

	private static final MobileClient instance = new MobileClient();

	public static class MobileInfo {
		private boolean vip;
		private boolean black;

		public boolean isVip() {
			return vip;
		}

		public boolean isBlack() {
			return black;
		}
	}

	private Map<String,MobileInfo> infos = new HashMap<String,MobileInfo>();

	private String loadedPath;

	private long loadedTime;

	public static MobileClient getInstance() {
		return instance;
	}

	/**
	 * Never null and never throws.
	 */
	public synchronized MobileInfo querySafe(String mobile) {
		try{
			reload();
		}catch(Exception e){
			logger.warn("[load] [error] [" + loadedPath + "] [" + e + "]");
		}
		MobileInfo info = mobile == null ? null : infos.get(mobile.trim());
		return info == null ? new MobileInfo() : info;
	}

	private void reload() throws Exception {
		String path = System.getProperty(LIST_FILE_PROPERTY);
		File f = path == null ? null : new File(path);
		long time = f != null && f.isFile() ? f.lastModified() : 0;
		if(path == null ? loadedPath == null : path.equals(loadedPath) && time == loadedTime) return;
		loadedPath = path;
		loadedTime = time;
		Map<String,MobileInfo> m = new HashMap<String,MobileInfo>();
		infos = m;
		if(time == 0) return;
		BufferedReader r = new BufferedReader(new FileReader(f));
		try{
			String l;
			while((l = r.readLine()) != null){
				l = l.trim();
				int i = l.indexOf('=');
				if(l.length() == 0 || l.charAt(0) == '#' || i < 0) continue;
				String mobile = l.substring(0, i).trim();
				String kind = l.substring(i + 1).trim();
				MobileInfo info = m.get(mobile);
				if(info == null){
					info = new MobileInfo();
					m.put(mobile, info);
				}
				if(kind.equalsIgnoreCase("black")) info.black = true;
				if(kind.equalsIgnoreCase("vip")) info.vip = true;
			}
		}finally{
			r.close();
		}
	}
}
