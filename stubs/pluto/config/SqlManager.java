// A small working replacement for the maker's framework class pluto.config.SqlManager, which can't be had.
package pluto.config;

import java.util.Properties;

/** Holds the named SQL texts, kept under keys of the form GROUP.NAME. */
public class SqlManager {
	private static Properties queries = new Properties();

	/** @param prop a java.util.Properties whose keys are GROUP.NAME */
	public static void init(Object prop) {
		queries = (Properties) prop;
	}

	/** @throws Exception when no query is kept under group.name */
	public static String getQuery(String group, String name) throws Exception {
		String sql = queries.getProperty(group + "." + name);
		if (sql == null)
			throw new Exception("no query " + group + "." + name);
		return sql;
	}
}
