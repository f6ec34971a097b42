/*
 * Tests WallpaperActivity with wallpapers fetched through ShareService. It checks the preview's
 * scaled size, setting the wallpaper (seen through ShadowWallpaperManager) and saving the original
 * into ImageUtil's image dir. A second test checks what happens when the original is gone from the
 * server. newestWallpaperOf and open are package-level helpers, and open passes the
 * SharedWallpaper under DtoKey.WALLPAPER as the activity expects.
 */
package cyrimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.stub.ShadowWallpaperManager;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.util.Helper;
import cyrimex.util.ImageUtil;

public class WallpaperTest extends AppTest {

	@Test
	public void setsAsWallpaperAndDownloadsWithNarrowPreviewInProportion() throws Exception {
		// reset is static and clears the recorded wallpaper, so getBitmap below sees only what
		// this screen sets.
		ShadowWallpaperManager.reset();
		SharedWallpaper wallpaper = newestWallpaperOf(10002L);
		WallpaperActivity screen = open(wallpaper);
		DisplayMetrics dm = screen.getResources().getDisplayMetrics();
		ImageView preview = (ImageView) screen.findViewById(R.id.ivWallpaperOrigin);
		// This case needs a wallpaper narrower than the screen, so that the preview is scaled up.
		assertTrue(wallpaper.width < dm.widthPixels);
		// The test waits for both the drawable and a finished layout, because width and height are
		// read right after.
		await(() -> preview.getDrawable() != null && !preview.isLayoutRequested());
		assertEquals(dm.widthPixels, preview.getWidth());
		// The preview fills the screen width, with its height scaled in proportion in integer
		// math. For example, a 300×600 image on a 480-wide screen gives 480×960.
		assertEquals(wallpaper.height * dm.widthPixels / wallpaper.width, preview.getHeight());

		screen.findViewById(R.id.wallpaperBtnSetToWall).performClick();
		await(() -> "已设为壁纸".equals(text(screen, R.id.wallpaperBtnSetToWall)));
		Bitmap set = ShadowWallpaperManager.getBitmap();
		// The bitmap set as wallpaper is the full-size image, not the screen-scaled preview.
		assertEquals(wallpaper.width, set.getWidth());
		assertEquals(wallpaper.height, set.getHeight());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.wallpaperDownloadProgressBar).getVisibility());

		screen.findViewById(R.id.wallpaperBtnDownload).performClick();
		// The download finishes in the background, so the toast text is polled.
		await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下载成功", text(screen, R.id.wallpaperBtnDownload));
		// The saved file is looked up by the MD5 of the original URL.
		File local = ImageUtil.findImageByName(screen, Helper.MD5(wallpaper.original));
		assertArrayEquals(served(wallpaper.original), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void wallpaperGoneFromServerFailsToDownload() throws Exception {
		SharedWallpaper wallpaper = newestWallpaperOf(10001L);
		// A path the server has no file for.
		wallpaper.original = server.url() + "/files/gone.png";
		WallpaperActivity screen = open(wallpaper);
		View download = screen.findViewById(R.id.wallpaperBtnDownload);
		download.performClick();
		await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, both buttons must be tappable again.
		assertTrue(download.isClickable());
		assertTrue(screen.findViewById(R.id.wallpaperBtnSetToWall).isClickable());
		File dir = ImageUtil.getImageDir(screen);
		assertFalse(new File(dir, Helper.MD5(wallpaper.original)).exists());
		// The image dir must hold nothing, so no partial file is left under any name. This relies
		// on the dir starting empty in this test.
		assertEquals(0, dir.list().length);
	}

	/** What the profile and feed screens pass on: a wallpaper as the server lists it. */
	static SharedWallpaper newestWallpaperOf(Long sharer) throws Exception {
		AtomicReference<List<SharedWallpaper>> found = new AtomicReference<List<SharedWallpaper>>();
		// unauthorized and onException do nothing. A refused or failed call therefore leaves found
		// unset, and the wait below never sees a list.
		ShareService.listSharedWallpaper(sharer, 0, 1, new FetchCallback<Object, List<SharedWallpaper>>() {
			@Override
			public void onReceive(Object who, List<SharedWallpaper> data) {
				found.set(data);
			}

			@Override
			public void unauthorized(Object who) {
			}

			@Override
			public void onException(Object who, Exception e) {
			}
		});
		await(() -> found.get() != null);
		// get(0) throws if the sharer has no wallpapers and the list comes back empty.
		return found.get().get(0);
	}

	static WallpaperActivity open(SharedWallpaper wallpaper) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class);
		intent.putExtra(DtoKey.WALLPAPER, wallpaper);
		return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
