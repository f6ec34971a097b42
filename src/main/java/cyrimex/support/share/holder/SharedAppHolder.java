/*
 * Groups the icon view, name text and rating bar that display one shared app.
 */
package cyrimex.support.share.holder;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class SharedAppHolder {

    public ImageView ivAppIcon;

    public TextView tvAppName;

    public RatingBar appRatingBar;

}
