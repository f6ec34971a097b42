/*
 * Shows the device's current wallpaper and lets the user share it. A click on the download bar
 * disables it, shows a preparing label, resets the progress bar and calls
 * ShareService.shareCurrentWallpaper with two listeners. progressListener drives the bar and label
 * during the upload, and shareWallpaperListener reports the final outcome. Each listener posts its
 * view changes to handler, so they run on the UI thread.
 */
package cyrimex.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import cyrimex.core.callback.RequestCallback;
import cyrimex.core.listener.ProgressListener;
import cyrimex.support.share.service.ShareService;
import cyrimex.util.MyProgressBar;
import cyrimex.util.PhoneHelper;

public class NativeWallpaperActivity extends Activity 
implements View.OnClickListener{
  
  private View nativeWallpaperDownloadBar;
  
  private TextView nativeWallpaperBtnShare;
  
  /**
   * The activity itself, kept so the toasts inside the anonymous runnables have a context.
   */
  private Context ctx;
  
  private MyProgressBar nativeWallpaperDownloadProgressBar;
  
  /**
   * Bound to the UI thread at construction; every listener below posts its view updates here.
   */
  private Handler handler = new Handler();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_native_wallpaper);
    this.ctx = this;
    Drawable wallpaper = PhoneHelper.getWallpaper(this);
    
    ImageView ivWallpaperOrigin = (ImageView)this.findViewById(R.id.ivWallpaperOrigin);
    ivWallpaperOrigin.setImageDrawable(wallpaper);
    
    this.nativeWallpaperDownloadProgressBar = 
        (MyProgressBar)this.findViewById(R.id.nativeWallpaperDownloadProgressBar);
    
    this.nativeWallpaperBtnShare = (TextView)this.findViewById(R.id.nativeWallpaperBtnShare);
    this.nativeWallpaperDownloadBar = this.findViewById(R.id.nativeWallpaperDownloadBar);
    this.nativeWallpaperDownloadBar.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.nativeWallpaperDownloadBar:
      // Disabled so a second click cannot start another share while one runs. Only
      // shareWallpaperListener's failure and unauthorized paths enable it again.
      this.nativeWallpaperDownloadBar.setClickable(false);
      this.nativeWallpaperBtnShare.setText(this.getString(R.string.preparing));
      this.nativeWallpaperDownloadProgressBar.setProgress(0);
      this.nativeWallpaperDownloadProgressBar.setVisibility(View.VISIBLE);
      ShareService.shareCurrentWallpaper(progressListener, shareWallpaperListener);
      break;
    }
  }
  
  /**
   * Reports upload progress: each percent moves the bar, and the first report of an upload
   * switches the label to uploading.
   */
  private ProgressListener progressListener = new ProgressListener() {
    
    // Switches the label to "uploading" once per upload, on the first progress report, rather than
    // on every update; done clears it for the next upload.
    private boolean working = false;
    @Override
    public void progress(final int percent) {
      handler.post(new Runnable() {
        
            @Override
            public void run() {
              nativeWallpaperDownloadProgressBar.setProgress(percent);
              if (!working) {
                working = true;
                nativeWallpaperBtnShare.setText(getString(R.string.uploading));
              }
            }
          });
    }
    
    @Override
    public void done(final boolean succ) {
      handler.post(new Runnable() {
        
            @Override
            public void run() {
              working = false;
              if (succ) {
                nativeWallpaperBtnShare.setText(getString(R.string.confirming));
              } else {
                nativeWallpaperDownloadProgressBar.setVisibility(View.INVISIBLE);
                nativeWallpaperBtnShare.setText(getString(R.string.share_this_wallpaper));
              }
            }
          });
    }
  };
  
  /**
   * Final result of the share. Success hides the bar and shows shared, leaving the download bar
   * disabled. Failure enables it again, restores the label and shows a toast.
   */
  private RequestCallback<Object> shareWallpaperListener = 
          new RequestCallback<Object>() {
            @Override
            public void onResponse(Object tag, final boolean success, Exception e) {
              handler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (success) {
                        nativeWallpaperDownloadProgressBar.setVisibility(View.INVISIBLE);
                        nativeWallpaperBtnShare.setText(getString(R.string.shared));
                      } else {
                        nativeWallpaperDownloadBar.setClickable(true);
                        nativeWallpaperBtnShare.setText(getString(R.string.share_this_wallpaper));
                        Toast.makeText(ctx, ctx.getString(R.string.tips_share_fail)
                                , Toast.LENGTH_SHORT).show();
                      }
                    }
              });
            }
            
            @Override
            public void unauthorized(Object tag) {
              handler.post(new Runnable() {
                    @Override
                    public void run() {
                      nativeWallpaperDownloadBar.setClickable(true);
                      nativeWallpaperBtnShare.setText(getString(R.string.share_this_wallpaper));
                      Toast.makeText(ctx, ctx.getString(R.string.tips_loginfirst)
                              , Toast.LENGTH_SHORT).show();
                    }
              });
            }
          };
  
}
