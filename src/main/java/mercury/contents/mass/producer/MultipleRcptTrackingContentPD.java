/*
 * Rewrites bulk-mail content for tracking. initProperty builds a per-post tracking URL prefix from
 * the configured tracking.url. execute_ContentTrackingParsing uses that prefix to route http links
 * through the tracker and to add a 1x1 duration iframe and an open-tracking image. The schedule
 * properties CLICK_YN, CONTENT_INFO_UPDATE_FLAG, DUR_YN and OPEN_YN switch link rewriting,
 * link-info storage, the iframe and the image respectively. TMP_BUFFER is shared scratch space, so
 * each use resets its length first. initProperty must run before parsing, because it sets
 * instance_TRACKING_URL.
 */
package mercury.contents.mass.producer;

import java.util.Iterator;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.util.LinkContent;
import mercury.contents.mass.webproducer.SingleRcptTrackingContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import mercury.contents.common.util.TrackingInfoConvertor;

public class MultipleRcptTrackingContentPD extends
		SingleRcptTrackingContentPD {
	private static final Logger log = LoggerFactory.getLogger(MultipleRcptTrackingContentPD.class);

	/**
	 * A class-wide base URL ending in "?", so each instance can append its encoded parameters
	 * directly.
	 */
	protected static  String BULK_TRACKING_URL = null;

	static {
		BULK_TRACKING_URL = eMsSystem.getProperty("tracking.url").concat("?");
	}

	protected void initProperty(Properties info) throws Exception {
		super.initProperty(info);

		this.POST_ID = this.SCHEDULE_INFO.getProperty("POST_ID");

		this.setName(POST_ID + "_MulitpleRcptTrackingContentPD");

		this.WORK_FILE_ID = POST_ID + "_b_real";

		// The finished prefix ends in "&", so later code can append the KIND, CID and URL
		// parameters without a separator.
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(BULK_TRACKING_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(this.POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(this.SCHEDULE_INFO
				.getProperty("CLOSE_DATE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor
				.enc_SEND_TYPE("BULK"));
		TMP_BUFFER.append("&");

		this.instance_TRACKING_URL = TMP_BUFFER.toString();
	}

   protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer) throws Exception 
   {
        LinkContent  linkContent = null;
	int    linkIndex = 0;
		
        StringBuffer resultContentBuffer = new StringBuffer(source.length() + 1024);

        // Defaults to Y, so link info is deleted and stored unless the schedule, or a subclass,
        // sets N.
        boolean TRACKING_INFO_PROCESS = 
          this.SCHEDULE_INFO.getProperty("CONTENT_INFO_UPDATE_FLAG", "Y").equals("Y");

        // 1. Link Parsing
        if (this.SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")) {
            // 1.1. Parse Link
            log.debug("Start Link Parsing");
            LinkParser linkParser =  new LinkParser();
            linkParser.parse(source);
    
            // 1.2 Rewrite http links to the tracking url
            Iterator iter = linkParser.iterator();
            Object   tmpContent;
            // Items are written back in parse order. Non-link text and links not starting with
            // "http" are copied unchanged and removed from the parser, so only rewritten links
            // remain for StoreTrackingInfoToDB.
            while (iter.hasNext()) {
                tmpContent = iter.next();
                if (tmpContent instanceof LinkContent) {
                   linkIndex++;
                   linkContent = (LinkContent)tmpContent;
					
                   // Only URLs starting with "http" (https included) are tracked. Anchors, mailto
                   // and relative links pass through unchanged and are dropped from the parser.
                   if (!linkContent.getUrl().startsWith("http")) {
                       resultContentBuffer.append(tmpContent.toString());
                       iter.remove();
                   } else {
                       TMP_BUFFER.setLength(0);
                       TMP_BUFFER.append(this.instance_TRACKING_URL);		  
		   TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("C"));
		   TMP_BUFFER.append("&");
		   // Each rewritten href is the prefix, then a KIND=C token, then a CID token from the
		   // link's own padded ID (link 5 gives 005), then "&URL=" and the original URL unencoded.
		   TMP_BUFFER.append(TrackingInfoConvertor.enc_CID(linkContent.getID()));
		   TMP_BUFFER.append("&URL=");
		   TMP_BUFFER.append(linkContent.getUrl());
				    
		   resultContentBuffer.append(linkContent.getLinkConvert(TMP_BUFFER.toString()));
                   }
                } else {
                    resultContentBuffer.append(tmpContent.toString());
                    iter.remove();
                }
            }
                
            // 1.3 StoreTrackingInfo to DB 
            if (TRACKING_INFO_PROCESS) {
                log.debug("Delete Current Link Info");
                // Runs only after the loop, when the parser holds just the http links that were
                // rewritten.
                this.deleteTrackingInfo();
                    
                log.debug("Insert Parsed Link Info");
                this.StoreTrackingInfoToDB(linkParser);
            } else {
                log.debug("Skip Parsed Link Info");
            }  
	
	    source = resultContentBuffer.toString();
	
            resultContentBuffer =  null;
	    log.debug("End Link Parsing");
        }
		
        // 2. Duration Parsing
        resultContentBuffer = new StringBuffer(source.length() + 1024);
        // Stage 2 starts from the link-rewritten text when CLICK_YN is Y, and otherwise from the
        // original source.
        resultContentBuffer.append(source);

		// The offset is found once, before either insertion, and both tags go in at that same
		// offset. The open image is inserted second, so it ends up before the iframe.
		int bodyIndex = source.toLowerCase().indexOf("</body");

        if (this.SCHEDULE_INFO.getProperty("DUR_YN", "N").equalsIgnoreCase("Y")) 
        {
            TMP_BUFFER.setLength(0);
            TMP_BUFFER.append("\r\n<iframe src=\"");
            TMP_BUFFER.append(this.instance_TRACKING_URL);
			TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("D"));
            TMP_BUFFER.append("\" frameborder=\"0\" width=\"1\" height=\"1\"");
            TMP_BUFFER.append("></iframe>\r\n");

			// When </body> is missing, or sits at offset 0, the markup is appended to the end
			// instead.
			if (bodyIndex > 0) {
				resultContentBuffer.insert(bodyIndex, TMP_BUFFER.toString());
			}else {
				resultContentBuffer.append(TMP_BUFFER.toString());
			}
        }

        // 3. Body 에 image Tag 삽입.  Open Tag를 삽입한다
        if (this.SCHEDULE_INFO.getProperty("OPEN_YN", "N").equalsIgnoreCase("Y")) 
            {
                TMP_BUFFER.setLength(0);
                TMP_BUFFER.append("<img src=\"");
                TMP_BUFFER.append(this.instance_TRACKING_URL);
                TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));
                TMP_BUFFER.append("\" width=1 height=1>");
                if (bodyIndex > 0) {
                    resultContentBuffer.insert(bodyIndex, TMP_BUFFER.toString());
                }else {
                    resultContentBuffer.append(TMP_BUFFER.toString());
                }
            }
        return resultContentBuffer.toString();
    }
}
