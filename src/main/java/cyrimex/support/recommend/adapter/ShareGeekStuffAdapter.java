/*
 * Grid adapter for one geek's shared items, laid out by the geek's type: apps show an icon and
 * wallpapers a thumbnail. The list passed in is kept as the same reference, not copied, so it
 * follows the geek's own stuff list.
 */
package cyrimex.support.recommend.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cyrimex.R;

import java.util.List;

import cyrimex.core.holder.IconHolder;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.recommend.dto.ShareGeek;
import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;

public class ShareGeekStuffAdapter extends BaseAdapter {

	/**
	 * 达人推荐项
	 */
	private ShareGeek geek;

	private List<Object> stuff;

	private ImageLoader imageLoader;
	private LayoutInflater layoutInflater;

	/**
	 * Screen metrics, read once, used to size wallpaper cells.
	 */
	private DisplayMetrics dm;

	public ShareGeekStuffAdapter(Context ctx, ShareGeek geek,
			List<Object> stuff) {
		imageLoader = ImageLoader.getInstance();
		layoutInflater = LayoutInflater.from(ctx);

		this.stuff = stuff;
		this.geek = geek;

		dm = ctx.getResources().getDisplayMetrics();
	}

	public ShareGeek getGeek() {
		return geek;
	}

	@Override
	public int getCount() {
		return stuff.size();
	}

	@Override
	public Object getItem(int position) {
		return stuff.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconHolder holder = null;

		if (convertView == null) {
			// The type is fixed for one adapter, so recycled cells carry the layout and holder for
			// that type.
			switch (geek.type) {
			case ShareGeek.TYPE_APP:
				convertView = layoutInflater.inflate(
						R.layout.gv_item_sharegeek_stuff_app, null);
				holder = new IconHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ivShareGeekStuffAppIcon);
				break;
			case ShareGeek.TYPE_WALLPAPER:
				convertView = layoutInflater.inflate(
						R.layout.gv_item_sharegeek_stuff_wallpaper, null);
				holder = new IconHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ivShareGeekStuffWallpaper);
				
				ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
				// Wallpaper cells are 1/3.6 of the screen width and 1.2 times as tall: on a 1080
				// px screen, 1080/3.6 = 300 wide and 300 + 60 = 360 high.
				lp.width = (int) (dm.widthPixels/3.6);
				lp.height = lp.width + (int) (lp.width * 0.2);
				
				break;
			}

			convertView.setTag(holder);
		} else {
			holder = (IconHolder) convertView.getTag();
		}

		// Binding repeats the type switch, casting each item to SharedApp or SharedWallpaper to
		// pick the image URL.
		switch (geek.type) {
		case ShareGeek.TYPE_APP:
			SharedApp app = (SharedApp) getItem(position);
			imageLoader.loadImage(app.getIcon(), holder.icon);
			break;
		case ShareGeek.TYPE_WALLPAPER:
			SharedWallpaper wallpaper = (SharedWallpaper) getItem(position);
			imageLoader.loadImage(wallpaper.thumbnail, holder.icon);
			break;
		}

		return convertView;
	}

}
