/*
 * Builds iBATIS SqlMapClient instances from a classpath XML resource and lazily caches one shared
 * client for the bundled config.
 */
package com.brivavex.ms.db;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.IOException;
import java.io.Reader;

public class SqlMapConfig
{
	private static final String resource = "com/brivavex/ms/db/sql-map-config.xml";

	/**
	 * Volatile, so the unsynchronized first check sees a fully built client.
	 */
	private static volatile SqlMapClient sqlMap;

	public static SqlMapClient newSqlMapClient(String resourceURL) 
	{
		Reader reader = null;
		try
		{
			reader = Resources.getResourceAsReader(resourceURL);
			return SqlMapClientBuilder.buildSqlMapClient(reader, null);
		}
		catch(Exception e)
		{
			// Any load or parse failure surfaces as an unchecked RuntimeException that wraps the
			// cause.
			throw new RuntimeException("Could not initialize SqlMapClient.  Cause: " + e, e);
		}
		finally
		{
			if(reader != null)
			{
				try { reader.close(); } catch(IOException ignored) { }
			}
		}
	}
	
	public static SqlMapClient getSqlMapClient()
	{
		if(sqlMap != null) return sqlMap;
		
		synchronized(SqlMapConfig.class)
		{
			// A second check inside the lock stops two threads from both building a client.
			if(sqlMap != null) return sqlMap;
			sqlMap = newSqlMapClient(resource);
			return sqlMap;
		}
	}

}
