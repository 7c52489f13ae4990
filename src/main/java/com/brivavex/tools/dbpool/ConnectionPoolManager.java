/*
 * Keeps every pool it creates so that release() can close them together and forget them.
 */
package com.brivavex.tools.dbpool;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the JDBC driver, creates pools and closes them all on release.
 */
public class ConnectionPoolManager {

	private final List<ConnectionPool> pools = new ArrayList<ConnectionPool>();

	public synchronized ConnectionPool createPool(String driver, String url, String user, String password,
			int maxSize, long timeout) throws ClassNotFoundException {
		// Loads the driver class so it can register with DriverManager before the pool connects.
		Class.forName(driver);
		ConnectionPool pool = new ConnectionPool(url, user, password, maxSize, timeout);
		pools.add(pool);
		return pool;
	}

	public synchronized void release() {
		for (ConnectionPool pool : pools) {
			pool.close();
		}
		pools.clear();
	}
}
