/*
 * Placeholder parser: convert always throws, both getters return the fixed "NULL CONTENTS" text,
 * and both setters ignore their input.
 */
package mercury.contents.common.parser;

import java.util.Properties;

import pluto.lang.Name;

public class NullBodyParser extends Name implements BodyParser
{
	public String convert(Object rowsetObject, Object mappingObject, Properties prop) throws Exception { throw new RuntimeException("NOT IMPLEMENTS"); }
	public String getContents() { return "NULL CONTENTS"; }
	public String getOriginal() { return "NULL CONTENTS"; }
	
	public void setContents(String src) throws Exception {}
	public void setContents(String original, String contents, String name) throws Exception {}	
}
