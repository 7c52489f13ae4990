/*
 * Keeps one ConnectionPool built from a driver, URL, credentials and size. The setters supply the
 * settings, init turns them into the pool, getConnection borrows from it, and destroy releases the
 * pool manager.
 */
package com.brivavex.ms.db;

import com.brivavex.tools.dbpool.ConnectionPool;
import com.brivavex.tools.dbpool.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Pooled JDBC connections for the DB beans; close() on a connection gives it back to the pool.
 */
public class DBPoolConnectionManager {

	private static final Logger logger = Logger.getLogger(DBPoolConnectionManager.class);

	/** How long getConnection waits for a free connection, in ms. */
	private static final long TIMEOUT = 30000;

	private String driver;
	private String url;
	private String user;
	private String password;
	/**
	 * Read only in init, so changing it after init does not resize the pool.
	 */
	private int poolSize = 10;

	private ConnectionPoolManager poolManager;
	private ConnectionPool pool;

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void init() throws Exception {
		poolManager = new ConnectionPoolManager();
		pool = poolManager.createPool(driver, url, user, password, poolSize, TIMEOUT);
		logger.info("[init] [url:" + url + "] [poolSize:" + poolSize + "]");
	}

	/**
	 * Does nothing when init never ran, since poolManager is still null then.
	 */
	public void destroy() {
		if (poolManager != null) {
			poolManager.release();
		}
	}

	/**
	 * pool is null until init has run, so init must come first.
	 */
	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}
}
