package mercury.contents.mass.research;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.contents.common.parser.LinkParser;

/**
 * The answer fields of a form, one AnsProperty per field name in order of first appearance. Types:
 * 1 text, 2 textarea, 3 checkbox, 4 radio, 5 select. Checkbox and radio collect each input's value,
 * select each option's value (its text when it has none).
 */
public class FormTokenizer extends Vector {

	private static final Pattern FIELD = Pattern.compile(
			"<(input|textarea)\\b[^>]*>|<select\\b[^>]*>(.*?)</select", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OPTION = Pattern.compile(
			"<option\\b([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE);

	public void process(String form) {
		removeAllElements();

		Matcher field = FIELD.matcher(form);

		while (field.find()) {
			String tag = field.group();
			String name = LinkParser.getAttribute(tag.substring(0, tag.indexOf('>') + 1), "name");

			if (name == null) continue;

			if (field.group(2) != null) {
				AnsProperty ap = getAnsProperty(name, (short) 5);
				Matcher option = OPTION.matcher(field.group(2));

				while (option.find()) {
					String value = LinkParser.getAttribute("<option" + option.group(1) + ">", "value");
					ap.addVALUE(value != null ? value : option.group(2).trim());
				}
			} else if (field.group(1).equalsIgnoreCase("textarea")) {
				getAnsProperty(name, (short) 2);
			} else {
				String type = LinkParser.getAttribute(tag, "type");
				type = type == null ? "text" : type.toLowerCase();

				if (type.equals("text")) {
					getAnsProperty(name, (short) 1);
				} else if (type.equals("checkbox") || type.equals("radio")) {
					getAnsProperty(name, type.equals("checkbox") ? (short) 3 : (short) 4)
							.addVALUE(LinkParser.getAttribute(tag, "value"));
				}
			}
		}
	}

	/**
	 * The entry for name, added with type when it is not there yet.
	 */
	private AnsProperty getAnsProperty(String name, short type) {
		for (int i = 0; i < size(); i++) {
			AnsProperty ap = (AnsProperty) elementAt(i);
			if (ap.getNAME().equals(name)) return ap;
		}

		AnsProperty ap = new AnsProperty();
		ap.setNAME(name);
		ap.setTYPE(type);
		addElement(ap);

		return ap;
	}
}
