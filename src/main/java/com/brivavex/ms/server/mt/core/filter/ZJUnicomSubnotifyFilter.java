/*
 * Reclassifies monthly MT messages (fee type "MONTH", in any case) from four fixed spids as free,
 * by setting the price to 0 and the fee type to "FREE". MTSMCMessage instances keep their fees.
 * The same message object is modified and returned.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;

public class ZJUnicomSubnotifyFilter implements  MTFilter{
	
	public static final String SKIP_FLAG = "mt.filter.zjuicomsubnotify";
	
	private String mtFilterName;

	public String getMTFilterName() {
        if(mtFilterName==null) mtFilterName = "ZJUnicomSubnotifyFilter";
        return mtFilterName;
    }

    public void setMTFilterName(String mtFilterName) {
    	this.mtFilterName = mtFilterName;
    }

	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		//指定spid的包月下行，全部归类为免费
		if(message.getFeeType().equalsIgnoreCase("MONTH")) {
			if(message.getSpid().equals("unicom-lcl-57409")
					|| message.getSpid().equals("unicom-lcl-4909")	
					|| message.getSpid().equals("unicom-lcl-8833")
					|| message.getSpid().equals("ctelzj-10622000")) {
				//不是MTSMCMessage时，免费处理
				if(!(message instanceof MTSMCMessage)) {
					message.setFeePrice(0);
					message.setFeeType("FREE");
				}
			}
		}
		return message;
	}


}
