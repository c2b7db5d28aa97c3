package mercury.contents.mass.research;

import java.util.Vector;

public class AnsProperty {
	private short TYPE;

	private String NAME;

	private Vector VALUE;

	/**
	 * @return Returns the tYPE.
	 */
	public short getTYPE() {
		return TYPE;
	}

	/**
	 * @param type
	 *            The tYPE to set.
	 */
	public void setTYPE(short type) {
		TYPE = type;
	}

	/**
	 * @return Returns the nAME.
	 */
	public String getNAME() {
		return NAME;
	}

	/**
	 * @param name
	 *            The nAME to set.
	 */
	public void setNAME(String name) {
		NAME = name;
	}

	/**
	 * Creates the list on first use; duplicate values are kept.
	 */
	public void addVALUE(String V) {
		if (VALUE == null)
			VALUE = new Vector();

		VALUE.addElement(V);
	}

	/**
	 * @return Returns the vALUE.
	 */
	public Vector getVALUE() {
		// With no values set, or after setVALUE(null), this returns a one-element list holding "",
		// so callers still see one value per property.
		if (VALUE == null) {
			VALUE = new Vector();

			VALUE.addElement("");
		}
		return VALUE;
	}

	/**
	 * @param value
	 *            The vALUE to set.
	 */
	public void setVALUE(Vector value) {
		VALUE = value;
	}
}
