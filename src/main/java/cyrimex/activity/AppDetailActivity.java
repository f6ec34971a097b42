/*
 * Shows one app's details and drives downloading and installing its package. The app comes from
 * the intent, or is fetched by id when only an id is given, and setup then fills the views, works
 * out the cached file paths and arms the download bar. Taps on the bar start a DownloadTask, pause
 * it, or install a finished file. The progress listener posts the task's progress, pause and
 * completion to the handler, which updates the button text and bar. The task field tells the click
 * handler whether a download is under way.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.cyrimex.R;

import java.io.File;

import cyrimex.core.callback.FetchCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.listener.PauseableProgressListener;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.app.dto.App;
import cyrimex.support.app.service.AppService;
import cyrimex.util.DownloadTask;
import cyrimex.util.Helper;
import cyrimex.util.Logger;
import cyrimex.util.MyProgressBar;
import cyrimex.util.PathUtil;

public class AppDetailActivity extends Activity implements View.OnClickListener {
	private Context ctx;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView appDetailDownloadBtn;
	private MyProgressBar appDetailDownloadProgressBar;
	/**
	 * Final package file in the owned cache dir, named by the MD5 of the download link; set by
	 * setup.
	 */
	private File apkFile = null;
	/**
	 * Partial download in the app cache dir under the same hash name; only assigned when the final
	 * file is missing.
	 */
	private File tmp = null;
	private App app = null;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appdetail);
		ctx = this;

		app = (App) getIntent().getSerializableExtra(DtoKey.APP);
		if (app != null) {
			setup(app);
		} else {
			final int appId = getIntent().getIntExtra(DtoKey.APP_ID, 0);
			// With no app and no positive id, nothing is fetched and the page is left unfilled.
			if (appId > 0) {
				AppService.getById(appId, new FetchCallback<Integer, App>() {
					@Override
					public void onReceive(Integer tag, final App t) {
						// The result is moved onto the UI thread before views are touched; a null
						// app closes the screen.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (t == null) {
									Logger.error("App not found. appId: " + appId);
									AppDetailActivity.this.finish();
								} else {
									app = t;
									AppDetailActivity.this.setup(t);
								}
							}
						});
					}

					@Override
					public void onException(Integer tag, Exception e) {
						Logger.error(e.getMessage(), e);
						AppDetailActivity.this.finish();
					}

					@Override
					public void unauthorized(Integer tag) {
						Logger.error("unauthorized. appId: " + appId);
						AppDetailActivity.this.finish();
					}
				});
			}
		}

		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		btnBackLable.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnBackLable:
			finish();
			break;
		case R.id.appDetailDownloadBar: {
			// An existing final file means install. Otherwise a null task starts a download, and a
			// live task is paused and dropped, so the next tap builds a new one.
			if (!apkFile.exists()) {
				if (task == null) {
					appDetailDownloadBtn.setText(R.string.preparing);
					task = new DownloadTask(ctx, tmp, apkFile, progressListener);
					task.execute(app.getLink());
				} else {
					task.pause();
					task = null;
				}
			} else {
				Helper.install(ctx, apkFile);
			}
		}
			break;
		}
	}

	public void setup(App app) {
		View layout = findViewById(R.id.layoutAppDetail);

		loadSnapshots(app);

		TextView tvAppName = (TextView) layout.findViewById(R.id.tvAppName);
		tvAppName.setText(app.getName());

		TextView tvAppIntro = (TextView) layout.findViewById(R.id.appDetailIntroBody);
		tvAppIntro.setText(Html.fromHtml(app.getIntroduction()));

		ImageView ivAppIcon = (ImageView) layout.findViewById(R.id.ivAppIcon);
		imageLoader.loadImage(app.getIcon(), ivAppIcon);

		RatingBar appRatingBar = (RatingBar) layout.findViewById(R.id.appRatingBar);
		appRatingBar.setProgress(app.getScore());

		TextView tvAppDownloadsAndSize = (TextView) layout.findViewById(R.id.tvAppDownloadsAndSize);

		tvAppDownloadsAndSize.setText(Helper.convertAmountOfDownloads(app.getAmountOfDownloads())
				+ ctx.getString(R.string.downloads) + "\t" + Helper.convertFileSize(app.getSize()));

		appDetailDownloadProgressBar = (MyProgressBar) findViewById(R.id.appDetailDownloadProgressBar);

		View appDetailDownloadBar = findViewById(R.id.appDetailDownloadBar);

		apkFile = new File(PathUtil.getOwnerdCacheDir(), Helper.MD5(app.getLink()) + ".apk");
		appDetailDownloadBtn = (TextView) findViewById(R.id.appDetailDownloadBtn);
		if (!apkFile.exists()) {
			tmp = new File(getCacheDir(), Helper.MD5(app.getLink()) + ".tmp");
			if (tmp.exists()) {
				// Percent from the partial file's length against the listed size, e.g. a partial
				// file a quarter of that size gives 25.
				appDetailDownloadProgressBar.setProgress((int) (tmp.length() * 1.0f / app.getSize() * 100));
				appDetailDownloadBtn.setText(R.string.resume_download);
			} else {
				appDetailDownloadBtn.setText(ctx.getString(R.string.download_and_get) + " "
						+ Helper.convertFileSize(app.getSize()));
			}
		} else {
			appDetailDownloadProgressBar.setProgress(100);
			appDetailDownloadBtn.setText(R.string.install);
		}
		appDetailDownloadBar.setOnClickListener(this);
	}

	private void loadSnapshots(App app) {
		Resources res = getResources();
		int w = (int) res.getDimension(R.dimen.app_snapshot_w);
		int h = (int) res.getDimension(R.dimen.app_snapshot_h);

		LinearLayout.LayoutParams imgLP = new LinearLayout.LayoutParams(w, h);
		imgLP.setMargins(10, 0, 0, 0);

		LinearLayout appSnapshotsContainer = (LinearLayout) findViewById(R.id.appSnapshotsContainer);

		int index = 0;
		for (String url : app.getSnapshots()) {
			ImageView img = new ImageView(this);
			// The first snapshot gets params without the 10-pixel left margin that the shared
			// imgLP gives each later one, so the row starts flush.
			if (index == 0) {
				img.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			} else {
				img.setLayoutParams(imgLP);
			}
			appSnapshotsContainer.addView(img);
			// Each view is tagged with the URL's hash code as a string before its image is
			// requested.
			img.setTag(String.valueOf(url.hashCode()));
			imageLoader.loadImage(url, img);

			index++;
		}

	}

	private PauseableProgressListener progressListener = new PauseableProgressListener() {
		// Set on the first progress of a run so the button switches to downloading once; cleared
		// by pause and by failure.
		private boolean working = false;

		@Override
		public void progress(final int n) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					appDetailDownloadProgressBar.setProgress(n);
					if (!working) {
						working = true;
						appDetailDownloadBtn.setText(R.string.downloading);
					}
				}
			});
		}

		@Override
		public void done(final boolean succ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// On success the button offers install and the installer starts at once. The
					// task stays set, but the click handler checks for the file before it looks at
					// the task.
					if (succ) {
						appDetailDownloadBtn.setText(R.string.install);
						Helper.install(ctx, apkFile);
					} else {
						// A failed download is dropped, so the next tap starts it again.
						appDetailDownloadBtn.setText(R.string.download_failure);
						task = null;
						working = false;
					}
				}
			});
		}

		@Override
		public void pause() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					appDetailDownloadBtn.setText(R.string.resume_download);
					working = false;
				}
			});
		}
	};

	DownloadTask task = null;
	
}
