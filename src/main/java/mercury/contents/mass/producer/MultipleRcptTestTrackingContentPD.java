/*
 * Test-send variant of the bulk tracking producer. After the parent setup it rebuilds the tracking
 * URL prefix: the mail ID token carries POST_ID, LIST_TABLE and a "_T" suffix, the send type is
 * BULK_TEST, and the work file ID ends in _b_test.
 */
package mercury.contents.mass.producer;

import java.util.Properties;

import mercury.contents.common.util.TrackingInfoConvertor;

public class MultipleRcptTestTrackingContentPD extends
		MultipleRcptTrackingContentPD {
	protected void initProperty(Properties info) throws Exception {
		super.initProperty(info);

		this.POST_ID = this.SCHEDULE_INFO.getProperty("POST_ID");

		this.setName(POST_ID + "_MultipleRcptTestTrackingContentPD");

		this.WORK_FILE_ID = POST_ID + "_b_test";

		this.TMP_BUFFER.setLength(0);
		this.TMP_BUFFER.append(BULK_TRACKING_URL);
		// A missing POST_ID or LIST_TABLE property makes concat throw NullPointerException.
		this.TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(this.POST_ID.concat("_").concat(
				   SCHEDULE_INFO.getProperty("LIST_TABLE")).concat("_T")));
		this.TMP_BUFFER.append("&");
                this.TMP_BUFFER.append(TrackingInfoConvertor
				.enc_CLOSE(this.SCHEDULE_INFO.getProperty("CLOSE_DATE")));
		this.TMP_BUFFER.append("&");
		this.TMP_BUFFER.append(TrackingInfoConvertor
				.enc_SEND_TYPE("BULK_TEST"));
		this.TMP_BUFFER.append("&");

		this.instance_TRACKING_URL = this.TMP_BUFFER.toString();
	}
}
