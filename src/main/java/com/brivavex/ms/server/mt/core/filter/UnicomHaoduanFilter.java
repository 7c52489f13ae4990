/*
 * Moves downlinks sent to listed number prefixes onto a fixed product and channel. init registers
 * the filter with the config-file watchdog and loads the prefix file once, and each later change
 * notice reloads it through fileChanged. The file holds one prefix per line, with seven- and
 * eight-character entries kept in separate lists. doMTFilter compares the first seven and the
 * first eight characters of the recipient number against those lists. A reload swaps in new lists
 * whole, so filtering keeps reading a complete list while a reload runs.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 联通号段特殊处理
 */
public class UnicomHaoduanFilter implements MTFilter, ConfigFileChangedListener{
	protected static Logger logger = Logger.getLogger("mt.filter.unicomhaoduan");
	private String mtFilterName;
	private String haoduanFile;
	/**
	 * Volatile so that a list assigned by a reload is seen by threads running doMTFilter. Each
	 * list is filled before it is assigned and is not changed afterwards.
	 */
	private volatile List<String> haoduanList = new ArrayList<String>();
	private volatile List<String> haoduan8List = new ArrayList<String>();
	
	public String getHaoduanFile() {
		return haoduanFile;
	}
	public void setHaoduanFile(String file) {
		this.haoduanFile = file;
	}
	public String getMTFilterName() {
		if(mtFilterName==null){
			mtFilterName = "UnicomHaoduanFilter";
		}
		return mtFilterName;
	}

	public void setMTFilterName( String mtFilterName ) {
		this.mtFilterName = mtFilterName;
	}
	
	/**
	 * Replacement values applied to every matching message. Both are fixed in code, not read from
	 * the prefix file.
	 */
	private static String product = "unicom_special";
	private static String channel = "TEST_UNICOM_NOJIFEI";
	public MTMessage doMTFilter(MTMessage message,FeeCode feecode) throws MSException {
		// The recipient number needs at least eight characters, since both substring calls run on
		// every message. A number that matches both lists gets the same replacement twice, to no
		// further effect.
		String prefixNum = message.getToMobile().getUserMobile().substring(0,7);
		if(haoduanList.contains(prefixNum)) {
			message.setProduct(product);
			message.setChannel(channel);
		}
		prefixNum = message.getToMobile().getUserMobile().substring(0,8);
		if(haoduan8List.contains(prefixNum)) {
			message.setProduct(product);
			message.setChannel(channel);
		}
		return message;
	}
	
	/**
	 * haoduanFile must be set before init, because the File is built from it here.
	 */
	public void init() {
		//初始化加载配置文件
		File file = new File(haoduanFile);
		ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
		watchdogAdapter.addListener(file, this);
		load(file);
	}
	public void fileChanged(File file) {
		//更新配置文件
		load(file);
	}

	
	/**
	 * Both lists are rebuilt empty on each read, so a missing or unreadable file leaves no number
	 * rerouted. Trimmed lines of length 7 or 8 are kept and others are logged as format errors. i
	 * counts the kept entries.
	 */
	private void load(File configFile) {
		long now = System.currentTimeMillis();
		List<String> newList = new ArrayList<String>();
		List<String> new8List = new ArrayList<String>();
		FileReader fr = null;
		BufferedReader in = null;
		int i = 0;
		try {
			fr = new FileReader(configFile);
			in = new BufferedReader(fr);
			String line = null;
			while ( (line = in.readLine()) != null) {
				if(line!=null && line.trim().length() > 0){	
					String trimLine = line.trim();
					if( trimLine.length() == 7) {
						newList.add(trimLine);
						i++;
					}
					else if(trimLine.length() == 8) {
						new8List.add(trimLine);
						i++;
					}
					else logger.warn("[load_unicom_haoduan] [format_error] ["+line+"]");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		finally {
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace(System.err);
				}
			}
			if (fr != null)
			{
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		
		// The lists are assigned only after reading ends, so a half-read file is never visible.
		// After an error partway through, the lists hold the lines read before the error.
		haoduanList = newList;
		haoduan8List = new8List;
		// The log reports the kept entry count and the load time in milliseconds.
		now = System.currentTimeMillis() - now;

		logger.info("["+haoduanFile+"] [end] [" + i + "] [" + now+"ms]");
		
	}
	
}
