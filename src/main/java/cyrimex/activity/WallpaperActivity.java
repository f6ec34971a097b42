/*
 * Shows a shared wallpaper passed in the launching intent, scaled to the screen width, and lets
 * the user either download its original image or set it as the device wallpaper. Both actions go
 * through perpareToDownloadOrSet, which disables both buttons and resolves a local file named by
 * the MD5 of the original URL. A worker thread then downloads only when that file is missing.
 * Progress and results reach the UI through listeners and callbacks that post to the shared
 * handler, and those are where the buttons become clickable again.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import java.io.File;

import cyrimex.core.callback.Callback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.listener.ProgressListener;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.util.Helper;
import cyrimex.util.ImageUtil;
import cyrimex.util.Logger;
import cyrimex.util.MyProgressBar;
import cyrimex.util.PhoneHelper;

public class WallpaperActivity extends Activity implements View.OnClickListener {
	private TextView wallpaperBtnSetToWall;
	private TextView wallpaperBtnDownload;
	private MyProgressBar wallpaperDownloadProgressBar;
	private SharedWallpaper wallpaper;
	/**
	 * Created on the UI thread when the activity is built, so every runnable posted to it runs on
	 * the UI thread. The worker threads send all view changes through it.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper);
		Intent intent = getIntent();
		// The wallpaper must be read before setup runs, because setup uses its size and URLs
		// straight away.
		wallpaper = (SharedWallpaper) intent.getSerializableExtra(DtoKey.WALLPAPER);
		this.setup();
		
		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		 TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
		 btnBackLable.setOnClickListener(this);
	}

	private void setup(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ImageView ivWallpaperOrigin = (ImageView) findViewById(R.id.ivWallpaperOrigin);
		ViewGroup.LayoutParams params = ivWallpaperOrigin.getLayoutParams();
		params.width = dm.widthPixels;
		// Scales the preview height by the same factor as the width. Example: a 1440x2560 image on
		// a 1080-pixel screen gives 2560*1080/1440 = 1920. Multiplying before dividing keeps the
		// integer result exact. A narrower image scales up by the same factor, as in the shared
		// wallpaper list.
		params.height = wallpaper.height * dm.widthPixels / wallpaper.width;
		// Only the large image is shown here; both buttons fetch the original URL instead.
		ImageLoader.getInstance().loadImage(wallpaper.large, ivWallpaperOrigin);
		
		wallpaperBtnSetToWall = (TextView) findViewById(R.id.wallpaperBtnSetToWall);
		wallpaperBtnDownload = (TextView) findViewById(R.id.wallpaperBtnDownload);
		wallpaperBtnSetToWall.setOnClickListener(this);
		wallpaperBtnDownload.setOnClickListener(this);
		wallpaperDownloadProgressBar = (MyProgressBar) findViewById(R.id.wallpaperDownloadProgressBar);
	}
	
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
		case R.id.btnBackLable:
			finish();
			break;
		case R.id.wallpaperBtnSetToWall:
			// The bar is reset so a new run does not start from the previous run's progress.
			wallpaperDownloadProgressBar.setProgress(0);
			wallpaperDownloadProgressBar.setVisibility(View.VISIBLE);
			File img = perpareToDownloadOrSet(view);
			new Thread(){
				@Override
				public void run() {
					// A file left by an earlier download or set is reused, so no network call
					// happens and no progress is reported.
					if (!img.exists()) {
						ImageUtil.donwload(WallpaperActivity.this, 
								wallpaper.original, img, 
								downloadAndSetListener);
					}
					// The bitmap, which may be null, is decoded on the worker thread after the
					// download call returns. It is then handed to the UI thread through the
					// handler.
					Bitmap bmp = ImageUtil.decodeBitmap(img.getAbsolutePath());
					handler.post(new Runnable() {
						@Override
						public void run() {
							setWallpaperCallback.call(view, bmp);
						}
					});
				}
			}.start();
			break;
		case R.id.wallpaperBtnDownload:
			File file = perpareToDownloadOrSet(view);
			new Thread(){
				public void run() {
					if (!file.exists()) {
						ImageUtil.donwload(WallpaperActivity.this, 
								wallpaper.original, file, 
								downloadListener);
					} else {
						// A file already on disk counts as a finished download, so the user still
						// gets the success text and toast.
						downloadListener.done(true);
					}
				}
			}.start();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Used by both buttons. Returns the file for the original image, which may not exist yet. The
	 * file is keyed by the MD5 of the URL, so the same wallpaper always maps to the same file.
	 */
	private File perpareToDownloadOrSet(View view){
		wallpaperBtnSetToWall.setClickable(false);
		wallpaperBtnDownload.setClickable(false);
		final String md5 = Helper.MD5(wallpaper.original);
		final File img = ImageUtil.findImageByName(WallpaperActivity.this, md5);
		// Called on the UI thread before the worker starts, so a second tap finds both buttons
		// disabled.
		handler.post(new Runnable() {
			public void run() {
				if (img.exists()) {
					((TextView) view).setText(getString(R.string.confirming));
				} else {
					((TextView) view).setText(getString(R.string.preparing));
				}
			}
		});
		return img;
	}
	
	/**
	 * Runs on the UI thread with the decoded bitmap and is the only place the set path re-enables
	 * the buttons.
	 */
	private Callback<Bitmap> setWallpaperCallback = new Callback<Bitmap>() {
		@Override
		public void call(View view, Bitmap bitmap) {
			// A null bitmap means decoding failed. Both buttons are restored and the progress bar
			// is hidden.
			if (bitmap == null) {
				((TextView) view).setText(getString(R.string.btn_set_wallpaper));
				view.setClickable(true);
				wallpaperBtnDownload.setClickable(true);
				wallpaperDownloadProgressBar.setVisibility(View.INVISIBLE);
			} else {
				try {
					PhoneHelper.setWallpaper(WallpaperActivity.this, bitmap);
					((TextView) view).setText(getString(R.string.tips_succ_to_set));
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					((TextView) view).setText(getString(R.string.btn_set_wallpaper));
					// After a failed set, this button is re-enabled here. After a success it stays
					// disabled showing the success text. The download button is re-enabled below
					// in both cases.
					view.setClickable(true);
				}
				wallpaperBtnDownload.setClickable(true);
				wallpaperDownloadProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		
	};
	
	private ProgressListener downloadAndSetListener = new ProgressListener() {
		// Only the first progress report changes the button text; later reports just move the bar.
		private boolean working = false;

		@Override
		public void progress(final int percent) {
			handler.post(new Runnable() {
				public void run() {
					wallpaperDownloadProgressBar.setProgress(percent);
					if (!working) {
						working = true;
						wallpaperBtnSetToWall.setText(getString(R.string.downloading));
					}
				}
			});
		}

		@Override
		public void done(boolean succ) {
			handler.post(new Runnable() {
				public void run() {
					wallpaperBtnSetToWall.setText(getString(R.string.confirming));
				}
			});
		}
	};
	
	private ProgressListener downloadListener = new ProgressListener() {
		private boolean working = false;

		@Override
		public void progress(final int percent) {
			handler.post(new Runnable() {
				public void run() {
					wallpaperDownloadProgressBar.setProgress(percent);
					if (!working) {
						working = true;
						wallpaperBtnDownload.setText(getString(R.string.downloading));
					}
				}
			});
		}

		@Override
		public void done(boolean succ) {
			handler.post(new Runnable() {
				public void run() {
					// On success the download button stays disabled showing the success text; on
					// failure it is re-enabled. The set button is re-enabled either way, since
					// perpareToDownloadOrSet disabled it.
					if (succ) {
						wallpaperBtnDownload.setText(getString(R.string.download_success));
						Toast.makeText(WallpaperActivity.this, getString(R.string.download_success), Toast.LENGTH_SHORT).show();
					} else {
						wallpaperBtnDownload.setClickable(true);
						Toast.makeText(WallpaperActivity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
					}
					wallpaperDownloadProgressBar.setVisibility(View.INVISIBLE);
					wallpaperBtnSetToWall.setClickable(true);
				}
			});
		}
	};
	
}
