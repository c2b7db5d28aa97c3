// A small working replacement for the maker's framework class pluto.db.eMsConnection, which can't be had.
package pluto.db;

import java.sql.Connection;
import java.sql.SQLException;

/** A pooled JDBC connection; {@link #recycle()} gives it back to {@link ConnectionPool}. */
public class eMsConnection {
	final Connection connection;

	eMsConnection(Connection connection) {
		this.connection = connection;
	}

	public eMsStatement createStatement() throws SQLException {
		return new eMsStatement(connection);
	}

	/** A statement whose open+KEY+close tokens are parameters, prepared on this connection. */
	public eMsPreparedStatement prepareStatement(String sql, String open, String close) throws SQLException {
		eMsPreparedStatement ps = new eMsPreparedStatement(sql, open, close);
		ps.connectTo(this);
		return ps;
	}

	/** Closes the statement; null is fine. */
	public void recycleStatement(eMsStatement stmt) throws SQLException {
		if (stmt != null)
			stmt.close();
	}

	/** Gives the connection back to the pool. */
	public void recycle() {
		ConnectionPool.release(this);
	}
}
