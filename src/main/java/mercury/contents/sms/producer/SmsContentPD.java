/*
 * Builds the content for one SMS post from a schedule Properties object. The static init loads the
 * default and test mapping generator classes, and it must run before construction, because each
 * constructor copies one of them into the instance. initProperty stores the schedule and POST_ID.
 * process_main then creates the parser, message and body through InstanceFactory, chains them
 * together and records them in a new ContentInfo that getContentInfo returns.
 */
package mercury.contents.sms.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsContentPD extends ContentPD {
	// Debugging을 위한 logger
	private static final Logger log = LoggerFactory
			.getLogger(SmsContentPD.class);
	// mappingline 메시지 생성자 클래스
	protected static Class DEFAULT_MAPPING_GENERATOR_CLASS = null;
	protected static Class TEST_DEFAULT_MAPPING_GENERATOR_CLASS = null;

	public static void init(Object config) throws Exception {
		Properties prop = (Properties) config;
		// Class.forName fails if either property is absent, so both keys are required.
		DEFAULT_MAPPING_GENERATOR_CLASS = Class.forName(prop
				.getProperty("default.mapping.generator.class"));
		TEST_DEFAULT_MAPPING_GENERATOR_CLASS = Class.forName(prop
				.getProperty("test.default.mapping.generator.class"));
	}

	protected Class INSTANCE_DEFAULT_MAPPING_GENERATOR_CLASS = null;

	// 등록된 정보 전달용
	protected ContentInfo SEND_CONTENT_INFO = null;
	// 발송정보 관리
	protected Properties SCHEDULE_INFO = null;
	// 전송ID
	protected String POST_ID = null;

	public SmsContentPD() {
		INSTANCE_DEFAULT_MAPPING_GENERATOR_CLASS = DEFAULT_MAPPING_GENERATOR_CLASS;
	}

	@Override
	public ContentInfo getContentInfo() {
		return SEND_CONTENT_INFO;
	}

	@Override
	protected void initProperty(Properties info) throws Exception {

		this.SCHEDULE_INFO = info;
		this.POST_ID = this.SCHEDULE_INFO.getProperty("POST_ID");
		// A missing POST_ID yields the name "null 's SmsContentPD".
		this.setName(this.POST_ID + " 's SmsContentPD");
	}

	@Override
	public void process_main() throws Exception {
		// Cleared first so that, if any step below throws, getContentInfo returns null rather than
		// the previous post's content.
		SEND_CONTENT_INFO = null;

		if (log.isDebugEnabled()) {
			log.debug(this.getName() + " pass result contents ");
		}

		// 컨텐츠 객체 생성 (1: 파서, 2: 메시지, 3: 메일 본문)
		BodyParser bodyParser = (BodyParser) InstanceFactory
				.getInstance(SCHEDULE_INFO, (short) 1);
		// The parser gets the raw SMS_MSG text before the message wraps it, and the message is
		// filled before the body wraps it.
		bodyParser.setContents(SCHEDULE_INFO.getProperty("SMS_MSG"));
		Message message = (Message) InstanceFactory.getInstance(SCHEDULE_INFO,
				(short) 2);
		message.setContent(bodyParser);
		MailBody mailBody = (MailBody) InstanceFactory.getInstance(
				SCHEDULE_INFO, (short) 3);
		mailBody.setMessage(message);

		// 전송 정보에 컨텐츠를 add한다.
		SEND_CONTENT_INFO = new ContentInfo();
		SEND_CONTENT_INFO.setID(this.POST_ID);
		SEND_CONTENT_INFO.setScheduleInfo(SCHEDULE_INFO);
		SEND_CONTENT_INFO.setMappingHeader(SCHEDULE_INFO
				.getProperty("MAPPINGHEADER"));
		SEND_CONTENT_INFO.setMailBody(mailBody);
		// The CALLBACK number is stored as the return path.
		SEND_CONTENT_INFO.setReturnPath(SCHEDULE_INFO.getProperty("CALLBACK"));
		SEND_CONTENT_INFO.setSendType(SCHEDULE_INFO.getProperty("SEND_TYPE"));

		if (log.isDebugEnabled()) {
			log.debug(this.getName() + " pass regist contensts infomation ");
		}
	}

	/**
	 * The remaining lifecycle hooks do nothing for SMS content.
	 */
	@Override
	protected void initResource() throws Exception {
	}

	@Override
	protected void exec_close() {
	}

	@Override
	protected void initError(Throwable e) {
	}

	@Override
	protected void mainError(Throwable e) {
	}

}
