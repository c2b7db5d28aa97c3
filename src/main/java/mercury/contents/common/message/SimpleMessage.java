/*
 * Builds one MIME body part from a BodyParser and writes its header and body as bytes. The
 * constructor derives a host tail from eMsLocale for message IDs. putStringMessageToStream turns
 * the parser's converted text into raw or MIME-encoded bytes, depending on the content type and
 * encoding codes. putHeaderToStream maps the same codes to Content-Type, charset or name,
 * Content-Transfer-Encoding and optional Disposition or Content-ID lines. The String variants
 * buffer the stream output in memory.
 */
package mercury.contents.common.message;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;
import pluto.util.convert.MimeConvertor;

public class SimpleMessage implements Message
{
	private static final Logger log = LoggerFactory.getLogger(SimpleMessage.class);
	
	/**
	 * The field is static, so every new instance overwrites the tail seen by all instances and by
	 * setMessageID.
	 */
	public static String MESSAGE_ID_TAIL = "@eMsSMTPV6.0(PLUTO)";
	
	/**
	 * Defaults: type 2 produces a text/html header, and encoding 4 produces an "8bit" header with
	 * the body written as raw bytes.
	 */
	protected Short CONTENT_TYPE = new Short((short)2);
	protected Short CONTENT_ENCODING = new Short((short)4);
	protected String CHAR_SET = null;
	protected String MESSAGE_ID = null;
	protected String CONTENT_NAME = null;
	
	protected BodyParser PARSED_CONTENT = null;
		
	protected String MESSAGE_HEADER = null;
	
	private Date myDate = new Date();
	/**
	 * nextInt(8999) yields 0..8998, and adding 1000 gives 1000..9998, so the Message-ID random
	 * part is always four digits.
	 */
	private int MAX_RANDOM_VALUE = 8999;//0 ~ 8998(총 8999가지 값)
	private int MIN_RANDOM_VALUE = 1000;
	
	private Random rnd = new Random();
	
	
	public SimpleMessage () 
	{
		// Only the first configured host is used; if it is null, a fixed fallback name is used
		// instead.
		String localHost = eMsLocale.SMTP_LOCAL_HOST[0];
		if(localHost==null)
		{
			localHost = "TMS_SMTPV3.0";
		}
		
		// Keeps only the text inside brackets, e.g. "relay[host1]" becomes "host1"; if "]" is
		// missing, the text runs to the end.
		int idx1 = localHost.indexOf("[");
		
		if(idx1>-1)
		{
			int idx2 = localHost.indexOf("]");
			localHost = localHost.substring(idx1+1, idx2>-1 ? idx2 : localHost.length() );
		}
		
		MESSAGE_ID_TAIL = "@".concat(localHost);
		
		MESSAGE_ID = String.valueOf(System.currentTimeMillis()).concat(MESSAGE_ID_TAIL);
	}
	
	public void setContentType(Short type)
	{
		this.CONTENT_TYPE = type;
	}
	
	public Short getContentType()
	{
		return CONTENT_TYPE;
	}
	
	public void setCharSet(String charset)
	{
		this.CHAR_SET = charset;
	}
	
	public String getCharSet()
	{
		return this.CHAR_SET;
	}
	
	public void setContentEncoding(Short enc_type)
	{
		this.CONTENT_ENCODING = enc_type;
	}
	
	public Short getContentEncoding()
	{
		return CONTENT_ENCODING;
	}
	
	public void setContent(BodyParser content)
	{
		this.PARSED_CONTENT = content;
	}
	
	public BodyParser getContent()
	{
		return PARSED_CONTENT;
	}
	
