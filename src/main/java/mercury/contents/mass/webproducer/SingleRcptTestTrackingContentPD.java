package mercury.contents.mass.webproducer;

import java.util.Properties;

import mercury.contents.common.util.TrackingInfoConvertor;

/**
 * Test ID Processor for Single Recipient Test Job
 *
 * <p>
 * <B>Overview</B><br>
 *	This class builds the test tracking url from
 * LIST TABLE, MAIL ID and CLOSE in pre-defined format.
 * </p>
 *
 */
public class SingleRcptTestTrackingContentPD extends SingleRcptTrackingContentPD {

	@Override
	protected void initProperty(Properties info) throws Exception {
		super.initProperty(info);
		// The URL is TRACKING_URL, then the list table, mail id and close date, each encoded and
		// followed by "&".
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		TMP_BUFFER.setLength(0); TMP_BUFFER.append(TRACKING_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
		TMP_BUFFER.append("&");
		instance_TRACKING_URL = TMP_BUFFER.toString();
		setName(POST_ID + "_WindForceTestTrackingContentPD");
		// The work file id and the name are both derived from POST_ID, and the test suffix marks
		// them as test output.
		WORK_FILE_ID = POST_ID + "_o_test";
	}
	
}
