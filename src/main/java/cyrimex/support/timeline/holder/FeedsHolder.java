/*
 * Caches the six child views of one feed row so FeedsAdapter looks them up once per inflated view
 * instead of on every bind.
 */
package cyrimex.support.timeline.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 保存控件,下面的属性都是holder下面item里面的控件，用holder的属性保存控件
 */
public class FeedsHolder {
	public ImageView masterAvatar;//头像
	public TextView masterName;//名称
	public TextView eventDesc;//描述
	public ImageView photo;//照片
	public TextView photoName;//照片名称
	public TextView photoExtInfo;//附属信息
}
