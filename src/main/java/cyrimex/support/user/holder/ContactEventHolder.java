/*
 * Groups one image view and two text views as public fields.
 */
package cyrimex.support.user.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactEventHolder {
	public ImageView ivImage;
	public TextView tvTitle;
	public TextView tvBrief;
}
