package mercury.contents.common.parser;

import java.io.StringReader;
import java.io.StringWriter;

import freemarker.template.Configuration;
import freemarker.template.Template;

import pluto.io.FileElement;

/**
 * The default body parser: the contents are a FreeMarker template, rendered once per recipient.
 * A value the recipient lacks renders empty (classic compatible mode).
 */
public class FreemarkerBodyParser extends SimpleBodyParser
{
	private static final Configuration CONFIG = new Configuration(Configuration.VERSION_2_3_34);

	static
	{
		CONFIG.setClassicCompatible(true);
	}

	protected Template template = null;

	/**
	 * src is the URL of the saved content; the text is loaded from it and compiled.
	 */
	public synchronized void setContents(String src) throws Exception
	{
		setContents(src, FileElement.getFileBody(src), src);
	}

	public synchronized void setContents(String original, String contents, String name) throws Exception
	{
		super.setContents(original, contents, name);
		this.template = new Template(name, new StringReader(contents), CONFIG);
	}

	/**
	 * The record (a Map or a SimpleHash) is the data model.
	 */
	public String convert(Object rowset, Object record) throws Exception
	{
		StringWriter out = new StringWriter(contents.length() + 256);
		template.process(rowset, out);
		return out.toString();
	}
}
