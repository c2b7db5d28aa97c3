/*
 * Holds one parsed link: its sequence number, alt text, inner content, URL and original markup,
 * with null arguments stored as empty strings. getLinkConvert rewrites the href of the original
 * markup, toString returns that markup unchanged, and getID builds an identifier from the sequence
 * number.
 */
package mercury.contents.common.util;

import pluto.util.StringUtil;

public class LinkContent {
    private int linkCnt;

    private String alt;

    private String content;

    private String url;
    
    private String original;

    private String ID;

    public LinkContent(int link, String Alt, String Content, String Url,
            String Original) {
        this.linkCnt = link;
        this.alt = (Alt == null) ? "" : Alt;
        this.content = (Content == null) ? "" : Content;
        this.url = (Url == null) ? "" : Url;
        this.original = (Original == null) ? "" : Original;
    }

    public int getLinkCnt() {
        return this.linkCnt;
    }
    
    public String getAlt() {
        return this.alt;
    }

    public String getContent() {
        return this.content;
    }

    public String getUrl() {
        return this.url;
    }

    public String getOriginal() {
        return this.original ;
    }

    public String getLinkConvert(String url) {
    	return StringUtil.switchAttribute(original, "href", url);
    }

    public String toString() {
        return this.original;
    }

    public String getID() {
        if (this.ID != null)
            return this.ID;

        // The ID is computed once and then cached. It is padded to at least three digits, so 7
        // gives "007" and 1234 stays "1234".
        this.ID  = String.valueOf(this.linkCnt);
        while (this.ID.length() < 3) {
            this.ID = "0".concat(this.ID);
        }

        return this.ID;
    }
}
