/*
 * Rewrites or rejects downlinks before sending. doMTFilter first turns a WAP push whose spid
 * starts with unicom (after trimming, in any case) into a text message. Its body is the title, a
 * space and the URL, and it copies the fee, routing and timing fields and the properties. It then
 * rejects the message, converted or not, by throwing ProductInnerException when its action item
 * starts with lanjie-action. getProvince maps a number to an English province name, and
 * matchProvince tests such a name against a fixed list of seven provinces.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductInnerException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;

import java.util.Enumeration;

/**
 * 业务自定义修改mt
 */
public class SuperMTBeforeFilter implements MTFilter {

	/**
	 * Kept lowercase because the action item is lowercased before the prefix test, so the prefix
	 * matches whatever casing the product setup uses.
	 */
	public static final String PRODUCT_LANJIE_ACTION= "lanjie-action";

	public MTMessage doMTFilter(MTMessage message,FeeCode feecode) throws MSException {

	    String spid = message.getSpid();
        String channel = message.getChannel();
        String feeCategory = message.getFeeCategory();
        String toProv = getProvince(message.getFeeMobile().getUserMobile());
        String feeProv = getProvince(message.getFeeMobile().getUserMobile());

		if (spid != null && spid.trim().toLowerCase().startsWith("unicom") && message instanceof MTWapushMessage) {
			//联通的 wap push 转为文本短信
			MTWapushMessage wmt = (MTWapushMessage)message;

			String content = wmt.getTitle() + " " + wmt.getUrl();
			MTTextMessage mt = new MTTextMessage(
					wmt.getSpid(),
					wmt.getToicp(),
					wmt.getProduct(),
					wmt.getFeeCategory(),
					wmt.getChannel(),
					wmt.getToMobile(),
					wmt.getFeeMobile(),
					content);
			mt.setPriority(wmt.getPriority());
			mt.setFeeCode(wmt.getFeeCode());
			mt.setFeeType(wmt.getFeeType());
			mt.setFeePrice(wmt.getFeePrice());
			mt.setLinkId(wmt.getLinkId());
			mt.setMOMessageId(wmt.getMOMessageId());
			mt.setNode(wmt.getNode());
			mt.setSpCode(wmt.getSpCode());
			mt.setSentTime(wmt.getSentTime());
			mt.setSync(wmt.isSync());
			// A failure while copying properties is printed and ends the copy, but the text
			// message is still used. Properties copied up to that point stay on it.
			try {
				Enumeration e1 = wmt.propertyNames();
				while (e1.hasMoreElements()) {
					String key = (String) e1.nextElement();
					// A property with no value is read with an empty-string default.
					mt.setProperty(key, wmt.getProperty(key, ""));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			message = mt;
		}
		
		//LANJIE的小区域定向，在产品的 actionItem里，前缀为 LANJIE-ACTION
		String actionItem = message.getActionItem();
		if (actionItem != null && actionItem.trim().length() > 0) {
			actionItem = actionItem.trim().toLowerCase();
			if (actionItem.startsWith(PRODUCT_LANJIE_ACTION)) {
				// The exception carries the action item as configured, untrimmed and in its
				// original case.
				throw new ProductInnerException("product_lanjie:"+message.getActionItem());
			}
		}

		return message;
	}

	public String getMTFilterName() {
		return "SuperMTBeforeFilter";
	}
	
	/**
	 * Returns an empty string rather than null when the number has no region or the name cannot be
	 * converted, so callers can compare the result without a null check.
	 */
	protected String getProvince(String mobile){
		MobileRegionManager mobileRegionManager = MobileRegionManager.getInstance();
		MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(mobile);
		String province = null;
		if(ri != null){
			province = ri.getProvince();
			province = MobileRegionManager.ConvertProvChnNameToEnName(province);
		}
		if(province == null) province = "";
		return province;
	}
	
	private String[] cnprovs = new String[]{"广东","北京","上海","江苏","吉林","内蒙古","黑龙江"};
	/**
	 * Converts the name back to Chinese and compares it with cnprovs, ignoring case. A name with
	 * no conversion matches nothing.
	 */
	protected boolean matchProvince(String enprovince){
		String cnprovince = MobileRegionManager.ConvertProvEnNameToChnName(enprovince);
		for(String p : cnprovs){
			if(p.equalsIgnoreCase(cnprovince)){
				return true;
			}
		}
		return false;
	}

}
