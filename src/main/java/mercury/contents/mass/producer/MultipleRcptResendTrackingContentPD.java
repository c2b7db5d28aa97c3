/*
 * Bulk tracking producer variant that sets CONTENT_INFO_UPDATE_FLAG to N, so link parsing skips
 * deleting and storing link info, and that leaves deleteTrackingInfo(eMsStatement) empty.
 */
package mercury.contents.mass.producer;

import java.util.Properties;

import pluto.db.eMsStatement;

public class MultipleRcptResendTrackingContentPD extends MultipleRcptTrackingContentPD {
    protected void initProperty(Properties info) throws Exception {
        super.initProperty(info);

        this.SCHEDULE_INFO.setProperty("CONTENT_INFO_UPDATE_FLAG", "N");
    }

    protected void deleteTrackingInfo(eMsStatement pstmt) throws Exception {
    }
}
