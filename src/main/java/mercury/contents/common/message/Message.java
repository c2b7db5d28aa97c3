/*
 * Contract for one mail body part. It holds a content type code, a transfer encoding code, a
 * charset, an ID, a name and a BodyParser, and it renders the header and the body as strings or
 * onto a stream.
 */
package mercury.contents.common.message;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

import mercury.contents.common.parser.BodyParser;

public interface Message extends Serializable
{
	public void setContentType(Short type);
	public Short getContentType();
	
	public void setCharSet(String charset);
	public String getCharSet();
	
	public void setContentEncoding(Short enc_type);
	public Short getContentEncoding();
	
	public void setContent(BodyParser content);
	public BodyParser getContent();
	
	public void setMessageID(String id);
	public String getMessageID();

	/**
	 * In SimpleMessage, rowset, mapping and prop go straight to the BodyParser's convert to build
	 * the body text.
	 */
	public String getStringMessage(Object rowset, Object mapping, Properties prop) throws Exception;
	public void putStringMessageToStream(Object rowset, Object mapping, Properties prop, OutputStream stream) throws Exception;
	
	public String getHeader();
	public void putHeaderToStream(OutputStream stream) throws Exception;

	public void setContentName(String name);
	public String getContentName();
}
