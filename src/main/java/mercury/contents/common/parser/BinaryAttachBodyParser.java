package mercury.contents.common.parser;

import java.io.OutputStream;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.FileElement;
import pluto.io.eMsByteArrayOutputStream;

/**
 * A file sent as it is: its Base64 text is read once and given by every convert.
 */
public class BinaryAttachBodyParser extends SimpleBodyParser
{
	public synchronized void setContents(String fileUrl) throws Exception
	{
		setContentsAttach(fileUrl);
	}

	/**
	 * Keeps the location as original and the file name as name; throws when the file can't be
	 * read.
	 */
	public void setContentsAttach(String path) throws Exception
	{
		eMsByteArrayOutputStream buffer = new eMsByteArrayOutputStream(4096);
		OutputStream base64 = new BASE64EncodeOutputStream(buffer);

		FileElement.putFileBodyToStream(path, base64);
		base64.flush();

		setContents(path, buffer.toString(), path.substring(Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) + 1));
	}
}
