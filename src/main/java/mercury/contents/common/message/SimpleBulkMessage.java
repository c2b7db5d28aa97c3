package mercury.contents.common.message;

import java.util.Properties;

/**
 * 컨텐츠(본문)을 고정으로 전송하는 Message Class <br> 
 * 본문이 하나로 고정되어 있기 때문에, convert 한 결과를 캐쉬하여 전송 속도를 향상 시킨다.
 */
public class SimpleBulkMessage extends SimpleMessage 
{
	private String MAKED_CONTENT = null;
	private String MAKED_HEADER = null;
		
	public SimpleBulkMessage () { }

	/**
	 * Body and header are built on the first call and cached; later calls return the same strings
	 * whatever arguments they get.
	 */
	public String getStringMessage(Object rowset, Object mapping, Properties prop) throws Exception 
	{ 
		if(MAKED_CONTENT == null)
		{
			MAKED_CONTENT = super.getStringMessage(rowset, mapping, prop);
		}
		
		return MAKED_CONTENT; 
	}
	
	public String getHeader() 
	{
		if(MAKED_HEADER == null)
		{
			MAKED_HEADER = super.getHeader();
		}
		
		return MAKED_HEADER;
	}
}
