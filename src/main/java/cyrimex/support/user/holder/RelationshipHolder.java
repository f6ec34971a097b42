/*
 * Bundles an avatar image view and name and stats text views as public fields.
 */
package cyrimex.support.user.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class RelationshipHolder {
	public ImageView ivUserAvatar;
	public TextView tvUserName;
	public TextView tvStats;	
}
