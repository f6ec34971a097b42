package cyrimex.util;

import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Null, empty and blank strings are all empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmail(String str) {
		// Trimmed first, so surrounding spaces are accepted.
		return str != null && EMAIL.matcher(str.trim()).matches();
	}
}
