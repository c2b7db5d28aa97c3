package mercury.contents.mass.webproducer;

import java.util.Properties;

import pluto.db.eMsStatement;

/**
 * Resend ID Processor for Single Recipient Resend Job
 *
 */
public class SingleRcptResendTrackingContentPD extends SingleRcptTrackingContentPD {
	@Override
	protected void initProperty(Properties info) throws Exception {
		super.initProperty(info);
		// This is set after the parent init, so it replaces any value the parent placed for this
		// flag.
		SCHEDULE_INFO.setProperty("CONTENT_INFO_UPDATE_FLAG", "N"); 
	}

	// existing tracking info is kept on resend
	protected void deleteTrackingInfo(eMsStatement __EMS_EXEC_STATEMENT__) throws Exception {
	}
}
