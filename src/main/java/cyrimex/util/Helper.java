/*
 * Small static helpers: text for file sizes and download counts, intents for installing an APK and
 * opening the in-app browser, stream and file copying with quiet closing, and sp-to-pixel
 * conversion.
 */
package cyrimex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

import cyrimex.activity.BrowserActivity;

public class Helper {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String MD5(String str) {
		return DigestUtils.md5Hex(str);
	}

	/**
	 * 文件大小，如 512B、20.0K、1.5M、2.1G
	 */
	public static String convertFileSize(long size) {
		// Units are powers of 1024, and the largest one not above size is picked; 1572864 is at
		// least mb (1048576), so it gives 1.5 and "1.5M", while 1023 stays "1023B".
		long kb = 1024, mb = kb * 1024, gb = mb * 1024;
		if (size >= gb) {
			// Locale.US keeps the decimal point a dot whatever the device locale is.
			return String.format(Locale.US, "%.1fG", (float) size / gb);
		} else if (size >= mb) {
			return String.format(Locale.US, "%.1fM", (float) size / mb);
		} else if (size >= kb) {
			return String.format(Locale.US, "%.1fK", (float) size / kb);
		}
		return size + "B";
	}

	/**
	 * 下载量，如 9999、1.2万、3.5亿
	 */
	public static String convertAmountOfDownloads(int amount) {
		// 万 is 10^4 and 亿 is 10^8; 123456 gives 12.3456, printed as "12.3万", while 9999 stays
		// plain.
		if (amount >= 100000000) {
			return String.format(Locale.US, "%.1f亿", amount / 100000000f);
		} else if (amount >= 10000) {
			return String.format(Locale.US, "%.1f万", amount / 10000f);
		}
		return String.valueOf(amount);
	}

	public static void install(Context ctx, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void openBrowser(Context ctx, String url) {
		Intent intent = new Intent(ctx, BrowserActivity.class);
		intent.putExtra("url", url);
		ctx.startActivity(intent);
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyFile(File src, File dest) {
		try {
			// copy closes the input stream it is given, so it is not closed here.
			copy(new FileInputStream(src), dest);
		} catch (FileNotFoundException e) {
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes all of in to dest and closes in.
	 */
	public static void copy(InputStream in, File dest) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static int sp2px(Context ctx, float sp) {
		float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before the cast rounds to the nearest pixel; 15sp at scaledDensity 1.5 is
		// 22.5 and becomes 23.
		return (int) (sp * scale + 0.5f);
	}
}
