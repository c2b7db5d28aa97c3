/*
 * Turns one schedule's raw content into a ready-to-send message and, for tracked HTML, rewrites
 * links and adds an open-tracking image. The static block loads the link-insert query, the store
 * directory and the base tracking URL once per class. initProperty must run first: it derives
 * POST_ID, WORK_FILE_ID and INSTANCE_TR_URL, which the content and link steps read.
 * execute_ContentProcess strips mapping images and may call execute_ContentTrackingParsing, which
 * stores the tracked links through StoreTrackingInfoToDB. execute_createContentInfo builds the
 * parser, message and mail body, writes attachment paths into SCHEDULE_INFO and packs everything
 * into SEND_CONTENT_INFO.
 */
package mercury.contents.auto.producer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;
import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class SmsBasicContentPD extends CommonContentPD {
    private static final Logger log = LoggerFactory.getLogger(SmsBasicContentPD.class); 

    /** <p>컨텐츠 저장 루트 디렉토리 경로</p>*/
    protected static String CONTENT_STORE_DIRECTORY = null;

    /** <p>기본 트래킹 URL 포멧</p>*/
    protected static String TR_URL = null;

    /** <p>링크 트래킹 정보 INSERT 쿼리</p>*/
    protected static String QUERY_INSERT_LINK_INFO = null;

    /** <p>메일마다 빌드된 트래킹 URL </p> */
    protected String INSTANCE_TR_URL = null;

    /**
     * 링크 트래킹 정보 INSERT 쿼리, 컨텐츠 저장경로, 트래킹 URL을 설정한다.
     */
    static {
        // Any exception in these lookups is logged by its message alone and ends the process with
        // status 1, so the class never finishes loading in a half-configured state.
        try {

            QUERY_INSERT_LINK_INFO = SqlManager.getQuery("COMMON", "QUERY_INSERT_LINK_INFO");

            CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");

            // The ${enc_mid} and ${enc_s_type} placeholders are not replaced anywhere in this
            // class; they stay literal in every URL built from TR_URL.
            TR_URL = eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&");

        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * <p>실제 서버에 컨텐츠를 구성하기 위해 이용되는 임시 동적 정보를 구성한다.</p>
     *
     * <pre>
     *  WORK_FILE_ID - POST_ID 에 "_real" + "_" + "일련 일자" 형식으로 구성
     * </pre>
     */
    @Override
    protected  void initProperty(Properties prop) throws Exception {
        DefaultContentPDProperty: {

            super.initProperty(prop);

            POST_ID = SCHEDULE_INFO.getProperty("POST_ID");

            setName(POST_ID + " 's SmsBasicContentPD" );

            // With POST_ID "P100" this gives "P100_real_" followed by the value of
            // Cal.getSerialDate().
            WORK_FILE_ID = new StringBuffer(POST_ID).append("_real_").append(Cal.getSerialDate()).toString();
        }

        UniqInstanceProperty: {

            /*****************************************************/
            /******************Link Tracking Info*****************/
            /*****************************************************/

            TMP_BUFFER.setLength(0);
            // TR_URL already ends with '&', so the encoded list table follows it directly; the
            // mail id, server id and close date are then joined with '&'. The shared TMP_BUFFER
            // was emptied just above, so nothing from earlier use leaks in.
            TMP_BUFFER.append(TR_URL);
            TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
            TMP_BUFFER.append("&");
            TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
            TMP_BUFFER.append("&");
            TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
            TMP_BUFFER.append("&");
            // Without a CLOSE_DATE in the schedule, the date from Cal.getAddDayDate(7) is encoded
            // instead.
            TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE",Cal.getAddDayDate(7))));

            // Kept per instance because each tracking URL and the open image extend it; the
            // attachment query that follows is built by filling its ${...} placeholders from
            // SCHEDULE_INFO.
            INSTANCE_TR_URL = TMP_BUFFER.toString();

            /*****************************************************/
            /*******************Parsing Property******************/
            /*****************************************************/

            instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(
                    SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"),
                    SCHEDULE_INFO,
                    "${",
                    "}"
            );

        }
    }

    /**
     *  오픈 확인 용 Dummy Image를 삽입한 후 필요한 링크 트래킹 로직을 수행 후
     *  최종 결과물을 반환한다.
     */
    @Override
    protected String execute_ContentProcess(String source) throws Exception {

        if(log.isDebugEnabled()) log.debug("src=>{}", source);

        String strip_img_source = null;

        UniqInstanceProperty: {
            // Every later step, including tracking, works on this stripped text rather than on the
            // original source.
            strip_img_source =  MappingImgStripper.process(source);
        }

        if(log.isDebugEnabled()) log.debug("result=>{}", source);

        /** Final Out put */
        InsertTrackingInfo: {

            /** 링크 트래킹 및 오픈 정보 삽입 */
            if( SCHEDULE_INFO.getProperty("TRACKING_YN", "N").equalsIgnoreCase("Y")
                    && SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T").equalsIgnoreCase("H")){

                // Tracking runs only when TRACKING_YN is Y and CONTENT_TYPE is H, both
                // case-insensitive; because the defaults are N and T, a schedule missing either
                // property gets the stripped text back unchanged.
                StringBuffer buffer = null;

                try{
                    buffer = new StringBuffer(1024 ) ;
                    // The new buffer is only scratch space for each link's tracking URL; the
                    // rewritten document itself is assembled in TMP_BUFFER.
                    strip_img_source = execute_ContentTrackingParsing(strip_img_source, buffer);
                }finally {
                    buffer = null;
                }
            }

        } // InsertTrackingInfo


        return strip_img_source;
    }

    @Override
    protected String getMappingHeader() throws Exception {
        // When MAPPINGHEADER is missing a single space is returned; execute_createContentInfo
        // passes this value to SEND_CONTENT_INFO.
        return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");
    }

    /**
     * <p>Message 로직에 따라 실제 메일로 발송될 컨텐츠를 생성하는 역활을 담당한다.</p>
     *
     * <ul>
     * 	<li>Message 레이어 필요한 각각의 인스턴스를 생성한다.</li>
     *  <li>인스턴스의 초기화 부분을 담당한다.</li>
     *  <li>실질적으로 발송될 메일의 형식을 구성한다. </li>
     *  <li>첨부 파일 정보를 스케줄 정보에 설정한다.</li>
     * </ul>
     */
    @Override
    protected void execute_createContentInfo() throws Exception {

        UniqInstanceProperty: {

            // send_type and send_state select the implementations InstanceFactory returns for
            // codes 1, 2 and 3, cast below to BodyParser, Message and MailBody.
            String send_type = SCHEDULE_INFO.getProperty("SEND_TYPE");
            String send_state = SCHEDULE_INFO.getProperty("SEND_STATE");
            String mail_enc_type = SCHEDULE_INFO.getProperty("MAIL_ENC_TYPE", "");
            String header_mime_char_set = SCHEDULE_INFO.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);

            /************************ Message Layer *************************/
            Short nMailEncType = mail_enc_type.equals("") ? new Short(eMsLocale.MAIL_ENC_TYPE) : new Short(mail_enc_type);

            // The encoding type above falls back to eMsLocale.MAIL_ENC_TYPE only when
            // MAIL_ENC_TYPE is empty; a non-numeric value makes the Short constructor throw
            // NumberFormatException.
            BodyParser __BODY_PARSER__    = (BodyParser)    InstanceFactory.getInstance(send_type, send_state, (short) 1);
            __BODY_PARSER__.setContents(SCHEDULE_INFO.getProperty("CONTENT"));

            Message myMessage =  (Message) InstanceFactory.getInstance(send_type, send_state, (short) 2);

            // The message carries the parser that holds the raw CONTENT, not the tracked output of
            // execute_ContentProcess.
            myMessage.setContent(__BODY_PARSER__);

            /**컨텐트 타입 설정 */
            if( SCHEDULE_INFO.getProperty("CONTENT_TYPE", "H").equals("H")){

                // Here CONTENT_TYPE defaults to "H" and is compared case-sensitively, unlike
                // execute_ContentProcess; a missing value gives type 2 here but no tracking there,
                // and "h" gives type 1 here but tracking there.
                myMessage.setContentType(new Short((short) 2));

            } else {

                myMessage.setContentType(new Short((short) 1));
            }
            /** Set Message attribute */

            myMessage.setCharSet(header_mime_char_set.equals("") ? eMsLocale.MAIL_MIME_CHAR_SET : header_mime_char_set);
            // The character set above uses eMsLocale.MAIL_MIME_CHAR_SET only when
            // HEADER_MIME_CHAR_SET is present but empty; when it is absent,
            // eMsLocale.HEADER_MIME_CHAR_SET is used.
            myMessage.setContentEncoding(nMailEncType);
            myMessage.setMessageID(POST_ID);

            /**All Defined Mail Body Info*/

            MailBody __MAILBODY__         = (MailBody)      InstanceFactory.getInstance(send_type, send_state, (short) 3);

            // The sender number goes into the from-email field; TO_EMAIL and TO_NAME default to
            // the literal placeholders ${TMS_M_TOKEN} and ${TMS_M_NAME}.
            __MAILBODY__.setFromEmail(SCHEDULE_INFO.getProperty("FROM_NUMBER"));
            __MAILBODY__.setFromName(SCHEDULE_INFO.getProperty("FROM_NAME"));
            __MAILBODY__.setToEmail(SCHEDULE_INFO.getProperty("TO_EMAIL", "${TMS_M_TOKEN}"));
            __MAILBODY__.setToName(SCHEDULE_INFO.getProperty("TO_NAME", "${TMS_M_NAME}"));

            __MAILBODY__.setSubject(SCHEDULE_INFO.getProperty("SUBJECT"));

            __MAILBODY__.setEtcHeader(eMsLocale.DEFAULT_HEADER);
            __MAILBODY__.setMessage(myMessage);

            /**********************************************************/

            if (eMsLocale.ATTACH_LOGIC_EXECUTE_FLAG) {

        		// Attachments are looked up only when the global attach flag is on and
        		// initProperty produced a query.
        		if(instance_ATTACH_CONTENT_SELECT_QUERY != null) {

        			// The connection is refreshed before a statement is taken from it.
        			refreshDBConnection();

        	        eMsStatement stmt = null;
        	        eMsResultSet rs = null;

        			try {
        				stmt = EMS_CONNECTION.createStatement();
        				rs = stmt.executeQuery(instance_ATTACH_CONTENT_SELECT_QUERY);
        				Properties prop = new Properties();
        				int file_cnt = 0;

        				// Rows are numbered from 1, so two rows give MMS_ATTACH_PATH_1 and
        				// MMS_ATTACH_PATH_2 with MMS_ATTACH_CNT "2"; no rows still set the count
        				// to "0". The same Properties object is refilled on each row.
        				while(rs.next()) {

        				    file_cnt++;

							rs.putToMap(prop, false);

							String aAttachFileUrl = prop.getProperty("ATTACH_FILE");

							SCHEDULE_INFO.setProperty("MMS_ATTACH_PATH_" + file_cnt, aAttachFileUrl);
        				}
        				SCHEDULE_INFO.setProperty("MMS_ATTACH_CNT", Integer.toString(file_cnt));

        			} finally {
	                    // The statement goes back to the connection through recycleStatement; the
	                    // result set is closed afterwards, and any error from that close is
	                    // ignored.
	                    EMS_CONNECTION.recycleStatement(stmt);

	                    if ( rs!=null ) {
							try {
								rs.close();
							} catch (Exception e) {}
	                    }
        			}
        		}
    		}

            // Built last so the schedule info it holds already includes the attachment properties
            // written above.
            SEND_CONTENT_INFO = new ContentInfo();
            /**컨텐츠 식별자 설정 */
            SEND_CONTENT_INFO.setID(POST_ID);
            /**스케줄 정보 설정*/
            SEND_CONTENT_INFO.setScheduleInfo(SCHEDULE_INFO);
            /** 엔코딩 관련 맵핑 헤더 값 설정 */
            SEND_CONTENT_INFO.setMappingHeader(getMappingHeader());

            SEND_CONTENT_INFO.setMailBody(__MAILBODY__);
            /** 리턴 패스 */
            SEND_CONTENT_INFO.setReturnPath(SCHEDULE_INFO.getProperty("RETURN_PATH"));
            /** Send Type */
            SEND_CONTENT_INFO.setSendType(SCHEDULE_INFO.getProperty("SEND_TYPE"));
            /**********************************************************/
        }
    }


    /**
     * <p>Link 트래킹을 수행한다.</p>
     *
     * @param source
     * 		Target Input String
     * @param tmpBuffer
     * 		임시 버퍼
     **/
    protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer)  throws Exception {

        /** BodyParser 에서 변환된 문자열을 복사한다.*/
        String __FINAL_OUTPUT__ = source;

        /** 1.PARSE LINK */

        if( SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")) {
            /** LINK PARSER */
            LinkParser __LINK_PARSER__ = new LinkParser();
            /** Parsing */
            __LINK_PARSER__.parse(__FINAL_OUTPUT__);

            // Reached only when CLICK_YN is Y. The LinkParser is also a List of parsed pieces,
            // which is later passed to StoreTrackingInfoToDB.
            LinkContent __LINK_CONTENT__ = null;
            Object  __LINK_ELEMENT__  = null;
            // TMP_BUFFER is emptied here and the document is rebuilt piece by piece in its
            // original order.
            TMP_BUFFER.setLength(0);

            // Each piece is written back, but only LinkContent entries whose URL starts with
            // "http" stay in the parser; all others are removed, so the list ends up holding only
            // tracked links.
            for(Iterator __ITERATOR__ = __LINK_PARSER__.iterator(); __ITERATOR__.hasNext();) {

                /***********************************************************/
                /** LINK TRACKING LAYER */
                __LINK_ELEMENT__ = __ITERATOR__.next();

                if ( (__LINK_ELEMENT__ instanceof LinkContent) ){

                    __LINK_CONTENT__ = (LinkContent) __LINK_ELEMENT__;

                    // The prefix test also accepts https; links such as mailto or relative paths
                    // are copied unchanged and never recorded.
                    if( __LINK_CONTENT__.getUrl().startsWith("http")){

                        // The result is INSTANCE_TR_URL, then "&" and the encoded kind C, then "&"
                        // and the encoded link id, then "&URL=" and the original URL appended
                        // without encoding.
                        tmpBuffer.setLength(0);

                        tmpBuffer.append(INSTANCE_TR_URL);
                        tmpBuffer.append("&");
                        tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
                        tmpBuffer.append("&");
                        tmpBuffer.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));

                        tmpBuffer.append("&URL=");
                        tmpBuffer.append(__LINK_CONTENT__.getUrl());

                        // getLinkConvert gives back the link's markup with the tracking URL in
                        // place of the original.
                        TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));

                    } else {

                        TMP_BUFFER.append(__LINK_ELEMENT__.toString());
                        __ITERATOR__.remove();
                    }

                } else {

                    TMP_BUFFER.append(__LINK_ELEMENT__.toString());
                    __ITERATOR__.remove();
                }
            }

            __FINAL_OUTPUT__ = TMP_BUFFER.toString();

            // Only the http links left in the parser are stored; the parser is cleared after the
            // insert.
            StoreTrackingInfoToDB(__LINK_PARSER__);

            __LINK_PARSER__.clear();
        }

        /**  첫 번째 BODY 종료 TAG 이전에 위치시킨다. */
        String head = null;
        String tail = null;
        // Lowercasing makes the search match </BODY as well. In "<html><body>hi</body></html>" the
        // index is 14, giving head "<html><body>hi" and tail "</body></html>".
        int idxBodyEnd = __FINAL_OUTPUT__.toLowerCase().indexOf("</body");

        // An index of 0 is handled like no match, so the image is then appended at the very end.
        if( idxBodyEnd > 0) {
            head = __FINAL_OUTPUT__.substring(0, idxBodyEnd);
            tail = __FINAL_OUTPUT__.substring(idxBodyEnd);
        } else {
            head = __FINAL_OUTPUT__;
            tail = "";
        }

        /** 2.INSERT OPEN INFO */

        TMP_BUFFER.setLength(0);

        TMP_BUFFER.append(head);

        // The open image is added even when CLICK_YN is N; its src is INSTANCE_TR_URL followed by
        // "&" and the encoded kind O, inside a hidden div.
        TMP_BUFFER.append("<div style=\"display:none\">");

        TMP_BUFFER.append("<IMG width=0 height=0 src=\"");
        TMP_BUFFER.append(INSTANCE_TR_URL);
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));
        TMP_BUFFER.append("\">");

        TMP_BUFFER.append("</div>");

        TMP_BUFFER.append(tail);

        return TMP_BUFFER.toString();
    }

    /**
     * Each element is cast to LinkContent, so the list must hold nothing else, which the removals
     * in execute_ContentTrackingParsing ensure.
     */
    protected void StoreTrackingInfoToDB(List __LINK_INFOS__) throws Exception {
        /** DB 연결 갱신 */
        refreshDBConnection();

        eMsPreparedStatement __PS_INSERT_LINK_INFO__ = null;

        try {

            // The ${...} placeholders in the query are filled from the Properties given to each
            // executeUpdate.
            __PS_INSERT_LINK_INFO__ = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO, "${", "}");
            __PS_INSERT_LINK_INFO__.connectTo(EMS_CONNECTION);

            LinkContent    __LINK_CONTENT__ = null;
            String __TMP_CONTENT__  = null;
            Properties       __LINK_UPDATE_PROPERTIES__ = new Properties();
            // A copy of SCHEDULE_INFO is used so CLICK_ID, CLICK_DESC and LINK_URL never reach the
            // schedule; the three keys are overwritten for each link.
            __LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);

            for(Iterator __ITERATOR__ = __LINK_INFOS__.iterator(); __ITERATOR__.hasNext();) {

                __LINK_CONTENT__    = (LinkContent) __ITERATOR__.next();
                __TMP_CONTENT__ = __LINK_CONTENT__.getContent();

                /** 링크 설명 길이 제한 */
                if(__TMP_CONTENT__.length() > eMsLocale.LINK_LENGTH_LIMIT){
                    // If the limit were 100, a 150-character description would be stored as its
                    // first 100 characters.
                    __TMP_CONTENT__ = __TMP_CONTENT__.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
                }

                __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID", __LINK_CONTENT__.getID());
                __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC", __TMP_CONTENT__);
                __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL", __LINK_CONTENT__.getUrl());

                if(log.isDebugEnabled()) log.debug("ID: " +  __LINK_CONTENT__.getID());
                if(log.isDebugEnabled()) log.debug("Content: " + __TMP_CONTENT__);
                if(log.isDebugEnabled()) log.debug("URL:  " + __LINK_CONTENT__.getUrl());

                try{

                    // A SQLException on one link is logged and the loop goes on with the next; any
                    // other exception ends the method.
                    __PS_INSERT_LINK_INFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);

                } catch (SQLException e) {
                	log.error(this.getName() + e);
                }
            }


        } catch(Exception e){
            throw e;
        } catch(Throwable e){
            // Throwables that are not Exceptions are rethrown as an Exception that carries only
            // their toString text.
            throw new Exception(e.toString());
        } finally {
            // If the statement was never created, the close fails on null and that error is
            // swallowed here.
            try {__PS_INSERT_LINK_INFO__.close();} catch(Exception e){}
        }
    }
}
