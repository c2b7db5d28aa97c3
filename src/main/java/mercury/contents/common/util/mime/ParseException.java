package mercury.contents.common.util.mime;

/**
 * This class represents an exception thrown when parsing MIME headers.
 */
public class ParseException extends java.lang.Exception {

	/**
	 * Constructs a ParseException with no detail message.
	 */
	public ParseException() {
		// Checked exception, so callers must catch or declare it. This form leaves the message
		// null.
		super();
	}

	/**
	 * Constructs a ParseException with the specified detail message.
	 * 
	 * @param errm
	 *            error message
	 */
	public ParseException(String errm) {
		super(errm);
	}
}
