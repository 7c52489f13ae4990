/*
 * A pool limited to one connection on an H2 in-memory database. A second getConnection while the
 * first is out throws SQLException. Closing the pooled connection returns it and closes the
 * statements made from it. The table created on the first connection is still there for the
 * second, which ends at release.
 */
package com.brivavex.tools.dbpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionPoolTest {

	@Test
	public void closeGivesTheConnectionBackAndAFullPoolTimesOut() throws Exception {
		ConnectionPoolManager manager = new ConnectionPoolManager();
		ConnectionPool pool = manager.createPool("org.h2.Driver", "jdbc:h2:mem:pooltest", "sa", "", 1, 200);
		Connection first = pool.getConnection();
		Statement st = first.createStatement();
		st.execute("CREATE TABLE T (A INT)");
		try {
			pool.getConnection();
			fail("the only connection is in use");
		} catch (SQLException e) {
		}
		first.close();
		// Closing the pooled connection also closed the statement created on it.
		assertTrue(st.isClosed());
		Connection second = pool.getConnection();
		// the same in-memory database is still open, so the physical connection was kept
		ResultSet rs = second.createStatement().executeQuery("SELECT COUNT(*) FROM T");
		rs.next();
		assertEquals(0, rs.getInt(1));
		second.close();
		// release is called once the test is done with every connection from the pool.
		manager.release();
	}
}
