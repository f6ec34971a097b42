/*
 * Holds a row's type code and a single text view.
 */
package cyrimex.core.holder;

import android.widget.TextView;

public class TextHolder {

    public int type;

    public TextView tvText;
}
