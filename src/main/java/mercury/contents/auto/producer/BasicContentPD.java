/*
 * Prepares message content for sending by stripping mapping images and, when tracking is on for
 * HTML content, rewriting http links into click-tracking URLs and adding a hidden read-receipt
 * image. initProperty builds a per-instance tracking URL from the static base URL plus encoded
 * schedule values. execute_ContentProcess, execute_ContentTrackingParsing and
 * StoreTrackingInfoToDB then use that URL in that order, so initProperty must run first. The
 * inherited TMP_BUFFER is shared by several steps, and each one clears it before writing.
 */
package mercury.contents.auto.producer;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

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
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

public class BasicContentPD extends CommonContentPD
{
	private static final Logger log = LoggerFactory.getLogger(BasicContentPD.class);
	protected static String CONTENT_STORE_DIRECTORY = null;
	protected static String TR_URL = null;
	protected static String QUERY_INSERT_LINK_INFO = null;
	protected String INSTANCE_TR_URL = null;

	static
	{
		try
		{
			QUERY_INSERT_LINK_INFO = SqlManager.getQuery("COMMON",
														"QUERY_INSERT_LINK_INFO");

			CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");

			// A missing tracking.url property makes concat throw, which the catch below turns into
			// process exit; the ${...} markers stay literal in the base URL.
			TR_URL = eMsSystem.getProperty("tracking.url").concat(
					"?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&");
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage());
			// Any failure loading the query or properties ends the JVM, so no instance ever runs
			// with these statics unset.
			System.exit(1);
		}
	}

	/** 메시지 본문 속성 설정 */
	@Override
	protected void initProperty(Properties prop) throws Exception
	{
		super.initProperty(prop);

		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");

		setName(POST_ID + " 's BasicContentPD");

		// 스케쥴 ID + 오늘날짜 시간
		WORK_FILE_ID = POST_ID + "_real_" + Cal.getSerialDate();

		// tracking 정보 설정
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(TR_URL);
		TMP_BUFFER.append(TrackingInfoConvertor
				.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
		TMP_BUFFER.append("&");
		// When the schedule has no CLOSE_DATE, the close value defaults to the date seven days
		// after today.
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty(
						"CLOSE_DATE", Cal.getAddDayDate(7))));

		// The result is TR_URL followed by the encoded list table, mail id, server id and close
		// values joined by '&'; later steps append a kind and, for clicks, the link id and target.
		INSTANCE_TR_URL = TMP_BUFFER.toString();

		// 첨부컨텐츠 읽음 쿼리문
		instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(
															SqlManager.getQuery("MAIN_SCHEDULE_CHECK",
																				"QUERY_SELECT_ATTACH_CONTENT"),
															SCHEDULE_INFO,
															"${",
															"}");
	}

	/** mappingimg srip처리, tracing 처리 */
	@Override
	protected String execute_ContentProcess(String src) throws Exception
	{
		if (log.isDebugEnabled())
			log.debug("src=>{}", src);

		String result = MappingImgStripper.process(src);

		if (log.isDebugEnabled())
			log.debug("result=>{}", result);

		// Tracking runs only when TRACKING_YN is Y and CONTENT_TYPE is H, compared
		// case-insensitively; the defaults N and T mean content with neither set only has mapping
		// images stripped.
		if ((SCHEDULE_INFO.getProperty("TRACKING_YN", "N")).equalsIgnoreCase("Y")
				&& (SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T")).equalsIgnoreCase("H")/*tracking 추가*/)
		{

			StringBuffer buffer = null;

			try
			{
				// This buffer is the scratch space execute_ContentTrackingParsing reuses to build
				// each click URL.
				buffer = new StringBuffer(1024);

				result = execute_ContentTrackingParsing(result, buffer);
			}
			finally
			{
				buffer = null;
			}
		}

		return result;
	}
	
	@Override
	protected String getMappingHeader() throws Exception
	{
		// Returns a single space when the schedule has no MAPPINGHEADER.
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");
	}

	/**
	 * - CLICK_YN이 Y이면 http 링크를 클릭 추적 URL로 변환하고 링크 정보를 DB에 저장한다.
	 * 그 다음 </body 앞(없으면 문서 끝)에 수신확인용 숨김 IMG 태그를 삽입한 HTML을 반환한다.
	 */
	protected String execute_ContentTrackingParsing(String src, StringBuffer tmpBuffer)
											throws Exception
	{
		LinkParser lp = null;
		String temp = src;

		// tracking 처리
		// C태그를 처리함
		if ((SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")))
		{
			lp = new LinkParser();

			lp.parse(temp);

			LinkContent lc = null;
			Object o = null;

			TMP_BUFFER.setLength(0);

			// Each parsed piece is written back to TMP_BUFFER in order. http links are replaced
			// through getLinkConvert with their click URL, and every other piece keeps its text
			// and is removed from the parser, so only http links remain in it.
			for (Iterator it = lp.iterator(); it.hasNext();)
			{
				o = it.next();

				if (o instanceof LinkContent)
				{
					lc = (LinkContent) o;

					// URL이 http로 시작하는 경우만
					if (lc.getUrl().startsWith("http"))
					{
						// 한 버퍼를 계속 재사용...
						tmpBuffer.setLength(0);
						tmpBuffer.append(INSTANCE_TR_URL);
						tmpBuffer.append("&");
						tmpBuffer.append(TrackingInfoConvertor.enc_KIND("C"));
						tmpBuffer.append("&");
						tmpBuffer.append(TrackingInfoConvertor.enc_CID(lc.getID()));
						tmpBuffer.append("&c_id=");
						tmpBuffer.append(lc.getID());
						tmpBuffer.append("&URL=");
						// The target URL is appended as-is as the last parameter, after c_id.
						tmpBuffer.append(lc.getUrl());

						TMP_BUFFER.append(lc.
								getLinkConvert(tmpBuffer.toString()));
					}
					else
					{
						TMP_BUFFER.append(o.toString());
						it.remove();
					}
				}
				else
				{
					TMP_BUFFER.append(o.toString());
					it.remove();
				}
			}

			temp = TMP_BUFFER.toString();

			// This must follow the loop, because the removals leave only http LinkContent entries,
			// which StoreTrackingInfoToDB casts without checking.
			StoreTrackingInfoToDB(lp);

			lp.clear();
			lp = null;
		}

		// 수신확인(O) 태그 삽입 위치: </body 앞, 없으면 문서 끝
		int idx = 0;
		String head = null;
		String tail = null;

		idx = temp.toLowerCase().indexOf("</body");

		// The search ignores case. A match at position 0 counts the same as no match, so the image
		// is then appended at the very end.
		if (idx > 0)
		{
			head = temp.substring(0, idx);
			tail = temp.substring(idx);
		}
		else
		{
			head = temp;
			tail = "";
		}

		// 한 버퍼를 계속 재사용...
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(head);
		TMP_BUFFER.append("<div style=\"display:none\">");
		// A zero-size image inside a hidden div, whose src is the instance URL with kind O, serves
		// as the read receipt.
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
	 * Inserts one row per link by filling QUERY_INSERT_LINK_INFO's ${} placeholders from a copy of
	 * SCHEDULE_INFO plus CLICK_ID, CLICK_DESC and LINK_URL. An SQLException on one row is logged
	 * and the loop continues, other Exceptions are rethrown, and non-Exception Throwables are
	 * wrapped.
	 */
	protected void StoreTrackingInfoToDB(List linkInfos) throws Exception
	{
		// 커넥션이 활성화인지 체크
		refreshDBConnection();

		eMsPreparedStatement psInsertLinkInfo = null;

		try
		{
			psInsertLinkInfo = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO,
															"${",
															"}");

			psInsertLinkInfo.connectTo(EMS_CONNECTION);

			LinkContent lc = null;
			String tmpContent = null;
			Properties linkUpdateInfo = new Properties();
			linkUpdateInfo.putAll(SCHEDULE_INFO);

			for (Iterator it = linkInfos.iterator(); it.hasNext();)
			{
				lc = (LinkContent) it.next();
				tmpContent = lc.getContent();

				// 링크설명 길이가 제한을 넘으면 자른다.
				if (tmpContent.length() > eMsLocale.LINK_LENGTH_LIMIT)
				{
					tmpContent = tmpContent.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
				}

				linkUpdateInfo.setProperty("CLICK_ID", lc.getID());
				linkUpdateInfo.setProperty("CLICK_DESC", tmpContent);
				linkUpdateInfo.setProperty("LINK_URL", lc.getUrl());

				if (log.isDebugEnabled())
					log.debug("ID: " + lc.getID());

				if (log.isDebugEnabled())
					log.debug("Content: " + tmpContent);

				if (log.isDebugEnabled())
					log.debug("URL:  " + lc.getUrl());

				try
				{
					psInsertLinkInfo.executeUpdate(linkUpdateInfo);
				}
				catch (SQLException ex)
				{
					log.error(getName() + ex);
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		catch (Throwable ex)
		{
			throw new Exception(ex.toString());
		}
		finally
		{
			try
			{
				psInsertLinkInfo.close();
			}
			catch (Exception ex)
			{
				// no-op
			}
		}
	}
}
