/*
 * ContentPD whose hooks all do nothing: process_main never builds anything, and getContentInfo,
 * execute_ContentProcess and getMappingHeader always return null.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

public class DoNothingContentPD extends ContentPD {

	@Override
	protected void exec_close() {}

	protected String execute_ContentProcess(String source) throws Exception {
		return null;
	}

	@Override
	public ContentInfo getContentInfo() {
		return null;
	}

	protected String getMappingHeader() throws Exception {
		return null;
	}

	@Override
	protected void initError(Throwable thw) {}

	@Override
	protected void initResource() throws Exception {}

	@Override
	protected void initProperty(Properties info) throws Exception {
		return;
	}

	@Override
	protected void mainError(Throwable thw) {}

	@Override
	protected void process_main() throws Exception {}

}
