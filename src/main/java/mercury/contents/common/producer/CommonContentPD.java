/*
 * Turns one schedule's properties into a ready-to-send ContentInfo. initProperty stores the
 * schedule and initResource takes a pooled DB connection. process_main then loads the content body
 * from a URL and, if asked, wraps it in safemail tags and rewrites its tokens. It passes the body
 * to the subclass's execute_ContentProcess, saves the result to a dated file, and builds the mail
 * body with any attachments. Order matters: execute_ContentSave changes the CONTENT property to
 * the saved file's URL, and execute_createContentInfo reads that URL. exec_close returns the
 * connection to the pool.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.BASE64;

public abstract class CommonContentPD extends ContentPD {

	private static final Logger log = LoggerFactory
			.getLogger(CommonContentPD.class);

	/**
	 * Pooled connection kept between calls; it is null when none is held, and only
	 * refreshDBConnection and closeDBConnection change it.
	 */
	protected eMsConnection EMS_CONNECTION  = null;

	/**
	 * This class never assigns WORK_FILE_ID or POST_ID, so they must be set before process_main:
	 * the first names the saved file, the second becomes the message ID, the ContentInfo ID and
	 * the encoded PID in the safemail tag.
	 */
	protected String WORK_FILE_ID         = null;
	protected String POST_ID              = null;

	protected ContentInfo SEND_CONTENT_INFO    = null;

	protected Properties SCHEDULE_INFO         = null;

	/**
	 * Attachments are read only when this query is non-null and
	 * eMsLocale.ATTACH_LOGIC_EXECUTE_FLAG is set.
	 */
	protected String instance_ATTACH_CONTENT_SELECT_QUERY = null;

	/**
	 * Any held connection is recycled before a new one is taken, so repeated calls never hold two
	 * connections at once.
	 */
	protected final void refreshDBConnection() throws Exception{

		if( this.EMS_CONNECTION == null ){
			this.EMS_CONNECTION  = ConnectionPool.getConnection();
		} else {
			this.EMS_CONNECTION.recycle();
			this.EMS_CONNECTION  = ConnectionPool.getConnection();
		}

	}

	/**
	 * Nulling the field makes a second call do nothing.
	 */
	protected final void closeDBConnection() {
		if( EMS_CONNECTION != null ){
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = null;
		}
	}

	/**
	 *
	 *                       Startup...
	 *
	 */
	@Override
	protected void initResource() throws Exception {

		TMP_BUFFER = new StringBuffer( 2048 );

		refreshDBConnection();

	}

	@Override
	protected void initProperty( Properties info ) throws Exception {

		this.SCHEDULE_INFO = info;

	}

	/**
	 * Errors in init and main are swallowed here, so subclasses that need to react must override
	 * these.
	 */
	@Override
	protected void initError( Throwable thw ) {
		return;
	}

	@Override
	protected void mainError( Throwable thw ) {
		return;
	}

	@Override
	protected void exec_close() {

		closeDBConnection();
		TMP_BUFFER.setLength(0);
		TMP_BUFFER = null;
		return;

	}

	/**
	 *
	 *                       Main...
	 *
	 */
	@Override
	protected void process_main() throws Exception{

		// CONTENT must be set: a null value fails at startsWith below.
		String __DB_CONTENT__ = SCHEDULE_INFO.getProperty("CONTENT");

		String __CONTENT_URL_ = null;
		// A value starting with one of the four listed schemes is used as is; anything else, such
		// as "mail/a.html", is read as relative to CONTENTS_BASE_URL.
		if( __DB_CONTENT__.startsWith("http://" ) ||
		    __DB_CONTENT__.startsWith("https://") ||
		    __DB_CONTENT__.startsWith("ftp://"  ) ||
		    __DB_CONTENT__.startsWith("file://" )
		) {
			__CONTENT_URL_  = __DB_CONTENT__;

		} else {
			__CONTENT_URL_  = CONTENTS_BASE_URL + __DB_CONTENT__;

		}

		String __CONTENT__ = null;

		try {

			__CONTENT__      = FileElement.getFileBody( __CONTENT_URL_ );

		} catch( Exception e ) {

			// The URL is logged and the exception rethrown, so nothing is saved or built when the
			// content can't be read.
			log.error( __CONTENT_URL_, e);

			throw e;

		}

		if(log.isDebugEnabled()){

			log.debug("CONTENT {}", __CONTENT__);

		}

		// Only "Y" (any case) turns this on; a missing property counts as "N".
		boolean SAFEMAIL_YN     = this.SCHEDULE_INFO.getProperty("SAFEMAIL_YN", "N").equalsIgnoreCase("Y");

		if( SAFEMAIL_YN ){
			__CONTENT__ = addSafeMailSource( __CONTENT__ );
		}

		boolean NEED_TOKEN_MAPPING = SCHEDULE_INFO.getProperty("CONTENT_MAPPING_SERIALIZE_FLAG", "N").equalsIgnoreCase("Y");

		// The rewrite runs after the safemail wrap, so placeholders in the inserted start tag are
		// rewritten as well.
		if(NEED_TOKEN_MAPPING){

			__CONTENT__ = StringUtil.GeneralizeContents(__CONTENT__, "${", "}", "map_" );

		}

		log.debug(" pass get contents ");

		// The subclass gets the body framed by the locale's default header and tail, and its
		// return value is what gets saved.
		__CONTENT__  = execute_ContentProcess( eMsLocale.CONTENT_DEFAULT_HEADER + __CONTENT__ + eMsLocale.CONTENT_DEFAULT_TAIL );

		execute_ContentSave( __CONTENT__ );

		log.debug(" pass result contents ");

		execute_createContentInfo();

		log.debug(" pass regist contensts infomation ");

	}

	/**
	 * Puts the start tag right after the opening body tag and the end tag right before the closing
	 * one. Example: for "<html><body x>hi</body></html>", sEnd is 14 and eStart is 16, so the tags
	 * wrap "hi". With no body tag, they wrap the whole source; with no closing body tag, the end
	 * tag goes at the end.
	 */
	protected String addSafeMailSource( String source ){

		String result = "";
		StringBuffer sbuffer = new StringBuffer();

		// The start tag's @{ENC_CID}, @{ENC_PID} and @{TMS_M_WIDTH} placeholders are filled from
		// prop below.
		String SAFEMAIL_TAG_START = eMsSystem.getProperty("safemail.tag.start");
		String SAFEMAIL_TAG_END   = eMsSystem.getProperty("safemail.tag.end");

		String CUST_ID = eMsSystem.getProperty("cust.id");
		String width    = SCHEDULE_INFO.getProperty("TMS_M_WIDTH", "800");

		String enc_cid   = BASE64.encode("CUST_ID="+CUST_ID);
		String enc_pid   = BASE64.encode("POST_ID="+POST_ID);

		Properties prop  = new Properties();

		prop.setProperty("ENC_CID", enc_cid);
		prop.setProperty("ENC_PID", enc_pid);
		prop.setProperty("TMS_M_WIDTH", width);

		String SAFEMAIL_TAG_START_ENC_PID = StringUtil.ConvertString(SAFEMAIL_TAG_START, prop, "@{","}");

		int sStart = 0;
		int sEnd   = 0;

		int eStart = 0;
		int eEnd   = 0;

		sStart = source.toLowerCase().indexOf("<body");

		if( sStart < 0 ){

			sEnd   = 0;
			eStart = source.length();

		} else {

			// If no ">" follows "<body", indexOf gives -1 and sEnd becomes 0, so the start tag
			// goes before everything.
			sEnd   = source.toLowerCase().indexOf(">", sStart) + 1;

			// lastIndexOf picks the last closing body tag, so a body tag nested inside the content
			// does not cut it short.
			eStart = source.toLowerCase().lastIndexOf("</body");

			if( eStart < 0 ) eStart = source.length();

		}

		sbuffer.append( source.substring( 0, sEnd ) )
		       .append("\n");

		sbuffer.append( SAFEMAIL_TAG_START_ENC_PID );

		sbuffer.append( source.substring( sEnd, eStart  ) )
		       .append("\n");

		sbuffer.append( SAFEMAIL_TAG_END );

		sbuffer.append( source.substring( eStart, source.length() ) );

		result = sbuffer.toString();

		return result;

	}

	/**
	 *
	 *                    Service...
	 *
	 */
	public ContentInfo getContentInfo() {
		return this.SEND_CONTENT_INFO;
	}

	protected void execute_ContentSave( String source ) throws Exception {

		// Files go into a subdirectory of CONTENTS_STORE_DIRECTORY named by Cal.getDayDate, as
		// WORK_FILE_ID + ".contents".
		String __THIS_DATE__   = Cal.getDayDate();
		String __CONTENT_SAVE_FILE_NAME__ =
			FileElement.CheckSubDirectory( CONTENTS_STORE_DIRECTORY, __THIS_DATE__) + "/"+ WORK_FILE_ID + ".contents";

		eMsFileWriter wt = new eMsFileWriter(__CONTENT_SAVE_FILE_NAME__);

		try{

			// Only the "EM" channel gets GeneralizeMailContents; other channels are written
			// unchanged.
			if(!"EM".equals( SCHEDULE_INFO.get("CHANNEL_TYPE").toString().trim())){

				wt.write( source );

			} else {

				wt.write( StringConvertUtil.GeneralizeMailContents( source ) );

			}

		} catch( Exception ignore ){

			// Any exception in the try falls back to the converted write, including a missing
			// CHANNEL_TYPE, where get returns null and toString throws.
			wt.write( StringConvertUtil.GeneralizeMailContents( source ) );

		} finally {

			// close flushes first, and runs even when a write fails
			wt.close();

		}

		// From here on CONTENT names the saved file, not the original source.
		this.SCHEDULE_INFO.setProperty("CONTENT", "file://"+__CONTENT_SAVE_FILE_NAME__);

	}


	protected void execute_createContentInfo() throws Exception {

		String send_type = this.SCHEDULE_INFO.getProperty("SEND_TYPE");
		String send_state    = this.SCHEDULE_INFO.getProperty("SEND_STATE");
		String mail_enc_type = this.SCHEDULE_INFO.getProperty("MAIL_ENC_TYPE", "");

		// A missing property gives HEADER_MIME_CHAR_SET; an empty one is replaced by
		// MAIL_MIME_CHAR_SET below.
		String header_mime_char_set = this.SCHEDULE_INFO.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);

		// Empty means the locale default; a non-numeric value makes the Short constructor throw
		// NumberFormatException.
		Short nMailEncType = ( mail_enc_type.equals("") ) ? new Short(eMsLocale.MAIL_ENC_TYPE) : new Short(mail_enc_type);

		// The casts show that code 1 yields a BodyParser, 2 a Message and 3 a MailBody for the
		// given send type and state.
		BodyParser __BODY_PARSER__ =
			(BodyParser)InstanceFactory.getInstance( send_type, send_state, (short) 1 );

		__BODY_PARSER__.setContents(this.SCHEDULE_INFO.getProperty("CONTENT"));

		Message myMessage = (Message)InstanceFactory.getInstance( send_type, send_state, (short) 2 );
		myMessage.setContent( __BODY_PARSER__ );

		// A missing CONTENT_TYPE counts as "H" and gives type 2; any other value gives 1.
		if(this.SCHEDULE_INFO.getProperty("CONTENT_TYPE", "H").equals("H")){

			myMessage.setContentType( new Short( (short)2 ) );

		}else{

			myMessage.setContentType( new Short( (short)1 ) );

		}

		myMessage.setCharSet( header_mime_char_set.equals("") ? eMsLocale.MAIL_MIME_CHAR_SET : header_mime_char_set );
		myMessage.setContentEncoding( nMailEncType );
		myMessage.setMessageID( this.POST_ID );

		MailBody __MAILBODY__  =
			(MailBody)InstanceFactory.getInstance( send_type, send_state, (short) 3 );

		__MAILBODY__.setFromEmail( this.SCHEDULE_INFO.getProperty("FROM_EMAIL"));
		__MAILBODY__.setFromName(  this.SCHEDULE_INFO.getProperty("FROM_NAME" ));
		// Recipient fields default to the ${TMS_M_TOKEN} and ${TMS_M_NAME} placeholders rather
		// than fixed values.
		__MAILBODY__.setToEmail(   this.SCHEDULE_INFO.getProperty("TO_EMAIL", "${TMS_M_TOKEN}") );
		__MAILBODY__.setToName(    this.SCHEDULE_INFO.getProperty("TO_NAME", "${TMS_M_NAME}")  );
		__MAILBODY__.setSubject(   this.SCHEDULE_INFO.getProperty("SUBJECT"  ));
		__MAILBODY__.setEtcHeader( eMsLocale.DEFAULT_HEADER );
		__MAILBODY__.setMessage( myMessage );

		if( eMsLocale.ATTACH_LOGIC_EXECUTE_FLAG && instance_ATTACH_CONTENT_SELECT_QUERY != null ){

			// The query runs on a freshly taken connection; it stays held until exec_close.
			refreshDBConnection();

			eMsStatement stmt = null;
			eMsResultSet rs   = null;

			try {

				stmt = this.EMS_CONNECTION.createStatement();
				rs = stmt.executeQuery( instance_ATTACH_CONTENT_SELECT_QUERY );

				String sAttachState;
				String aAttachFileUrl;
				String aAttachFileName;
				String aAttachCharset;
				String aAttachContentType;
				String aAttachContentEncode;

				Properties prop = new Properties();

				while( rs.next() ){

					rs.putToMap( prop, false );
					sAttachState       = prop.getProperty("ATTACH_TYPE", "O");

					aAttachFileUrl     = prop.getProperty("ATTACH_FILE");
					aAttachFileName    = prop.getProperty("ATTACH_NAME");
					// The charset comes from the schedule, not the row, so every attachment shares
					// it.
					aAttachCharset     = SCHEDULE_INFO.getProperty("CHAR_SET", eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
					// Both codes default to "B", which falls to the last branch: content type 5
					// and encoding 1.
					aAttachContentType = prop.getProperty("CONTENT_TYPE", "B");

					aAttachContentEncode = prop.getProperty("CONTENT_ENCODE", "B");

					BodyParser aBodyParser =
						(BodyParser)InstanceFactory.getInstance(
								"ATTACH",
								sAttachState,
								(short)1
						);

					aBodyParser.setContents( aAttachFileUrl );

					Message mMessage =
						(Message)InstanceFactory.getInstance(
								"ATTACH",
								sAttachState,
								(short)2
						);

					mMessage.setContent( aBodyParser );

					mMessage.setCharSet( aAttachCharset );

					if( aAttachContentType.equalsIgnoreCase("T") ){
						mMessage.setContentType( new Short( (short) 3 ) );
					}else if( aAttachContentType.equalsIgnoreCase("H") ){
						mMessage.setContentType( new Short( (short) 4 ) );
					}else{
						mMessage.setContentType( new Short( (short) 5 ) );
					}

					if( aAttachContentEncode.equalsIgnoreCase("N") ){
						mMessage.setContentEncoding( new Short( (short) 4 ) );
					}else if( aAttachContentEncode.equalsIgnoreCase("Q") ){
						mMessage.setContentEncoding( new Short( (short) 2 ) );
					}else{
						mMessage.setContentEncoding( new Short( (short) 1 ) );
					}

					mMessage.setContentName( aAttachFileName );

					// Each attachment is passed to setMessage on the same mail body, after the
					// main message.
					__MAILBODY__.setMessage( mMessage );

				}

			}finally{

				// Runs even when the query fails, so the statement is recycled and the result set
				// closed; close errors are ignored.
				this.EMS_CONNECTION.recycleStatement( stmt );

				if( rs != null ){
					try{
						rs.close();
					}catch( Exception __IGNORE__ ){}
				}

			}

		}

		// Built last, so getContentInfo returns null until a whole run succeeds.
		this.SEND_CONTENT_INFO = new ContentInfo();
		this.SEND_CONTENT_INFO.setID(POST_ID);
		this.SEND_CONTENT_INFO.setScheduleInfo(this.SCHEDULE_INFO);
		this.SEND_CONTENT_INFO.setMappingHeader( getMappingHeader() );
		this.SEND_CONTENT_INFO.setMailBody(__MAILBODY__);
		this.SEND_CONTENT_INFO.setReturnPath(this.SCHEDULE_INFO.getProperty("RETURN_PATH"));
		this.SEND_CONTENT_INFO.setSendType(this.SCHEDULE_INFO.getProperty("SEND_TYPE"));

	}

	/**
	 *
	 *                         Abstract
	 *
	 */
	protected abstract String execute_ContentProcess( String source ) throws Exception ;

	/**
	 * Its result is stored as the ContentInfo's mapping header.
	 */
	protected abstract String getMappingHeader() throws Exception ;

}
