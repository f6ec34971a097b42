/*
 * Holds a row's type code plus its icon, text and checkbox image views.
 */
package cyrimex.core.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class IconTextCheckboxHolder {

    public int type;

    public ImageView ivIcon;

    public TextView tvText;

    public ImageView checkbox;

}
