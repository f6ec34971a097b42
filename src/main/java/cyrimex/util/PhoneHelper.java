/*
 * Gathers device-level data: a lasting device identifier, the installed apps that can be launched,
 * app icons, contact photos and the wallpaper. getDeviceId keeps one identifier stable by
 * checking, in order, an in-memory cache, the dict table reached through DBService, a file on
 * external storage, and only then making a new one from the telephony id, Build.SERIAL or a random
 * UUID. It then writes the result back to the table if the table lacked it, and always to the
 * file. The remaining methods are independent static lookups against PackageManager, the contacts
 * provider and WallpaperManager.
 */
package cyrimex.util;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cyrimex.core.service.DBService;
import cyrimex.core.service.MainApplication;
import cyrimex.support.app.dto.NativeApp;

public class PhoneHelper {
	/**
	 * Filled at the end of the first getDeviceId call; later calls return it without touching the
	 * database, the file or the telephony service.
	 */
	private static String deviceIdCache;

	public static String getDeviceId() {
		if(deviceIdCache != null) {
			return deviceIdCache;
		}
		// Stays null when external storage is not mounted or has no directory; readDevice and
		// flushDevice then skip the file.
		File deviceFile = null;
		try {
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				File sdcardDir = Environment.getExternalStorageDirectory();
				if (sdcardDir != null && sdcardDir.exists()) {
					deviceFile = new File(sdcardDir, ".PalmckerkDevice");
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}

		// changed is true only when the table had no id, so the table is written just in that
		// case, while the file is rewritten on every uncached call.
		boolean changed = false;
		String deviceId = readDeviceFromKC();
		if(deviceId == null) {
			changed = true;
		}

		if (deviceId == null) {
			// A value found in the file is copied into the table below, because changed is already
			// true.
			deviceId = readDevice(deviceFile);
		}

		if (deviceId == null) {
			TelephonyManager tm = (TelephonyManager) MainApplication
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();

			// The prefix marks where the id came from: d_ for the telephony id, s_ for the build
			// serial, u_ for a random UUID; for example, a device with no telephony id but a
			// serial gets "s_" plus Helper.MD5 of the serial.
			if (StringUtil.isEmpty(deviceId)) {
				deviceId = Build.SERIAL;
				if (StringUtil.isEmpty(deviceId)) {
					// A random UUID differs on each derivation, so this id stays stable only
					// through the table and file copies.
					deviceId = "u_" + Helper.MD5(UUID.randomUUID().toString());
				} else {
					deviceId = "s_" + Helper.MD5(deviceId);
				}
			} else {
				deviceId = "d_" + Helper.MD5(deviceId);
			}
		}

		if(changed) {
			flushDeviceToKC(deviceId);
		}
		flushDevice(deviceId, deviceFile);
		deviceIdCache = deviceId;
		return deviceIdCache;
	}
	
	/**
	 * Writes the id as the row key=device_id in table dict; errors are logged and swallowed, so
	 * getDeviceId still returns the id if the write fails, and the helper is closed in every case.
	 */
	private static void flushDeviceToKC(String id) {
		DBService dbHelper = new DBService();
		dbHelper.open();
		try {
			ContentValues values = new ContentValues();
			values.put("key", "device_id");
			values.put("value", id);
			dbHelper.replace("dict", null, values);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * Returns the value column of the first dict row whose key is device_id, or null when there is
	 * no such row or the query throws.
	 */
	private static String readDeviceFromKC() {
		DBService dbHelper = new DBService();
		dbHelper.open();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query("select value from dict where key=?", new String[] { "device_id"});
			if (!cursor.moveToNext()) {
				return null;
			}
			return DBService.getString(cursor, "value");
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return null;
	}

	/**
	 * Does a single read of up to 512 bytes and decodes them with the platform charset; a missing
	 * or empty file, or a read error, yields null.
	 */
	private static String readDevice(File device) {
		if (device != null && device.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(device);
				int bufLen = 512;
				byte[] buf = new byte[bufLen];
				int len = fis.read(buf);
				if (len > 0) {
					return new String(buf, 0, len);
				}
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			} finally {
				Helper.closeQuietly(fis);
			}
		}
		return null;
	}

	/**
	 * Overwrites the file (append is false) with the id's bytes in the platform charset; a null
	 * file means no usable external storage, so nothing is written.
	 */
	private static void flushDevice(String deviceId, File device) {
		if (device != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(device, false);
				fos.write(deviceId.getBytes());
				fos.flush();
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			} finally {
				Helper.closeQuietly(fos);
			}
		}
	}
	
	/**
	 * get installed native apps
	 * 
	 * @param ctx
	 * @return
	 */
	public static List<NativeApp> getApps(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> pIs = pm.getInstalledPackages(0);
		// Capacity is sized to all packages, though only non-system packages other than this app
		// that have a launcher activity are added.
		List<NativeApp> data = new ArrayList<NativeApp>(pIs.size());
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		for (PackageInfo pi : pIs) {
			ApplicationInfo ai = pi.applicationInfo;
			// non-system
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					// non-current
					&& !pi.packageName.equals(ctx.getPackageName())) {
				// The same intent is reused and its package changed on each pass, so the launcher
				// query covers only this package.
				mainIntent.setPackage(pi.packageName);
				List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
				// Each package adds at most one entry: the loop stops after the first result,
				// whether or not it is null.
				for (ResolveInfo resolveInfo : apps) {
					if (resolveInfo != null) {
						NativeApp appInfo = new NativeApp();
						appInfo.packageName = pi.packageName;
						appInfo.name = ai.loadLabel(pm).toString();
						appInfo.alias = appInfo.name;
						appInfo.launcher = resolveInfo.activityInfo.name;
						data.add(appInfo);
					}
					break;
				}
			}
		}
		return data;
	}
	
