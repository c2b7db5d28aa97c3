/*
 * Treats its content as a key rather than text. convert takes the key from the rowset, which must
 * be a Map or a SimpleHash, reads the value found under it as a file location, streams that file
 * through a BASE64 encoder into a reusable byte buffer, and returns the encoded text. The buffer
 * and the encoder are shared by every call on the same instance.
 */
package mercury.contents.common.parser;

import freemarker20.template.SimpleHash;

import java.io.OutputStream;
import java.util.Map;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.FileElement;
import pluto.io.eMsByteArrayOutputStream;

/**
 * <p>
	매핑 구조를 통해 파일 위치를 지정하면 해당 파일을 로딩해서 BASE64로 변환하여 전송하도록 하는 클라스<br>
	</p>
 */
public class DynamicMappingAttachBodyParser extends SimpleBodyParser
{
	protected eMsByteArrayOutputStream bufferByteArray = null;
	protected OutputStream streamConvertBASE64 = null;
	
	public DynamicMappingAttachBodyParser() 
	{
		bufferByteArray = new eMsByteArrayOutputStream(1024);
		streamConvertBASE64 = new BASE64EncodeOutputStream(bufferByteArray);
	}
	

	public synchronized void setContents(String src) throws Exception
	{
		origin = src;
		setName(src);
	}
	
	/**
	 * Only original is kept, serving as both the lookup key and the name; contents and name are
	 * ignored.
	 */
	public void setContents(String original, String contents, String name) throws Exception
	{
		origin = original;
		setName(original);
	}
	
	public String getContents()
	{
		return this.origin;
	}
	
	public String convert(Object rowsetObject, Object mappingObject) throws Exception
	{
		Map target = null;
		
		if(rowsetObject instanceof Map)
		{
			target = (Map)rowsetObject;
		}
		else if(rowsetObject instanceof SimpleHash)
		{
			target = ((SimpleHash)rowsetObject).getAsHashmap();
		}
		else
		{
			throw new RuntimeException("Unsupported Mapping Type : "+rowsetObject.getClass().getName());
		}
		
		// A missing key raises a RuntimeException naming the key.
		Object targetUrl = target.get(origin);
		
		if(targetUrl==null)
		{
			throw new RuntimeException("TargetFile Mapping Index Missing : "+origin);
		}
		
		// Flushing before the reset means leftover encoder bytes from an earlier call are cleared
		// rather than prefixed to this file's output.
		streamConvertBASE64.flush();
		bufferByteArray.reset();
		
      FileElement.putFileBodyToStream(targetUrl.toString(), streamConvertBASE64);
      	
      streamConvertBASE64.flush();
      
      return bufferByteArray.toString();
	}	
}
