/*
 * Builds a DropChannelFilter by hand and runs init before any filtering. It then filters one SMS
 * MO on channel Phone_LEMON_LEMON045 twice: with the flag true the MO gets no STATUS_ONLY mark,
 * and with false it is marked "true".
 */
package com.brivavex.ms.server.mo.core.filter;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;

import org.junit.Test;

public class DropChannelFilterTest {

	@Test
	public void marksMOsOfItsChannelsStatusOnlyUnderItsOwnName() {
		DropChannelFilter filter = new DropChannelFilter();
		filter.init();
		MOMessage m = new SmSMOMessage("cmcc-2000", "10662000", "1", new MSISDN("13800000001"), "XW");
		m.setChannel("Phone_LEMON_LEMON045");
		// getProperty with the default "" returns "" when the property is absent, so this asserts
		// that no mark was set at all.
		assertEquals("", filter.doFilter(m, true).getProperty("STATUS_ONLY", ""));
		assertEquals("true", filter.doFilter(m, false).getProperty("STATUS_ONLY", ""));
		assertEquals("DropChannelFilter", filter.getName());
	}
}
