/*
 * Loads a schedule's row from the database into the properties before running BasicContentPD's
 * content setup. initProperty calls init_property first, so the loaded columns are already in prop
 * when the parent setup receives it.
 */
package mercury.contents.auto.producer;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

public class RealtimeContentPD extends BasicContentPD
{
	private static final Logger log = LoggerFactory.getLogger(RealtimeContentPD.class);
	protected static String QUERY_SELECT_SCHEDULE_INFO = null;
	protected String INSTANCE_QUERY_SELECT_SCHEDULE_INFO = null;

	static
	{
		try
		{
			QUERY_SELECT_SCHEDULE_INFO = SqlManager.getQuery("COMMON",
															"QUERY_SELECT_SCHEDULE_INFO");
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage());
			System.exit(1);
		}
	}

	
	public RealtimeContentPD()
	{
		// Copies the static query template into the instance field that init_property expands.
		this.INSTANCE_QUERY_SELECT_SCHEDULE_INFO = QUERY_SELECT_SCHEDULE_INFO;
	}

	/** 메시지 본문 속성 설정 */
	@Override
	protected void initProperty(Properties prop) throws Exception
	{
		init_property(prop);
		super.initProperty(prop);

		setName(POST_ID + " 's RealtimeContentPD");
	}

	/**
	 * 스케쥴 정보를 DB에서 조회하여 prop에 채운다. 조회 결과가 없으면 예외를 던진다.
	 */
	final void init_property(Properties prop) throws Exception
	{
		// 커넥션이 활성화인지 체크
		refreshDBConnection();

		eMsStatement emsExecStatement = null;
		eMsResultSet rsSelectedScheduleInfo = null;

		try
		{
			// 쿼리문 생성
			emsExecStatement = EMS_CONNECTION.createStatement();

			TMP_BUFFER.setLength(0);

			// Fills the query's ${} placeholders with values from prop, writing the result into
			// the cleared TMP_BUFFER.
			StringConvertUtil.ConvertString(TMP_BUFFER,
											INSTANCE_QUERY_SELECT_SCHEDULE_INFO,
											prop,
											"${",
											"}",
											true,
											false);

			// 쿼리문 실행
			rsSelectedScheduleInfo = emsExecStatement
					.executeQuery(TMP_BUFFER.toString());

			// Only the first row is used, and its columns are put into prop.
			if (rsSelectedScheduleInfo.next())
			{
				rsSelectedScheduleInfo.putToMap(prop, false);
			}
			else
			{
				throw new RuntimeException("NO SCHEDULE INFO=>".concat(prop
						.toString()));
			}
		}
		catch (Throwable ex)
		{
			// Every failure, including the missing-schedule case, is rethrown as a plain Exception
			// that carries only the original's text.
			throw new Exception(ex.toString());
		}
		finally
		{
			// The statement goes back to the connection whether or not the query succeeded.
			EMS_CONNECTION.recycleStatement(emsExecStatement);
		}
	}
}
