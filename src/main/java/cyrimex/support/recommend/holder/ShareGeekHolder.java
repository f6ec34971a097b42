/*
 * Holds the views of one share-geek item (avatar, name and a grid of shared items) plus its
 * position.
 */
package cyrimex.support.recommend.holder;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareGeekHolder {
	/**
	 * 达人头像
	 */
	public ImageView geekAvatar;
	/**
	 * 达人名称
	 */
	public TextView geekName;
	/**
	 * 分享的产品
	 */
	public GridView stuff;
	/**
	 * position
	 */
	public int position;
	
	
}
