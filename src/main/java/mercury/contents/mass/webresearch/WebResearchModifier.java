/*
 * Rewrites an HTML page so that each form containing the ${map_re} placeholder becomes a research
 * form, and collects one WebResearchMetaData per answer value in this Vector. When the page has no
 * form, process first wraps the body in one, and when it has no script it adds the configured
 * script before </head. It then scans for forms, hands the inner markup of each marked form to
 * convertForm, and stores the rebuilt page for getModify. convertForm emits hidden emsinfo inputs
 * numbered from the shared link_index, appends matching entries, and replaces placeholders with
 * configured values. Entries accumulate in the Vector across process calls on the same instance.
 */
package mercury.contents.mass.webresearch;

import java.util.Properties;
import java.util.Vector;

import mercury.contents.mass.research.AnsProperty;
import mercury.contents.mass.research.FormTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.StringConvertUtil;

/**
 * Web Research 처리를 위하여 Form과 Form에 대한 정보 추출
 */

public class WebResearchModifier extends Vector {

	private static final Logger log = LoggerFactory.getLogger(WebResearchModifier.class);
	
	/**
	 * Read once in the static block below; RESEARCH_FORM_START is expanded per form against
	 * SCHEDULE_INFO, while the other two are inserted as they stand.
	 */
	public static String RESEARCH_FORM_START  = null;
	public static String RESEARCH_SUBMIT_BUTTON  = null;	
	public static String RESEARCH_SCRIPT = null;
    
	// map_re default tag values
	public static String RESEARCH_MEMBER_ID = null;
	public static String RESEARCH_MEMBER_NAME = null;
	public static String RESEARCH_EMAIL_ID = null;
	public static String RESEARCH_USER_ID = null;
	public static String RESEARCH_FIELD1 = null;
	public static String RESEARCH_FIELD2 = null;
	public static String RESEARCH_FIELD3 = null;
	public static String RESEARCH_FIELD4 = null;
	public static String RESEARCH_FIELD5 = null;
	public static String RESEARCH_FIELD6 = null;
	public static String RESEARCH_FIELD7 = null;
	public static String RESEARCH_FIELD8 = null;
	
	
	private String body = null;
	/**
	 * Next emsinfo number; process sets it and convertForm advances it, so numbering continues
	 * across every converted form of one page.
	 */
	private int link_index = 0;
	/**
	 * One tokenizer instance is reused for every form that convertForm handles.
	 */
	FormTokenizer myFormTokenizer = new FormTokenizer();
    private String PARSED_RESULT_STRING = null; 
    
    /**
     * Used only as the variable source when expanding RESEARCH_FORM_START; it stays null with the
     * no-argument constructor.
     */
    protected Properties SCHEDULE_INFO = null;

	static {
		// Each setting falls back to the shown default when its key is absent.
		RESEARCH_FORM_START = eMsSystem.getProperty("ems.webresearch.tag", "defaultadd");
		RESEARCH_SUBMIT_BUTTON = eMsSystem.getProperty("ems.submit.webresearch", "submit button");
		RESEARCH_SCRIPT = eMsSystem.getProperty("ems.webresearch.script", "defaultadd");
		RESEARCH_MEMBER_ID = eMsSystem.getProperty("ems.mapping.member_id", "member_id");
		RESEARCH_MEMBER_NAME = eMsSystem.getProperty("ems.mapping.member_name", "member_name");
		RESEARCH_EMAIL_ID = eMsSystem.getProperty("ems.mapping.email_id", "email_id");
		RESEARCH_USER_ID = eMsSystem.getProperty("ems.mapping.user_id", "user_id");
		RESEARCH_FIELD1 = eMsSystem.getProperty("ems.mapping.field1", "field1");
		RESEARCH_FIELD2 = eMsSystem.getProperty("ems.mapping.field2", "field2");
		RESEARCH_FIELD3 = eMsSystem.getProperty("ems.mapping.field3", "field3");
		RESEARCH_FIELD4 = eMsSystem.getProperty("ems.mapping.field4", "field4");
		RESEARCH_FIELD5 = eMsSystem.getProperty("ems.mapping.field5", "field5");
		RESEARCH_FIELD6 = eMsSystem.getProperty("ems.mapping.field6", "field6");
		RESEARCH_FIELD7 = eMsSystem.getProperty("ems.mapping.field7", "field7");
		RESEARCH_FIELD8 = eMsSystem.getProperty("ems.mapping.field8", "field8");
	}

