/*
 * An SMS message whose text comes from the inherited PARSED_CONTENT converter and whose header is
 * the fixed string "SMS".
 */
package mercury.contents.sms.message;

import java.util.Properties;

import mercury.contents.common.message.SimpleMessage;

/**
 * 문자 메시지용 메시지
 * 
 */
public class SmsMessage extends SimpleMessage {

	@Override
	public String getStringMessage(Object info, Object subInfo, Properties prop)
			throws Exception {
		return PARSED_CONTENT.convert(info, subInfo, prop);
	}

	@Override
	public String getHeader() {
		return "SMS";
	}

}
