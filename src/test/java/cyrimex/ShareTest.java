/*
 * Covers sharing the current wallpaper and installed apps through NativeWallpaperActivity,
 * ShareableAppListActivity and ShareService against the stub server. Apps are faked by installing
 * PackageInfo records into Robolectric's package manager, and the wallpaper comes from the stubbed
 * ShadowWallpaperManager, reset before use. Outcomes are checked three ways: button text and
 * clickability on screen, the local shared set filled by ShareService.getSharedApps, and the
 * server's records read through listSharedApp or WallpaperTest.newestWallpaperOf. Signed out, a
 * share is answered by a toast and leaves the button as it was; refused shares leave it clickable
 * too.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyrimex.R;
import cyrimex.activity.NativeWallpaperActivity;
import cyrimex.activity.ShareableAppListActivity;
import cyrimex.activity.WallpaperActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.callback.RequestCallback;
import cyrimex.core.service.MainApplication;
import cyrimex.stub.ApiServer;
import cyrimex.stub.ShadowWallpaperManager;
import cyrimex.support.app.dto.NativeApp;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.share.service.ShareService;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;
import cyrimex.util.MyProgressBar;

public class ShareTest extends AppTest {

	@Test
	public void sharesCurrentWallpaperWithProgress() throws Exception {
		Account me = signUp("分享达人");
		// After reset the device wallpaper is the stub's default, which the asserts below expect
		// to be 120x200.
		ShadowWallpaperManager.reset();
		NativeWallpaperActivity screen = Robolectric.setupActivity(NativeWallpaperActivity.class);
		assertNotNull(((ImageView) screen.findViewById(R.id.ivWallpaperOrigin)).getDrawable());
		View bar = screen.findViewById(R.id.nativeWallpaperDownloadBar);
		bar.performClick();
		// The label changes to the preparing text at once and to the shared text only after the
		// upload ends.
		assertEquals("准备中…", text(screen, R.id.nativeWallpaperBtnShare));
		await(() -> "已分享".equals(text(screen, R.id.nativeWallpaperBtnShare)));
		MyProgressBar progress = (MyProgressBar) screen.findViewById(R.id.nativeWallpaperDownloadProgressBar);
		// At the end the progress is 100 and hidden, and the bar stops taking clicks so the same
		// wallpaper is not shared twice.
		assertEquals(100, progress.getProgress());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertFalse(bar.isClickable());

		SharedWallpaper mine = WallpaperTest.newestWallpaperOf(me.id);
		assertEquals(me.id, mine.sharer);
		assertEquals(120, mine.width);
		assertEquals(200, mine.height);
	}

	@Test
	public void wallpaperShareNeedsSignInAndWideOnePreviewsToScreenWidth() throws Exception {
		NativeWallpaperActivity screen = Robolectric.setupActivity(NativeWallpaperActivity.class);
		View bar = screen.findViewById(R.id.nativeWallpaperDownloadBar);
		bar.performClick();
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// Signed out, the label returns to its initial text and the bar stays clickable.
		assertEquals("分享当前壁纸", text(screen, R.id.nativeWallpaperBtnShare));
		assertTrue(bar.isClickable());

		Account me = signUp("分享达人");
		// A 640x400 wallpaper is set directly and shared through the service, without the screen.
		WallpaperManager.getInstance(screen).setBitmap(Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888));
		AtomicBoolean shared = new AtomicBoolean();
		ShareService.shareCurrentWallpaper(null, new RequestCallback<Object>() {
			@Override
			public void onResponse(Object who, boolean success, Exception e) {
				shared.set(success);
			}

			@Override
			public void unauthorized(Object who) {
			}
		});
		await(shared::get);
		ShadowWallpaperManager.reset();
		SharedWallpaper wide = WallpaperTest.newestWallpaperOf(me.id);
		WallpaperActivity preview = WallpaperTest.open(wide);
		DisplayMetrics dm = preview.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = preview.findViewById(R.id.ivWallpaperOrigin).getLayoutParams();
		assertEquals(dm.widthPixels, params.width);
		// The preview fills the screen width and keeps the 640:400 ratio; with width 320,
		// 400*320/640 gives 200, multiplying first so integer division does not lose the fraction.
		assertEquals(400 * dm.widthPixels / 640, params.height);
	}

	@Test
	public void sharesInstalledAppAndHolaBringsItBack() throws Exception {
		Account me = signUp("分享达人");
		install("com.example.weather", "今日天气", true, 0);
		ShareableAppListActivity list = Robolectric.setupActivity(ShareableAppListActivity.class);
		TextView button = shareButton(list, "今日天气");
		assertEquals("分享", button.getText().toString());
		button.performClick();
		await(() -> "已分享".equals(button.getText().toString()));
		assertTrue(sharedLocally().contains("com.example.weather"));
		// The server gives this package app id 102 as the first entry of my shared apps.
		assertEquals(102, mySharedApps().get(0).getAppId());

		// The removal is local only; the server still has the share.
		ShareService.removeSharedApp("com.example.weather");
		assertFalse(sharedLocally().contains("com.example.weather"));
		MainApplication.setAccount(null);
		// Signing in again with the MD5 of the sign-up password refills the local set from the
		// server, which the await below waits for.
		UserService.signin(me.email, Helper.MD5("123456"), new SigninCallback() {
			public void onSuccessed(Account user) {
			}

			public void onAccountNotFouned() {
			}

			public void onPasswordNotMatch() {
			}

			public void onFailure() {
			}
		});
		await(() -> sharedLocally().contains("com.example.weather"));
		// A newly opened list shows the app as already shared and no longer clickable.
		TextView again = shareButton(Robolectric.setupActivity(ShareableAppListActivity.class), "今日天气");
		assertEquals("已分享", again.getText().toString());
		assertFalse(again.isClickable());
	}

	@Test
	public void listsOnlyOtherLaunchableAppsAndShareFailuresLeaveButtonOn() throws Exception {
		// Of the four packages, the one without a launcher activity and the system one are
		// expected to be left out of the list.
		install("com.example.camera", "美颜相机", true, 0);
		install("com.example.nolauncher", "无图标", false, 0);
		install("com.example.system", "系统工具", true, ApplicationInfo.FLAG_SYSTEM);
		install("org.unknown.app", "野应用", true, 0);
		ShareableAppListActivity list = Robolectric.setupActivity(ShareableAppListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lvApps);
		await(() -> lv.getAdapter().getCount() > 0);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((NativeApp) lv.getAdapter().getItem(i)).alias);
		}
		assertEquals(Set.of("美颜相机", "野应用"), names);

		TextView camera = shareButton(list, "美颜相机");
		camera.performClick();
		// Signed out, tapping share gives a toast and leaves the button as it was.
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("分享", camera.getText().toString());
		assertTrue(camera.isClickable());

		signUp("分享达人");
		TextView unknown = shareButton(list, "野应用");
		unknown.performClick();
		// The server refuses this package, so the share fails with a toast, the button resets and
		// nothing is listed on the server.
		await(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("分享", unknown.getText().toString());
		assertTrue(unknown.isClickable());
		assertTrue(mySharedApps().isEmpty());
	}

	@Test
	public void shareReplyMarksOnlyARowStillShowingThatApp() throws Exception {
		signUp("分享达人");
		install("com.example.weather", "今日天气", true, 0);
		install("com.example.camera", "美颜相机", true, 0);
		ListView lv = (ListView) Robolectric.setupActivity(ShareableAppListActivity.class).findViewById(R.id.lvApps);
		await(() -> lv.getAdapter().getCount() == 2);
		ListAdapter adapter = lv.getAdapter();
		// The adapter's order is not fixed, so the weather app's position is looked up.
		int weather = "com.example.weather".equals(((NativeApp) adapter.getItem(0)).packageName) ? 0 : 1;
		View row = adapter.getView(weather, null, lv);
		TextView button = (TextView) row.findViewById(R.id.shareableAppItemShareAppBtn);
		button.performClick();
		// The same row view is recycled for the camera app before the share reply arrives, as a
		// scrolling list would do.
		adapter.getView(1 - weather, row, lv);
		await(() -> sharedLocally().contains("com.example.weather"));
		// The reply must not mark a row now showing another app: the text stays unshared and the
		// tag names the camera entry.
		assertEquals("分享", button.getText().toString());
		assertEquals("0com.example.camera", button.getTag());
	}

	@Test
	public void wallpaperShareReportsARefusedUpload() throws Exception {
		signUp("分享达人");
		ShadowWallpaperManager.reset();
		ServicesTest.Sent<Object> sent = new ServicesTest.Sent<>();
		// The upload path answers 200 with an error code; the finally block resets it whether or
		// not the await succeeds.
		server.refuse("/file/upload/image", 200, ApiServer.PARAM_ERROR);
		try {
			ShareService.shareCurrentWallpaper(null, sent);
			await(() -> sent.done);
		} finally {
			server.refuse("/file/upload/image", 0, 0);
		}
		assertFalse(sent.success);
	}

	/** Installs a package on the device, with a launcher activity or without one. */
	private static void install(String pkg, String label, boolean launcher, int flags) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(pm).installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	private static TextView shareButton(ShareableAppListActivity list, String name) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.lvApps);
		// Waits for the app list to load, then populateItems lays out the rows so the one showing
		// the name can be found.
		await(() -> lv.getAdapter().getCount() > 0);
		shadowOf(lv).populateItems();
		return (TextView) shadowOf(lv).findItemContainingText(name).findViewById(R.id.shareableAppItemShareAppBtn);
	}

	private static Set<String> sharedLocally() {
		Set<String> pkgs = new HashSet<String>();
		// getSharedApps fills the set it is given with the locally stored package names.
		ShareService.getSharedApps(pkgs);
		return pkgs;
	}

	private static List<SharedApp> mySharedApps() throws Exception {
		AtomicReference<List<SharedApp>> found = new AtomicReference<List<SharedApp>>();
		// The unauthorized and exception callbacks do nothing, so on either of them the await
		// below runs out instead of returning.
		ShareService.listSharedApp(null, 0, 10, new FetchCallback<Object, List<SharedApp>>() {
			public void onReceive(Object who, List<SharedApp> data) {
				found.set(data);
			}

			public void unauthorized(Object who) {
			}

			public void onException(Object who, Exception e) {
			}
		});
		await(() -> found.get() != null);
		return found.get();
	}
}
