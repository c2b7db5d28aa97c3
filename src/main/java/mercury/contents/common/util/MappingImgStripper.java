package mercury.contents.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.contents.common.parser.LinkParser;

/**
 * An editor shows a mapping token as an image whose alt holds the token. Each such img tag is put
 * back as the token itself, so it is filled per recipient; all else is left as it is.
 */
public class MappingImgStripper {

    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private static final Pattern TOKEN = Pattern.compile("\\$\\{[^}]+\\}");

    public static String process(String src) {
        Matcher img = IMG.matcher(src);
        StringBuffer buffer = new StringBuffer(src.length());

        while (img.find()) {
            String alt = LinkParser.getAttribute(img.group(), "alt");
            Matcher token = TOKEN.matcher(alt == null ? "" : alt);

            img.appendReplacement(buffer, Matcher.quoteReplacement(token.find() ? token.group() : img.group()));
        }
        img.appendTail(buffer);

        return buffer.toString();
    }
}