	public WebResearchModifier() throws Exception {
	}

	public WebResearchModifier(Properties prop) throws Exception {
		SCHEDULE_INFO = prop;
	}

	/**
	 * Null until process has converted a page; a page without ${map_re} leaves the previous value
	 * in place.
	 */
	public String getModify() {
		return PARSED_RESULT_STRING;
	}

	/**
	 * 
	 * @param content
	 *            페이지 전체 소스
	 * @param idx
	 *            시작 넘버
	 */
	public boolean process(String content, int idx) {
		// link_index starts one above idx, so for idx 0 the first form marker is emsinfo_1.
		this.body = content;
		this.link_index = idx + 1;
		// Searches run on a lower-case copy so tags match in any case, while text is cut from body
		// at the same offsets.
		String source = this.body.toLowerCase();		
		
		// Without the placeholder nothing is parsed and false is returned.
		if (source.indexOf("${map_re}") < 0) {
			return false;
		}
		// begin, 재처리 로직..
		if (source.indexOf("<form") < 0) {
			body = addForm(body);
			// source is rebuilt after each insertion so its offsets keep matching body.
			source = body.toLowerCase();
		}
		if (source.indexOf("<script") < 0){
			body = addScript(body);
			source = body.toLowerCase();
		}
		// end, 재처리 로직..

		int idx1 = 0;
		int idx2 = 0;
		int idxSF = 0;
		int idxEF = 0;

		StringBuffer buffer = null;

		try {
			buffer = new StringBuffer(1024);
			buffer.setLength(0);

			while (true) {
				// idx2 marks the end of the last handled form; the text from there up to the next
				// <form is copied as is.
				idx1 = source.indexOf("<form", idx2);
				if (idx1 >= 0) {
					buffer.append(body.substring(idx2, idx1));
					idxSF = source.indexOf(">", idx1);
					if (idxSF >= 0) {
						idxSF++;
						idxEF = source.indexOf("</form", idx1);
						if (idxEF >= 0) {
							idx2 = source.indexOf(">", idxEF);
							if (idx2 >= 0) {
								idx2++;
								// Only forms whose own text contains ${map_re} are rewritten; the
								// searched range starts with <form, so any hit lies past index 0.
								if (source.substring(idx1, idx2).indexOf(
										"${map_re}") > 0) {
									try {
										// The opening tag itself is dropped: convertForm gets only
										// the inner markup and supplies its own opening from
										// RESEARCH_FORM_START plus a closing </form>.
										buffer.append(convertForm(body
												.substring(idxSF, idxEF)));
									} catch (Exception e) {
										e.printStackTrace();
										log.error(e.getMessage());
										// If conversion throws, the whole form from <form to the
										// '>' of its closing tag is kept unchanged.
										buffer.append(body.substring(idx1, idx2));
									}
								} else {
									buffer.append(body.substring(idx1, idx2));
								}
								continue;
							}
						}
					}
				}
				if (idx1 < 0) {
					buffer.append(body.substring(idx2));
				}
				// idx1 >= 0 when a form is left unclosed or a tag has no '>'. The text from that
				// form on is then copied unchanged.
				if (idx1 >= 0) {
					buffer.append(body.substring(idx1));
				}
				break;
			}

			this.PARSED_RESULT_STRING = buffer.toString();
		} catch (RuntimeException e) {
			throw (e);
		} finally {
			buffer = null;
		}
		return true;
	}

