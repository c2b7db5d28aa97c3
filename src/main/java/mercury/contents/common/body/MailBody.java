/*
 * Defines what a mail body provides: envelope fields (subject, sender, recipient, extra headers),
 * its message parts, and three renderings that take the same recipient data, extra data and
 * schedule properties. AttachableMailBody relies on getMailBody to produce the full MIME text.
 */
package mercury.contents.common.body;

import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.message.Message;

public interface MailBody {

	public void setEtcHeader(Properties etcHeader) throws Exception;

	public Properties getEtcHeader();

	public void setSubject(String subject);

	public String getSubject();

	public void setFromName(String fromName);

	public String getFromName();

	public void setFromEmail(String fromEmail);

	public String getFromEmail();

	public void setToName(String toName);

	public String getToName();

	public void setToEmail(String toEmail);

	public String getToEmail();

	/**
	 * Takes a single Message, while getMessage returns a Vector of all parts.
	 */
	public void setMessage(Message message);

	public Vector getMessage();

	public String getMailBody(Object info1, Object info2, Properties SCHEDULE_INFO) throws Exception;

	public String getPreViewMailBody(Object info1, Object info2, Properties SCHEDULE_INFO) throws Exception;

	public String getSpoolPrev(Object info1, Object info2, Properties SCHEDULE_INFO) throws Exception;

}