	/**
	 * get app launcher activity
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAppLauncher(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		// Returns the class name of the first launcher activity, or null if the package has none
		// or the first result is null.
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : apps) {
			if (resolveInfo != null) {
				return resolveInfo.activityInfo.name;
			}
			break;
		}
		return null;
	}
	
	@SuppressLint("NewApi")
	public static Drawable getAppIcon(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		// getDrawableForDensity needs this API level, hence the version check and the lint
		// suppression; densities are tried from xxxhigh down to medium, so the sharpest icon found
		// is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// try the icon at the highest density first
			try {
				PackageInfo pckg = pm.getPackageInfo(packageName, 0);
				Context pkgContext = ctx.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
				int[] res = new int[] {DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_MEDIUM};
				// A NotFoundException for one density moves on to the next; any other failure,
				// such as an unknown package, leaves the loop and falls through to loadIcon below.
				for (int d:res) {
					try {
						Drawable drawable = pkgContext.getResources().getDrawableForDensity(pckg.applicationInfo.icon, d);
						if (drawable != null) {
							return drawable;
						}
					} catch (Resources.NotFoundException e) {
					}
				}
			} catch (Exception e) {
			}
		}
		Drawable icon;   
		try {   
		    // Fallback: the icon PackageManager picks for the current density, or null if the
		    // package is not installed.
		    ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);   
		    icon = info.loadIcon(pm);   
		} catch (PackageManager.NameNotFoundException e) {   
		    icon = null; 
		} 
		return icon;
	}
	
	/**
	 * Columns for a phone-number query; each *_INDEX constant below is a position in this array
	 * and must change with it.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	};
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	
	/**
	 * by contacts id
	 * @param cr
	 * @param contactsId
	 * @return
	 */
	public static Bitmap getContactAvatarByContactId(ContentResolver cr, long contactsId) {
		Bitmap photo = null;

		// get photo of contact
		if (contactsId > 0) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactsId);

			if (uri != null) {
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
				photo = BitmapFactory.decodeStream(input);
			}
		}
		return photo;
	}
	
	public static Bitmap getContactAvatarByPhotoId(ContentResolver cr, long photoId) {
		Bitmap photo = null;
		
		// get photo of contact
		if (photoId > 0) {
			String[] projection = { ContactsContract.CommonDataKinds.Photo.PHOTO };
			
			// The selection is built by concatenation; for example, photoId 42 gives "_id = 42",
			// matching the data row that holds the photo blob.
			String selection = ContactsContract.Data._ID + " = " + photoId;
			
			// get cursor
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
			
			if (cursor != null) {
				// An empty cursor (no data row for the id) gives no photo.
				byte[] photoBytes = cursor.moveToFirst() ? cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO)) : null;
				if(photoBytes != null) {
					photo = BitmapFactory.decodeByteArray(photoBytes, 0,
							photoBytes.length);
				}
				cursor.close();
				
			}
		}
		return photo;
	}
	
	public static Drawable getWallpaper(Context ctx) {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(ctx);
		// getWallpaperInfo is non-null only for a live wallpaper, whose package is logged; the
		// drawable from getDrawable is returned in either case.
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		if(wallpaperInfo != null) {
			Logger.info("wallpaper pkg name: " + wallpaperInfo.getPackageName());
		}
		return wallpaperManager.getDrawable();
	}
	
	public static void setWallpaper(Context ctx, Bitmap bitmap) throws IOException {
		// Replaces the system wallpaper with bitmap; an IOException from the manager goes to the
		// caller.
		WallpaperManager.getInstance(ctx).setBitmap(bitmap);
	}
	
}
