// A small working replacement for the maker's framework class pluto.config.eMsSystem, which can't be had.
package pluto.config;

import java.util.Properties;
import java.util.Set;

/** Holds the system settings; empty until {@link #init(Object)} is called. */
public class eMsSystem {
	private static Properties settings = new Properties();

	/** @param prop the system settings, a java.util.Properties */
	public static void init(Object prop) {
		settings = (Properties) prop;
	}

	public static String getProperty(String key) {
		return settings.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	/** All setting keys; eMsLocale reads the "default.header." ones through it. */
	public static Set<String> getPropertyNames() {
		return settings.stringPropertyNames();
	}
}
