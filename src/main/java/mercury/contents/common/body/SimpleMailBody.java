package mercury.contents.common.body;

import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.BASE64;
import pluto.util.convert.MimeConvertor;
import mercury.contents.common.util.TrackingInfoConvertor;

public class SimpleMailBody implements MailBody {

	private static final Logger log = LoggerFactory.getLogger(SimpleMailBody.class);  //#LOG
	public static final byte[] NEW_LINE = "\r\n".getBytes();

	protected Vector myMessages = new Vector();

	protected Properties ETC_HEADER = null;

	protected String SUBJECT = null;

	protected String FROM_NAME = null;

	protected String FROM_EMAIL = null;

	protected String TO_NAME = null;

	protected String TO_EMAIL = null;

	protected String ETC_HEADER_STRING = "";

	protected String HeaderString = null;

	protected String Body = null;

	protected int BODY_TYPE = 2; // 초기값은 싱글타입이다.

	protected ByteArrayOutputStream byteBuffer = null;

	public SimpleMailBody() {
		byteBuffer = new ByteArrayOutputStream(512);
	}

	/**
	 * 메일의 Etc Header 를 설정 <br> (예제) <br> Properties ETC_HEADER = new Properties(); <br>
	 * ETC_HEADER.setProperty("d", "Etc Header Test"); <br> ETC_HEADER.setProperty("Test", "Etc
	 * ETC_HEADER Test"); <br> setEtcHeader(ETC_HEADER) ;
	 * @param prop
	 * Properties
	 * @throws Exception
	 */
	@Override
	public synchronized void setEtcHeader(Properties prop) throws Exception {

		this.ETC_HEADER = prop;

		Enumeration keys = ETC_HEADER.propertyNames();

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(512);

		String key = null;
		String value = null;

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			// Headers whose names start with "X-" go first, then all others in a second pass over
			// the same keys. Each value must be a String, since a null value fails on getBytes.
			if (key.startsWith("X-")) { // X- 로 시작하는 Header 를 먼저 처리한다
				value = ETC_HEADER.getProperty(key);
				byteBuffer.write(key.getBytes(eMsLocale.CHAR_SET));
				byteBuffer.write(": ".getBytes());
				byteBuffer.write(value.getBytes(eMsLocale.CHAR_SET));
				byteBuffer.write(NEW_LINE);
			}
		}

