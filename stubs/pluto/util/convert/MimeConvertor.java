// A small working replacement for the maker's framework class pluto.util.convert.MimeConvertor, which can't be had.
package pluto.util.convert;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Writes text to a stream in MIME transfer encodings and as RFC 2047 encoded words. A null text writes nothing. */
public class MimeConvertor {
	private static final byte[] CRLF = { '\r', '\n' };
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes the text's bytes in charSet (baseCharSet when charSet is null) as 1 base64 (76-character
	 * CRLF lines), 2 quoted-printable, 3 uuencode, or else (5 7bit) as they are.
	 */
	public static void putMimeToStream(OutputStream out, String text, String baseCharSet, String charSet, short encoding) throws IOException {
		if (text == null)
			return;
		byte[] b = text.getBytes(Charset.forName(charSet == null ? baseCharSet : charSet));
		switch (encoding) {
			case 1:
				if (b.length > 0) {
					out.write(Base64.getMimeEncoder().encode(b));
					out.write(CRLF);
				}
				break;
			case 2:
				quotedPrintable(out, b);
				break;
			case 3:
				uuencode(out, b);
				break;
			default:
				out.write(b);
		}
	}

	/** Writes a B encoded word (the callers' type 1) in mimeCharSet, baseCharSet when that is null. */
	public static void putHeaderToStream(OutputStream out, String text, String baseCharSet, String mimeCharSet, short type) throws IOException {
		if (text == null)
			return;
		String charSet = mimeCharSet == null ? baseCharSet : mimeCharSet;
		ascii(out, "=?" + charSet + "?B?" + Base64.getEncoder().encodeToString(text.getBytes(Charset.forName(charSet))) + "?=");
	}

	/** Writes a B encoded word in mimeCharSet when encode is set, else the raw bytes in baseCharSet. */
	public static void putSubjectToStream(OutputStream out, String text, String baseCharSet, String mimeCharSet, boolean encode) throws IOException {
		if (text == null)
			return;
		if (encode)
			putHeaderToStream(out, text, baseCharSet, mimeCharSet, (short) 1);
		else
			out.write(text.getBytes(Charset.forName(baseCharSet)));
	}

	/** RFC 2045 quoted-printable: CRLF kept as a hard break, soft breaks keep lines within 76 characters. */
	private static void quotedPrintable(OutputStream out, byte[] b) throws IOException {
		StringBuilder s = new StringBuilder(b.length * 3 / 2);
		int col = 0;
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			boolean breakNext = i + 2 < b.length && b[i + 1] == '\r' && b[i + 2] == '\n';
			if (c == '\r' && i + 1 < b.length && b[i + 1] == '\n') {
				s.append("\r\n");
				col = 0;
				i++;
				continue;
			}
			boolean lineEnd = i + 1 == b.length || breakNext;
			boolean plain = c >= 33 && c <= 126 && c != '=' || (c == ' ' || c == '\t') && !lineEnd;
			int width = plain ? 1 : 3;
			// the last character of a line needs no room for a soft break after it
			if (col + width > (lineEnd ? 76 : 75)) {
				s.append("=\r\n");
				col = 0;
			}
			if (plain)
				s.append((char) c);
			else
				s.append('=').append(HEX[c >> 4]).append(HEX[c & 15]);
			col += width;
		}
		ascii(out, s.toString());
	}

	/** uuencode with begin/end lines, 45 bytes a line. */
	private static void uuencode(OutputStream out, byte[] b) throws IOException {
		StringBuilder s = new StringBuilder("begin 644 message\r\n");
		for (int start = 0; start < b.length; start += 45) {
			int n = Math.min(45, b.length - start);
			s.append(uu(n));
			for (int i = start; i < start + n; i += 3) {
				int v = (b[i] & 0xff) << 16 | (i + 1 < start + n ? (b[i + 1] & 0xff) << 8 : 0) | (i + 2 < start + n ? b[i + 2] & 0xff : 0);
				s.append(uu(v >> 18)).append(uu(v >> 12)).append(uu(v >> 6)).append(uu(v));
			}
			s.append("\r\n");
		}
		ascii(out, s.append("`\r\nend\r\n").toString());
	}

	private static char uu(int v) {
		v &= 63;
		return v == 0 ? '`' : (char) (v + 32);
	}

	private static void ascii(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.US_ASCII));
	}
}
