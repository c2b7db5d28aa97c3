/*
 * Rewrites a poll mail body so each HTML form holding the ${map_link} marker becomes a tracked
 * poll form, and records one WebPollMetaData entry per answer option in this Vector. process is
 * the entry point: it wraps the body in a form through addForm when none exists, hands each marked
 * form's inner HTML to convertForm, then swaps the first marker for the submit button and fills
 * the close placeholder. link_index is shared: process seeds it and convertForm advances it, so
 * numbering runs on across forms. getModify returns the result.
 */
package mercury.contents.mass.webpoll;

import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.research.AnsProperty;
import mercury.contents.mass.research.FormTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class WebPollModifier extends Vector {
	private static final Logger log = LoggerFactory.getLogger(WebPollModifier.class);
	public static String RESEARCH_FORM_START = null;
	public static String RESEARCH_SUBMIT_BUTTON = null;
	static {
		RESEARCH_FORM_START = eMsSystem.getProperty("ems.webpoll.tag", "defaultadd");
		RESEARCH_SUBMIT_BUTTON = eMsSystem.getProperty("ems.submit.link", "submit button");
	}

	private String body = null;
	private int link_index = 0;
	FormTokenizer myFormTokenizer = new FormTokenizer();
	private String PARSED_RESULT_STRING = null;

	protected Properties SCHEDULE_INFO = null;

	public WebPollModifier() throws Exception {}

	public WebPollModifier(Properties prop) throws Exception {
		SCHEDULE_INFO = prop;
	}

	public String getModify() {
			return PARSED_RESULT_STRING;
	}

	public boolean process(String content, int idx) {
		body = content;
		// Numbering starts one past idx; for example, idx 0 gives the form's own hidden field
		// emsinfo_1 and its first answer emsinfo_2.
		link_index = idx + 1;
		String source = body.toLowerCase();

		if (source.indexOf("${map_link}") < 0) {
			return false;
		}

		// A body with no form is wrapped in one, so the marker can be found inside a form.
		if (source.indexOf("<form") < 0) {
			body = addForm(body);
			source = body.toLowerCase();
		}

		int idx1 = 0;
		int idx2 = 0;
		int idxSF = 0;
		int idxEF = 0;
		
		StringBuffer buffer = null;
			try {
				buffer = new StringBuffer(1024); buffer.setLength(0);
				while (true) {
					idx1 = source.indexOf("<form", idx2);
					if (idx1 < 0) {
						break;
					}
					buffer.append(body.substring(idx2, idx1));
					
					idxSF = source.indexOf(">", idx1);
					if (idxSF < 0) {
						break;
					}
					idxSF = idxSF + 1;

					idxEF = source.indexOf("</form", idx1);
					if (idxEF < 0) {
						break;
					}
					idx2 = source.indexOf(">", idxEF);
					if (idx2 < 0) {
						break;
					}

					idx2 = idx2 + 1;
					// The span starts with "<form", so a marker inside it is always found past
					// index 0; such a form is rebuilt, and its opening tag is replaced by the
					// configured form-start markup.
					if (source.substring(idx1, idx2).indexOf("${map_link}") > 0) {

						try {
							buffer.append(convertForm(body.substring(idxSF, idxEF)));
						} catch (Exception e) {
							e.printStackTrace();
							log.error(e.getMessage());
							buffer.append(body.substring(idx1, idx2)); //just source output
						}
						continue;
					}

					buffer.append(body.substring(idx1, idx2));
				}
				
				if (idx1 < 0) {
					buffer.append(body.substring(idx2));
				}

				// A form left unclosed, or whose tag has no '>', is copied as is from its start.
				if (idx1 >= 0) {
					buffer.append(body.substring(idx1));
				}

				// Found in a lowercase copy, as the check above, so any casing is replaced.
				int startIdx = buffer.toString().toLowerCase().indexOf("${map_link}");
				// 11 is the length of "${map_link}"; only the first occurrence is replaced.
				int lastIdx = startIdx + 11;
				PARSED_RESULT_STRING = buffer.substring(0, startIdx)
					+ RESEARCH_SUBMIT_BUTTON
					+ buffer.substring(lastIdx)
					;
				// Test sends keep a test close placeholder; other sends get the encoded
				// CLOSE_DATE.
				if (StringUtil.trimNull(SCHEDULE_INFO.getProperty("SEND_STATE")).equals("TEST")) {
					PARSED_RESULT_STRING = PARSED_RESULT_STRING.replaceAll("\\$\\{enc_p_close\\}"
							,"\\$\\{enc_t_close\\}");
				} else {
					PARSED_RESULT_STRING = PARSED_RESULT_STRING.replaceAll("\\$\\{enc_p_close\\}"
							,TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
				}
				return true;

			} catch (RuntimeException e) {
				throw e;
			} finally {
				buffer = null;
			}
	}

	// convert poll form
	protected String convertForm(String src) throws Exception {
		StringBuffer buffer = null;
		try {
			//start converting
			StringBuffer buffer1 = new StringBuffer(1024); buffer1.setLength(0);
			// Fills the configured form-start template, using "${" and "}" as delimiters and
			// SCHEDULE_INFO as the source.
			StringConvertUtil.ConvertString(buffer1, RESEARCH_FORM_START, SCHEDULE_INFO,
				"${", "}", false, true);
			buffer1.append("\r\n");
			buffer1.append("<input type=\"hidden\" name=\"emsinfo_");
			// The form takes one number, with value -1, before its answers take the numbers that
			// follow.
			buffer1.append(String.valueOf(link_index++));
			buffer1.append("\" value=\"-1\">\r\n");

			myFormTokenizer.process(src);
			for (int i = 0; i < myFormTokenizer.size(); i++) {
				AnsProperty oneAp = (AnsProperty) myFormTokenizer.elementAt(i);
				String name = oneAp.getNAME();
				short type = oneAp.getTYPE();
				Vector values = oneAp.getVALUE();
				for (int j = 0; j < values.size(); j++) {
					String desc = null;
					String typeStr = null;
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
							break;
					}
					String oneValue = (String) values.elementAt(j);
					// For example, type 3, name q1 and value a give hidden value "3_q1_a" and desc
					// "q1(a) : CHECK BOX"; the meta data click id is the same number padded to
					// three digits.
					String tempValue = type + "_" + name + "_" + oneValue;
					desc = name + "(" + oneValue + ") : " + typeStr;
					String tempName = "emsinfo_" + link_index;
					addElement(new WebPollMetaData(
							link_index
							, desc
							, name
							, oneValue
							, type
					)
					);
					if (log.isDebugEnabled()) {
						log.debug("Debug: " + desc);
					}
					buffer1.append("<input type=\"hidden\" name=\"");
					buffer1.append(tempName);
					buffer1.append("\" value=\"");
					buffer1.append(tempValue);
					buffer1.append("\">\r\n");
					link_index++;
				}
			}
			buffer1.append(src);
			buffer1.append("\r\n</form>");

			return buffer1.toString();

		} catch (Exception e) {
			throw e;
		} finally {
			buffer = null;
		}
	}

	protected String addForm(String source) {
		String src = source.toLowerCase();
		int idx1 = src.indexOf("<body");
		// Without a complete body start tag and a later body end tag, the source is returned
		// unchanged.
		if (idx1 < 0) {
			return source;
		}
		int idx2 = src.indexOf(">", idx1);
		if (idx2 < 0) {
			return source;
		}
		int insert_start_point = idx2 + 1;

		int idx11 = src.indexOf("</body", insert_start_point);
		if (idx11 < 0) {
			return source;
		}
		int insert_end_point = idx11;

		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(1024); buffer.setLength(0);
			buffer.append(source);

			// The closing tag goes in first, at the higher index, so inserting the opening tag
			// afterwards does not shift its position.
			buffer.insert(insert_end_point, "</form>");
			buffer.insert(insert_start_point, "<form>");

			return buffer.toString();
		} finally {
			buffer = null;
		}
	}
}
