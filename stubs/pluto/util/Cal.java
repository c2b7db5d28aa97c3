// A small working replacement for the maker's framework class pluto.util.Cal, which can't be had.
package pluto.util;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The current date and time as text in the forms mail and file names need. */
public class Cal {
	private static final DateTimeFormatter HEADER = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
	private static final DateTimeFormatter BOUNDARY = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter SERIAL = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	/** A mail Date header value, e.g. "Tue, 3 Jun 2025 14:05:09 +0900". */
	public static String getHeaderDate() {
		return ZonedDateTime.now().format(HEADER);
	}

	public static String getBoundaryDate() {
		return ZonedDateTime.now().format(BOUNDARY);
	}

	public static String getDayDate() {
		return LocalDate.now().format(DAY);
	}

	public static String getSerialDate() {
		return ZonedDateTime.now().format(SERIAL);
	}

	/** yyyyMMdd of the day n days from today. */
	public static String getAddDayDate(int n) {
		return LocalDate.now().plusDays(n).format(DAY);
	}
}
