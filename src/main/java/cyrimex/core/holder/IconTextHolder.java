/*
 * Holds a row's type code plus its icon and text views.
 */
package cyrimex.core.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class IconTextHolder {

    public int type;

    public ImageView ivIcon;

    public TextView tvText;

}
