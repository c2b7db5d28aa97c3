/*
 * Turns stored text into a body string for one record, and exposes its name, contents and original
 * source.
 */
package mercury.contents.common.parser;

import java.util.Properties;

public interface BodyParser
{
	public void setContents(String src) throws Exception;
	public void setContents(String original, String contents, String name) throws Exception;
	
	public String convert(Object rowset, Object record, Properties prop) throws Exception;
	
	public String getName();
	
	public String getContents();
	public String getOriginal();
	
	
}
