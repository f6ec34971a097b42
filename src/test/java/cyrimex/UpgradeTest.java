/*
 * Exercises the upgrade flow end to end. GateService.report tells the home screen about a newer
 * release, which shows an upgrade button. UpgradeActivity then downloads the .apk into the cache
 * and starts an install intent. Where taps must be interleaved with the download, tests capture
 * the AsyncTasks through ShadowPausedAsyncTask and run them with runInBackground. awaitInstall is
 * the shared end point: it checks the install intent and returns the file that intent points at.
 */
package cyrimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.cyrimex.R;
import cyrimex.activity.MainActivity;
import cyrimex.activity.UpgradeActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.MainApplication;
import cyrimex.support.gate.dto.UpgradeConfig;
import cyrimex.support.gate.service.GateService;
import cyrimex.util.PathUtil;

public class UpgradeTest extends AppTest {

	@Test
	public void newerReleaseShowsUpgradeButtonAndDownloadEndsInInstall() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView upgrade = (TextView) main.findViewById(R.id.homeUpgradeBtn);
		await(() -> upgrade.getVisibility() == View.VISIBLE);
		// The label includes the release size, and the whole expected text, size and all, is fixed
		// here.
		assertEquals("发现新版本(6.4K)，立即升级", upgrade.getText().toString());

		upgrade.performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), opened.getComponent().getClassName());
		UpgradeConfig config = (UpgradeConfig) opened.getSerializableExtra(DtoKey.UPGRADE);
		// The release reaches UpgradeActivity as a Serializable extra under DtoKey.UPGRADE, and
		// the reported release has versionCode 2.
		assertEquals(2, config.versionCode);

		UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, opened).setup().get();
		assertEquals("发现新版本", text(screen, R.id.tvUpgradeWindowTitle));
		assertEquals("下载新版本", text(screen, R.id.btnUpgradeWindowDownload));
		screen.findViewById(R.id.upgradeDownloadBar).performClick();
		File apk = awaitInstall(screen);
		// The downloaded file must hash to the md5 the release advertises, so a truncated or
		// mixed-up download fails here.
		assertEquals(config.md5, DigestUtils.md5Hex(Files.readAllBytes(apk.toPath())));
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.upgradeDownloadProgressBar)).getProgress());
		assertEquals("安装", text(screen, R.id.btnUpgradeWindowDownload));
	}

	@Test
	public void pausedDownloadResumesFromPartialFileAndFinishedOneInstallsAtOnce() throws Exception {
		UpgradeConfig[] config = new UpgradeConfig[1];
		// report answers asynchronously. The one-element array lets the lambda hand its result
		// out, since a captured local must stay effectively final.
		GateService.report((tag, result) -> config[0] = result.upgrade);
		await(() -> config[0] != null);
		Intent intent = new Intent().putExtra(DtoKey.UPGRADE, config[0]);
		// The test expects the downloaded .apk to match these bytes exactly, so this is the file
		// the release serves.
		byte[] whole = Files.readAllBytes(Paths.get("stubs/data/files/demo.apk"));
		// Half the length, rounded down; for example, 101 bytes gives 50.
		int part = whole.length / 2;
		// What a download stopped half way leaves behind, where UpgradeActivity keeps it.
		String name = DigestUtils.md5Hex(config[0].downloadUrl + "_" + config[0].id);
		// The name must match the one UpgradeActivity uses: the MD5 hex of downloadUrl + "_" + id,
		// with .tmp, in the app cache dir. If that naming changes, the partial file is not found.
		File tmp = new File(MainApplication.getContext().getCacheDir(), name + ".tmp");
		Files.write(tmp.toPath(), Arrays.copyOf(whole, part));

		UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
		// The starting progress comes from the partial file, as part * 100 / length in integer
		// math. For example, 50 of 101 bytes gives 49.
		assertEquals(part * 100 / whole.length, ((ProgressBar) screen.findViewById(R.id.upgradeDownloadProgressBar)).getProgress());
		assertEquals("继续下载", text(screen, R.id.btnUpgradeWindowDownload));

		// Tap to resume and tap again to pause before the task gets going: the partial file stays.
		List<Runnable> queued = new ArrayList<Runnable>();
		// overrideExecutor collects AsyncTasks into the list instead of running them. Both taps
		// therefore happen before any download code runs.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		View bar = screen.findViewById(R.id.upgradeDownloadBar);
		bar.performClick();
		bar.performClick();
		// The queued task only runs after the pause, and it must see the pause and leave the .tmp
		// file alone.
		runInBackground(queued);
		// Runs whatever the task posted back to the main thread, such as starting an install,
		// before the checks look for it.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(part, tmp.length());

		// The override is still in place, so the third tap's task is queued too and runs on the
		// next line.
		bar.performClick();
		runInBackground(queued);
		File apk = awaitInstall(screen);
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
		// After a finished download the .tmp file no longer exists; only the .apk handed to the
		// installer remains.
		assertFalse(tmp.exists());

		// A new screen for the same release finds the finished .apk. Its tap goes straight to
		// install, with no task queued.
		UpgradeActivity again = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
		assertEquals("安装", text(again, R.id.btnUpgradeWindowDownload));
		again.findViewById(R.id.upgradeDownloadBar).performClick();
		assertEquals(apk, new File(shadowOf(again).getNextStartedActivity().getData().getPath()));
	}

	/** Runs the queued download tasks on a worker thread, as the real executor would. */
	private static void runInBackground(List<Runnable> queued) throws InterruptedException {
		// Takes tasks from the front in queued order, and also runs any task a running task adds.
		// join blocks until the list is empty.
		Thread worker = new Thread(() -> {
			while (!queued.isEmpty()) {
				queued.remove(0).run();
			}
		});
		worker.start();
		worker.join();
	}

	/** Waits for the install screen the download ends in, and returns the .apk it installs. */
	private static File awaitInstall(UpgradeActivity screen) throws Exception {
		Intent[] install = new Intent[1];
		// getNextStartedActivity removes the intent it returns. The assignment inside the
		// condition keeps the one found by the successful poll so it is not lost.
		await(() -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install data is a file URI, and its path is the local .apk.
		File apk = new File(install[0].getData().getPath());
		assertTrue(apk.getName().endsWith(".apk"));
		return apk;
	}

	@Test
	public void downloadAnsweredWithNotFoundInstallsNothing() throws Exception {
		UpgradeConfig[] config = new UpgradeConfig[1];
		GateService.report((tag, result) -> config[0] = result.upgrade);
		await(() -> config[0] != null);
		// A path the server has no file for, so the download gets a not-found answer.
		config[0].downloadUrl = server.url() + "/files/missing.apk";
		List<Runnable> queued = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class,
				new Intent().putExtra(DtoKey.UPGRADE, config[0])).setup().get();
		screen.findViewById(R.id.upgradeDownloadBar).performClick();
		runInBackground(queued);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("下载失败", text(screen, R.id.btnUpgradeWindowDownload));
		String name = DigestUtils.md5Hex(config[0].downloadUrl + "_" + config[0].id);
		// A finished download would sit in PathUtil.getOwnerdCacheDir() under the same MD5 name
		// with .apk. Its absence shows a failed download is never taken as finished.
		assertFalse(new File(PathUtil.getOwnerdCacheDir(), name + ".apk").exists());
	}
}
