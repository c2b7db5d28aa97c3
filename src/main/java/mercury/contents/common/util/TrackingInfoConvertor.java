/*
 * Builds the Base64-encoded key=value tokens that make up tracking URL parameters. Each enc_
 * method puts a fixed key and "=" in front of its argument and encodes the whole pair, so the URL
 * carries encoded tokens instead of readable keys. encode and decode wrap the same BASE64 helper
 * for any text.
 */
package mercury.contents.common.util;

import pluto.log.Log;
import pluto.util.convert.BASE64;

public class TrackingInfoConvertor implements Log {
	/**
	 * Each prefix includes the "=", so a token decodes to a complete pair such as POST_ID=123.
	 */
	private static final String ATTENTION_TR_MAIL_ID = "POST_ID".concat("=");

	private static final String ATTENTION_TR_MEMBER_ID = "M_ID".concat("=");

	private static final String ATTENTION_TR_CLOSE = "TC".concat("=");

	private static final String ATTENTION_TR_CID = "CID".concat("=");

	private static final String ATTENTION_TR_KIND = "KIND".concat("=");

	private static final String ATTENTION_TR_SEND_TYPE = "STYPE".concat("=");

	private static final String ATTENTION_TR_LOG_LIST_TABLE = "LIST_TABLE".concat("=");

	private static final String ATTENTION_TR_SERVER_ID = "SERVER_ID".concat("=");

	public static final String encode(String s) {
		return BASE64.encode(s);
	}

	public static final String decode(String s) {
		return BASE64.decode(s);
	}

	/**
	 * The argument is joined with concat, so a null value throws NullPointerException before any
	 * encoding happens.
	 */
	public static final String enc_MAIL_ID(String s) {
		return BASE64.encode(ATTENTION_TR_MAIL_ID.concat(s));
	}

	public static final String enc_MEMBER_ID(String s) {
		return BASE64.encode(ATTENTION_TR_MEMBER_ID.concat(s));
	}

	public static final String enc_CLOSE(String s) {
		return BASE64.encode(ATTENTION_TR_CLOSE.concat(s));
	}

	public static final String enc_CID(String s) {
		return BASE64.encode(ATTENTION_TR_CID.concat(s));
	}

	public static final String enc_KIND(String s) {
		return BASE64.encode(ATTENTION_TR_KIND.concat(s));
	}

	public static final String enc_SEND_TYPE(String s) {
		return BASE64.encode(ATTENTION_TR_SEND_TYPE.concat(s));
	}

	public static final String enc_LIST_TABLE(String s) {
		return BASE64.encode(ATTENTION_TR_LOG_LIST_TABLE.concat(s));
	}

	public static final String enc_SERVER_ID(String s) {
		return BASE64.encode(ATTENTION_TR_SERVER_ID.concat(s));
	}
}
