// A small working replacement for the maker's framework class pluto.util.StringUtil, which can't be had.
package pluto.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small text helpers. */
public class StringUtil {

	/** src with each open+KEY+close replaced by prop's value for KEY (empty when it has none). */
	public static String ConvertString(String src, Properties prop, String open, String close) {
		StringBuffer out = new StringBuffer();
		StringConvertUtil.ConvertString(out, src, prop, open, close, false, false);
		return out.toString();
	}

	/** Each token open+NAME+close whose NAME does not start with prefix becomes open+prefix+NAME+close. */
	public static String GeneralizeContents(String src, String open, String close, String prefix) {
		StringBuilder out = new StringBuilder(src.length() + 64);
		int pos = 0;
		while (true) {
			int start = src.indexOf(open, pos);
			int end = start < 0 ? -1 : src.indexOf(close, start + open.length());
			if (end < 0)
				return out.append(src, pos, src.length()).toString();
			String name = src.substring(start + open.length(), end);
			out.append(src, pos, start).append(open);
			if (!name.startsWith(prefix))
				out.append(prefix);
			out.append(name).append(close);
			pos = end + close.length();
		}
	}

	/** True for null or blank text. */
	public static boolean isNull(String s) {
		return s == null || s.isBlank();
	}

	/** "" for null, else the trimmed text. */
	public static String trimNull(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * The markup with the first value of attribute attr (double, single or no quotes, name in any
	 * case) replaced by value in double quotes; unchanged where the attribute is absent.
	 */
	public static String switchAttribute(String tag, String attr, String value) {
		Matcher m = Pattern.compile("(?<![\\w-])(" + Pattern.quote(attr) + "\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
				Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find())
			return tag;
		return tag.substring(0, m.start(2)) + '"' + value + '"' + tag.substring(m.end(2));
	}

	/** Properties head_0, head_1, ... holding the trimmed, non-blank entries of the comma-separated list. */
	public static Properties getProp_sslife(String list, String head) {
		Properties prop = new Properties();
		if (list == null)
			return prop;
		int i = 0;
		for (String entry : list.split(",")) {
			if (!entry.isBlank())
				prop.setProperty(head + "_" + i++, entry.trim());
		}
		return prop;
	}
}
