/*
 * Shows an upgrade notice and downloads, resumes or installs the new APK. onCreate reads the
 * UpgradeConfig passed in the intent, fills title and changelog, and picks the button label from
 * what is already on disk: a finished APK, a partial .tmp file or nothing. Each tap on the
 * download bar starts a DownloadTask, pauses the running one, or installs the finished file.
 * progressListener reflects the task's progress, pause and completion on the main thread through
 * the Handler.
 */
package cyrimex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.cyrimex.R;

import java.io.File;

import cyrimex.core.constant.DtoKey;
import cyrimex.core.listener.PauseableProgressListener;
import cyrimex.support.gate.dto.UpgradeConfig;
import cyrimex.util.DownloadTask;
import cyrimex.util.Helper;
import cyrimex.util.MyProgressBar;
import cyrimex.util.PathUtil;

public class UpgradeActivity extends Activity implements View.OnClickListener {
    private MyProgressBar upgradeDownloadProgressBar;
    private TextView btnUpgradeWindowDownload;
    /**
     * Finished package in the app's own cache directory; whether it exists decides between
     * download and install.
     */
    private File apkFile;
    /**
     * Partial download in getCacheDir(); left null when the finished APK already exists, in which
     * case onClick never reaches the code that uses it.
     */
    private File tmp;
    /**
     * Non-null only while a download is running; null means the next tap starts a new task.
     */
    private DownloadTask task;
    private UpgradeConfig config;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_upgrade);
        this.config = (UpgradeConfig) this.getIntent().getSerializableExtra(
                DtoKey.UPGRADE);
        TextView tvUpgradeWindowTitle = (TextView) this
                .findViewById(R.id.tvUpgradeWindowTitle);
        TextView tvUpgradeWindowChangelog = (TextView) this
                .findViewById(R.id.tvUpgradeWindowChangelog);
        this.upgradeDownloadProgressBar = (MyProgressBar) this
                .findViewById(R.id.upgradeDownloadProgressBar);
        this.btnUpgradeWindowDownload = (TextView) this
                .findViewById(R.id.btnUpgradeWindowDownload);
        View upgradeDownloadBar = this.findViewById(R.id.upgradeDownloadBar);
        // 初始化
        tvUpgradeWindowTitle.setText(this.config.title);
        tvUpgradeWindowChangelog.setText(Html.fromHtml(this.config.changelog));
        // The name hashes the URL and release id together, so each release gets its own .apk and
        // .tmp file names.
        String apkName = Helper.MD5(this.config.downloadUrl + "_"
                + this.config.id);
        this.apkFile = new File(PathUtil.getOwnerdCacheDir(), apkName + ".apk");
        if (!this.apkFile.exists()) {
            this.tmp = new File(this.getCacheDir(), apkName + ".tmp");
            if (this.tmp.exists()) {
                // Progress is the share of config.size already in the .tmp file; for example
                // 2,500,000 of 10,000,000 bytes gives 25.
                this.upgradeDownloadProgressBar
                        .setProgress((int) (this.tmp.length() * 1.0f
                                / this.config.size * 100.0f));
                this.btnUpgradeWindowDownload
                        .setText(R.string.resume_download);
            } else {
                this.btnUpgradeWindowDownload.setText(R.string.download_upgrade);
            }
        } else {
            // 已下载
            this.upgradeDownloadProgressBar.setProgress(100);
            this.btnUpgradeWindowDownload.setText(R.string.install);
        }
        upgradeDownloadBar.setOnClickListener(this);
    }

    private PauseableProgressListener progressListener = new PauseableProgressListener() {
        // Tracks whether the label already reads "downloading", so it is set once per run instead
        // of on every progress tick.
        private boolean working = false;

        @Override
        public void progress(final int n) {
            UpgradeActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    UpgradeActivity.this.upgradeDownloadProgressBar
                            .setProgress(n);
                    // Reset by pause and by failure, so the next progress call switches the label
                    // back to "downloading".
                    if (!working) {
                        working = true;
                        UpgradeActivity.this.btnUpgradeWindowDownload
                                .setText(UpgradeActivity.this
                                        .getString(R.string.downloading));
                    }
                }
            });
        }

        @Override
        public void done(final boolean succ) {
            UpgradeActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (succ) {
                        UpgradeActivity.this.btnUpgradeWindowDownload
                                .setText(R.string.install);
                        // Install starts from the listener as soon as the download succeeds,
                        // without waiting for another tap.
                        Helper.install(UpgradeActivity.this,
                                UpgradeActivity.this.apkFile);
                    } else {
                        // A failed download is dropped, so the next tap starts it again.
                        UpgradeActivity.this.btnUpgradeWindowDownload
                                .setText(R.string.download_failure);
                        UpgradeActivity.this.task = null;
                        working = false;
                    }
                }
            });
        }

        @Override
        public void pause() {
            UpgradeActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    UpgradeActivity.this.btnUpgradeWindowDownload
                            .setText(R.string.resume_download);
                    // The task itself is dropped by onClick, not here; clearing the flag lets the
                    // label change again when progress resumes.
                    working = false;
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        if (!this.apkFile.exists()) {
            if (this.task == null) {
                this.btnUpgradeWindowDownload.setText(this
                        .getString(R.string.preparing));
                this.task = new DownloadTask(this, this.tmp, this.apkFile,
                        this.progressListener);
                this.task.execute(this.config.downloadUrl);
            } else {
                // Pausing drops the task, so the next tap builds a new DownloadTask over the same
                // tmp and apk files.
                this.task.pause();
                this.task = null;
            }
        } else {
            Helper.install(this, this.apkFile);
        }
    }
}
