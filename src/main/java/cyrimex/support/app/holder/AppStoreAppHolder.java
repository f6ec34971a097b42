/*
 * Holds the four child views of one store-app row so getView can rebind them without looking them
 * up again.
 */
package cyrimex.support.app.holder;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class AppStoreAppHolder {
	public ImageView ivAppIcon;
	public TextView tvAppName;
	public RatingBar appRatingBar;
	public TextView tvAppDownloadsAndSize;
}
