/*
 * Rewrites the HTML body of one mail send schedule so that clicks, opens and read duration can be
 * tracked, and records the tracked links and research items in the database. initProperty builds a
 * per-schedule tracking URL prefix from the statically loaded configuration.
 * execute_ContentProcess strips mapping images and, for tracked HTML content, calls
 * execute_ContentTrackingParsing. That method routes http links through the tracker, replaces the
 * stored link rows (delete, then insert and update), applies a poll or research modifier, and adds
 * open and duration tags before </body. The instance buffer TMP_BUFFER is shared by these steps,
 * so each step copies its result out before the next step resets the buffer.
 */
package mercury.contents.mass.webproducer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.research.ResearchMetaData;
import mercury.contents.mass.research.ResearchModifier;
import mercury.contents.mass.webpoll.WebPollModifier;
import mercury.contents.mass.webresearch.WebResearchMetaData;
import mercury.contents.mass.webresearch.WebResearchModifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * <p>Title: SingleRcptTracingContentProducer</p>
 * <p>Description: 메일 발송 스케쥴별 Tracking Infomation을 처리 한다.(Con
 * tent 내용,변수가 있으며 적용매 규칙이 틀리다.)</p>
 */
public class SingleRcptTrackingContentPD extends CommonContentPD {
    private static final Logger log = LoggerFactory.getLogger(SingleRcptTrackingContentPD.class);

    /**
     * SQL texts from the WINDFORCE_TR_INFO_PROCESS group, loaded once in the static block below;
     * if a lookup throws, the failure is only logged and the queries not yet loaded stay null.
     */
    protected static String QUERY_INSERT_LINKINFO = null;
    protected static String QUERY_UPDATE_LINKINFO = null;
    protected static String QUERY_INSERT_RESEARCH_INFO = null;
    protected static String QUERY_DELETE_TRACKING_INFO = null;
    protected static String QUERY_UPDATE_RESEARCH_CONTENT_PATTERN = null;
    protected static String QUERY_SELECT_POLLHTML_INFO = null;


    /**
     * Class-wide tracking endpoint: the tracking.url property followed by a fixed query string
     * whose ${...} placeholders this class does not fill in; initProperty extends it per schedule.
     */
    protected static String TRACKING_URL = null;
    /**
     * Read once from alpha2.tracking.url; this class never appends its text to links, it only
     * tests whether it is non-empty.
     */
    protected static String ALPHA2_TRACKING_URL = null;
    public static String DEFAULT_SINGLE_MAPPING_HEADER = null;
    /**
     * Per-schedule tracking prefix built in initProperty; it ends in '&' so that a kind parameter
     * can be appended directly.
     */
    protected String instance_TRACKING_URL = null;
    /**
     * Extra query text appended to each original link URL when it is non-null; this class never
     * assigns it.
     */
    protected String instance_ADD_URL_STRING = null;

    static{
        // An exception here skips the remaining query lookups, but the property reads after the
        // try block still run.
        try{
            QUERY_INSERT_LINKINFO = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_INSERT_LINKINFO");
            QUERY_UPDATE_LINKINFO = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_UPDATE_LINKINFO");
            QUERY_INSERT_RESEARCH_INFO = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_INSERT_RESEARCH_INFO");
            QUERY_UPDATE_RESEARCH_CONTENT_PATTERN = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_UPDATE_RESEARCH_CONTENT_PATTERN");
            QUERY_DELETE_TRACKING_INFO = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_DELETE_TRACKING_INFO");
            QUERY_SELECT_POLLHTML_INFO = SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_SELECT_POLLHTML_INFO");
        }catch(Exception e){
            e.printStackTrace();
            log.error(e.getMessage());
        }

        DEFAULT_SINGLE_MAPPING_HEADER = eMsSystem.getProperty("default.single.mapping.header");
        // The tracking.url property must be present, because concat is called on it.
        TRACKING_URL = eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&p_id=${real_p_id}&m_id=${m_id}&s_tp=${s_type}&");
		ALPHA2_TRACKING_URL = eMsSystem.getProperty("alpha2.tracking.url");		
    }

