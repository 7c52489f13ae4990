/*
 * Checks the node look-ups of the context's shared XmlOperatorNodeManager against the shipped
 * operator-node.xml, by sp id, feature code, sp code, company code and mobile. Each look-up pairs
 * a code with a mobile, and the null cases mostly pair a code of one operator with a mobile of the
 * other. The last test adds a node to the shared cmcc operator and removes it in a finally block,
 * so later look-ups see the shipped nodes again.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;

import org.junit.Test;

/**
 * Node look-ups on the shipped operator-node.xml (cmcc-2000: node cmcc_all for 138/139/135;
 * unicom-9000: node unicom_all for 130/131), through the context's operatorNodeManager.
 */
public class XmlOperatorNodeManagerTest {

	/**
	 * The bean is shared through ServerContext, so any change a test makes to it is seen by other
	 * tests until it is undone.
	 */
	private static XmlOperatorNodeManager manager() throws Exception {
		return (XmlOperatorNodeManager) ServerContext.bean("operatorNodeManager");
	}

	/**
	 * Maps a missing node to null, so assertions can compare ids even for look-ups that find
	 * nothing.
	 */
	private static String id(Node n) {
		return n == null ? null : n.getNodeId();
	}

	private static MSISDN m(String mobile) {
		return new MSISDN(mobile);
	}

	@Test
	public void nodeBySpidFollowsTheMobilesProvince() throws Exception {
		XmlOperatorNodeManager mgr = manager();
		assertEquals("cmcc_all", id(mgr.getNodeBySpId("cmcc-2000", m("13500001234"))));
		// unknown region: the global node; a known province no node serves: none
		assertEquals("cmcc_all", id(mgr.getNodeBySpId("cmcc-2000", m("18600001234"))));
		assertNull(mgr.getNodeBySpId("cmcc-2000", m("13100001234")));
		// An sp id that no operator has finds no node, whatever the mobile.
		assertNull(mgr.getNodeBySpId("nobody", m("13500001234")));
	}

	@Test
	public void nodeByCodesOfTheMobilesOperator() throws Exception {
		XmlOperatorNodeManager mgr = manager();
		// feature code: an sp-code prefix; sp-code: equal
		assertEquals("cmcc_all", id(mgr.getNodeByFeatureCode("1066200088", m("13900001234"))));
		// 1065900088 begins with 10659000, which the next line shows to be unicom's sp code, but
		// 139 is a cmcc mobile, so no node is found.
		assertNull(mgr.getNodeByFeatureCode("1065900088", m("13900001234")));
		assertEquals("unicom_all", id(mgr.getNodeBySpCode("10659000", m("13000001234"))));
		// 1065900088 only begins with 10659000, so as an sp code it finds nothing.
		assertNull(mgr.getNodeBySpCode("1065900088", m("13000001234")));
		assertEquals("unicom_all", id(mgr.getNodeByCompanyCode("9000", m("13100001234"))));
		// 2000 is the company code of cmcc-2000, so a 131 mobile gets no node under it.
		assertNull(mgr.getNodeByCompanyCode("2000", m("13100001234")));
	}

	@Test
	public void findNodeByMobileAddsTheGlobalNodeOncePerOperator() throws Exception {
		XmlOperatorNodeManager mgr = manager();
		Operator cmcc = mgr.getOperator("cmcc-2000");
		// Adds a second node for beijing to the shared cmcc operator; the 138 mobile below is in
		// that province.
		cmcc.addNode("cmcc_bj", "beijing", "10662000", "NO_MISC", "SMPP").addProvince("beijing");
		try {
			Node[] nodes = mgr.findNodeByMobile(m("13800001234"));
			// cmcc_all and cmcc_bj serve beijing, then the global node
			assertEquals(3, nodes.length);
			assertEquals("cmcc_all", id(nodes[2]));
		} finally {
			// Removing the node in finally leaves the shared bean as shipped even when an
			// assertion fails.
			cmcc.removeNode("cmcc_bj");
		}
		// A mobile of no known region gives null here, while getNodeBySpId above gives the global
		// node for the same number.
		assertNull(mgr.findNodeByMobile(m("18600001234")));
	}
}
