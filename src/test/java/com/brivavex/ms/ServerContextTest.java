/*
 * Smoke test: the full server root context starts and provides an operatorNodeManager bean.
 */
package com.brivavex.ms;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ServerContextTest {

	@Test
	public void theServerContextStarts() throws Exception {
		assertNotNull(ServerContext.bean("operatorNodeManager"));
	}
}
