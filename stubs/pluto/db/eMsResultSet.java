// A small working replacement for the maker's framework class pluto.db.eMsResultSet, which can't be had.
package pluto.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

/** A JDBC result set whose current row can be copied into Properties. */
public class eMsResultSet {
	private final ResultSet rs;

	eMsResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public void close() throws SQLException {
		rs.close();
	}

	/**
	 * Puts each column of the current row under its label (lower case when asked, else upper case)
	 * as text; a NULL column removes its key.
	 */
	public void putToMap(Properties map, boolean lowerCase) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String label = meta.getColumnLabel(i);
			String key = lowerCase ? label.toLowerCase(Locale.ROOT) : label.toUpperCase(Locale.ROOT);
			String value = rs.getString(i);
			if (value == null)
				map.remove(key);
			else
				map.setProperty(key, value);
		}
	}
}
