/*
 * Stand-in shadow of WallpaperManager for Robolectric runs (Robolectric's own one cannot load on
 * SDK 35): keeps the last bitmap set as wallpaper in memory, and shows a plain default one before.
 */
package cyrimex.stub;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
	private static Bitmap bitmap;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		// Held in memory only, not saved.
		ShadowWallpaperManager.bitmap = bitmap;
	}

	@Implementation
	protected Drawable getDrawable() {
		Bitmap shown = bitmap;
		if (shown == null) {
			// Fixed solid fill, not the system default.
			shown = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
			shown.eraseColor(0xFF336699);
		}
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), shown);
	}

	/** A still image, not a live wallpaper. */
	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}

	/** The bitmap last set as wallpaper, or null. */
	public static Bitmap getBitmap() {
		return bitmap;
	}

	@Resetter
	public static void reset() {
		bitmap = null;
	}
}
