// A small working replacement for the maker's framework class pluto.util.convert.BASE64, which can't be had.
package pluto.util.convert;

import java.nio.charset.Charset;
import java.util.Base64;

import pluto.lang.eMsLocale;

/** Base64 of text on one line, the text's bytes taken in eMsLocale.CHAR_SET. */
public class BASE64 {
	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName(eMsLocale.CHAR_SET)));
	}

	public static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), Charset.forName(eMsLocale.CHAR_SET));
	}
}
