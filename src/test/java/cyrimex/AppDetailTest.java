/*
 * Checks the app detail screen end to end. Opened by id or with a fetched App, the screen must
 * show the app's facts, download the apk with progress up to 100, turn the button into install,
 * and start the package installer on exactly the bytes in APK. A paused download is checked by
 * holding AsyncTask work in a list and running it by hand. An apk already in PathUtil's folder
 * installs at once, and an unknown id closes the screen.
 */
package cyrimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.cyrimex.R;
import cyrimex.activity.AppDetailActivity;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.service.AppService;
import cyrimex.util.Helper;
import cyrimex.util.MyProgressBar;
import cyrimex.util.PathUtil;

public class AppDetailTest extends AppTest {

	/**
	 * Reference apk bytes, read once; every file handed to the installer must equal them.
	 */
	private static final byte[] APK = read(new File("stubs/data/files/demo.apk"));

	@Test
	public void detailByIdDownloadsWithProgressThenInstalls() throws Exception {
		// Opening by APP_ID makes the screen fetch the app itself, hence the wait before reading
		// its name.
		AppDetailActivity detail = open(new Intent().putExtra(DtoKey.APP_ID, 101));
		await(() -> "随手记事".equals(text(detail, R.id.tvAppName)));
		assertEquals("1.3万次下载\t6.4K", text(detail, R.id.tvAppDownloadsAndSize));
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.appRatingBar)).getRating(), 0f);
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.appSnapshotsContainer)).getChildCount());
		assertEquals("免费下载 6.4K", text(detail, R.id.appDetailDownloadBtn));

		detail.findViewById(R.id.appDetailDownloadBar).performClick();
		// The download is done once an activity start is queued; peeking leaves the intent for
		// assertInstaller to take.
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(100, bar(detail).getProgress());
		assertEquals("安装", text(detail, R.id.appDetailDownloadBtn));
		assertInstaller(shadowOf(detail).getNextStartedActivity(), APK);
	}

	@Test
	public void pausedDownloadResumesFromPartialFileWithRange() throws Exception {
		App app = fetch(201);
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on every AsyncTask lands in held instead of running, so the test chooses when
		// each background step runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AppDetailActivity detail = open(new Intent().putExtra(DtoKey.APP, app));
		assertEquals("方块消消", text(detail, R.id.tvAppName));

		detail.findViewById(R.id.appDetailDownloadBar).performClick();
		assertEquals("准备中…", text(detail, R.id.appDetailDownloadBtn));
		// The first click shows the preparing text; this second click, before any task has run,
		// pauses.
		detail.findViewById(R.id.appDetailDownloadBar).performClick();
		// The download task runs only after the pause, so it must stop with no data written and no
		// installer started.
		held.remove(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals("继续下载", text(detail, R.id.appDetailDownloadBtn));
		assertNull(shadowOf(detail).getNextStartedActivity());
		// The partial download lives in the cache dir, named by the MD5 of the link plus .tmp.
		File tmp = new File(detail.getCacheDir(), Helper.MD5(app.getLink()) + ".tmp");
		assertEquals(0, tmp.length());

		// What a pause part-way leaves behind: the head of the file.
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(APK, 0, 3000);
		}
		// A fresh screen must find the partial file on its own and show its progress without
		// running any task.
		AppDetailActivity again = open(new Intent().putExtra(DtoKey.APP, app));
		assertEquals("继续下载", text(again, R.id.appDetailDownloadBtn));
		assertEquals(45, bar(again).getProgress());
		again.findViewById(R.id.appDetailDownloadBar).performClick();
		// held still catches tasks, so the resumed download runs only here.
		held.remove(0).run();
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(100, bar(again).getProgress());
		// A finished download removes its .tmp file, yet the installed file must still equal the
		// whole apk.
		assertFalse(tmp.exists());
		assertInstaller(shadowOf(again).getNextStartedActivity(), APK);
	}

	@Test
	public void downloadedApkInstallsAtOnceAndUnknownIdCloses() throws Exception {
		App app = fetch(102);
		// An apk already in PathUtil's folder, named by the link's MD5, counts as downloaded, so a
		// tap starts the installer straight away.
		File apk = new File(PathUtil.getOwnerdCacheDir(), Helper.MD5(app.getLink()) + ".apk");
		Files.write(apk.toPath(), APK);
		AppDetailActivity detail = open(new Intent().putExtra(DtoKey.APP, app));
		assertEquals("安装", text(detail, R.id.appDetailDownloadBtn));
		assertEquals(100, bar(detail).getProgress());
		detail.findViewById(R.id.appDetailDownloadBar).performClick();
		assertInstaller(shadowOf(detail).getNextStartedActivity(), APK);

		AppDetailActivity missing = open(new Intent().putExtra(DtoKey.APP_ID, 999));
		// Id 999 is expected to be unknown to the server, and the screen must finish itself.
		await(missing::isFinishing);
	}

	/**
	 * Checks for a view intent of apk type whose URI path points to a file holding exactly the
	 * expected bytes.
	 */
	private static void assertInstaller(Intent intent, byte[] expected) throws Exception {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File apk = new File(intent.getData().getPath());
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Loads an App through AppService and waits for it. The unauthorized and failure callbacks
	 * leave it null, so the wait then times out.
	 */
	private static App fetch(int id) throws Exception {
		AtomicReference<App> found = new AtomicReference<App>();
		AppService.getById(id, new FetchCallback<Integer, App>() {
			@Override
			public void onReceive(Integer who, App data) {
				found.set(data);
			}

			@Override
			public void unauthorized(Integer who) {
			}

			@Override
			public void onException(Integer who, Exception e) {
			}
		});
		await(() -> found.get() != null);
		return found.get();
	}

	private static AppDetailActivity open(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtras(extras);
		// setup() takes the activity through create, start and resume, so its views are ready on
		// return.
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	private static MyProgressBar bar(AppDetailActivity detail) {
		return (MyProgressBar) detail.findViewById(R.id.appDetailDownloadProgressBar);
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			// Turns the checked exception into an unchecked one so the static field initializer
			// can use it; a missing file fails class loading.
			throw new IllegalStateException(e);
		}
	}
}
