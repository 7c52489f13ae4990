package com.brivavex.tools.statistics.depot;

import com.brivavex.tools.statistics.Dimension;
import com.brivavex.tools.statistics.StatData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores statistics rows in one table per month (tableNamePrefix + yearMonth). Columns: every
 * granula and attachment of the dimensions, the hash of the granula values (when
 * hashCodeColumnEnabled) and the data fields. With accumulate, a row with the same granula values
 * gets the data added; otherwise each update inserts a row.
 */
public abstract class DepotProject {

	private static final Logger logger = Logger.getLogger(DepotProject.class);

	protected static final String HASH_CODE_COLUMN = "HASH_CODE";

	protected String displayName;
	protected String tableNamePrefix = "";
	protected boolean accumulate = false;
	protected boolean hashCodeColumnEnabled = false;
	protected StatData data;
	protected List<Dimension> dList = new ArrayList<Dimension>();

	private final Set<String> knownTables = new HashSet<String>();

	public DepotProject(String displayName) {
		this.displayName = displayName;
	}

	public void setTableNamePrefix(String p) {
		tableNamePrefix = p;
	}

	public abstract Connection getConnection() throws SQLException;

	public abstract void dataConstruct(String yearMonth, String dayStr);

	/**
	 * dims are of the same kinds and in the same order as dList; data has the fields of the
	 * project's data.
	 */
	public synchronized void update(String yearMonth, Dimension[] dims, StatData data) throws SQLException {
		String table = tableNamePrefix + yearMonth;
		List<String> keyColumns = new ArrayList<String>();
		List<Object> keyValues = new ArrayList<Object>();
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		StringBuilder joined = new StringBuilder();
		for (Dimension d : dims) {
			for (Map.Entry<String, String> e : d.getGranulas().entrySet()) {
				String v = e.getValue();
				if (v.length() > d.getColumnLength()) {
					v = v.substring(0, d.getColumnLength());
				}
				keyColumns.add(column(e.getKey()));
				keyValues.add(v);
				joined.append(v).append('\u0001');
			}
			for (Map.Entry<String, Object> e : d.getAttachments().entrySet()) {
				columns.add(column(e.getKey()));
				values.add(e.getValue());
			}
		}
		if (hashCodeColumnEnabled) {
			keyColumns.add(0, HASH_CODE_COLUMN);
			keyValues.add(0, Integer.valueOf(joined.toString().hashCode()));
		}
		String[] fields = data.getAllDataField();
		Connection conn = getConnection();
		try {
			createTableIfAbsent(conn, table);
			int updated = 0;
			if (accumulate) {
				StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
				List<Object> params = new ArrayList<Object>();
				for (int i = 0; i < fields.length; i++) {
					String c = column(fields[i]);
					sql.append(i > 0 ? ", " : "").append(c).append(" = ").append(c).append(" + ?");
					params.add(data.getValue(fields[i]));
				}
				sql.append(" WHERE ");
				for (int i = 0; i < keyColumns.size(); i++) {
					sql.append(i > 0 ? " AND " : "").append(keyColumns.get(i)).append(" = ?");
				}
				params.addAll(keyValues);
				updated = execute(conn, sql.toString(), params);
			}
			if (updated == 0) {
				List<String> cs = new ArrayList<String>(keyColumns);
				cs.addAll(columns);
				List<Object> params = new ArrayList<Object>(keyValues);
				params.addAll(values);
				for (String f : fields) {
					cs.add(column(f));
					params.add(data.getValue(f));
				}
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < cs.size(); i++) {
					marks.append(i > 0 ? ", ?" : "?");
				}
				execute(conn, "INSERT INTO " + table + " (" + String.join(", ", cs) + ") VALUES (" + marks + ")", params);
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Column names are quoted: granulas such as month or day are SQL keywords.
	 */
	private static String column(String name) {
		return "\"" + name.toUpperCase() + "\"";
	}

	private static int execute(Connection conn, String sql, List<?> params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private void createTableIfAbsent(Connection conn, String table) throws SQLException {
		if (knownTables.contains(table)) {
			return;
		}
		ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
			if (hashCodeColumnEnabled) {
				sql.append(HASH_CODE_COLUMN).append(" NUMBER(10), ");
			}
			for (Dimension d : dList) {
				for (String g : d.getGranulas().keySet()) {
					sql.append(column(g)).append(" VARCHAR(").append(d.getColumnLength()).append("), ");
				}
				for (Map.Entry<String, Object> e : d.getAttachments().entrySet()) {
					sql.append(column(e.getKey())).append(e.getValue() instanceof Float ? " FLOAT, " : " NUMBER(10), ");
				}
			}
			String[] fields = data.getAllDataField();
			for (int i = 0; i < fields.length; i++) {
				sql.append(i > 0 ? ", " : "").append(column(fields[i])).append(" NUMBER(19) DEFAULT 0");
			}
			sql.append(")");
			execute(conn, sql.toString(), Collections.emptyList());
			if (hashCodeColumnEnabled) {
				execute(conn, "CREATE INDEX " + table + "_HC ON " + table + " (" + HASH_CODE_COLUMN + ")", Collections.emptyList());
			}
			logger.info("[create-table] [" + displayName + "] [" + table + "]");
		}
		knownTables.add(table);
	}
}
