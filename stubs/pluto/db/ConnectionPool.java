// A small working replacement for the maker's framework class pluto.db.ConnectionPool, which can't be had.
package pluto.db;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

import pluto.config.eMsSystem;

/**
 * Hands out connections to the database named by the eMsSystem settings jdbc.url, jdbc.user and
 * jdbc.password, reusing those given back through {@link eMsConnection#recycle()}.
 */
public class ConnectionPool {
	private static final ArrayDeque<eMsConnection> FREE = new ArrayDeque<>();

	public static eMsConnection getConnection() throws SQLException {
		synchronized (FREE) {
			while (!FREE.isEmpty()) {
				eMsConnection c = FREE.pop();
				if (!c.connection.isClosed())
					return c;
			}
		}
		return new eMsConnection(DriverManager.getConnection(eMsSystem.getProperty("jdbc.url"),
				eMsSystem.getProperty("jdbc.user"), eMsSystem.getProperty("jdbc.password")));
	}

	static void release(eMsConnection c) {
		synchronized (FREE) {
			FREE.push(c);
		}
	}
}
