/*
 * Tests DefaultReceiverManager.handle in isolation. A node manager is loaded from an inline XML
 * operator configuration in a temp file. The stamp, fee code, subscription, gateway and filter
 * collaborators are lambdas or anonymous classes driven by the test's boolean flags. An MO that
 * survives handling lands in queued, which handled pops. The counters for receiver name r, read
 * from getStatTable, show which outcome each MO was counted under.
 */
package com.brivavex.ms.server.mo.core.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.operator.concrete.XmlOperatorNodeManager;
import com.brivavex.ms.server.logic.subscribe.concrete.ProductSubscribeServiceImpl;
import com.brivavex.ms.server.mo.core.MOFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Node resolution, spCode trimming and the drop counters of DefaultReceiverManager. */
public class DefaultReceiverManagerTest {

	/**
	 * One operator op with new code 1067, old codes 1065 then 10650, and global node n1. It has
	 * two beijing nodes: n1 with company code 3000 and sp code 106688, and n2 with 4000 and
	 * 106699. Mobiles starting 138 map to op.
	 */
	private static final String NODES = "<operator-node-config><operators>"
			+ "<operator id='op' new-sp-code='1067' old-sp-code='1065,10650' global='n1'>"
			+ "<node id='n1' company-code='3000' sp-code='106688'><provinces><province name='beijing'/></provinces><feecodes/></node>"
			+ "<node id='n2' company-code='4000' sp-code='106699'><provinces><province name='beijing'/></provinces><feecodes/></node>"
			+ "</operator></operators><operator-maps><map operator='op'><region>138</region></map></operator-maps></operator-node-config>";

	private final DefaultReceiverManager rm = new DefaultReceiverManager();
	private final List<MOMessage> queued = new ArrayList<MOMessage>();
	/**
	 * JUnit builds a fresh instance per test, so the drop flags start false, and setUp sets these
	 * three to true so that MOs pass by default.
	 */
	private boolean stamped, feeStamped, subscribed;
	private boolean dropBefore, dropAfter;

	@Before
	public void setUp() throws Exception {
		File f = File.createTempFile("nodes", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), NODES.getBytes("UTF-8"));
		XmlOperatorNodeManager nodes = new XmlOperatorNodeManager();
		nodes.setConfigFile(f.getPath());
		nodes.setWatchdogModel(false);
		nodes.setMobileRegionManager((MobileRegionManager) ServerContext.bean("mobileRegionManager"));
		nodes.init();
		rm.setOperatorNodeManager(nodes);
		stamped = feeStamped = subscribed = true;
		rm.setStampService(m -> stamped);
		rm.setFeeCodeService(m -> feeStamped);
		rm.setProductSubService(new ProductSubscribeServiceImpl() {
			public boolean doSubscribeByMOMessage(String product, MOMessage m) {
				return subscribed;
			}
		});
		// The gateway lambda records each MO that handle would queue.
		rm.setGatewayServer((p, m) -> queued.add(m));
		rm.setBeforeStampFilterList(Collections.singletonList(filter(true)));
		rm.setAfterStampFilterList(Collections.singletonList(filter(false)));
	}

	/**
	 * One class serves both filter lists. Which flag it reads depends on the list it was built
	 * for, not on the beforeStamp argument.
	 */
	private MOFilter filter(final boolean before) {
		return new MOFilter() {
			public String getName() {
				return "drop";
			}

			public MOMessage doFilter(MOMessage m, boolean beforeStamp) {
				return (before ? dropBefore : dropAfter) ? null : m;
			}
		};
	}

	private static MOMessage mo(String companyCode, String spCode) {
		return new SmSMOMessage(companyCode, spCode, new MSISDN("13800000001"), "", "", 0, "XW".getBytes());
	}

	/**
	 * Returns the MO queued by this call, or null when handle dropped it.
	 */
	private MOMessage handled(MOMessage m) throws Exception {
		rm.handle("r", m);
		return queued.isEmpty() ? null : queued.remove(0);
	}

	private int count(int outcome) {
		return rm.getStatTable().get("r")[outcome];
	}

	@Test
	public void nodeFromSpIdAndNodeThenFeatureCodeThenCompanyCode() throws Exception {
		// spId op with node n1 wins, even though company code 4000 belongs to n2.
		MOMessage m = mo("4000", "1066881");
		m.setSpId("op");
		m.setNode("n1");
		assertEquals("n1", handled(m).getNode());

		// Company code 00000 matches no node, and spCode 1066991 begins with n2's 106699, so n2 is
		// chosen.
		m = mo("00000", "1066991");
		m.setSpId("unicom");
		assertEquals("n2", handled(m).getNode());

		// With no spId set and an unknown company code, no node is resolved. The MO is dropped and
		// counted under outcome 2.
		m = mo("00000", "1066881");
		assertNull(handled(m));
		assertEquals(1, count(2));

		// Company code 3000 resolves n1, and the MO's spId is filled in with the operator id op.
		m = mo("3000", "1066881");
		assertEquals("op", handled(m).getSpId());
		assertEquals("n1", m.getNode());
	}

	@Test
	public void spCodeTrimmedByNodeThenNewThenOldCodesInListOrder() throws Exception {
		// The node's sp code 106688 is split off first, and the remaining 12 becomes the toicp.
		MOMessage m = handled(mo("3000", "10668812"));
		assertEquals("106688", m.getSpCode());
		assertEquals("12", m.getToicp());

		// No node code prefixes 106712, so the operator's new code 1067 is tried next.
		m = handled(mo("3000", "106712"));
		assertEquals("1067", m.getSpCode());
		assertEquals("12", m.getToicp());

		// Old codes are tried in list order, so 1065 matches before the longer 10650 and the toicp
		// keeps the leading 0.
		m = handled(mo("3000", "1065012"));
		assertEquals("1065", m.getSpCode());
		assertEquals("012", m.getToicp());

		// No code prefixes 1234, so the MO is dropped under outcome 1. The three MOs above were
		// counted under outcome 0.
		assertNull(handled(mo("3000", "1234")));
		assertEquals(1, count(1));
		assertEquals(3, count(0));
	}

	@Test
	public void eachDropIsCountedUnderItsOutcome() throws Exception {
		// Five MOs are sent, each dropped at a different step by flipping one flag and restoring
		// it before the next MO.
		dropBefore = true;
		handled(mo("3000", "1066881"));
		dropBefore = false;
		stamped = false;
		handled(mo("3000", "1066881"));
		stamped = true;
		feeStamped = false;
		handled(mo("3000", "1066881"));
		feeStamped = true;
		subscribed = false;
		handled(mo("3000", "1066881"));
		subscribed = true;
		dropAfter = true;
		handled(mo("3000", "1066881"));

		assertEquals(0, queued.size());
		// Exactly five slots get one count each. Every other slot stays at zero, including 0,
		// since nothing was queued.
		int[] expected = { 0, 0, 0, 1, 0, 1, 1, 0, 1, 1 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("outcome " + i, expected[i], count(i));
		}
	}
}
