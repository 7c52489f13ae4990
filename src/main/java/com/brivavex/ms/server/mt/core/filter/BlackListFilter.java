/*
 * Rejects an outgoing message when either its recipient number or its billed number is
 * blacklisted, unless the message carries the skip property set to "true". Numbers starting with
 * "0" are checked against the local blacklist manager, and all others go through the mobile query
 * client. Both numbers are looked up before either result is acted on.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.BlackListManager;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.BlackListUserException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.query.net.MobileClient;

/**
 * 检查号码是否是黑名单
 *
 */
public class BlackListFilter implements MTFilter{
	
	/**
	 * Message property key; a value of "true" in any letter case bypasses the whole check.
	 */
	public static final String SKIP_FLAG = "skip.filter.blacklist";
	
	/**
	 * 用于在日志文件和监控界面中指示是使用的哪一个filter
	 */
	private String mtFilterName;
	/**
	 * When no name was set, the fixed default is stored on the first call and returned from then
	 * on.
	 */
	public String getMTFilterName() {
		if (mtFilterName == null) {
			mtFilterName = "BlackListFilter";
		}
		return mtFilterName;
	}
	public void setMTFilterName(String mtFilterName) {
		this.mtFilterName = mtFilterName;
	}

	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		// The default "false" means messages without the property are always checked.
		if(message.getProperty(SKIP_FLAG,"false").equalsIgnoreCase("true")){
			return message;
		}
		BlackListManager blm = BlackListManager.getInstance();
		MSISDN toMobile = message.getToMobile();
		MSISDN feeMobile = message.getFeeMobile();
		boolean toMobileIsBlack = false ;
		boolean feeMobileIsBlack = false ;
		MobileClient mc = MobileClient.getInstance() ;
		if(toMobile.getUserMobile().startsWith("0")){//以"0"开头的号码用本地黑名单库查询
			toMobileIsBlack = blm.isBlackListUser(toMobile.getUserMobile());//用本地黑名单库查询
		}else{
			toMobileIsBlack = mc.querySafe(toMobile.getUserMobile()).isBlack();
		}
		if(feeMobile.getUserMobile().startsWith("0")){//以"0"开头的号码用本地黑名单库查询
			feeMobileIsBlack = blm.isBlackListUser(feeMobile.getUserMobile());//用本地黑名单库查询
		}else{
			feeMobileIsBlack = mc.querySafe(feeMobile.getUserMobile()).isBlack();//用统一用户库查询
		}
		
		// The recipient is reported first, so a blacklisted billed number only shows in the
		// exception when the recipient is clean.
		if (toMobileIsBlack) {
			throw new BlackListUserException("tomobile [" + toMobile.getUserMobile() + "] is in blacklist");
		}
		if (feeMobileIsBlack) {
			throw new BlackListUserException("feemobile [" + feeMobile.getUserMobile() + "] is in blacklist");
		}
		
		return message;
	}
	
	
}
