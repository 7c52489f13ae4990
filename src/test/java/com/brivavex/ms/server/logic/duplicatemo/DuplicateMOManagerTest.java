/*
 * Writes three duplicate-MO rules to a temp file, builds a MOStoreManager on a temp cache file,
 * and wires both into a DuplicateMOManager. The manager's MTGateway records only MTs passed to
 * sendDirectly, as tips. Seven MOs from one mobile go through doFilter. For each, the test records
 * the STATUS_ONLY property or "-", then checks which MOs were held and which tip was sent.
 */
package com.brivavex.ms.server.logic.duplicatemo;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DuplicateMOManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void strictestMatchingRuleLimitsTheDayAndTipsOnce() throws Exception {
		File rules = tmp.newFile("rules.xml");
		// Rule a matches channels starting SP_ with a limit of 3, b matches SP_WEB with a limit of
		// 2 and a tip, and c matches another spid with a limit of 1.
		Files.write(rules.toPath(), ("<rules><rule id='a' channel='SP_' maxcount='3'/>"
				+ "<rule id='b' channel='SP_WEB' maxcount='2' mtcontent='tip'/>"
				+ "<rule id='c' spid='other' maxcount='1' mtcontent='other'/></rules>").getBytes());
		MOStoreManager store = new MOStoreManager();
		store.setCacheFile(new File(tmp.getRoot(), "store").getPath());
		store.init();
		final List<MTMessage> tips = new ArrayList<MTMessage>();
		DuplicateMOManager manager = new DuplicateMOManager();
		manager.setConfigFile(rules.getPath());
		manager.setMOStoreManager(store);
		// Only sendDirectly records; a tip sent through send would leave tips empty.
		manager.setMTGateway(new MTGateway() {
			public void send(MTMessage msg) {
			}

			public void send(MTMessage msg, long timeout) {
			}

			public void sendDirectly(MTMessage msg) {
				tips.add(msg);
			}
		});
		manager.init();

		StringBuilder held = new StringBuilder();
		for (String channel : new String[] { "SP_WEB_1", "SP_WEB_1", "SP_WEB_1", "SP_WEB_1", "XX_A_B", "XX_A_B", "XX_A_B" }) {
			MOMessage m = new SmSMOMessage("cmcc-2000", "10662000", "1", new MSISDN("13800000401"), channel);
			// The channel is set explicitly on each MO.
			m.setChannel(channel);
			// "-" means the MO was not marked STATUS_ONLY.
			held.append(manager.doFilter(m, false).getProperty("STATUS_ONLY", "-")).append(',');
		}
		// SP_WEB_1 matches a and b, and b's limit of 2 applies: MOs 1 and 2 pass, 3 and 4 are
		// marked. XX_A_B matches no channel rule, and the MOs' spid cmcc-2000 is not c's, so all
		// three pass.
		assertEquals("-,-,true,true,-,-,-,", held.toString());
		// The tip is sent once, though two MOs were held.
		assertEquals(1, tips.size());
		assertEquals("tip", tips.get(0).getContentAsString());
	}
}
