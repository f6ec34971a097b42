/*
 * Bitmap helpers for decoding files, turning any Drawable into a Bitmap, scaling, locating the
 * image folder, fixing EXIF rotation, downloading to a file and uploading a compressed bitmap.
 * donwload opens its connection through HttpUtil.open and upload adds HttpUtil.sessionCookie, so
 * both send the signed-in session. Both run on the calling thread and report to a ProgressListener
 * whose done call sits in a finally block.
 */
package cyrimex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import cyrimex.core.constant.Constants;
import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.exception.UnauthorizedException;
import cyrimex.core.listener.ProgressListener;

public class ImageUtil {

	public static Bitmap decodeBitmap(File file) {
		return decodeBitmap(file.getAbsolutePath());
	}

	/**
	 * Returns null when the file is missing or not an image.
	 */
	public static Bitmap decodeBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap of(Drawable drawable) {
		// A BitmapDrawable already wraps a bitmap, which is returned as is.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables such as plain colors report -1 as their intrinsic size; clamping to 1 keeps
		// createBitmap from getting a size of zero or less, so -1 × 48 becomes 1 × 48.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// draw paints into the bounds, so they are set to cover the whole bitmap.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap scale(Bitmap bitmap, float scalar) {
		Matrix matrix = new Matrix();
		// The same factor on both axes keeps the aspect ratio; 0.5 turns 200×100 into 100×50, with
		// filtering on.
		matrix.postScale(scalar, scalar);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Images live on external storage when it is mounted, else in the app's files dir.
	 */
	public static File getImageDir(Context ctx) {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "cyrimex/images");
		} else {
			dir = new File(ctx.getFilesDir(), "images");
		}
		if (!dir.exists()) {
			// mkdirs also creates missing parent folders, such as cyrimex on external storage.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The file of that name in the image folder; it may not exist yet.
	 */
	public static File findImageByName(Context ctx, String name) {
		return new File(getImageDir(ctx), name);
	}

	/**
	 * Writes src to dest turned upright by its EXIF orientation; src and dest may be the same
	 * file. An upright src is only copied when dest differs.
	 */
	public static void rotateIfNeed(File src, File dest) {
		try {
			// A missing orientation tag counts as ORIENTATION_NORMAL; flipped or transposed values
			// also fall through to 0 degrees.
			int orientation = new ExifInterface(src.getAbsolutePath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
			if (degrees == 0) {
				// Equal paths mean the upright file is already in place, so nothing is written.
				if (!src.equals(dest)) {
					Helper.copyFile(src, dest);
				}
				return;
			}
			Bitmap bitmap = decodeBitmap(src);
			// A missing or non-image src decodes to null and leaves dest untouched.
			if (bitmap == null) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// For 90 or 270 degrees the width and height swap, so 4000×3000 becomes 3000×4000.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream out = new FileOutputStream(dest);
			try {
				// Always written as JPEG at quality 100, whatever the format of src; compress
				// writes no EXIF, so the upright file is not rotated again when it is read.
				rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				Helper.closeQuietly(out);
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Downloads url into file on the calling thread, reporting whole percents while the length is
	 * known, then done. The file appears only once it is complete.
	 */
	public static void donwload(Context ctx, String url, File file, ProgressListener listener) {
		// Writing to a .tmp sibling and renaming at the end keeps a half-written download from
		// sitting under the final name.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		boolean success = false;
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = HttpUtil.open(url);
			int code = conn.getResponseCode();
			// Any other code returns early; the finally block still deletes the tmp file and
			// reports done(false).
			if (code != Constants.HTTP_STATUS_OK) {
				Logger.error("download " + url + " failed, status code: " + code);
				return;
			}
			// getContentLength is -1 when the length is unknown, and then no percentages are
			// reported.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			long count = 0;
			int len, last = -1;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count += len;
				if (total > 0) {
					// count is multiplied before dividing, in long, so 512 of 2048 bytes gives
					// 51200 / 2048 = 25; only changes are reported, so each percent is sent at
					// most once.
					int percent = (int) (count * 100 / total);
					if (percent != last) {
						last = percent;
						listener.progress(percent);
					}
				}
			}
			out.flush();
			// Closed before renameTo and set to null, so the finally block does not close it a
			// second time.
			Helper.closeQuietly(out);
			out = null;
			// renameTo returns false instead of throwing, and that false becomes the result passed
			// to done.
			success = tmp.renameTo(file);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			Helper.closeQuietly(out);
			Helper.closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
			if (!success) {
				tmp.delete();
			}
			// Runs on every path, including early returns and exceptions, so listener must not be
			// null.
			listener.done(success);
		}
	}

	public static String uploadPng(Bitmap bitmap, ProgressListener listener) throws Exception {
		return upload(bitmap, Bitmap.CompressFormat.PNG, "image/png", listener);
	}

	public static String uploadJpg(Bitmap bitmap, ProgressListener listener) throws Exception {
		return upload(bitmap, Bitmap.CompressFormat.JPEG, "image/jpeg", listener);
	}

	/**
	 * Posts the image bytes and returns the server's path of it, or null when the server refused
	 * it. A listener gets the upload progress and then done. Throws UnauthorizedException on 401.
	 */
	private static String upload(Bitmap bitmap, Bitmap.CompressFormat format, String contentType,
			ProgressListener listener) throws Exception {
		boolean success = false;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// PNG is lossless and ignores the quality value; JPEG uses 90.
			bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 90, bytes);
			byte[] data = bytes.toByteArray();

			HttpPost post = new HttpPost(Url.API_IMAGE_UPLOAD);
			// The session cookie is added by hand because this request goes through the Apache
			// client rather than HttpUtil.open.
			String cookie = HttpUtil.sessionCookie();
			if (cookie != null) {
				post.addHeader("Cookie", cookie);
			}
			AbstractHttpEntity entity = new ByteArrayEntity(data);
			entity.setContentType(contentType);
			if (listener != null) {
				post.setEntity(new ProgressableInputStreamEntity(entity, data.length, listener));
			} else {
				post.setEntity(entity);
			}
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			// The body is read before any status check; a reply with no entity counts as empty
			// text.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			Logger.info("upload image code: " + code);
			// The exception reaches the caller after the finally block has reported done(false).
			if (code == Constants.HTTP_STATUS_UNAUTHORIZED) {
				throw new UnauthorizedException();
			}
			if (code != Constants.HTTP_STATUS_OK) {
				return null;
			}
			JSONObject json = new JSONObject(body);
			// A 200 reply still fails unless the JSON's "code" equals ResponseCode.SUCCESS; optInt
			// reads a missing code as 0.
			if (json.optInt("code") != ResponseCode.SUCCESS) {
				Logger.error(body);
				return null;
			}
			// A missing "data" object or "path" key throws JSONException out of the method, and
			// done(false) is reported.
			String path = json.getJSONObject("data").getString("path");
			success = true;
			return path;
		} finally {
			// A new client is made on each call, and shutting down its connection manager releases
			// its connections.
			client.getConnectionManager().shutdown();
			if (listener != null) {
				listener.done(success);
			}
		}
	}
}
