/*
 * Holds a single icon ImageView reference for a row.
 */
package cyrimex.core.holder;

import android.widget.ImageView;

public class IconHolder {

    public ImageView icon;

}