	protected String convertForm(String src) throws Exception // 기존 <form> 들을
															// 병합 하도록 소스를
															// 변경한다.
	{
		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(1024);
			buffer.setLength(0);
			// The ${...} keys in RESEARCH_FORM_START are filled from SCHEDULE_INFO into the
			// buffer.
			StringConvertUtil.ConvertString(buffer, RESEARCH_FORM_START, SCHEDULE_INFO, "${", "}", false, true);
			buffer.append("\r\n");
			// Each form gets a marker input holding -1 and uses up one number; with link_index 1
			// this writes emsinfo_1, and the first answer then gets 2.
			buffer.append("<input type=\"hidden\" name=\"emsinfo_");
			buffer.append(String.valueOf(link_index++));
			buffer.append("\" value=\"-1\">\r\n");	
			myFormTokenizer.process(src);
			String typeStr = null;
			for (int i = 0; i < myFormTokenizer.size(); i++) {

				AnsProperty oneAp = (AnsProperty) myFormTokenizer.elementAt(i);

				String name = oneAp.getNAME();
				short type = oneAp.getTYPE();
				Vector values = oneAp.getVALUE();
				// Each value yields one hidden input and one WebResearchMetaData entry, so a radio
				// group with three choices uses three numbers.
				for (int j = 0; j < values.size(); j++) {
					switch (type) {
					case 1:
						typeStr = "TEXT";
						break;
					case 2:
						typeStr = "TEXT AREA";
						break;
					case 3:
						typeStr = "CHECK BOX";
						break;
					case 4:
						typeStr = "RADIO BOX";
						break;
					case 5:
						typeStr = "SELECT";
						break;
					default:
						typeStr = "Unknown";
					}

					String oneValue = (String) values.elementAt(j);

					// TYPE/NAME/VALUE 를 TYPE_NAME_VALUE 형식으로 조합한다
					String tempValue = type + "_" + name + "_" + oneValue;

					// For type 3, name q1 and value a, this gives the input value 3_q1_a and the
					// description q1(a) : CHECK BOX.
					String desc = name + "(" + oneValue + ") : " + typeStr;
					String tempName = "emsinfo_" + link_index;
					// The entry's click id matches the emsinfo number, so emsinfo_5 pairs with
					// click id 005.
					this.addElement(new WebResearchMetaData(link_index, desc, name, oneValue, type));

					if (log.isDebugEnabled()) {
						log.debug("Debug: " + desc);
					}
					
					buffer.append("<input type=\"hidden\" name=\"");
					buffer.append( tempName);
					buffer.append("\" value");
					buffer.append("=\"");
					buffer.append(tempValue);
					buffer.append("\">\r\n");

					link_index++;
				}
			}

			// The original inner markup follows the hidden inputs, and then the form is closed.
			buffer.append(src);
			buffer.append("\r\n");
			buffer.append("</form>");

			String result_source = buffer.toString();
			// Placeholders are replaced only in all-lower or all-upper spelling; mixed-case forms
			// such as ${Map_Re} are left in place.
			result_source = result_source.replaceAll("\\$\\{map_re\\}", RESEARCH_SUBMIT_BUTTON);
			result_source = result_source.replaceAll("\\$\\{MAP_RE\\}", RESEARCH_SUBMIT_BUTTON);

			// The member tags map to the configured names; ${tms_m_token} maps to the email_id
			// setting.
			result_source = result_source.replaceAll("\\$\\{tms_m_id\\}", RESEARCH_MEMBER_ID);
			result_source = result_source.replaceAll("\\$\\{TMS_M_ID\\}", RESEARCH_MEMBER_ID);
			result_source = result_source.replaceAll("\\$\\{tms_m_name\\}", RESEARCH_MEMBER_NAME);
			result_source = result_source.replaceAll("\\$\\{TMS_M_NAME\\}", RESEARCH_MEMBER_NAME);
			result_source = result_source.replaceAll("\\$\\{tms_m_token\\}", RESEARCH_EMAIL_ID);
			result_source = result_source.replaceAll("\\$\\{TMS_M_TOKEN\\}", RESEARCH_EMAIL_ID);

			result_source = result_source.replaceAll("\\$\\{field1\\}", RESEARCH_FIELD1);
			result_source = result_source.replaceAll("\\$\\{FIELD1\\}", RESEARCH_FIELD1);
			result_source = result_source.replaceAll("\\$\\{field2\\}", RESEARCH_FIELD2);
			result_source = result_source.replaceAll("\\$\\{FIELD2\\}", RESEARCH_FIELD2);
			result_source = result_source.replaceAll("\\$\\{field3\\}", RESEARCH_FIELD3);
			result_source = result_source.replaceAll("\\$\\{FIELD3\\}", RESEARCH_FIELD3);
			result_source = result_source.replaceAll("\\$\\{field4\\}", RESEARCH_FIELD4);
			result_source = result_source.replaceAll("\\$\\{FIELD4\\}", RESEARCH_FIELD4);
			result_source = result_source.replaceAll("\\$\\{field5\\}", RESEARCH_FIELD5);
			result_source = result_source.replaceAll("\\$\\{FIELD5\\}", RESEARCH_FIELD5);
			result_source = result_source.replaceAll("\\$\\{field6\\}", RESEARCH_FIELD6);
			result_source = result_source.replaceAll("\\$\\{FIELD6\\}", RESEARCH_FIELD6);
			result_source = result_source.replaceAll("\\$\\{field7\\}", RESEARCH_FIELD7);
			result_source = result_source.replaceAll("\\$\\{FIELD7\\}", RESEARCH_FIELD7);
			result_source = result_source.replaceAll("\\$\\{field8\\}", RESEARCH_FIELD8);
			result_source = result_source.replaceAll("\\$\\{FIELD8\\}", RESEARCH_FIELD8);		
			
			return result_source;

		} catch (Exception e) {
			throw e;
		} finally {
			buffer = null;
		}
	}

	/**
	 * head 닫는 태그 앞에 script를 삽입한다.
	 */
	protected String addScript(String source) {
		// Without a </head followed by a '>', the page is returned unchanged.
		String src = source.toLowerCase();
		int idx1 = src.indexOf("</head");
		if (idx1 < 0) {
			return source;
		}
		
		// 첫번째 닫는태그 > 검색
		int idx2 = src.indexOf(">", idx1);
		
		if (idx2 < 0) {
			return source;
		}
		
		// script를 삽입할 위치는 /head 태그 시작 위치이다.
		int insert_start_point = idx1;
		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(1024);
			buffer.setLength(0);
			buffer.append(source);
			// Inserting at the start of </head places the script as the last content of head.
			buffer.insert(insert_start_point, RESEARCH_SCRIPT);
			return buffer.toString();
		} finally {
			buffer = null;
		}
	}
	
	/**
	 * form 태그가 없을 경우에는 body 태그 내부의 시작과 끝에 {@code <form>}, {@code </form>} 태그를 삽입한다.
	 */
	protected String addForm(String source) {
		String src = source.toLowerCase();
		// The code must find <body, its '>', and a later </body; if any is missing, the page is
		// returned unchanged.
		int idx1 = src.indexOf("<body");
		if (idx1 < 0) {
			return source;
		}
		//첫번째 닫는태그 > 검색
		int idx2 = src.indexOf(">", idx1);
		if (idx2 < 0) {
			return source;
		}
		//body 시작 태그의 > 다음부터 시작
		int insert_start_point = idx2 + 1;
		///body 태그 검색
		int idx11 = src.indexOf("</body", insert_start_point);
		if (idx11 < 0) {
			return source;
		}
		//form이 삽입될 위치, 바로 전의 위치는 /body 태그가 시작되는 지점이다.
		
		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(1024);
			buffer.setLength(0);
			buffer.append(source);
			// The closing tag goes in first because it sits later; inserting <form> first would
			// shift idx11 by six characters.
			buffer.insert(idx11, "</form>");
			buffer.insert(insert_start_point, "<form>");
			return buffer.toString();
		} finally {
			buffer = null;
		}
		
	}

}
