/*
 * Hands out pooled JDBC connections. The opened counter covers every connection that exists or is
 * being opened, idle holds those given back, and callers wait on the pool's monitor while opened
 * has reached maxSize. Each handed-out connection is wrapped in a proxy whose handler tracks the
 * statements it creates. Closing the proxy closes those statements and passes the real connection
 * to release, which either parks it in idle or frees its slot, then wakes waiters.
 */
package com.brivavex.tools.dbpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A small JDBC pool of at most maxSize connections. getConnection hands out a proxy whose close()
 * closes the statements made through it and gives the connection back.
 */
public class ConnectionPool {

	private final String url;
	private final String user;
	private final String password;
	private final int maxSize;
	private final long timeout;

	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private int opened = 0;
	private boolean closed = false;

	public ConnectionPool(String url, String user, String password, int maxSize, long timeout) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.timeout = timeout;
	}

	/**
	 * Waits up to timeout ms for a free connection when maxSize are in use.
	 */
	public Connection getConnection() throws SQLException {
		Connection real = null;
		synchronized (this) {
			long end = System.currentTimeMillis() + timeout;
			while (idle.isEmpty() && opened >= maxSize) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new SQLException("no free connection in " + timeout + "ms [" + url + "]");
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					throw new SQLException("interrupted while waiting for a connection");
				}
			}
			if (!idle.isEmpty()) {
				real = idle.removeFirst();
			} else {
				// The slot is taken under the lock before the slow connect outside it, so
				// concurrent callers cannot open more than maxSize between them.
				opened++;
			}
		}
		if (real == null) {
			try {
				real = DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				// A failed connect gives its reserved slot back and wakes a waiter.
				release(null);
				throw e;
			}
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] { Connection.class }, new PooledHandler(real));
	}

	/**
	 * Gives a connection back; null or a closed one frees its place.
	 */
	synchronized void release(Connection real) {
		boolean alive = false;
		try {
			alive = real != null && !real.isClosed();
		} catch (SQLException e) {
		}
		// Once the pool is closed, even a live connection is closed here instead of parked, and
		// its slot is freed.
		if (alive && !closed) {
			idle.addLast(real);
		} else {
			if (alive) {
				try {
					real.close();
				} catch (SQLException e) {
				}
			}
			opened--;
		}
		notifyAll();
	}

	/**
	 * Closes the idle connections; those in use are closed when given back.
	 */
	public synchronized void close() {
		closed = true;
		for (Connection c : idle) {
			try {
				c.close();
			} catch (SQLException e) {
			}
		}
		// Only idle ones leave the count now; opened stays above zero until every lent-out
		// connection comes back through release.
		opened -= idle.size();
		idle.clear();
	}

	private class PooledHandler implements InvocationHandler {
		private Connection real;
		private final List<Statement> statements = new ArrayList<Statement>();

		PooledHandler(Connection real) {
			this.real = real;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString run on the handler, not on the real connection.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			String name = method.getName();
			if (name.equals("close")) {
				// real is set to null before release, so a second close() does nothing and later
				// calls fail below.
				if (real != null) {
					for (Statement s : statements) {
						try {
							s.close();
						} catch (SQLException e) {
						}
					}
					Connection c = real;
					real = null;
					release(c);
				}
				return null;
			}
			if (name.equals("isClosed") && real == null) {
				return Boolean.TRUE;
			}
			if (real == null) {
				throw new SQLException("connection already closed");
			}
			try {
				Object result = method.invoke(real, args);
				// PreparedStatement and CallableStatement results are tracked too, since they are
				// Statements.
				if (result instanceof Statement) {
					statements.add((Statement) result);
				}
				return result;
			} catch (InvocationTargetException e) {
				// Unwrapped so callers see the driver's own SQLException.
				throw e.getTargetException();
			}
		}
	}
}
