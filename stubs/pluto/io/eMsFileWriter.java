// A small working replacement for the maker's framework class pluto.io.eMsFileWriter, which can't be had.
package pluto.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import pluto.lang.eMsLocale;

/** A file writer in eMsLocale.FILE_SYSTEM_OUT_CHAR_SET. */
public class eMsFileWriter extends OutputStreamWriter {
	public eMsFileWriter(String path) throws IOException {
		super(new FileOutputStream(path), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
	}
}