	public String getStringMessage(Object rowset, Object mapping, Properties prop) throws Exception 
	{ 
		ByteArrayOutputStream out = null;
		
		try
		{
			out = new ByteArrayOutputStream(512);
			putStringMessageToStream(rowset, mapping, prop, out);
			// The body is rendered into memory and then decoded with FILE_SYSTEM_OUT_CHAR_SET; any
			// failure is rethrown as a RuntimeException carrying only its text.
			return new String(out.toByteArray(), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
		}
		catch(Exception e)
		{
			throw new RuntimeException( e.toString() );
		}
		finally
		{
			out.close(); out = null;
		}		
	}
	
	public void putStringMessageToStream(Object rowset, Object mapping, Properties prop, OutputStream out) throws Exception 
	{
		String returnValue = PARSED_CONTENT.convert(rowset, mapping, prop);
		
		if(log.isDebugEnabled())
		{
			log.debug("message original body : {}", returnValue);
		}
		
		// application/octet-stream
		if(CONTENT_TYPE.shortValue() == 5)
		{
			// Type 5 bodies are written as raw bytes in eMsLocale.CHAR_SET, bypassing
			// MimeConvertor whatever the encoding code.
			out.write(returnValue.getBytes(eMsLocale.CHAR_SET));
			return;
		}
		else
		{
			// Codes 1, 2, 3 and 5 are re-encoded by MimeConvertor from MAIL_BASE_CHAR_SET into
			// CHAR_SET; code 4 and unknown codes are written raw.
			switch (CONTENT_ENCODING) 
			{
				case 1 : /* base64 */
				case 2 : /* quoted-printable */
				case 3 : /* uuencode */
				case 5 : /* 7bit */
					
					MimeConvertor.putMimeToStream(out, 
												  returnValue, 
												  eMsLocale.MAIL_BASE_CHAR_SET, 
												  CHAR_SET, 
												  CONTENT_ENCODING);
					
					break;
					
				default : 
					
					out.write(returnValue.getBytes(eMsLocale.CHAR_SET));
				
					break;
			}
			
			if(log.isDebugEnabled())
			{
				log.debug("message convert body : {}", out.toString());
			}
			
		}
	}
	
	public String getHeader() 
	{
		ByteArrayOutputStream out = null;
		
		try
		{
			out = new ByteArrayOutputStream(512);
			putHeaderToStream(out);
			return out.toString();
		}
		catch(Exception e)
		{
			throw new RuntimeException( e.toString() );
		}
		finally
		{
			try { out.close(); } catch(Exception ignored){}
			out = null;
		}
	}
	
	public void putHeaderToStream(OutputStream out) throws Exception
	{
		SimpleDateFormat sdf = null;
		StringBuffer buffer = null;
		
		try
		{
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			
			myDate.setTime(System.currentTimeMillis());
			
			buffer = new StringBuffer(512);
			
			// The ID is a 14-digit timestamp, the four-digit random number, "_TMS" and the host
			// tail, so two calls in the same second differ only by the random part.
			buffer.append("Message-ID: <");
			buffer.append(sdf.format(myDate));
			buffer.append((rnd.nextInt(MAX_RANDOM_VALUE)+MIN_RANDOM_VALUE));
			buffer.append("_TMS");
			buffer.append(MESSAGE_ID_TAIL);
			buffer.append(">\r\n");
			
			buffer.append("Content-Type: ");
			
			// Codes 1 and 3 give text/plain, 5 gives octet-stream, 6 gives image/jpeg, and 2, 4
			// and unknown codes give text/html.
			switch (CONTENT_TYPE) 
			{
				case 1 :  /* text/plain */
				case 3 :  { buffer.append("text/plain;\r\n"); break; }
				case 6 :  { buffer.append("image/jpeg;\r\n"); break; }
				case 5 :  { buffer.append("application/octet-stream;\r\n"); break; }
				case 2 :  /* text/html */
				case 4 :  { buffer.append("text/html;\r\n"); break; }
				default : { buffer.append("text/html;\r\n"); break; }
			}
			
			// Binary types 5 and 6 get a base64-encoded (RFC 2047) name parameter, text types 1–4
			// get a charset parameter, and other codes get neither.
			switch (CONTENT_TYPE) 
			{
				case 5 :  /* application/octet-stream */
				case 6 :  
				
					buffer.append("\tname=\"=?");
					buffer.append(CHAR_SET);
					buffer.append("?B?");
					buffer.append(BASE64.encode(getContentName()));
					buffer.append("?=\"\r\n");
					
					break;
				
				case 3 : /* text/plain */
				case 2 : /* text/html */
				case 1 : 
				case 4 : 
					
					buffer.append("\tcharset=\"");
					buffer.append(CHAR_SET);
					buffer.append("\"\r\n");
			
					break;
				
				default : 
					break;
			}
			
			buffer.append("Content-Transfer-Encoding: ");
			
			// Types 5 and 6 always declare base64, ignoring CONTENT_ENCODING.
			if ((CONTENT_TYPE.shortValue() == 5) 
					|| (CONTENT_TYPE.shortValue() == 6)) 
			{
				buffer.append("base64");	
			}
			else 
			{
				switch (CONTENT_ENCODING) 
				{
					case 1 : 				 { buffer.append("base64"); break; }
					case 2 : { buffer.append("quoted-printable"); break; }
					case 3 :				 { buffer.append("uuencode"); break; }
					case 4 : 			 { buffer.append("8bit"); break; }
					case 5 : 			 { buffer.append("7bit"); break; }	
					default: 											 { buffer.append("8bit"); break; }
				}
			}
			buffer.append("\r\n");
			
			// Type 4 is text/html but is still marked as an attachment, together with type 5.
			if ((CONTENT_TYPE.shortValue() == 5) || (CONTENT_TYPE.shortValue() == 4)) 
			{
				buffer.append("Content-Disposition: attachment;\r\n");
				buffer.append("\tfilename=\"=?");
				buffer.append(CHAR_SET);
				buffer.append("?B?");
				buffer.append(BASE64.encode(getContentName()));
				buffer.append("?=\"\r\n");
			}
			
			if (CONTENT_TYPE.shortValue() == 6) 
			{
				// Type 6 parts can be referenced through their message ID.
				buffer.append("Content-ID: <");
				buffer.append(getMessageID());
				buffer.append(">\r\n");
			}
			
			// Each line ends in CRLF; no blank separator line is written after the header.
			this.MESSAGE_HEADER = buffer.toString();
			
			out.write(MESSAGE_HEADER.getBytes(eMsLocale.CHAR_SET));
		}
		finally
		{
			sdf = null;
			buffer = null;
		}
		
	}
	
	public void setMessageID(String id)
	{
		// Appends the current tail unless the ID already ends with it, so passing "123" yields
		// "123" followed by MESSAGE_ID_TAIL.
		if(id.endsWith(MESSAGE_ID_TAIL))
		{
			this.MESSAGE_ID = id;
		}
		else
		{
			this.MESSAGE_ID = id.concat(MESSAGE_ID_TAIL);
		}
	}
	
	public String getMessageID()
	{
		return this.MESSAGE_ID;
	}
	
	public String getContentName()
	{
		// Without an explicit name, the parser's name is used, so PARSED_CONTENT must be set
		// first.
		return CONTENT_NAME == null ? PARSED_CONTENT.getName() : CONTENT_NAME;
	}

	public void setContentName(String name)
	{
		this.CONTENT_NAME = name;
	}

	protected void finalize()
	{
	}
}