    /**
     * initProperty
     *
     * @param info Properties
     * @throws Exception
     * @see mercury.contents.common.producer.CommonContentPD#initProperty(Properties info)
     */
    @Override
    protected void initProperty(Properties info) throws Exception{

        // The parent initialisation runs first; the rest of this method reads SCHEDULE_INFO and
        // writes into the shared TMP_BUFFER.
        super.initProperty(info);

        POST_ID = SCHEDULE_INFO.getProperty("POST_ID");

        setName(POST_ID + "_MassTrackingContentPD");
        // For example, POST_ID 1001 gives '1001_o_real_' followed by the value of
        // Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat("_o_real_").concat(Cal.getSerialDate());

        // Builds TRACKING_URL + encoded list table + '&' + encoded mail id + '&' + encoded close
        // date + '&'. TMP_BUFFER must be cleared first because the content methods also use it.
        TMP_BUFFER.setLength(0);
        TMP_BUFFER.append(TRACKING_URL);
        TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
        TMP_BUFFER.append("&");
        instance_TRACKING_URL = TMP_BUFFER.toString();

        // The attach-content query has its ${...} placeholders replaced from SCHEDULE_INFO here,
        // once per schedule.
        instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(
                SqlManager.getQuery("WINDFORCE_TR_INFO_PROCESS", "QUERY_SELECT_ATTACH_CONTENT"), SCHEDULE_INFO, "${", "}");

    }

    /**
     * execute_ContentProcess
     *
     * @param source String
     * @throws Exception
     * @return String
     * @see mercury.contents.common.producer.CommonContentPD#execute_ContentProcess(String source)
     */
    @Override
    protected String execute_ContentProcess(String source) throws Exception{
        // Mapping images are stripped from every body. Tracking parsing follows only when
        // TRACKING_YN is Y and CONTENT_TYPE is H, both compared case-insensitively. A schedule
        // missing either property (defaults N and T) therefore gets the stripping only.
        if(log.isDebugEnabled()){
            log.debug("src=>{}", source);
        }
        source = MappingImgStripper.process(source);
        if(log.isDebugEnabled()){
            log.debug("result=>{}", source);
        }

        if(SCHEDULE_INFO.getProperty("TRACKING_YN", "N").equalsIgnoreCase("Y")
           && SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T").equalsIgnoreCase("H")){

            StringBuffer tmpBuffer = null;

            try{
                // A fresh 2 KB scratch buffer holds each tracking URL or tag while
                // execute_ContentTrackingParsing assembles the body in TMP_BUFFER.
                tmpBuffer = new StringBuffer(2048);
                source = execute_ContentTrackingParsing(source,tmpBuffer);
            }finally{
                tmpBuffer = null;
            }

        }
        return source;

    }

    /**
     * getMappingHeader
     *
     * @throws Exception
     * @return String
     * @see mercury.contents.common.producer.CommonContentPD#getMappingHeader()
     */
    @Override
    protected String getMappingHeader() throws Exception{
        // The schedule's MAPPINGHEADER is used when present; otherwise the
        // default.single.mapping.header system property is returned.
        return SCHEDULE_INFO.getProperty("MAPPINGHEADER", DEFAULT_SINGLE_MAPPING_HEADER);
    }

