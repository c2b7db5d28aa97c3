// A small working replacement for the maker's framework class pluto.io.FileElement, which can't be had.
package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

import pluto.lang.eMsLocale;

/**
 * Reads and writes whole files. A source is an http, https or ftp URL, "file://" followed by a
 * path (relative or absolute), or a plain path.
 */
public class FileElement {

	/** The whole text of the source, read in eMsLocale.FILE_SYSTEM_IN_CHAR_SET. */
	public static String getFileBody(String source) throws IOException {
		try (InputStream in = open(source)) {
			return new String(in.readAllBytes(), Charset.forName(eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
		}
	}

	/** Copies the source's raw bytes to out. */
	public static void putFileBodyToStream(String source, OutputStream out) throws IOException {
		try (InputStream in = open(source)) {
			in.transferTo(out);
		}
	}

	/** Writes body to path in eMsLocale.FILE_SYSTEM_OUT_CHAR_SET, creating the parent directories. */
	public static void toFile(String path, String body) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			Files.createDirectories(file.getParentFile().toPath());
		Files.writeString(file.toPath(), body, Charset.forName(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
	}

	/** Returns base + "/" + sub as that string, creating the directory when missing. */
	public static String CheckSubDirectory(String base, String sub) throws IOException {
		String dir = base + "/" + sub;
		Files.createDirectories(new File(dir).toPath());
		return dir;
	}

	private static InputStream open(String source) throws IOException {
		String lower = source.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://"))
			return new URL(source).openStream();
		return new FileInputStream(lower.startsWith("file://") ? source.substring(7) : source);
	}
}
