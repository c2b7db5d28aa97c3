// A small working replacement for the maker's framework class pluto.util.StringConvertUtil, which can't be had.
package pluto.util;

import java.util.Map;
import java.util.Properties;

import freemarker20.template.SimpleHash;

/** Token replacement in text, and mail line-break normalising. */
public class StringConvertUtil {

	/**
	 * Appends src to out with each open+KEY+close replaced by info's value for KEY. info is a Map
	 * (Properties included), a SimpleHash or null.
	 *
	 * @param sqlQuote    double each ' of a value (for SQL text)
	 * @param keepUnknown leave a token with no value as written; otherwise it becomes empty
	 */
	public static void ConvertString(StringBuffer out, String src, Object info, String open, String close, boolean sqlQuote, boolean keepUnknown) {
		if (src == null)
			return;
		int pos = 0;
		while (true) {
			int start = src.indexOf(open, pos);
			int end = start < 0 ? -1 : src.indexOf(close, start + open.length());
			if (end < 0) {
				out.append(src, pos, src.length());
				return;
			}
			out.append(src, pos, start);
			String key = src.substring(start + open.length(), end);
			String value = lookup(info, key);
			if (value != null)
				out.append(sqlQuote ? value.replace("'", "''") : value);
			else if (keepUnknown)
				out.append(src, start, end + close.length());
			pos = end + close.length();
		}
	}

	private static String lookup(Object info, String key) {
		if (info == null)
			return null;
		if (info instanceof Properties)
			return ((Properties) info).getProperty(key);
		if (info instanceof Map) {
			Object v = ((Map<?, ?>) info).get(key);
			return v == null ? null : v.toString();
		}
		if (info instanceof SimpleHash)
			return ((SimpleHash) info).getAsString(key);
		throw new IllegalArgumentException("unsupported info type " + info.getClass().getName());
	}

	/** The text with every line break (CRLF, lone CR, lone LF) made CRLF. */
	public static String GeneralizeMailContents(String src) {
		return src.replaceAll("\r\n|\r|\n", "\r\n");
	}
}
