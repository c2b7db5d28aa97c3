// A small working replacement for the maker's framework class pluto.io.eMsByteArrayOutputStream, which can't be had.
package pluto.io;

import java.io.ByteArrayOutputStream;

/** A ByteArrayOutputStream. */
public class eMsByteArrayOutputStream extends ByteArrayOutputStream {
	public eMsByteArrayOutputStream(int size) {
		super(size);
	}
}
