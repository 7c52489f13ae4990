package com.brivavex.ms.db;

/**
 * A pool on a fresh in-memory H2 database in Oracle mode with the shipped schema; it is gone once
 * the pool is destroyed.
 */
public class TestDatabase {

	private static int count = 0;

	public static synchronized DBPoolConnectionManager create() throws Exception {
		DBPoolConnectionManager pool = new DBPoolConnectionManager();
		pool.setDriver("org.h2.Driver");
		pool.setUrl("jdbc:h2:mem:test" + (++count)
				+ ";MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:com/brivavex/ms/db/schema.sql'");
		pool.setUser("sa");
		pool.setPassword("");
		pool.setPoolSize(4);
		pool.init();
		return pool;
	}
}
