package mercury.contents.common.parser;

import java.util.Properties;

import pluto.lang.Name;

/**
 * Keeps the original and the contents of a body; convert gives the contents as they are.
 * Subclasses render per record by overriding convert(Object, Object).
 */
public class SimpleBodyParser extends Name implements BodyParser
{
	protected String origin = null;
	protected String contents = null;

	public synchronized void setContents(String src) throws Exception
	{
		this.origin = src;
		this.contents = src;
	}

	public void setContents(String original, String contents, String name) throws Exception
	{
		this.origin = original;
		this.contents = contents;
		setName(name);
	}

	public String convert(Object rowset, Object record, Properties prop) throws Exception
	{
		return convert(rowset, record);
	}

	public String convert(Object rowset, Object record) throws Exception
	{
		return contents;
	}

	public String getContents()
	{
		return contents;
	}

	public String getOriginal()
	{
		return origin;
	}
}