		keys = ETC_HEADER.propertyNames();

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if (key.startsWith("X-")) // X- 로 시작하는 Header 는 이미 처리했다.
				continue;
			value = ETC_HEADER.getProperty(key);
			byteBuffer.write(key.getBytes(eMsLocale.CHAR_SET));
			byteBuffer.write(": ".getBytes());
			byteBuffer.write(value.getBytes(eMsLocale.CHAR_SET));
			byteBuffer.write(NEW_LINE);
		}

		// This is the cached header block, one "name: value" line per property. It is rebuilt only
		// here, so changing the Properties afterwards has no effect until this is called again.
		this.ETC_HEADER_STRING = byteBuffer.toString(eMsLocale.CHAR_SET);
	}

	/** 메일의 Etc Header 값을 반환 */
	@Override
	public Properties getEtcHeader() {
		return this.ETC_HEADER;
	}

	/** 메일 제목의 Setter Method */
	@Override
	public void setSubject(String Subject) {
		this.SUBJECT = Subject;
	}

	/** 메일 제목의 Getter Method */
	@Override
	public String getSubject() {
		return this.SUBJECT;
	}

	/** 메일 발송자 이름의 Setter Method */
	@Override
	public void setFromName(String from_name) {
		this.FROM_NAME = from_name;
	}

	/** 메일 발송자 이름의 Getter Method */
	@Override
	public String getFromName() {
		return this.FROM_NAME;
	}

	/** 메일 발송자 메일계정의 Setter Method */
	@Override
	public void setFromEmail(String from_email) {
		this.FROM_EMAIL = from_email;
	}

	/** 메일 발송자 메일계정의 Getter Method */
	@Override
	public String getFromEmail() {
		return this.FROM_EMAIL;
	}

	/** 메일 수신자 이름의 Setter Method */
	@Override
	public void setToName(String to_name) {
		this.TO_NAME = to_name;
	}

	/** 메일 수신자 이름의 Getter Method */
	@Override
	public String getToName() {
		return this.TO_NAME;
	}

	/** 메일 수신자 메일계정의 Setter Method */
	@Override
	public void setToEmail(String to_email) {
		this.TO_EMAIL = to_email;
	}

	/** 메일 수신자 메일계정의 Getter Method */
	@Override
	public String getToEmail() {
		return this.TO_EMAIL;
	}

	@Override
	public void setMessage(Message msg) {
		this.myMessages.addElement(msg);
		// 1: 멀티파트, 2: 싱글
		this.BODY_TYPE = myMessages.size() > 1 ? 1
				: 2;
	}

	@Override
	public Vector getMessage() {
		return this.myMessages;
	}

	/**
	 * 특정 클래스를 파싱하여 <br>
	 * Header 와 Body 를 생성한다. <br>
	 * <br>
	 * @param Object info
	 * 치환코드에 대한 정보
	 * @param prop
	 * 스케줄 정보를 담고있는 구조체
	 * @throws Exception
	 *             중간에 에러가 발생할 경우 예외처리
	 */
	@Override
	public synchronized String getMailBody(Object firstInfo, Object secondInfo, Properties SCHEDULE_INFO) throws Exception {

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(512);
		String returnStr = "";
		Message tmpMessage = null;
		try {
			setHeaderString(firstInfo, secondInfo, SCHEDULE_INFO, byteBuffer);
			if (log.isDebugEnabled()) log.debug("header {}", byteBuffer.toString());  //#LOG

			// Both branches read myMessages.get(0) or iterate myMessages. With no message added,
			// the single case throws, and the exception is rewrapped below.
			switch (BODY_TYPE) {
			case 2: {
				((Message) myMessages.get(0)).putHeaderToStream(byteBuffer);
				byteBuffer.write(NEW_LINE);
				if (log.isDebugEnabled()) log.debug(Thread.currentThread().getName() + "'s add message HEADER => " + byteBuffer.toString());  //#LOG

				((Message) myMessages.get(0)).putStringMessageToStream(firstInfo, secondInfo, SCHEDULE_INFO, byteBuffer);
				byteBuffer.write(NEW_LINE);
				if (log.isDebugEnabled()) log.debug(Thread.currentThread().getName() + "'s add message BODY => " + byteBuffer.toString());  //#LOG
			}
				break;

			case 1: {
				// The boundary must not occur inside any part. It is built from a date plus the
				// current millis, e.g. "_nextpart_" + date + ".1700000000000".
				String boundary = getBoundaryString();
				byteBuffer.write("Content-Type: multipart/mixed;\r\n".getBytes());
				byteBuffer.write("\tboundary=\"".getBytes());
				byteBuffer.write(boundary.getBytes());
				byteBuffer.write("\"\r\n\r\n".getBytes());

				byteBuffer.write("This is a multi-part message in MIME format.\r\n\r\n".getBytes());

				for (int i = 0; i < myMessages.size(); i++) {
					tmpMessage = (Message) myMessages.get(i);

					byteBuffer.write("\n--".getBytes());
					byteBuffer.write(boundary.getBytes());
					byteBuffer.write(NEW_LINE);

					tmpMessage.putHeaderToStream(byteBuffer);
					byteBuffer.write(NEW_LINE);
					tmpMessage.putStringMessageToStream(firstInfo, secondInfo, SCHEDULE_INFO, byteBuffer);
					byteBuffer.write(NEW_LINE);
				}
				// The closing delimiter is the boundary with a trailing "--", which ends the
				// multipart body.
				byteBuffer.write("\r\n--".getBytes());
				byteBuffer.write(boundary.getBytes());
				byteBuffer.write("--\r\n\r\n".getBytes());
			}
				break;

			default:
				break;
			}

			// An unsupported charset is logged and rethrown. Every other failure is rethrown
			// wrapped in a plain Exception.
			returnStr = byteBuffer.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);

		} catch (UnsupportedEncodingException ex) {
			log.error(ex.getMessage());
			throw ex;

		} catch (Exception e) {
			throw new Exception(e);

		} finally {
			byteBuffer.close();
			byteBuffer = null;
		}
		return returnStr;
	}

	/**
	 * MIME 타입에 맞게 Header String 만들기.<br>
	 * 1. New Header: FROM_NMAE, FROM_EMAIL, TO_NMAE, TO_EMAIL Property 로 설정된 값을 치환함
	 * <br>
	 * 2. Etc Header: Properties 로 들어온 값들을 그대로 뿌림
	 * @param Object info
	 * @param Properties
	 *            tblMap
	 * @param ByteArrayOutputStream
	 *            , 생성된 Header String 이 저장됨
	 * @throws Exception
	 */
	protected void setHeaderString(Object firstInfo, Object secondInfo, Properties prop,
			ByteArrayOutputStream tmpOutStream) throws Exception {
		Map INFO_MAP1 = null;
		Object mail_id = null, tbl_id = null, member_id = null, send_type = null;

		// HEADER_ENCODE 속성이 없으면 eMsLocale 의 기본값을 사용한다
		boolean HEADER_ENCODE = prop.getProperty("HEADER_ENCODE", "none").equals("none") ? eMsLocale.HEADER_ENCODE : prop.getProperty("HEADER_ENCODE").equals("true");

		// HEADER_ENCODE above is true only for the literal "true". Any other value except "none"
		// turns header encoding off.
		String HEADER_BASE_CHAR_SET = prop.getProperty("HEADER_BASE_CHAR_SET", eMsLocale.HEADER_BASE_CHAR_SET);
		String HEADER_MIME_CHAR_SET = prop.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);
		// An empty base charset resets both charsets to the eMsLocale defaults, even if
		// HEADER_MIME_CHAR_SET was given.
		if ("".equals(HEADER_BASE_CHAR_SET)) {
			HEADER_BASE_CHAR_SET = eMsLocale.HEADER_BASE_CHAR_SET;
			HEADER_MIME_CHAR_SET = eMsLocale.HEADER_MIME_CHAR_SET;
		}

		// Tracking headers (mail id, table, member, send type) are produced only when firstInfo is
		// present. It must be a Map or SimpleHash, otherwise a RuntimeException is thrown.
		if (firstInfo != null) {
			if (firstInfo instanceof Map) {
				INFO_MAP1 = (Map) firstInfo;
			}
			else if (firstInfo instanceof SimpleHash) {
				INFO_MAP1 = ((SimpleHash) firstInfo).getAsHashmap();
			}
			else {
				throw new RuntimeException("UNSUPPORTED HASH TYPE");
			}

			mail_id = prop.getProperty("POST_ID");
			mail_id = mail_id == null ? null : TrackingInfoConvertor.enc_MAIL_ID(mail_id.toString());

			tbl_id = prop.getProperty("LIST_TABLE");
			tbl_id = tbl_id == null ? null : TrackingInfoConvertor.enc_LIST_TABLE(tbl_id.toString());

			member_id = INFO_MAP1.get("enc_mid");
			send_type = INFO_MAP1.get("enc_s_type");
		}

		String from_name = this.FROM_NAME;
		String from_email = this.FROM_EMAIL;
		String to_name = this.TO_NAME;
		String to_email = this.TO_EMAIL;
		String subject = this.SUBJECT;

		String TEST_ATTACH_HEADER = prop.getProperty("TEST_ATTACH_HEADER");
		if (TEST_ATTACH_HEADER != null) {
			// This reads the SUBJECT field, so a null subject fails here when TEST_ATTACH_HEADER
			// is set. The suffix is subject to the substitutions below.
			subject = SUBJECT.concat(TEST_ATTACH_HEADER); // 따로 인코딩하지 않고 붙인다
		}
		// Taken before substitution. It is written unconditionally at the end, empty until
		// setEtcHeader is called.
		String etc_header_string = this.ETC_HEADER_STRING;

		StringBuffer buffer = new StringBuffer(128);

		// ${~}
		if (firstInfo != null) {
			// ${...} codes are replaced first and @{...} second. A value coming from firstInfo
			// that contains @{...} is therefore expanded again by secondInfo.
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, from_name, firstInfo, "${", "}", false, false);
			from_name = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, from_email, firstInfo, "${", "}", false, false);
			from_email = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, to_name, firstInfo, "${", "}", false, false);
			to_name = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, to_email, firstInfo, "${", "}", false, false);
			to_email = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, subject, firstInfo, "${", "}", false, false);
			subject = buffer.toString();
		}

		// @{~}
		if (secondInfo != null) {
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, from_name, secondInfo, "@{", "}", false, false);
			from_name = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, from_email, secondInfo, "@{", "}", false, false);
			from_email = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, to_name, secondInfo, "@{", "}", false, false);
			to_name = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, to_email, secondInfo, "@{", "}", false, false);
			to_email = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, subject, secondInfo, "@{", "}", false, false);
			subject = buffer.toString();
		}

		// Etc Header 는 줄 단위로 치환한다
		if (etc_header_string != null && etc_header_string.length() > 0 && (firstInfo != null || secondInfo != null)) {
			// Substitution runs per line so each substituted line can be stripped of CR/LF. A
			// value containing a line break then cannot start a new header line.
			StringBuffer headerBuffer = new StringBuffer(etc_header_string.length() + 64);
			String[] headerLines = etc_header_string.split("\r\n");
			for (int i = 0; i < headerLines.length; i++) {
				String line = headerLines[i];
				if (firstInfo != null) {
					buffer.setLength(0);
					StringConvertUtil.ConvertString(buffer, line, firstInfo, "${", "}", false, false);
					line = buffer.toString();
				}
				if (secondInfo != null) {
					buffer.setLength(0);
					StringConvertUtil.ConvertString(buffer, line, secondInfo, "@{", "}", false, false);
					line = buffer.toString();
				}
				headerBuffer.append(stripLineBreaks(line)).append("\r\n");
			}
			etc_header_string = headerBuffer.toString();
		}

		// Stripping runs after substitution for the same reason: substituted names, addresses and
		// subject must stay on one header line.
		from_name = stripLineBreaks(from_name);
		from_email = stripLineBreaks(from_email);
		to_name = stripLineBreaks(to_name);
		to_email = stripLineBreaks(to_email);
		subject = stripLineBreaks(subject);

		// write From, To
		tmpOutStream.write("From: \"".getBytes(HEADER_BASE_CHAR_SET));
		// With encoding on, the display names are MIME-encoded through MimeConvertor. Otherwise
		// they are written as raw bytes in the base charset.
		if (HEADER_ENCODE) {
			MimeConvertor.putHeaderToStream(tmpOutStream, from_name, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, (short)1);
		}
		else {
			tmpOutStream.write(from_name.getBytes(HEADER_BASE_CHAR_SET));
		}
		tmpOutStream.write("\" <".getBytes());
		tmpOutStream.write(from_email.getBytes());
		tmpOutStream.write(">\r\n".getBytes());

		tmpOutStream.write("To: \"".getBytes());
		if (HEADER_ENCODE) {
			MimeConvertor.putHeaderToStream(tmpOutStream, to_name, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, (short)1);
		}
		else {
			tmpOutStream.write(to_name.getBytes(HEADER_BASE_CHAR_SET));
		}
		tmpOutStream.write("\" <".getBytes());
		tmpOutStream.write(to_email.getBytes());
		tmpOutStream.write(">\r\n".getBytes());

		// reply-to
		tmpOutStream.write("Reply-to: <".getBytes());
		// Reply-to defaults to the substituted sender address when REPLY_TO is absent.
		tmpOutStream.write(prop.getProperty("REPLY_TO", from_email).getBytes());
		tmpOutStream.write(">\r\n".getBytes());

		// write SUBJECT
		tmpOutStream.write("Subject: ".getBytes(HEADER_BASE_CHAR_SET));
		// The subject goes through MimeConvertor whether or not HEADER_ENCODE is set; the flag is
		// passed on to it.
		MimeConvertor.putSubjectToStream(tmpOutStream, subject, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, HEADER_ENCODE);
		tmpOutStream.write("\r\n".getBytes());

		// write Mail Header Date Field
		tmpOutStream.write("Date: ".getBytes());
		tmpOutStream.write(Cal.getHeaderDate().getBytes());
		tmpOutStream.write("\r\n".getBytes());

		// The sending thread's name is recorded so a mail can be traced to the worker that built
		// it.
		tmpOutStream.write("X-WORKER_ID: <".getBytes());
		tmpOutStream.write(Thread.currentThread().getName().getBytes());
		tmpOutStream.write(">\r\n".getBytes());

		if (mail_id != null) {
			tmpOutStream.write("X-MAIL_ID: <".getBytes());
			tmpOutStream.write(mail_id.toString().getBytes());
			tmpOutStream.write(">\r\n".getBytes());
		}

		if (member_id != null) {
			tmpOutStream.write("X-MEMBER_ID: <".getBytes());
			// Only the member id is encoded in the header charset; the other tracking values use
			// the platform default.
			tmpOutStream.write(member_id.toString().getBytes(HEADER_BASE_CHAR_SET));
			tmpOutStream.write(">\r\n".getBytes());
		}

		if (send_type != null) {
			tmpOutStream.write("X-SEND_TYPE: <".getBytes());
			tmpOutStream.write(send_type.toString().getBytes());
			tmpOutStream.write(">\r\n".getBytes());
		}

		if (tbl_id != null) {
			tmpOutStream.write("X-LIST_TABLE: <".getBytes());
			tmpOutStream.write(tbl_id.toString().getBytes());
			tmpOutStream.write(">\r\n".getBytes());
		}

		// write Etc Header String
		tmpOutStream.write(etc_header_string.getBytes());
	}

	/** Header 값에서 줄바꿈 문자를 제거한다 */
	private static String stripLineBreaks(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "").replace("\n", "");
	}

	/** 파일 Boundary String 만들기 */
	protected String getBoundaryString() {
		return "_nextpart_" + Cal.getBoundaryDate() + "."
				+ System.currentTimeMillis();
	}

	/**
	 * SpoolTable 에 저장된 메일본문 정보에 파일로 저장할 본문을 반환한다 <br>
	 * (BASE64 로 인코딩)<br>
	 * @param info
	 *            Object
	 * @param prop
	 *            Properties
	 * @throws Exception
	 */
	@Override
	public String getPreViewMailBody(Object info1, Object info2, Properties prop) throws Exception {
		// Only the first message is rendered, with null schedule info, and the result is
		// Base64-encoded. This fails when no message has been added.
		String content = ((Message) myMessages.get(0)).getStringMessage(info1, info2, null);
		return BASE64.encode(content);
	}

	/**
	 * SpoolTable 에 저장된 메일본문 정보에 파일로 저장할 본문을 반환한다 <br>
	 * (인코딩하지 않은 본문)<br>
	 * @param info
	 *            Object
	 * @param prop
	 *            Properties
	 * @throws Exception
	 */
	@Override
	public String getSpoolPrev(Object info1, Object info2, Properties prop) throws Exception {
		// Same as the preview, but the first message's text is returned without encoding.
		String content = ((Message) myMessages.get(0)).getStringMessage(info1, info2, null);
		return content;
	}

	@Override
	protected void finalize() throws Throwable {
	}

}
