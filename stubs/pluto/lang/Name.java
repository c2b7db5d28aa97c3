// A small working replacement for the maker's framework class pluto.lang.Name, which can't be had.
package pluto.lang;

/** A named object: parsers and producers extend it to carry a display name. */
public class Name {
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
