package cyrimex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import cyrimex.core.service.MainApplication;

public class PathUtil {

	/**
	 * The folder for downloaded .apk files: on external storage when it is mounted (so the
	 * installer can read them), else in the app's files dir.
	 */
	public static File getOwnerdCacheDir() {
		// Reads the context from MainApplication, so this only works once the application object
		// exists.
		Context ctx = MainApplication.getContext();
		File dir;
		// The folder depends on the mount state at each call, so a change in that state switches
		// folders between calls.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "cyrimex/download");
		} else {
			dir = new File(ctx.getFilesDir(), "download");
		}
		// Created on demand, so callers get an existing folder whenever mkdirs succeeds.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
