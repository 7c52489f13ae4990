/*
 * Discards or rewrites outgoing messages according to the spid, the channel string, and the
 * provinces of the recipient and billed numbers. Provinces are resolved to English names, with an
 * empty string when unknown, and a set of province flags plus a channel-prefix flag are computed
 * up front. Each of four named spids then runs its own ordered pass and discard checks, while
 * other cmcc-prefixed spids and unicom-9000 spids use generic rules. A discard is signalled by
 * throwing MSException. The free and none channel prefix lists come from a semicolon-separated
 * file, loaded by init and reloaded when the file watchdog reports a change.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class CmccLanjieFilter implements MTFilter,ConfigFileChangedListener{
	
	protected static Logger logger = Logger.getLogger("mt.filter.cmccLanjieFilter");
	
	/**
	 * Prefixes for the generic cmcc branch. A message whose channel starts with one of these is
	 * turned free with a fixed notice. Starting empty keeps the loop a no-op until the file is
	 * loaded.
	 */
	private String[] freeMTChannels = new String[0];
	/**
	 * Prefixes for the generic cmcc branch whose messages are discarded. These are checked only
	 * after the free list has found no match.
	 */
	private String[] noneMTChannels = new String[0];
	
	/**
	 * A null or blank value keeps the previous list. Entries are not trimmed, so "a, b" yields the
	 * prefix " b".
	 */
	public void setFreeMTChannels(String freeMTChannels) {
		if (freeMTChannels != null && freeMTChannels.trim().length() > 0) {
			this.freeMTChannels = freeMTChannels.split(",");
		}
	}
	public void setNoneMTChannels(String noneMTChannels) {
		if (noneMTChannels != null && noneMTChannels.trim().length() > 0) {
			this.noneMTChannels = noneMTChannels.split(",");
		}
	}

	/**
	 * Backing field shared by both getter/setter pairs. getMtFilterName returns null until
	 * getMTFilterName has stored the default.
	 */
	private String mtFilterName;
	
	/**
	 * 存放免费渠道和拦截渠道配置的文件
	 */
	private String cmccLanjieFile;
	
	public String getMtFilterName() {
		return mtFilterName;
	}

	public void setMtFilterName(String mtFilterName) {
		this.mtFilterName = mtFilterName;
	}

	public String getCmccLanjieFile() {
		return cmccLanjieFile;
	}

	public void setCmccLanjieFile(String cmccLanjieFile) {
		this.cmccLanjieFile = cmccLanjieFile;
	}

	public String getMTFilterName() {
		if (mtFilterName == null) {
			mtFilterName = "CmccLanjieFilter";
		}
		return mtFilterName;
	}

	public void setMTFilterName(String mtFilterName) {
		this.mtFilterName = mtFilterName;
	}
	private MobileRegionManager mobileRegionManager;
	
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode)throws MSException {
		/*
		 * 按基地(spid)、号码所属省份和渠道拦截短信，
		 * 如搭载cmcc-1828基地的应用，号码激活点是北京时拦截Phone渠道发送的短信
		 */
		String spid = message.getSpid();
		String channel = message.getChannel();
		// getProvince yields "" for numbers without a known region, so every province comparison
		// below is false for them.
		String tomobile_province = getProvince(message.getToMobile().getUserMobile());
    	String feemobile_province = getProvince(message.getFeeMobile().getUserMobile());
    	//屏蔽策略，拦截这些省份Phone渠道的短信
    	boolean lanjie_province_all = tomobile_province.equalsIgnoreCase("anhui") || feemobile_province.equalsIgnoreCase("anhui")
    								|| tomobile_province.equalsIgnoreCase("jiangxi") || feemobile_province.equalsIgnoreCase("jiangxi")
    								|| tomobile_province.equalsIgnoreCase("shanghai") || feemobile_province.equalsIgnoreCase("shanghai")
    								|| tomobile_province.equalsIgnoreCase("fujian") || feemobile_province.equalsIgnoreCase("fujian")
    								|| feemobile_province.equalsIgnoreCase("hunan") || tomobile_province.equalsIgnoreCase("hunan")
    								|| tomobile_province.equalsIgnoreCase("tianjin") || feemobile_province.equalsIgnoreCase("tianjin");
    	// Beijing is applied only by the cmcc-1828 and cmcc-8228 branches.
    	boolean lanjie = tomobile_province.equalsIgnoreCase("beijing") || feemobile_province.equalsIgnoreCase("beijing");
    	// Qinghai and Neimenggu are applied by cmcc-8088, cmcc-2000 and the generic cmcc branch.
    	boolean lanjie_province = tomobile_province.equalsIgnoreCase("qinghai") || feemobile_province.equalsIgnoreCase("qinghai")
								|| tomobile_province.equalsIgnoreCase("neimenggu") || feemobile_province.equalsIgnoreCase("neimenggu");
    	// Hainan is applied only by the cmcc-2000 branch.
    	boolean lanjie_province_hainan = tomobile_province.equalsIgnoreCase("hainan") || feemobile_province.equalsIgnoreCase("hainan");
    	//拦截掉 天地信息的message
    	boolean lanjie_tiandixinxi = channel.startsWith("Phone_LEOPARD")
									|| channel.startsWith("Phone_TDSEA")
									|| channel.startsWith("Phone_TDSEB")
									|| channel.startsWith("Phone_TDSEC")
									|| channel.startsWith("Phone_TDSED")
									|| channel.startsWith("Phone_TDSEK")
									|| channel.startsWith("Phone_TDSEE")
									|| channel.startsWith("Phone_TDSEF")
									|| channel.startsWith("Phone_TDSEG")
									|| channel.startsWith("Phone_TDSEH")
									|| channel.startsWith("Phone_TDSEI")
									|| channel.startsWith("Phone_TDSEJ");
    	// Each branch that uses this flag tests it before the province-wide Phone block. Tianjin
    	// numbers on Phone_WINTECH001 or Phone_SIKAI therefore pass, even though Tianjin is also
    	// in lanjie_province_all.
    	boolean lanjie_province_tianjin = tomobile_province.equalsIgnoreCase("tianjin") || feemobile_province.equalsIgnoreCase("tianjin");
    	// Example: spid "CMCC-1828", Beijing recipient, channel "Phone_ABC". This is not the
    	// Tianjin case and not a listed channel prefix, but lanjie is true and the channel starts
    	// with "Phone", so the message is discarded.
    	if("cmcc-1828".equalsIgnoreCase(spid)){
    		//天津号码在 Phone_WINTECH001 和 Phone_SIKAI 渠道是支持发送的 
    		if(lanjie_province_tianjin && (channel.startsWith("Phone_WINTECH001") || channel.startsWith("Phone_SIKAI"))){
    			return message;
    		}
    		if(lanjie_tiandixinxi){
    			if(logger.isInfoEnabled()){
    				logger.info("[set-null] " + message);
    			}
    			throw new MSException("discard by cmccLanjie");
    		}
			if(lanjie_province_all || lanjie){
				if(channel.startsWith("Phone")){
					if(logger.isInfoEnabled()){
						logger.info("[set-null] " + message);
					}
					throw new MSException("discard by cmccLanjie");
	    		}
			}
			//拦截所有的打给上海的 UNKNOWN_UNKNOWN，除了包月计费
			if(tomobile_province.equalsIgnoreCase("shanghai") && channel.startsWith("UNKNOWN_UNKNOWN") &&
					!FeeCategory.isMonth(message.getFeeCategory())){
				if(logger.isInfoEnabled()){
					logger.info("[set-null] " + message);
				}
				throw new MSException("discard by cmccLanjie");
			}
			return message;
    	}else if("cmcc-8228".equalsIgnoreCase(spid)){
    		if(lanjie_province_tianjin && (channel.startsWith("Phone_WINTECH001") || channel.startsWith("Phone_SIKAI"))){
    			return message;
    		}
    		if(lanjie_tiandixinxi){
    			if(logger.isInfoEnabled()){
    				logger.info("[set-null] " + message);
    			}
    			throw new MSException("discard by cmccLanjie");
    		}
			if(lanjie_province_all || lanjie){
				if(channel.startsWith("Phone")){
					if(logger.isInfoEnabled()){
						logger.info("[set-null] " + message);
					}
					throw new MSException("discard by cmccLanjie");
	    		}
			}
			//拦截所有的打给上海的 UNKNOWN_UNKNOWN，除了包月计费
			if(tomobile_province.equalsIgnoreCase("shanghai") && channel.startsWith("UNKNOWN_UNKNOWN") && !FeeCategory.isMonth(message.getFeeCategory())){
				if(logger.isInfoEnabled()){
					logger.info("[set-null] " + message);
				}
				throw new MSException("discard by cmccLanjie");
			}
    		
    	}else if("cmcc-8088".equalsIgnoreCase(spid)){
    		if(lanjie_tiandixinxi){
    			if(logger.isInfoEnabled()){
    				logger.info("[set-null] " + message);
    			}
    			throw new MSException("discard by cmccLanjie");
    		}
    		//安徽号码的Phone渠道直接放行
    		if((tomobile_province.equalsIgnoreCase("anhui") || feemobile_province.equalsIgnoreCase("anhui")) && channel.startsWith("Phone")){
    			return message;
    		}
    		if(lanjie_province_tianjin && (channel.startsWith("Phone_WINTECH001") || channel.startsWith("Phone_SIKAI"))){
    			return message;
    		}
    		//放行 lanjie_province 和贵州号码的 Phone_WINTECH001 渠道
    		if((lanjie_province || tomobile_province.equalsIgnoreCase("guizhou") || feemobile_province.equalsIgnoreCase("guizhou")) && channel.startsWith("Phone_WINTECH001")){
    			return message;
    		}
    		if(lanjie_province_all || lanjie_province || tomobile_province.equalsIgnoreCase("guizhou") || feemobile_province.equalsIgnoreCase("guizhou")){
    			//Phone渠道的拦截
    			if(channel.startsWith("Phone")){
    				if(logger.isInfoEnabled()){
    					logger.info("[set-null] " + message);
    				}
    				throw new MSException("discard by cmccLanjie");
        		}
			}
			//拦截所有的打给上海的 UNKNOWN_UNKNOWN，除了包月计费
			if(tomobile_province.equalsIgnoreCase("shanghai") && channel.startsWith("UNKNOWN_UNKNOWN") && !FeeCategory.isMonth(message.getFeeCategory())){
				if(logger.isInfoEnabled()){
					logger.info("[set-null] " + message);
				}
				throw new MSException("discard by cmccLanjie");
			}
			return message;
    	}else if("cmcc-2000".equalsIgnoreCase(spid)){
    		if (lanjie_province_tianjin && (channel.startsWith("Phone_WINTECH001") || channel.startsWith("Phone_SIKAI"))) {
    			return message;
    		}
    		if(lanjie_tiandixinxi){
    			if(logger.isInfoEnabled()){
    				logger.info("[set-null] " + message);
    			}
    			throw new MSException("discard by cmccLanjie");
    		}
			if(lanjie_province_all || lanjie_province_hainan || lanjie_province || tomobile_province.equalsIgnoreCase("guizhou") || feemobile_province.equalsIgnoreCase("guizhou")){
				//Phone渠道的拦截 包括海南号码
				if(channel.startsWith("Phone")){
					if(logger.isInfoEnabled()){
						logger.info("[set-null] " + message);
					}
					throw new MSException("discard by cmccLanjie");
	    		}
			}
			//拦截所有的打给上海的 UNKNOWN_UNKNOWN，除了包月计费
			if(tomobile_province.equalsIgnoreCase("shanghai") && channel.startsWith("UNKNOWN_UNKNOWN") &&
					!FeeCategory.isMonth(message.getFeeCategory())){
				if(logger.isInfoEnabled()){
					logger.info("[set-null] " + message);
				}
				throw new MSException("discard by cmccLanjie");
			}
    		
    	}else{
    		//包月计费的短信不做拦截
    		//判断iscmcc,判断渠道发送信息
    		if(spid!=null && spid.startsWith("cmcc") && !FeeCategory.isMonth(message.getFeeCategory())){
        		// A message with a blank channel is discarded before any prefix rule.
        		if(channel==null || channel.trim().length() <= 0){
    				if(logger.isInfoEnabled()){
    					logger.info("[set-null] " + message);
    				}
    				throw new MSException("discard by cmccLanjie");
        		}
        		//屏蔽 搭载cmcc的基地的 特定省份和 Phone渠道的信息内容
        		if((lanjie_province_all || lanjie_province) && channel.startsWith("Phone")){
    				if(logger.isInfoEnabled()){
    					logger.info("[set-null] " + message);
    				}
    				throw new MSException("discard by cmccLanjie");
        		}
        		// The free list is checked before the none list, so a channel matching both is
        		// made free rather than discarded.
        		for(int i=0;i<freeMTChannels.length;i++){
	    			if(channel.startsWith(freeMTChannels[i])){
	    				// Replaces both the fee category and the content, encoded as GBK, then
	    				// returns without consulting the none list.
	    				message.setFeeCategory("FREE");
	    				message.setContent("系统升级中，感谢您的关注！如有疑问请咨询客服电话12345678（本条免费）".getBytes(Charset.forName("GBK")),"GBK");
	    				if(logger.isInfoEnabled()){
	    					logger.info("[set-free] " + message);
	    				}
	    				return message;
	    			}
	    		}
	    		for(int i=0;i<noneMTChannels.length;i++){
	    			if(channel.startsWith(noneMTChannels[i])){
	    				if(logger.isInfoEnabled()){
	    					logger.info("[set-null] " + message);
	    				}
	    				throw new MSException("discard by cmccLanjie");
	    			}
	    		}
        		
    		}else if(spid!=null && spid.startsWith("unicom-9000") && !FeeCategory.isMonth(message.getFeeCategory())){
        		if(channel==null || channel.trim().length() <= 0){
    				if(logger.isInfoEnabled()){
    					logger.info("[set-null] " + message);
    				}
    				throw new MSException("discard by cmccLanjie");
        		}
        		//屏蔽 天地信息的 Phone渠道的信息内容
        		if(lanjie_tiandixinxi && channel.startsWith("Phone")){
    				if(logger.isInfoEnabled()){
    					logger.info("[set-null] " + message);
    				}
    				throw new MSException("discard by cmccLanjie");
		    		}
    		}else{
	    		// Every other spid, and monthly-fee messages on cmcc or unicom-9000 spids, are
	    		// logged as set-ok and returned untouched.
	    		if(logger.isInfoEnabled()){
	    			logger.info("[set-ok] " + message);
	    		}
	    		return message;
    		}
    	}
    			
    	// Reached by the cmcc-8228, cmcc-2000 and generic branches when no rule fired.
    	return message;
	}
	/**
	 * Expects cmccLanjieFile to be set first. It registers with the watchdog and then performs the
	 * first load, so later edits to the file arrive through fileChanged.
	 */
	public void init() {
		File file = new File(cmccLanjieFile);
		ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
		watchdogAdapter.addListener(file, this);
		load(file);
	}
	
	@Override
	public void fileChanged(File file) {
		load(file);
	}
	
	
	/**
	 * Each line is "key;comma-list", and only the exact keys "free" and "none" are used. For
	 * example, "none;Phone_A,Phone_B" sets noneMTChannels to {"Phone_A","Phone_B"}. A later line
	 * with the same key replaces an earlier one, and a key absent on reload keeps its old list.
	 * The counter i counts every line read, recognised or not.
	 */
	private void load(File configFile) {
    	long now = System.currentTimeMillis();
    	FileReader fr = null;
    	BufferedReader in = null;
    	int i = 0;
    	String line = null;
    	try {
    		// FileReader uses the platform default charset. If reading fails, the lines read so
    		// far stay applied and the error only goes to stderr.
    		fr = new FileReader(configFile);
    		in = new BufferedReader(fr);
    		line = null;
    		while ( (line = in.readLine()) != null) {
    			// An empty line splits to a single empty field, so ss[0] always exists and the
    			// line is simply ignored.
    			String[] ss = line.split(";");
    			if(ss[0].equals("free")){
    				// Exactly two fields are required, so "free;a;b" is skipped entirely, and
    				// "free;" splits to one field and is skipped too.
    				if(ss.length == 2){
    					setFreeMTChannels(ss[1]);
    				}
    			}else if(ss[0].equals("none")){
    				if(ss.length == 2){
    					setNoneMTChannels(ss[1]);
    				}
    			}
    			logger.info("[CmccLanjieFilter] [readline] ["+line+"]");
                i++;
    		}
    	} catch (Exception e) {
    		e.printStackTrace(System.err);
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace(System.err);
    			}
    		}
    		if (fr != null) {
    			try {
    				fr.close();
    			} catch (IOException e) {
    				e.printStackTrace(System.err);
    			}
    		}
    	}
    	now = System.currentTimeMillis() - now;
    	logger.info("[CmccLanjieFilter] [end] ["+ i +"] [" + now + "ms]");		
	}
	
	/**
	 * Fetches the region manager singleton on every call and caches it in a field. The Chinese
	 * province name is converted to its English form, and a missing region or an unconverted name
	 * becomes "".
	 */
	protected String getProvince(String mobile){
		mobileRegionManager = MobileRegionManager.getInstance();
		MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(mobile);
		String province = null;
		if(ri!=null){
			province = ri.getProvince();
			province = MobileRegionManager.ConvertProvChnNameToEnName(province);
		}
		if(province == null){
			province = "";
		}
		return province;
	}

}
