/*
 * Describes one survey answer option for tracking. The constructor pads the click ID to at least
 * three digits (12 becomes "012"). It keeps the short type both as a string for output and as a
 * number for the check in getValue.
 */
package mercury.contents.mass.research;

public class ResearchMetaData {
	public String DESC;

	public String NAME;

	public String VALUE;

	public String CLICKID;

	public String TYPE;

	private short type;

	protected ResearchMetaData(int clickIdInt, String desc, String name,
			String value, short type) {
		CLICKID = Integer.toString(clickIdInt);

		while (CLICKID.length() < 3) {
			CLICKID = "0".concat(CLICKID);
		}

		DESC = desc;
		NAME = name;
		VALUE = value;
		TYPE = Short.toString(type);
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
		// empty text / textarea answers get a placeholder value
		return ((type == 1 || type == 2)
				&& VALUE.length() < 1 ? "ZZZZZ" : VALUE);
	}

	public String getType() {
		return TYPE;
	}
}