    /**
     * execute_ContentTrackingParsing
     * @param source String
     * @param tmpBuffer tmpbuffer
     * @throws Exception
     * @return String
     */
    protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer) throws Exception{

        // Runs three stages in order: link rewriting (when CLICK_YN is Y), then poll or research
        // substitution, then the include and the open and duration tags. Each stage works on the
        // previous stage's source, and the return value is TMP_BUFFER's final text.
        LinkContent __LINK_CONTENT__ = null;
        // Counts every LinkContent the parser returns, http or not; the count is later passed to
        // the poll or research modifier.
        int	   		__LINK_INDEX__ = 0;

        // Unlike the other Y/N flags, this one defaults to Y and is compared case-sensitively, so
        // only an exact 'Y' or a missing property enables the database writes.
        boolean 	TRACKING_INFO_PROCESS = SCHEDULE_INFO.getProperty("CONTENT_INFO_UPDATE_FLAG", "Y").equals("Y");


        if(SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")){
            TMP_BUFFER.setLength(0);

            log.debug("Start Link Parsing");

            LinkParser __LINK_PARSER__ = new LinkParser();
            __LINK_PARSER__.parse(source);
            // addedParam is ALPHA2_TRACKING_URL only when WEB_TRACKING_FLAG is exactly Y. Only its
            // non-emptiness is used, to decide whether the WEBTRACK placeholders are added.
            String addedParam = SCHEDULE_INFO.getProperty("WEB_TRACKING_FLAG","N").equals("Y") ? ALPHA2_TRACKING_URL : "";
            Iterator iter = __LINK_PARSER__.iterator();
            while(iter.hasNext()){

                Object __TMP_CONTENT__ = iter.next();

                if(__TMP_CONTENT__ instanceof LinkContent){
                    __LINK_INDEX__++;
                    __LINK_CONTENT__ = (LinkContent)__TMP_CONTENT__;
                    // Only URLs starting with 'http' are routed through the tracker; all other
                    // links keep their original markup.
                    if(__LINK_CONTENT__.getUrl().startsWith("http")){
                        tmpBuffer.setLength(0);
                        // Tracked URL shape: the prefix, encoded kind C, encoded click id, the
                        // optional WEBTRACK placeholders, the plain c_id, then URL= with the
                        // original address. The original address comes last so that its own query
                        // string stays at the end.
                        tmpBuffer.append(instance_TRACKING_URL);
                        tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
                        tmpBuffer.append("&");
                        tmpBuffer.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
                        if(addedParam.length() > 0) {
							tmpBuffer.append("&WEBTRACK=${FIELD1}${FIELD2}${FIELD3}${FIELD4}");                        
						}
						tmpBuffer.append("&c_id=");    
                        tmpBuffer.append(__LINK_CONTENT__.getID());  
                        tmpBuffer.append("&URL=");    
            			tmpBuffer.append(__LINK_CONTENT__.getUrl());
                                    if(instance_ADD_URL_STRING != null) {
							          if(__LINK_CONTENT__.getUrl().indexOf("?") > 0){
                                        tmpBuffer.append("&");
                                      }else{
                                        tmpBuffer.append("?");
                                      }
                                      tmpBuffer.append(instance_ADD_URL_STRING);
                                    }			
                        // getLinkConvert yields the link markup pointed at the tracking URL;
                        // pieces are appended in parser order, so the body is rebuilt in sequence.
                        TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));
                    }else{
                        TMP_BUFFER.append(__TMP_CONTENT__.toString());
                        // Dropping non-http links and plain content from the parser leaves only
                        // tracked LinkContent entries, so StoreTrackingInfoToDB can cast every
                        // element it receives.
                        iter.remove();
                    }
                }else{
						// Non-link pieces are copied through unchanged and removed from the list
						// for the same reason as non-http links.
						TMP_BUFFER.append(__TMP_CONTENT__.toString());
						iter.remove();
					
                }
            }

            // Copy out the rebuilt body now, because deleteTrackingInfo below resets and refills
            // TMP_BUFFER.
            source = TMP_BUFFER.toString();


            // The delete query runs before the inserts, so any rows it removes are replaced by the
            // links found in this parse.
            if(TRACKING_INFO_PROCESS){
                log.debug("Delete Current Link Info");
                deleteTrackingInfo();

                log.debug("Insert Parsed Link Info");
                StoreTrackingInfoToDB(__LINK_PARSER__);

            }else{
                log.debug("Skip Parsed Link Info");
            }

            log.debug("End Link Parsing");

        }

        // A ${map_link} marker anywhere in the body selects the poll path; otherwise
        // ResearchModifier is tried. Either path runs whether or not CLICK_YN was set.
        if(source.indexOf("${map_link}")>-1){

        log.info("[WEB RESEARCH START!!!!!!!!!!!]");
        WebPollModifier __WEB_POLL_MODIFIER__ = new WebPollModifier(SCHEDULE_INFO);
        WebResearchModifier __WEBRESEARCH_MODIFIER__ = new WebResearchModifier(SCHEDULE_INFO);

        // web poll results only replace the content; nothing is stored in the DB here
        if(__WEB_POLL_MODIFIER__.process(source, __LINK_INDEX__ ++)){
            source = __WEB_POLL_MODIFIER__.getModify();
        }
        log.info("[WEB RESEARCH END!!!!!!!!!!!]");
        }else{

            ResearchModifier __RESEARCH_MODIFIER__ = new ResearchModifier(SCHEDULE_INFO);

            // The post-increment passes the current link count, for example 3 after three
            // LinkContent entries, and then bumps the local counter, which is not read again.
            if(__RESEARCH_MODIFIER__.process(source, __LINK_INDEX__ ++)){
                // Research rows are written only under the same flag as link rows, but the
                // research markup replaces the body either way.
                if(TRACKING_INFO_PROCESS){
                    log.debug("Research data DB update");
                    setResearchInfo(__RESEARCH_MODIFIER__);
                }else{
                    log.debug("JOB_STATUS : " + SCHEDULE_INFO.getProperty("JOB_STATUS", "35"));
                    log.debug("SO DB INSERT SKIP ");
                }
                source = __RESEARCH_MODIFIER__.getModify();
            }
        
        
        }


        log.debug("Research Parsing [END]");

        // prepend the web tracking include, then insert the tracking tags before </body
        TMP_BUFFER.setLength(0);
        // The include text goes before the whole body, so the '</body' position found in source is
        // shifted by the include's length. For example, a 40-character include and '</body' at
        // 1200 give an insertion point of 1240.
        String addedInclude = SCHEDULE_INFO.getProperty("WEB_TRACKING_INCLUDE", "");
        TMP_BUFFER.append(addedInclude);            
        TMP_BUFFER.append(source);
        
        int __BODY_INDEX__ = source.toLowerCase().indexOf("</body");
        if(__BODY_INDEX__ >= 0) __BODY_INDEX__ += addedInclude.length();
        
        // Duration tracking adds a 1x1 iframe that points at the tracker with kind D.
        if(SCHEDULE_INFO.getProperty("DUR_YN", "N").equalsIgnoreCase("Y")){
            tmpBuffer.setLength(0);
            tmpBuffer.append("\r\n<iframe src=\"").append(instance_TRACKING_URL).append(TrackingInfoConvertor.enc_KIND("D"));
            tmpBuffer.append("\" frameborder=\"0\" width=\"1\" height=\"1\"></iframe>\r\n");
            // When no '</body' is found, the index stays -1 and the tag is appended at the end
            // instead.
            if(__BODY_INDEX__ > 0){
                TMP_BUFFER.insert(__BODY_INDEX__, tmpBuffer.toString());
            }else{
                TMP_BUFFER.append(tmpBuffer.toString());
            }
        }

        if(SCHEDULE_INFO.getProperty("OPEN_YN", "N").equalsIgnoreCase("Y")){
            tmpBuffer.setLength(0);
            tmpBuffer.append("<div style=\"display:none\">");
            tmpBuffer.append("<img src=\"");
            tmpBuffer.append(instance_TRACKING_URL);
            tmpBuffer.append(TrackingInfoConvertor.enc_KIND("O"));
            tmpBuffer.append("\" width=1 height=1>");
            tmpBuffer.append("</div>");
            
            // Inserting at the same index as the iframe places this hidden image before the
            // iframe. Without '</body', both tags are appended, with the iframe first.
            if(__BODY_INDEX__ > 0){
                TMP_BUFFER.insert(__BODY_INDEX__, tmpBuffer.toString());
            }else{
                TMP_BUFFER.append(tmpBuffer.toString());
            }
        }


        return TMP_BUFFER.toString();
    }

    /**
     * StoreTrackingInfoToDB
     *
     * @param __LINK_INFOS__ List
     * @throws Exception
     */
    protected void StoreTrackingInfoToDB(List __LINK_INFOS__) throws Exception{
	

        // Expects a list that holds only LinkContent, as execute_ContentTrackingParsing leaves it.
        // Inserts one link row per entry, then runs a single update that carries the collected
        // ids.
        refreshDBConnection();

        eMsPreparedStatement __PS_INSERT_LINKINFO__ = null;
        eMsPreparedStatement __PS_UPDATE_LINKINFO__ = null;
		// Exception Flag
        Exception ex = null;

        try{
            __PS_INSERT_LINKINFO__ = EMS_CONNECTION.prepareStatement(QUERY_INSERT_LINKINFO, "${","}");
            __PS_UPDATE_LINKINFO__ = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_LINKINFO, "${","}");
            LinkContent __LINK_CONTENT__ = null;
            String    __TMP_CONTENT__ = null;
            
            
            
            // One Properties object seeded with the schedule values is reused for every row. Each
            // link overwrites CLICK_ID, CLICK_DESC, LINK_URL and LINK_URL_GUME_YN, so the final
            // update sees the last link's values.
            Properties __LINK_UPDATE_PROPERTIES__ = new Properties();
            
            // ids collected per delimiter type, each wrapped as |id|
            String __GUME_ID_BUFFER_ECPID__ = "";
            String __GUME_ID_BUFFER_HI_PRDID__ = "";
            String __GUME_ID_BUFFER_PLANSEQ__ = "";
            
            
            __LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);

            Iterator __ITERATOR__ = __LINK_INFOS__.iterator();
            while(__ITERATOR__.hasNext()){
                __LINK_CONTENT__ = (LinkContent)__ITERATOR__.next();
                
                    __TMP_CONTENT__ = __LINK_CONTENT__.getContent();
                    // Descriptions longer than eMsLocale.LINK_LENGTH_LIMIT are cut to that many
                    // characters before they are stored.
                    if (__TMP_CONTENT__.length() > eMsLocale.LINK_LENGTH_LIMIT) {
                        __TMP_CONTENT__ = __TMP_CONTENT__.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
                    }
                    
                    __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID", __LINK_CONTENT__.getID());
                    __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC", __TMP_CONTENT__);
                    __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL", __LINK_CONTENT__.getUrl());
                    
                    String Gume_id_value_eshop = null;
                    String Gume_id_value_estore = null;
                    String Gume_id_value_plan = null;
                    String Url = null;
                    
                    int Gume_id_start = 0;

                    // Three configurable delimiters classify the URL; a delimiter counts only when
                    // it is found after the URL's first character.
                    Gume_id_value_eshop = eMsSystem.getProperty("gume.click.delimiter1");
                    Gume_id_value_estore = eMsSystem.getProperty("gume.click.delimiter2");
                    Gume_id_value_plan = eMsSystem.getProperty("gume.click.delimiter3");
                    
                    Url = __LINK_CONTENT__.getUrl();
                    // The checks are ordered, so a URL containing several delimiters is recorded
                    // only under the first one that matches: delimiter1, then delimiter2, then
                    // delimiter3.
                    if(Url.indexOf(Gume_id_value_eshop) <= 0 && Url.indexOf(Gume_id_value_estore) <= 0 && Url.indexOf(Gume_id_value_plan) <= 0 ) {
                        __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL_GUME_YN", "false");
                    }else if(Url.indexOf(Gume_id_value_eshop) > 0 ){                      
                        __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL_GUME_YN", "true");
                        // start of the id value after the delimiter
                        Gume_id_start = Url.indexOf(Gume_id_value_eshop) + Gume_id_value_eshop.length() + 1;
                        if (Url.indexOf("&", Gume_id_start) > 0){
                            __GUME_ID_BUFFER_ECPID__ = __GUME_ID_BUFFER_ECPID__+"|"+Url.substring(Gume_id_start,Url.indexOf("&", Gume_id_start))+"|";
                        }
                        else{
                            __GUME_ID_BUFFER_ECPID__ = __GUME_ID_BUFFER_ECPID__+"|"+Url.substring(Gume_id_start)+"|";
                        }
                        
                    }else if(Url.indexOf(Gume_id_value_estore) > 0 ){                      
                        __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL_GUME_YN", "true");
                        // start of the id value after the delimiter
                        Gume_id_start = Url.indexOf(Gume_id_value_estore) + Gume_id_value_estore.length() + 1;
                        if (Url.indexOf("&", Gume_id_start) > 0){
                            __GUME_ID_BUFFER_HI_PRDID__ = __GUME_ID_BUFFER_HI_PRDID__+"|"+Url.substring(Gume_id_start,Url.indexOf("&", Gume_id_start))+"|";
                        }
                        else{
                            __GUME_ID_BUFFER_HI_PRDID__ = __GUME_ID_BUFFER_HI_PRDID__+"|"+Url.substring(Gume_id_start)+"|";
                        }                          
                    }else if(Url.indexOf(Gume_id_value_plan) > 0){    
                        // This branch marks the link as 'planseq' rather than 'true'.
                        __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL_GUME_YN", "planseq");                    
                        // start of the id value after the delimiter
                        Gume_id_start = Url.indexOf(Gume_id_value_plan) + Gume_id_value_plan.length() + 1;                                     
                        
                        if (Url.indexOf("&", Gume_id_start) > 0){
                            __GUME_ID_BUFFER_PLANSEQ__ = __GUME_ID_BUFFER_PLANSEQ__+"|"+Url.substring(Gume_id_start,Url.indexOf("&", Gume_id_start))+"|";
                        }
                        else{
                            __GUME_ID_BUFFER_PLANSEQ__ = __GUME_ID_BUFFER_PLANSEQ__+"|"+Url.substring(Gume_id_start)+"|";
                        }
                        
                    }       
                
                // A failing insert is logged, and the loop continues with the next link.
                try {     
                    __PS_INSERT_LINKINFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
                    
                } catch (SQLException e) {
                            log.error(getName(), e);
                }
            }            
            // The accumulated lists look like '|42||57|', with one wrapped id per matching link,
            // or are empty strings when no link matched.
            __LINK_UPDATE_PROPERTIES__.setProperty("GUME_ID_ECPID", __GUME_ID_BUFFER_ECPID__);
            __LINK_UPDATE_PROPERTIES__.setProperty("GUME_ID_HI_PRDID", __GUME_ID_BUFFER_HI_PRDID__);
            __LINK_UPDATE_PROPERTIES__.setProperty("GUME_ID_PLANSEQ", __GUME_ID_BUFFER_PLANSEQ__);
                
            try {
                // An SQLException from the single update is logged at info level and does not fail
                // the method.
                __PS_UPDATE_LINKINFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
            
            } catch (SQLException e) {
                log.info(getName(), e);
            }
            
        }catch (Throwable e){
            // Any other failure is kept and rethrown after the statements are closed, as a plain
            // Exception carrying the original's text.
            log.error(getName(), e);
            ex = new Exception(e.toString());
        } finally {
            // Close errors are swallowed so that they cannot replace the saved exception.
            try {
                __PS_INSERT_LINKINFO__.close();
                __PS_UPDATE_LINKINFO__.close();
                
            } catch(Exception e) {}
            if (ex != null){
                throw ex;
            }

        }//end of try-catch-finally
    }


    /**
     * deleteTrackingInfo
     *
     * @throws Exception
     */
    protected void deleteTrackingInfo() throws Exception{
        // Fills the delete query's ${...} placeholders from SCHEDULE_INFO into the shared
        // TMP_BUFFER, discarding whatever that buffer held, and runs the result as a plain
        // statement. The statement is recycled even if execution throws.
        refreshDBConnection();

        eMsStatement stmt = null;
        try{

            stmt = EMS_CONNECTION.createStatement();

            TMP_BUFFER.setLength(0);

            StringConvertUtil.ConvertString(TMP_BUFFER, QUERY_DELETE_TRACKING_INFO, SCHEDULE_INFO, "${", "}", true, false);
            stmt.executeUpdate(TMP_BUFFER.toString());

        }finally{
            EMS_CONNECTION.recycleStatement(stmt);
        }
    }

    /**
     * setResearchInfo
     *
     * @param __RESEARCH_MODIFIER__ List
     * @throws Exception
     */
    protected void setResearchInfo(List __RESEARCH_MODIFIER__) throws Exception{

        // Runs the research content pattern update, then inserts one row per ResearchMetaData on
        // top of the schedule values. Each row carries the click id, the description, the name as
        // Q_NO, the value as ANSWER_B and the type as Q_TYPE. The first failing row stops the loop
        // and is rethrown as a plain Exception holding only the original's text.
        refreshDBConnection();

        eMsPreparedStatement __PS_INSERT_REINFO__ = null;
        eMsStatement stmt = null;

        try{

            stmt = EMS_CONNECTION.createStatement();
            stmt.executeUpdate(QUERY_UPDATE_RESEARCH_CONTENT_PATTERN, SCHEDULE_INFO, "${", "}");

            __PS_INSERT_REINFO__ = EMS_CONNECTION.prepareStatement(QUERY_INSERT_RESEARCH_INFO, "${", "}");

            Properties __RESEARCH_PROPERTIES__ = new Properties();
            __RESEARCH_PROPERTIES__.putAll(SCHEDULE_INFO);

            ResearchMetaData tmp = null;
            Iterator iter = __RESEARCH_MODIFIER__.iterator();
            while(iter.hasNext()){
                tmp = (ResearchMetaData)iter.next();

                __RESEARCH_PROPERTIES__.setProperty("CLICK_ID", tmp.getClickId());
                __RESEARCH_PROPERTIES__.setProperty("CLICK_DESC", tmp.getDesc());
                __RESEARCH_PROPERTIES__.setProperty("Q_NO", tmp.getName());
                __RESEARCH_PROPERTIES__.setProperty("ANSWER_B", tmp.getValue());
                __RESEARCH_PROPERTIES__.setProperty("Q_TYPE", tmp.getType());
                __PS_INSERT_REINFO__.executeUpdate(__RESEARCH_PROPERTIES__);
            }

        }catch(Throwable e){
            throw new Exception(e.toString());
        }finally{
            EMS_CONNECTION.recycleStatement(stmt);
            try {
                __PS_INSERT_REINFO__.close();
            } catch(Exception e) {}
        }
    }


    /**
     * setWebResearchInfo()
     *
     * @param __RESEARCH_MODIFIER__ List of WebResearchMetaData
     * @throws Exception
     */
    protected void setWebResearchInfo(List __RESEARCH_MODIFIER__) throws Exception{

        // Follows the same steps and fills the same columns as setResearchInfo, but reads the list
        // elements as WebResearchMetaData.
        refreshDBConnection();

        eMsPreparedStatement __PS_INSERT_REINFO__ = null;
        eMsStatement stmt = null;

        try{

            stmt = EMS_CONNECTION.createStatement();
            stmt.executeUpdate(QUERY_UPDATE_RESEARCH_CONTENT_PATTERN, SCHEDULE_INFO, "${", "}");

            __PS_INSERT_REINFO__ = EMS_CONNECTION.prepareStatement(QUERY_INSERT_RESEARCH_INFO, "${", "}");

            Properties __RESEARCH_PROPERTIES__ = new Properties();
            __RESEARCH_PROPERTIES__.putAll(SCHEDULE_INFO);

            WebResearchMetaData tmp = null;
            Iterator iter = __RESEARCH_MODIFIER__.iterator();
            while(iter.hasNext()){
                tmp = (WebResearchMetaData)iter.next();

                __RESEARCH_PROPERTIES__.setProperty("CLICK_ID", tmp.getClickId());
                __RESEARCH_PROPERTIES__.setProperty("CLICK_DESC", tmp.getDesc());
                __RESEARCH_PROPERTIES__.setProperty("Q_NO", tmp.getName());
                __RESEARCH_PROPERTIES__.setProperty("ANSWER_B", tmp.getValue());
                __RESEARCH_PROPERTIES__.setProperty("Q_TYPE", tmp.getType());
                __PS_INSERT_REINFO__.executeUpdate(__RESEARCH_PROPERTIES__);
            }

        }catch(Throwable e){
            throw new Exception(e.toString());
        }finally{
            EMS_CONNECTION.recycleStatement(stmt);
            try {
                __PS_INSERT_REINFO__.close();
            } catch(Exception e) {}
        }
    }

}
