/*
 * Holds SMS messages as a mail body: setMessage appends to the inherited message list, and the
 * body and its preview both return the text of the first message, with no header.
 */
package mercury.contents.sms.body;

import java.util.Properties;

import mercury.contents.common.body.SimpleMailBody;
import mercury.contents.common.message.Message;

/**
 * 문자 메시지용 메일 본문
 * 
 */
public class SmsBody extends SimpleMailBody {

	@Override
	public void setMessage(Message msg) {
		myMessages.addElement(msg);
	}
	
	@Override
	public synchronized String getMailBody(Object info, Object subInfo,	Properties prop) throws Exception {
		// Only element 0 is rendered and prop is not passed on; an empty list makes get(0) throw.
		return ((Message)myMessages.get(0)).getStringMessage(info, subInfo, null);
	}

	protected void setHeaderString(Object info, Object subInfo, Properties prop, StringBuffer header) {
		//DO NOTHING
	}

	@Override
	public String getPreViewMailBody(Object info, Object subInfo, Properties prop) throws Exception {
		return getMailBody(info, subInfo, prop);
	}

}
