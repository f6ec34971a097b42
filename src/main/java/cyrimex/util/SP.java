/*
 * Reads and writes int and long values in one private SharedPreferences file, fetched again from
 * the application context on every call.
 */
package cyrimex.util;

import android.content.Context;
import android.content.SharedPreferences;

import cyrimex.core.service.MainApplication;

/**
 * The app's SharedPreferences.
 */
public class SP {
	private static final String NAME = "cyrimex";

	private static SharedPreferences sp() {
		return MainApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return sp().getInt(key, defValue);
	}

	public static void saveInt(String key, int value) {
		// commit writes before returning, so a read right after sees the new value.
		sp().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return sp().getLong(key, defValue);
	}

	public static void saveLong(String key, long value) {
		sp().edit().putLong(key, value).commit();
	}
}
