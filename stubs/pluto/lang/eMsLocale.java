// A small working replacement for the maker's framework class pluto.lang.eMsLocale, which can't be had.
package pluto.lang;

import java.util.Properties;

import pluto.config.eMsSystem;

/**
 * Charsets and mail defaults, read once from {@link eMsSystem} when this class loads (so
 * eMsSystem.init must run first). Settings keys, with their defaults:
 * <ul>
 * <li>char.set, file.system.in.char.set, file.system.out.char.set, mail.base.char.set,
 * mail.mime.char.set, header.base.char.set, header.mime.char.set: charset names, UTF-8</li>
 * <li>header.encode: true/false, true</li>
 * <li>attach.logic.execute.flag: true/false, false</li>
 * <li>mail.enc.type: 1 base64, 2 quoted-printable, 3 uuencode, 4 8bit, 5 7bit; 1</li>
 * <li>link.length.limit: 100</li>
 * <li>content.default.header, content.default.tail: text put around every content, ""</li>
 * <li>smtp.local.host: comma-separated host names, the first naming the host in Message-IDs;
 * localhost</li>
 * <li>default.header.NAME: an extra mail header NAME with that value (none by default)</li>
 * </ul>
 */
public class eMsLocale {
	public static String CHAR_SET = get("char.set", "UTF-8");
	public static String FILE_SYSTEM_IN_CHAR_SET = get("file.system.in.char.set", "UTF-8");
	public static String FILE_SYSTEM_OUT_CHAR_SET = get("file.system.out.char.set", "UTF-8");
	public static String MAIL_BASE_CHAR_SET = get("mail.base.char.set", "UTF-8");
	public static String MAIL_MIME_CHAR_SET = get("mail.mime.char.set", "UTF-8");
	public static String HEADER_BASE_CHAR_SET = get("header.base.char.set", "UTF-8");
	public static String HEADER_MIME_CHAR_SET = get("header.mime.char.set", "UTF-8");
	public static boolean HEADER_ENCODE = Boolean.parseBoolean(get("header.encode", "true"));
	public static boolean ATTACH_LOGIC_EXECUTE_FLAG = Boolean.parseBoolean(get("attach.logic.execute.flag", "false"));
	public static short MAIL_ENC_TYPE = Short.parseShort(get("mail.enc.type", "1"));
	public static int LINK_LENGTH_LIMIT = Integer.parseInt(get("link.length.limit", "100"));
	public static String CONTENT_DEFAULT_HEADER = eMsSystem.getProperty("content.default.header", "");
	public static String CONTENT_DEFAULT_TAIL = eMsSystem.getProperty("content.default.tail", "");
	public static String[] SMTP_LOCAL_HOST = get("smtp.local.host", "localhost").split("\\s*,\\s*");
	public static Properties DEFAULT_HEADER = new Properties();

	private static final String HEADER_PREFIX = "default.header.";

	static {
		for (String key : eMsSystem.getPropertyNames()) {
			if (key.startsWith(HEADER_PREFIX))
				DEFAULT_HEADER.setProperty(key.substring(HEADER_PREFIX.length()), eMsSystem.getProperty(key));
		}
	}

	/** The setting, trimmed; the content header and tail are read as they are. */
	private static String get(String key, String defaultValue) {
		return eMsSystem.getProperty(key, defaultValue).trim();
	}
}
