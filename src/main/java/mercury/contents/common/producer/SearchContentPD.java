/*
 * Reuses a ContentInfo already registered under the schedule's POST_ID in ContentInfoManager
 * instead of building one. initProperty must run first, since it sets POST_ID and names the
 * thread.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

public class SearchContentPD extends ContentPD {

	protected Properties SCHEDULE_INFO = null;

	protected String POST_ID               = null;

	protected ContentInfo SEND_CONTENT_INFO    = null;

	public ContentInfo getContentInfo() {
		return this.SEND_CONTENT_INFO;
	}

	@Override
	protected void initProperty( Properties info ) throws Exception {

		this.SCHEDULE_INFO = info;
		POST_ID         = SCHEDULE_INFO.getProperty( "POST_ID" );

		this.setName( POST_ID+" 's SearchContentPD" );

	}

	@Override
	public void process_main() throws Exception {

		// Nothing is loaded or parsed here; this run's result is whatever was registered for the
		// POST_ID.
		this.SEND_CONTENT_INFO  = ContentInfoManager.getContentInfo( POST_ID );

		// A POST_ID with no registered info ends the run with a RuntimeException.
		if( SEND_CONTENT_INFO == null ){

			throw new RuntimeException("CONTENT INFO IS NOT REGIST...");

		}

	}

	@Override
	protected void initResource() throws Exception {

	}

	@Override
	protected void initError(Throwable thw) {

	}

	@Override
	protected void mainError(Throwable thw) {


	}

	@Override
	protected void exec_close() {



	}

}
