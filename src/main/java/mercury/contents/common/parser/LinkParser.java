package mercury.contents.common.parser;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.contents.common.util.LinkContent;

/**
 * Splits HTML into the text between links (Strings) and one LinkContent per a element, in order.
 * Joining the toString() of every item gives the source back.
 */
public class LinkParser extends Vector
{
	private static final Pattern LINK = Pattern.compile("<a\\b([^>]*)>(.*?)</a\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	public void parse(String html)
	{
		Matcher m = LINK.matcher(html);
		int last = 0;
		int count = 0;

		while (m.find())
		{
			if (m.start() > last)
			{
				addElement(html.substring(last, m.start()));
			}

			String inner = m.group(2);
			Matcher img = IMG.matcher(inner);
			String alt = img.find() ? getAttribute(img.group(), "alt") : null;

			addElement(new LinkContent(++count,
									   alt,
									   TAG.matcher(inner).replaceAll("").trim(),
									   getAttribute(m.group(1), "href"),
									   m.group()));
			last = m.end();
		}

		if (last < html.length())
		{
			addElement(html.substring(last));
		}
	}

	/**
	 * The value of an attribute in markup (double, single or no quotes, any letter case), or null
	 * when the markup has none.
	 */
	public static String getAttribute(String markup, String name)
	{
		Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))",
				Pattern.CASE_INSENSITIVE).matcher(markup);

		if (!m.find())
		{
			return null;
		}

		return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
	}
}
