/*
 * Returns its stored text unchanged for every record, ignoring rowset, mapping and prop. The
 * single-argument setter names it "StringBodyParser", and the three-argument setter discards
 * original.
 */
package mercury.contents.common.parser;

import java.util.Properties;

import pluto.lang.Name;

public class StringBodyParser extends Name implements BodyParser
{
	protected String contents = null;
	
	public String convert(Object rowsetObject, Object mappingObject, Properties prop) throws Exception
	{
		return contents;
	}
	
	public String getContents()
	{
		return contents;
	}
	
	public String getOriginal()
	{
		return contents;
	}

	public void setContents(String src) throws Exception 
	{	
		this.contents = src;
		setName("StringBodyParser");
	}
	
	public void setContents(String original, String contents, String name) throws Exception
	{
		this.contents = contents;
		setName(name);
	}
}
