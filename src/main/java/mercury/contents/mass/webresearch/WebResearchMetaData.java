/*
 * Holds one answer choice taken from a research form: the click id as text padded to at least
 * three digits, a description, the field name, the value and the field type, which is kept both as
 * text and as a short for getValue.
 */
package mercury.contents.mass.webresearch;

/**
 * Web Research 처리에 필요한 정보를 담은 객체
 */

public class WebResearchMetaData {

    public String DESC;
    public String NAME;
    public String VALUE;

	public String CLICKID;
	public String TYPE;

    private short type;

    protected WebResearchMetaData (int clickIdInt, String desc, String name, String value, short type) {
        // A click id of 7 becomes 007, while 1234 stays 1234.
        this.CLICKID = Integer.toString(clickIdInt);

        // 클릭 ID는 최소 3자리로 0을 채운다.
        while(this.CLICKID.length() < 3)
            this.CLICKID = "0".concat(this.CLICKID);

        this.DESC = desc;
        this.NAME = name;
        this.VALUE = value;
        this.TYPE = Short.toString(type);
        this.type = type;
    }

    public String getClickId() {
        return CLICKID;
    }
    
    public String getDesc() {
        return DESC;
    }

    public String getName() {
        return NAME;
    }

    public String getValue() {
        // Types 1 and 2 are the text kinds named in convertForm, so an empty text answer is
        // reported as the fixed filler string instead of an empty value.
        if((this.type == 1 || this.type == 2) && VALUE.length() < 1)
            return "ZZZZZ"; // Text Type일 경우에는 값을 넣어부어야 함.

        return VALUE;
    }

    public String getType() {
        return TYPE;
    }

}
