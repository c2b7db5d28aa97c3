// A small working replacement for the maker's framework class pluto.db.eMsPreparedStatement, which can't be had.
package pluto.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A prepared statement whose open+KEY+close tokens are parameters bound by KEY from Properties. */
public class eMsPreparedStatement {
	private final List<String> keys = new ArrayList<>();
	private final String sql;
	private PreparedStatement statement;

	public eMsPreparedStatement(String sql, String open, String close) {
		this.sql = toParameters(sql, open, close, keys);
	}

	public void connectTo(eMsConnection connection) throws SQLException {
		statement = connection.connection.prepareStatement(sql);
	}

	/** Binds each parameter from prop by its KEY (NULL when missing) and runs the statement. */
	public int executeUpdate(Properties prop) throws SQLException {
		bind(statement, keys, prop);
		return statement.executeUpdate();
	}

	public void close() throws SQLException {
		if (statement != null)
			statement.close();
	}

	/** sql with each open+KEY+close made a ? parameter, the KEYs added to keys in order. */
	static String toParameters(String sql, String open, String close, List<String> keys) {
		StringBuilder out = new StringBuilder(sql.length());
		int pos = 0;
		while (true) {
			int start = sql.indexOf(open, pos);
			int end = start < 0 ? -1 : sql.indexOf(close, start + open.length());
			if (end < 0)
				return out.append(sql, pos, sql.length()).toString();
			out.append(sql, pos, start).append('?');
			keys.add(sql.substring(start + open.length(), end));
			pos = end + close.length();
		}
	}

	static void bind(PreparedStatement ps, List<String> keys, Properties prop) throws SQLException {
		for (int i = 0; i < keys.size(); i++) {
			String value = prop.getProperty(keys.get(i));
			if (value == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else
				ps.setString(i + 1, value);
		}
	}
}
