/*
 * Groups the image view and info text that display one shared wallpaper.
 */
package cyrimex.support.share.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class SharedWallpaperHolder {

    public ImageView ivWallpaper;

    public TextView tvInfo;

}
