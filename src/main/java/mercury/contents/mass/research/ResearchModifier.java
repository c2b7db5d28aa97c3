/*
 * Turns survey forms in mail HTML into tracked forms. process finds each form whose markup
 * contains ${map_re}, first wrapping the body in a form if none exists. convertForm prepends a
 * rendered form-start snippet and hidden emsinfo_N inputs to the form, then swaps ${map_re} for
 * the submit-button markup. The class is itself a Vector that collects one ResearchMetaData per
 * answer option. link_index numbers inputs across every form in a run. getModify returns the
 * result only once a process call has run its form loop.
 */
package mercury.contents.mass.research;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.StringConvertUtil;

public class ResearchModifier extends Vector {

    private static final Logger log = LoggerFactory.getLogger(ResearchModifier.class);

    /**
     * Both values are read once at class load, with defaults when the properties are missing. The
     * form start is later expanded against SCHEDULE_INFO.
     */
    public static  String RESEARCH_FORM_START = null;
    public static  String RESEARCH_SUBMIT_BUTTON = null;

    static {
        RESEARCH_FORM_START =
            eMsSystem.getProperty("ems.research.tag", "defaultadd");
        RESEARCH_SUBMIT_BUTTON =
            eMsSystem.getProperty("ems.submit.button", "submit button");
    }

    private String body = null;

    private int link_index = 0;

    /**
     * One tokenizer is reused for every form, and convertForm reads its elements right after each
     * process call.
     */
    FormTokenizer myFormTokenizer = new FormTokenizer();

    private String PARSED_RESULT_STRING = null;

    protected Properties SCHEDULE_INFO = null;

    public ResearchModifier() throws Exception {
        super();
    }

    public ResearchModifier(Properties prop) throws Exception {
        this.SCHEDULE_INFO = prop;
    }

    public String getModify() {
        return this.PARSED_RESULT_STRING;
    }

    public boolean process(String content, int idx) {
        this.body = content;

        // Numbering starts at idx + 1. With idx 0, the first form's marker input is emsinfo_1 and
        // its first option is emsinfo_2.
        this.link_index = idx + 1;

        // Searching a lowercased copy makes tag and marker matching case-insensitive, while the
        // text itself is copied from body. Content without ${map_re} returns false and leaves the
        // earlier result in place.
        String source = body.toLowerCase();

        // Step.1 Check ${map_re}

        if (source.indexOf("${map_re}") < 0) return false;
        // Step.3 Check Form Or Add Form
        if (source.indexOf("<form") < 0) {
            // addForm wraps the body content in one form, so the marker now sits inside a form. If
            // the body tags are not found, the text is left unchanged and copied through whole.
            body = addForm(body);
            source = body.toLowerCase();
        }
        // Step.4 Change Form
        int idx1 = 0;

        int idx2 = 0;

        int idxSF = 0;

        int idxEF = 0;

        StringBuffer buffer = null;

        try {
            buffer = new StringBuffer(1024);
            buffer.setLength(0);

            while ((idx1 = source.indexOf("<form", idx2)) >= 0) {
                buffer.append(body.substring(idx2, idx1));

                // Get Open Tag Start Location
                idxSF = source.indexOf(">", idx1);

                if (idxSF < 0) break;

                idxSF++;

                // Get Close Tag Start Location
                idxEF = source.indexOf("</form", idx1);

                if (idxEF < 0) break;

                // Get Close Tag End Location
                idx2 = source.indexOf(">", idxEF);

                if (idx2 < 0) break;

                ++idx2;

                if (source.substring(idx1, idx2).indexOf("${map_re}") > 0) {
                    try {
                        // Only the inner HTML between the opening tag's ">" and </form is passed,
                        // because convertForm writes its own opening markup and closing tag. If
                        // conversion fails, the original form is copied back.
                        buffer.append(convertForm(body.substring(idxSF, idxEF)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.error(e.getMessage());
                        buffer.append(body.substring(idx1, idx2));
                    }
                } else
                    buffer.append(body.substring(idx1, idx2));
            }

            // idx1 is negative here only when no further form exists, so the tail after the last
            // form is appended.
            if (idx1 < 0) buffer.append(body.substring(idx2));
            // A form left unclosed, or whose tag's ">" is missing, is copied as is from its start.
            if (idx1 >= 0) buffer.append(body.substring(idx1));

            this.PARSED_RESULT_STRING = buffer.toString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw e;
        } finally {
            buffer = null;
        }
        return true;
    }

    protected String convertForm(String src) throws Exception {
        StringBuffer buffer = null;

        try {

            StringBuffer buffer1 = new StringBuffer(1024);
            buffer1.setLength(0);

            StringConvertUtil.ConvertString(buffer1, ResearchModifier.RESEARCH_FORM_START, this.SCHEDULE_INFO, "${", "}", false, true);
            buffer1.append("\r\n");

            buffer1.append("<input type=\"hidden\" name=\"emsinfo_");
            // A marker input with value -1 is written once per form and uses one index before the
            // option inputs.
            buffer1.append(String.valueOf(link_index++));
            buffer1.append("\" value=\"-1\">\r\n");

            myFormTokenizer.process(src);

            for (int i = 0; i < myFormTokenizer.size(); i++) {
                AnsProperty oneAp = (AnsProperty) myFormTokenizer.elementAt(i);

                String name = oneAp.getNAME();

                short type = oneAp.getTYPE();

                Vector values = oneAp.getVALUE();

                // getVALUE yields a single empty string when no values were added, so every field
                // produces at least one input.
                for (int j = 0; j < values.size(); j++) {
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

                    // The hidden value joins type, name and option: type 4, name q1 and option a
                    // give "4_q1_a".
                    String tempValue = type + "_" + name + "_" + oneValue;
                    String desc = name + "(" + oneValue + ") : " + typeStr;
                    String tempName = "emsinfo_" + this.link_index;

                    // Metadata and input share link_index, so click ID 007 matches input
                    // emsinfo_7.
                    this.addElement(new ResearchMetaData(this.link_index, desc, name, oneValue, type));

                    if (log.isDebugEnabled()) log.debug("Debug: " + desc);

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

            // Every ${map_re} inside the form becomes the configured submit-button markup.
            return buffer1.toString().replaceAll("\\$\\{map_re\\}", RESEARCH_SUBMIT_BUTTON);
        } catch (Exception e) {
            throw e;
        } finally {
            StringBuffer buffer1 = null;
        }
    }

    /**
     * Puts <form> right after the opening body tag and </form> before </body>. Returns the source
     * unchanged when either body tag, or the opening tag's ">", is missing.
     */
    protected String addForm(String source) {
        int idx1 = 0;

        int idx2 = 0;

        int idx11 = 0;

        int insert_start_point = 0;

        String src = source.toLowerCase();

        // Get Open Tag Start Location
        if ((idx1 = src.indexOf("<body")) < 0) return source;

        // Get Open Tag End Location
        idx2 = src.indexOf(">", idx1);

        if (idx2 < 0) return source;

        insert_start_point = idx2 + 1;

        // Get Close Tag Start Location
        idx11 = src.indexOf("</body", insert_start_point);

        if (idx11 < 0) return source;

        StringBuffer buffer = null;

        try {
            StringBuffer buffer1 = new StringBuffer(1024);
            buffer1.setLength(0);
            buffer1.append(source);
            // The closing tag is inserted first because it lies later in the text, so
            // insert_start_point still points at the same place.
            buffer1.insert(idx11, "</form>");
            buffer1.insert(insert_start_point, "<form>");

            return buffer1.toString();
        } finally {
            StringBuffer buffer1 = null;
        }
    }
}
