/*
 * An SMS body parser that keeps the source text unchanged as both origin and contents, then fills
 * in ${...} placeholders from an info object when convert is called.
 */
package mercury.contents.sms.parser;

import mercury.contents.common.parser.SimpleBodyParser;

import pluto.util.StringConvertUtil;

/**
 * 문자 메시지에 최적화된 메시지 파서
 * 
 */
public class SmsBodyParser extends SimpleBodyParser {

	public SmsBodyParser()
	{
		setName("SmsBodyParser");
	}
	
	@Override
	public synchronized void setContents(String src) throws Exception {
		this.origin = src;
		this.contents = src;
	}
	
	@Override
	public void setContents(String original, String contents, String name) throws Exception
	{
		this.origin = original;
		this.contents = contents;
		setName(name);		
	}

	public String convert(Object info, Object subInfo) throws Exception {
		StringBuffer buffer = new StringBuffer(1024);
		//데이터파싱
		StringConvertUtil.ConvertString(buffer, this.contents, info, "${", "}", false, false);
		return buffer.toString();
	}

}
