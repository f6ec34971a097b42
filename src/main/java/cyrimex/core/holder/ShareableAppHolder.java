/*
 * Holds a shareable app row's icon, name and share-button text views.
 */
package cyrimex.core.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ShareableAppHolder {

    public ImageView ivAppIcon;

    public TextView tvAppName;

    public TextView btnShareApp;

}
