// A small working replacement for the maker's framework class pluto.io.BASE64EncodeOutputStream, which can't be had.
package pluto.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the Base64 of what it is given to the underlying stream in 76-character CRLF lines.
 * {@link #flush()} ends the encoded body: it writes the last partial group with its padding and
 * ends the line, so the next write starts a fresh encoding.
 */
public class BASE64EncodeOutputStream extends OutputStream {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private final OutputStream out;
	private int group;   // up to three pending bytes
	private int pending; // how many bytes are in group
	private int column;  // characters on the current line

	public BASE64EncodeOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		group = group << 8 | (b & 0xff);
		if (++pending == 3) {
			emit(4);
			group = 0;
			pending = 0;
		}
	}

	@Override
	public void flush() throws IOException {
		if (pending > 0) {
			group <<= 8 * (3 - pending);
			emit(pending + 1);
			group = 0;
			pending = 0;
		}
		if (column > 0) {
			out.write('\r');
			out.write('\n');
			column = 0;
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	/** Writes the first n characters of the 24-bit group, padded to 4, ending the line at 76 characters. */
	private void emit(int n) throws IOException {
		for (int i = 0; i < 4; i++)
			out.write(i < n ? ALPHABET[group >> (18 - 6 * i) & 63] : '=');
		if ((column += 4) == 76) {
			out.write('\r');
			out.write('\n');
			column = 0;
		}
	}
}
