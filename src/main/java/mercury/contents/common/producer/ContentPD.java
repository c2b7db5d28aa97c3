package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

import pluto.config.eMsSystem;
import pluto.lang.Name;

/**
 * Base of every content producer. execute() runs one schedule through the hooks in a fixed order:
 * initResource, initProperty, process_main, and exec_close at the end in every case.
 */
public abstract class ContentPD extends Name {

	protected static String CONTENTS_BASE_URL        = eMsSystem.getProperty("content.base.url", "");
	protected static String CONTENTS_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");

	protected StringBuffer TMP_BUFFER = null;

	/**
	 * initResource runs before initProperty, because producers use TMP_BUFFER and the connection
	 * while they read the schedule. A failure goes to initError or mainError and is rethrown.
	 */
	public void execute( Properties schedule ) throws Exception {

		try {

			try {
				initResource();
				initProperty( schedule );
			} catch( Exception e ) {
				initError( e );
				throw e;
			}

			try {
				process_main();
			} catch( Exception e ) {
				mainError( e );
				throw e;
			}

		} finally {
			exec_close();
		}

	}

	protected abstract void initResource() throws Exception;

	protected abstract void initProperty( Properties info ) throws Exception;

	protected abstract void process_main() throws Exception;

	protected abstract void exec_close();

	protected abstract void initError( Throwable thw );

	protected abstract void mainError( Throwable thw );

	public abstract ContentInfo getContentInfo();

}
