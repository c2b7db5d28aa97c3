package mercury.contents.mass.webpoll;

/**
 * MetaData class for WebPoll(HtmlAreaEditor)
 *
 */
public class WebPollMetaData {
	/**
	 * HTML Area Editor Click ID
	 */
	public String CLICKID = null;
	/**
	 * HTML Area Editor Click Description
	 */
	public String DESC    = null;
	/**
	 * HTML's Parameter NAME
	 */
	public String NAME    = null;
	/**
	 * HTML's Parameter VALUE
	 */
	public String VALUE   = null;
	/**
	 * HTML's Parameter TYPE
	 */
	public String TYPE = null;
	/**
	 * The raw type is kept as a short so getValue can test it; TYPE holds the same number as a
	 * string.
	 */
	private short type;

	protected WebPollMetaData(int clickIdInt, String desc
		, String name
		, String value
		, short type
	) {
		// Pads the click id to at least three digits, so 7 becomes "007" and 1234 stays "1234".
		CLICKID = Integer.toString(clickIdInt);
		// pad the click id to at least three digits
		while (CLICKID.length() < 3) {
			CLICKID = "0".concat(CLICKID);
		}

		DESC    = desc; 
		NAME    = name;
		VALUE   = value;
		TYPE = Short.toString(type);
		this.type = type;
	}

	/**
	 * get click id
	 * @return String
	 */
	public String getClickId() {
		return CLICKID;
	}

	/**
	 * get description
	 * @return String
	 */
	public String getDesc() {
		return DESC;
	}

	/**
	 * get name
	 * @return String
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * get value
	 * @return String
	 */
	public String getValue() {
		// text and text area fields with an empty value get a placeholder value
		if ((type == 1) || (type == 2)) {
			// Types 1 and 2 are text and text area, and an empty value returns "ZZZZZ". A null
			// VALUE throws here for those types.
			if (VALUE.length() < 1) {
				return "ZZZZZ";
			}
		}
		return VALUE;
	}

	/**
	 * get type
	 * @return String
	 */
	public String getType() {
		return TYPE;
	}
}
