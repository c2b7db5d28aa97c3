// A small working replacement for the maker's framework class pluto.db.eMsStatement, which can't be had.
package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A JDBC statement on an eMsConnection. */
public class eMsStatement {
	private final Connection connection;
	private final Statement statement;

	eMsStatement(Connection connection) throws SQLException {
		this.connection = connection;
		this.statement = connection.createStatement();
	}

	public eMsResultSet executeQuery(String sql) throws SQLException {
		return new eMsResultSet(statement.executeQuery(sql));
	}

	public int executeUpdate(String sql) throws SQLException {
		return statement.executeUpdate(sql);
	}

	/** Runs sql with each open+KEY+close bound as a parameter from prop. */
	public int executeUpdate(String sql, Properties prop, String open, String close) throws SQLException {
		List<String> keys = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(eMsPreparedStatement.toParameters(sql, open, close, keys))) {
			eMsPreparedStatement.bind(ps, keys, prop);
			return ps.executeUpdate();
		}
	}

	public void close() throws SQLException {
		statement.close();
	}
}
